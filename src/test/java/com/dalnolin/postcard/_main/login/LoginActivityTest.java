/*
 * Robolectric tests of the app's start screen. They cover a stored key logging in on its own,
 * falling back to the login frame when the key's account is gone, a forced-update dialog when the
 * server drops the version, and the nick and password dialog's checks. Each test begins with
 * Steps.device, which gives it a new device id. frame launches the app through Steps and waits
 * until the login frame is visible.
 */
package com.dalnolin.postcard._main.login;

import static com.dalnolin.postcard._main.login.Steps.dialog;
import static com.dalnolin.postcard._main.login.Steps.str;
import static com.dalnolin.postcard._main.login.Steps.text;
import static com.dalnolin.postcard._main.login.Steps.toast;
import static com.dalnolin.postcard._main.login.Steps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import app.network.ServiceFactory;
import app.network.TestServer;
import app.util.LocaleUtils;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard.application.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (version check, stored key or login frame) and the nick/password login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static Activity frame(Application app) {
        Activity login = Steps.launch(app);
        // The launch returns at once and the frame becomes visible later, so the helper waits for
        // it.
        waitUntil("the login frame", () -> login.findViewById(R.id.layout_frame).isShown());
        return login;
    }

    @Test
    public void storedKeyLogsInByItselfAndOpensTheStage() throws Exception {
        Application app = Steps.device();
        UserSettings account = Steps.joined(Steps.unique("heron"), "pw9876");
        // Storing the joined account's key before the launch makes the start screen log in with
        // it.
        Keys.setAKey(app, account.akey);

        Activity login = Steps.launch(app);
        // started waits for the stage's intent and skips any others recorded before it.
        Steps.started(app, StageActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(account.uid, Keys.getUID(app));
        // After the automatic login the device holds the password and the interface language; en
        // matches the lang the account joined with.
        assertEquals("pw9876", PreferenceUtil.readString(app, "SETTING_PW"));
        assertEquals("en", PreferenceUtil.readString(app, "SETTING_INTERFACE_LANG"));
    }

    @Test
    public void startAppliesTheLanguageAndFallsBackToTheFrameOrAForcedUpdate() throws Exception {
        Application app = Steps.device();
        // the stored interface language wins over the device's
        PreferenceUtil.write(app, "SETTING_INTERFACE_LANG", "fr");
        // a key whose account has left: no login, the key is forgotten, the frame shows
        UserSettings gone = Steps.joined(Steps.unique("auk"), "pw1111");
        Keys.setAKey(app, gone.akey);
        // Resigning the account on the server before the launch leaves the stored key pointing at
        // no account.
        assertEquals(200, ServiceFactory.call().resignCustomer(gone.akey).execute().code());
        Activity login = frame(app);
        assertEquals("fr", LocaleUtils.get(login).getLanguage());
        // The key is cleared to the empty string and no screen is started, so the login frame
        // stays.
        assertEquals("", Keys.getAKey(app));
        assertFalse(login.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // a version the server no longer takes leaves only the store or quitting
        TestServer.get().releaseVersion(140, 140);
        // The finally puts back the release versions 131 and 100, so later tests on the shared
        // server start from them.
        try {
            Activity outdated = Steps.launch(app);
            Dialog update = dialog(R.id.tv_msg);
            assertEquals(str(R.string.msg_new_version), text(update, R.id.tv_msg));
            assertEquals(str(R.string.app_finish), text(update, R.id.btn_cancel));
            update.findViewById(R.id.btn_ok).performClick();
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store is opened with a VIEW intent whose data holds the app's package name.
            assertTrue(store.getDataString().contains(app.getPackageName()));
            assertTrue(outdated.isFinishing());
            // The outdated start screen finishes without ever showing the login frame.
            assertFalse(outdated.findViewById(R.id.layout_frame).isShown());
        } finally {
            TestServer.get().releaseVersion(131, 100);
        }
    }

    @Test
    public void passwordLoginRefusesShortInputAndAWrongPairThenOpensTheStage() throws Exception {
        Application app = Steps.device();
        String nick = Steps.unique("plover");
        UserSettings account = Steps.joined(nick, "secret");
        Activity login = frame(app);

        login.findViewById(R.id.btn_login).performClick();
        Dialog dlg = dialog(R.id.ed_pw);
        EditText pw = dlg.findViewById(R.id.ed_pw), nickField = dlg.findViewById(R.id.ed_nick);
        // Surrounding spaces don't count: " abc " has five characters but still gets the
        // four-character minimum message.
        pw.setText(" abc ");
        nickField.setText(nick);
        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals(str(R.string.error_pw_short, 4), toast());

        pw.setText("secret");
        // "p " fails the two-character nick minimum in the same way.
        nickField.setText("p ");
        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals(str(R.string.error_nick_short, 2), toast());

        nickField.setText(nick);
        // secreT differs from secret only in case and the server refuses the pair; the dialog
        // stays open for another try.
        pw.setText("secreT");
        dlg.findViewById(R.id.btn_ok).performClick();
        waitUntil("the refusal", () -> str(R.string.error_login_info_wrong).equals(toast()));
        assertTrue(dlg.isShowing());

        pw.setText("secret");
        dlg.findViewById(R.id.btn_ok).performClick();
        // The right pair opens the stage, stores the account's key and finishes the login screen.
        Steps.started(app, StageActivity.class);
        assertEquals(account.akey, Keys.getAKey(app));
        assertTrue(login.isFinishing());
    }
}
