/*
 * Shared helpers for tests that talk to the stub server. get() lazily starts one StubServer and
 * points the app at it through Launcher. await() polls a reference for up to 15 s while running
 * the main looper, so callbacks posted there can fire. body() and text() enqueue a call with the
 * app's callbacks and wait for its answer, failing the test on timeout.
 */
package app.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import okhttp3.ResponseBody;

import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Response;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.host.Launcher;
import stubs.server.StubServer;

/**
 * The stub server the app's ServiceFactory talks to in tests. ServiceFactory reads postcard.api.server once
 * (static) per Robolectric sandbox, so every test that calls the server gets it here, before the first call.
 */
public final class TestServer {
    private static StubServer server;

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Must run before ServiceFactory first reads its host; the server is started once and
            // kept for the whole sandbox.
            Launcher.pointAt(server);
        }
        return server;
    }

    /** Waits (bounded) for an answer set by a callback, running the main looper meanwhile. */
    public static <T> T await(AtomicReference<T> answer) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (answer.get() == null && System.nanoTime() < end) {
            // Retrofit delivers callbacks on the main looper, which Robolectric runs only when
            // idled, so without this the wait would time out.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until an answer or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // A timeout fails the test instead of returning null.
        if (answer.get() == null) fail("no answer from the stub server");
        return answer.get();
    }

    /** The body of a call answered through ResponseCallback, as the screens get it; fails on an error. */
    public static <T> T body(Call<T> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.enqueue(new ResponseCallback<T>(RuntimeEnvironment.getApplication(), false) {
            @Override
            public void onResponse(boolean ok, Call<T> c, Response<T> response, String error) {
                answer.set(new Object[]{ok, ok ? response.body() : null, error});
            }
        });
        Object[] a = await(answer);
        if (!(Boolean) a[0]) fail("failed: " + a[2]);
        @SuppressWarnings("unchecked") T t = (T) a[1];
        return t;
    }

    /** {success, json, message} as the screens get them. */
    public static String[] text(Call<ResponseBody> call) {
        AtomicReference<String[]> answer = new AtomicReference<>();
        call.enqueue(new BaseResponseCallback(RuntimeEnvironment.getApplication(), false) {
            @Override
            public void onResponse(boolean ok, String json, String message) {
                answer.set(new String[]{String.valueOf(ok), json, message});
            }
        });
        return await(answer);
    }
}
