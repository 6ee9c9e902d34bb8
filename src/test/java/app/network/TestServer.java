package app.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
            Launcher.pointAt(server);
        }
        return server;
    }

    /** Waits (bounded) for an answer set by a callback, running the main looper meanwhile. */
    public static <T> T await(AtomicReference<T> answer) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (answer.get() == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (answer.get() == null) fail("no answer from the stub server");
        return answer.get();
    }
}
