/*
 * Checks that the version screen shows no update while the server's latest version matches the
 * installed one, and offers one once the server publishes a newer version. Each check relaunches
 * the app and waits until its version check has stored the expected latest code. Only then does it
 * build VersionActivity, so the screen reads that stored value. The finally block publishes 131
 * again so later tests start from the same server state.
 */
package com.dalnolin.postcard._main.setting.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import app.network.TestServer;

import com.dalnolin.postcard._main.login.Steps;
import com.dalnolin.postcard.application.AppConstants;

import stubs.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {

    private static VersionActivity versionAfterStart(Application app, int latest) {
        Launcher.allowPermissions(Launcher.launch(app));      // the storage permission, asked on the first start
        // Without this wait the activity could be built before the check stores the code, and it
        // would show the old state.
        Steps.waitUntil("the version check", () -> AppConstants.AppVersion.get(app) == latest);
        return Robolectric.buildActivity(VersionActivity.class).setup().get();
    }

    @Test
    public void theVersionTheServerPublishedAtTheStartIsOfferedAsAnUpdate() throws Exception {
        Application app = Steps.device();
        VersionActivity same = versionAfterStart(app, 131);
        assertEquals(View.GONE, same.layout_new_version.getVisibility());
        assertEquals(View.GONE, same.btn_update.getVisibility());
        assertEquals("2.75", same.tv_version_now.getText().toString());

        TestServer.get().releaseVersion(132, 100);
        try {
            VersionActivity newer = versionAfterStart(app, 132);
            assertEquals(View.VISIBLE, newer.layout_new_version.getVisibility());
            // The published code 132 is shown with a dot between its digits, as 1.3.2.
            assertEquals("1.3.2", newer.tv_version_new.getText().toString());
            // Earlier launches left started activities queued, so clearing them makes the next
            // read return the intent the update button starts.
            shadowOf(app).clearNextStartedActivities();
            assertTrue(newer.btn_update.performClick());
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        } finally {
            TestServer.get().releaseVersion(131, 100);
        }
    }
}
