/*
 * Starts the app the way the launcher does on a fresh install, with the content providers
 * installed and TestServer running. It checks that the first screen is LoginActivity. It then
 * polls for up to 15 seconds, granting permissions and running the main looper, until the login
 * frame shows. Finally it reads the values the startup version check stored.
 */
package com.dalnolin.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import app.ads.AdBase;
import app.network.TestServer;

import com.dalnolin.postcard._main.login.LoginActivity;
import com.dalnolin.postcard.application.AppConstants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Launcher;

/** The app's start as Android's launcher makes it, on a fresh install, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void freshInstallReachesTheLoginFrameAfterTheVersionCheck() throws Exception {
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        Launcher.installProviders(app);
        Activity login = Launcher.launch(app);
        assertTrue(login instanceof LoginActivity);

        View frame = login.findViewById(R.id.layout_frame);
        // The deadline uses real time. Each pass grants any pending permission, runs 200 ms of
        // main-looper time and sleeps 20 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 15_000;
        while (!frame.isShown() && System.currentTimeMillis() < end) {
            Launcher.allowPermissions(login); // the system's storage permission dialog, answered "allow"
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // On a timeout, the failure message is Launcher.describe's account of the login screen.
        assertTrue(Launcher.describe(login), frame.isShown());
        assertTrue(login.findViewById(R.id.btn_login).isShown());
        assertTrue(login.findViewById(R.id.btn_join).isShown());
        assertFalse(login.isFinishing());
        // what the version check stored: the server's version and its ad keys
        assertEquals(131, AppConstants.AppVersion.get(app));
        assertEquals("1.3.1", AppConstants.AppVersion.getName(app));
        assertFalse(AdBase.getKey(app, "FeedActivity")[0].isEmpty());
    }
}
