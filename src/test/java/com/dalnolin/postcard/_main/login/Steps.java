/*
 * Helpers shared by the start, join and lock screen tests. device gives each test a new Android id
 * and installs providers. launch and allow start the app and drop the system's permission intents
 * from Robolectric's queues. joined creates accounts through the app's own createAccount call and
 * blocks on the test server. waitUntil advances the main looper in 100 ms steps, so posted work
 * and timers run. started, dialog and toast then read what Robolectric's shadows recorded.
 */
package com.dalnolin.postcard._main.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.model.UserProfile;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.network.TestServer;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard.application.Keys;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Response;
import stubs.host.Launcher;

/** Steps the start/join/lock screen tests share: a fresh device, a joined account, waits, toasts, dialogs. */
public final class Steps {
    /**
     * The counter keeps names made by unique distinct within the process even when two nanoTime
     * readings share their last digits.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** The app of this test on a device of its own (the server keeps accounts across tests). */
    public static Application device() throws Exception {
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        // A new ANDROID_ID for each test makes the server see a new device every time.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
        Launcher.installProviders(app);
        return app;
    }

    /** The app started from its icon, the storage permission it asks for allowed. */
    public static Activity launch(Application app) {
        return allow(Launcher.launch(app));
    }

    /** The system's permission dialog for the activity's last request answered "allow". */
    public static Activity allow(Activity login) {
        Application app = login.getApplication();
        Launcher.allowPermissions(login);
        // the system's permission dialog is no screen of the app
        ShadowActivity.IntentForResult asked = shadowOf(login).peekNextStartedActivityForResult();
        // An intent without a component is a system screen; it is removed from both the activity's
        // for-result queue and the app's queue, so later lookups see only the app's screens.
        if (asked != null && asked.intent.getComponent() == null) shadowOf(login).getNextStartedActivityForResult();
        Intent shown = shadowOf(app).peekNextStartedActivity();
        if (shown != null && shown.getComponent() == null) shadowOf(app).getNextStartedActivity();
        return login;
    }

    public static String unique(String prefix) {
        // For example, the third call with prefix heron and a nanoTime ending in 4821 gives
        // heron34821.
        return prefix + SEQ.incrementAndGet() + (System.nanoTime() % 10000);
    }

    /** An account joined from another device, through the app's createAccount call. */
    public static UserSettings joined(String nick, String pw) {
        UserProfile p = new UserProfile();
        p.setDid(unique("other"));
        p.setNick(nick);
        p.setPw(pw);
        p.setLang("en");
        AtomicReference<UserSettings> answer = new AtomicReference<>();
        Call<UserSettings> call = ServiceFactory.call().createAccount(new Gson().toJson(p));
        call.enqueue(new ResponseCallback<UserSettings>() {
            @Override
            public void onResponse(boolean ok, Call<UserSettings> c, Response<UserSettings> r, String error) {
                // The callback records only the body, whatever ok says; TestServer.await returns
                // it once it is set.
                answer.set(r.body());
            }
        });
        return TestServer.await(answer);
    }

    /** Logged in on this device as the app leaves it after a login. */
    public static UserSettings loggedIn(Application app) {
        UserSettings s = joined(unique("wren"), "pw1234");
        // Both the key and the uid are set, matching what the app stores after a login.
        Keys.setAKey(app, s.akey);
        Keys.setUID(app, s.uid);
        return s;
    }

    /** Runs the main looper (and its clock) until the condition holds, 15 s at most. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, while each pass advances the looper's clock by 100
        // ms, so looper time runs well ahead of real time.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives other threads real time between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more after the loop, so a timeout fails with the
        // waited-for description.
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** The intent with which the app started the screen (waits for it; skips other screens), or fails. */
    public static Intent started(Application app, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName() + " started", () -> {
            // Each pass drains the app's started queue until the first match; intents that don't
            // match are consumed and are gone for later lookups.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of the last toast (ToastHelper's layout). */
    public static String toast() {
        // Returns null when no toast has been shown; otherwise it reads the tv_text view of
        // ToastHelper's layout.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_text)).getText().toString();
    }

    /** Waits for a shown dialog (DialogHelper/MessageBox) whose view holds the given id. */
    public static Dialog dialog(int id) {
        waitUntil("a dialog with " + id, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so an earlier dialog that is still showing is
            // never returned.
            return d != null && d.isShowing() && d.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A string of the app with its arguments. */
    public static String str(int id, Object... args) {
        // The args fill the string's format placeholders, as in str(R.string.error_pw_short, 4).
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
