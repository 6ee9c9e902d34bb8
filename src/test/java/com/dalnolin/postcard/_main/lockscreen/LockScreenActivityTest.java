/*
 * Robolectric tests that drive the pattern lock screen by sending touch gestures to its
 * PatternLockView, then checking the hint text, toasts, result codes, the stored
 * SETTING_PATTERN_LOCK preference and the server's copy of the pattern. draw turns a string of dot
 * digits into one gesture. open starts the screen through its own static launchers from a
 * throwaway caller, then builds it from the intent that caller recorded. serverPattern reads the
 * server's value back through a login call. Every test first calls Steps.device and logs in
 * through StageTests, so a device and an account exist before any screen opens.
 */
package com.dalnolin.postcard._main.lockscreen;

import static com.dalnolin.postcard._main.login.Steps.str;
import static com.dalnolin.postcard._main.login.Steps.toast;
import static com.dalnolin.postcard._main.login.Steps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import app.model.UserProfile;
import app.network.ServiceFactory;
import app.util2.PreferenceUtil;

import com.andrognito.patternlockview.PatternLockView;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.inquiry.InquiryWriteActivity;
import com.dalnolin.postcard._main.login.Steps;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard._main.stage.StageTests;
import com.dalnolin.postcard.application.AppLifecycle;
import com.dalnolin.postcard.application.Keys;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lock pattern: set (drawn twice), asked at the stage's start and return to the foreground, removed; the inquiry. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    /** Draws the dots (ids 0..8, row by row) with one finger. */
    private static void draw(Activity lock, String dots) {
        PatternLockView v = lock.findViewById(R.id.pattern_lock_view);
        // The view must already be laid out; with a zero width every computed point would sit at
        // the origin, so the test fails here before any touch is sent.
        assertTrue(v.getWidth() > 0);
        // Each dot is taken to sit at the centre of one cell of a 3x3 grid laid over the view.
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length(); i++) {
            // The character's offset from '0' is the dot id, so only single digits 0 to 8 fit this
            // grid.
            int dot = dots.charAt(i) - '0';
            // The column is id mod 3 and the row is id div 3: dot 5 on a 300 by 300 view gives
            // column 2, row 1, so x = 100 * 2.5 = 250 and y = 100 * 1.5 = 150.
            x = w * (dot % 3 + 0.5f);
            y = h * (dot / 3 + 0.5f);
            // The first dot is a press and the rest are moves one millisecond apart, all sharing
            // the down time t, so the view receives them as one gesture.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The lift happens at the last dot's coordinates and is timed just after the last move,
        // which ends the gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + dots.length(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs whatever the view's listener posted, so callers can check
        // text and toasts right after drawing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String desc(Activity lock) {
        // The hint line is compared with the app's string resources to tell which step the screen
        // is in.
        return ((TextView) lock.findViewById(R.id.tv_desc)).getText().toString();
    }

    private static LockScreenActivity open(boolean readOnly) {
        // A plain activity serves as the caller, so the screen's static launchers have an activity
        // to start from.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // readOnly picks the openReadOnly launcher, otherwise open; the screen is then built from
        // whichever intent was recorded.
        if (readOnly) LockScreenActivity.openReadOnly(caller);
        else LockScreenActivity.open(caller);
        // The launchers start for a result, so the intent comes from the caller's for-result
        // queue, and Steps.open runs the full setup lifecycle on it.
        return Steps.open(LockScreenActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    /** The pattern the server keeps for the account (what a login hands to the app). */
    private static String serverPattern(UserSettings account) {
        UserProfile p = new UserProfile();
        // Only the uid is set; the login answer carries ptpw, the pattern the server holds for the
        // account.
        p.setUid(account.uid);
        return StageTests.body(ServiceFactory.call().loginAccount(account.akey, new Gson().toJson(p))).ptpw;
    }

    @Test
    public void patternIsDrawnTwiceThenSavedAndRemovedAgainFromTheSettings() throws Exception {
        Application app = Steps.device();
        UserSettings account = StageTests.login();
        LockScreenActivity lock = open(false);
        // On a first visit with no stored pattern the screen shows the new-lock hint.
        assertEquals(str(R.string.msg_new_lock), desc(lock));
        // Three dots are refused with the short-pattern toast; the following four-dot draw is
        // accepted as the first entry.
        draw(lock, "012");
        assertEquals(str(R.string.error_pattern_short), toast());
        draw(lock, "0125");
        // After a valid first draw the screen asks for confirmation; a different second draw (0124
        // against 0125) gets the wrong-pattern toast and the screen keeps waiting.
        assertEquals(str(R.string.msg_confirm_lock), desc(lock));
        draw(lock, "0124");
        assertEquals(str(R.string.error_pattern_wrong), toast());
        draw(lock, "0125");
        // Saving involves the server, so the test waits for the finish instead of asserting it at
        // once.
        waitUntil("the pattern saved", lock::isFinishing);
        // The screen reports result code 30 after saving, and both the device preference and the
        // server then hold 0125.
        assertEquals(30, shadowOf(lock).getResultCode());
        assertEquals("0125", PreferenceUtil.readString(app, "SETTING_PATTERN_LOCK"));
        assertEquals("0125", serverPattern(account));

        LockScreenActivity again = open(false);   // the settings' switch turned off: the pattern removes it
        draw(again, "0125");
        waitUntil("the pattern removed", again::isFinishing);
        // Drawing the stored pattern on a second open clears both copies to the empty string.
        assertEquals("", PreferenceUtil.readString(app, "SETTING_PATTERN_LOCK"));
        assertEquals("", serverPattern(account));
    }

    @Test
    public void aPatternTheServerRefusesIsNotKeptOnTheDevice() throws Exception {
        Application app = Steps.device();
        StageTests.login();
        Keys.setAKey(app, "unknown");   // a session the server no longer knows
        LockScreenActivity lock = open(false);
        draw(lock, "0125");
        draw(lock, "0125");
        // The refusal arrives later as a toast; the screen stays open and the preference stays
        // empty, so the device keeps no pattern the server did not accept.
        waitUntil("the refusal shown", () -> toast() != null);
        assertFalse(lock.isFinishing());
        assertEquals("", PreferenceUtil.readString(app, "SETTING_PATTERN_LOCK"));
    }

    @Test
    public void stageAsksForThePatternAtItsStartAndBackInTheForeground() throws Exception {
        Application app = Steps.device();
        Field tracker = AppLifecycle.class.getDeclaredField("sInstance");   // one per process: this test's application
        tracker.setAccessible(true);
        // Clearing the static instance lets AppLifecycle.init register with this test's
        // application instead of one left over from an earlier test in the same process.
        tracker.set(null, null);
        AppLifecycle.init(app);
        UserSettings account = StageTests.login();
        // The server holds 3678 before the launch, so the login hands that pattern to the app.
        assertEquals("true", StageTests.text(ServiceFactory.call().setPatternPassword(account.akey, "3678"))[0]);

        Steps.launch(app);   // the login hands the server's pattern on
        ActivityController<StageActivity> stage = Robolectric.buildActivity(StageActivity.class, Steps.started(app, StageActivity.class)).setup();
        Intent ask = Steps.started(app, LockScreenActivity.class);
        // The stage opens the lock screen with the boolean extra type set to true.
        assertTrue(ask.getBooleanExtra("type", false));
        LockScreenActivity lock = Steps.open(LockScreenActivity.class, ask);
        // A wrong pattern keeps the screen open with the wrong-pattern toast; the right one
        // finishes it at once, without a wait, and stores 3678 on the device.
        draw(lock, "3674");
        assertEquals(str(R.string.error_pattern_wrong), toast());
        assertFalse(lock.isFinishing());
        draw(lock, "3678");
        assertTrue(lock.isFinishing());
        assertEquals(30, shadowOf(lock).getResultCode());
        assertEquals("3678", PreferenceUtil.readString(app, "SETTING_PATTERN_LOCK"));
        // Robolectric does not route results on its own, so the lock screen's result is handed to
        // the stage by hand.
        shadowOf(stage.get()).receiveResult(ask, 30, null);

        stage.pause();
        // Advancing the looper 600 ms after the pause lets the lifecycle tracker report the app as
        // background; resuming the stage then starts a new lock screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(AppLifecycle.get(app).isForeground());
        stage.resume();
        LockScreenActivity back = Steps.open(LockScreenActivity.class, Steps.started(app, LockScreenActivity.class));
        back.onBackPressed();   // leaving without the pattern closes the app
        // Backing out reports result code 99; once the stage receives it, the stage finishes too.
        assertEquals(99, shadowOf(back).getResultCode());
        shadowOf(stage.get()).receiveResult(ask, 99, null);
        assertTrue(stage.get().isFinishing());
    }

    @Test
    public void lockScreensInquiryIsWrittenAndSent() throws Exception {
        Steps.device();
        StageTests.login();
        // The screen is opened read-only here, and the inquiry button is clicked on that screen.
        LockScreenActivity lock = open(true);
        lock.findViewById(R.id.btn_inquiry).performClick();
        Intent intent = shadowOf(lock).getNextStartedActivityForResult().intent;
        // The inquiry screen is started for a result, with the boolean extra lock set to true.
        assertTrue(intent.getBooleanExtra("lock", false));
        InquiryWriteActivity inquiry = Steps.open(InquiryWriteActivity.class, intent);
        ((EditText) inquiry.findViewById(R.id.ed_question)).setText("I forgot my pattern.");
        inquiry.findViewById(R.id.btn_send).performClick();
        // Sending goes through the server, so the test waits for the inquiry screen to finish
        // before reading the completion toast.
        waitUntil("the inquiry sent", inquiry::isFinishing);
        assertEquals(str(R.string.msg_send_complete), toast());
    }
}
