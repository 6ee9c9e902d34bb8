/*
 * Walks through joining in Robolectric with the Steps helpers: the login frame's join button, the
 * JoinActivity pager, and the stage that follows. Pager pages are reached as fragments by their
 * position. genderAgeNick() moves through the gender, age and nick pages in order and asserts the
 * current page after each choice. Outside Korea the pager starts at the gender page, while under a
 * ko-rKR config it starts at an SMS page that must be passed first. Steps.device() prepares the
 * device each test runs on, and a second launch in the same test finds the account the join made
 * there.
 */
package com.dalnolin.postcard._main.join;

import static com.dalnolin.postcard._main.login.Steps.dialog;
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
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import app.network.TestServer;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.Steps;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard.application.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.host.Launcher;

/** Joining: the device login from the login frame, then the join pages (SMS page for Korea), then the stage. */
@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {

    /**
     * FragmentPagerAdapter tags each page's fragment with "android:switcher:" plus the pager id
     * and the position, so a page can be found while off screen, as long as the adapter has
     * already created it.
     */
    private static View page(JoinActivity join, int position) {
        return join.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.layout_pager + ":" + position).getView();
    }

    private static int current(JoinActivity join) {
        return ((androidx.viewpager.widget.ViewPager) join.findViewById(R.id.layout_pager)).getCurrentItem();
    }

    /** Gender and age chosen, then nick and password typed on the last page. */
    private static void genderAgeNick(JoinActivity join, String nick, String pw) {
        // Clicking a gender or age item moves the pager on by itself. Item 2 on page 1 leads to
        // page 2, and item 3 on page 2 leads to page 3, the last.
        page(join, 1).findViewById(R.id.layout_item_2).performClick();
        assertEquals(2, current(join));
        page(join, 2).findViewById(R.id.layout_item_3).performClick();
        assertEquals(3, current(join));
        nick(join, nick, pw);
    }

    private static void nick(JoinActivity join, String nick, String pw) {
        ((EditText) page(join, 3).findViewById(R.id.ed_nick)).setText(nick);
        ((EditText) page(join, 3).findViewById(R.id.ed_pw)).setText(pw);
        page(join, 3).findViewById(R.id.btn_next).performClick();
    }

    /** The join button of the login frame: this device has no account, so the join screen opens. */
    private static ShadowActivity.IntentForResult joinButton(Activity login) {
        // Both the button and the started activity appear only after asynchronous steps, so each
        // is waited for before it is used.
        waitUntil("the login frame", () -> login.findViewById(R.id.btn_join).isShown());
        login.findViewById(R.id.btn_join).performClick();
        waitUntil("the join screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(JoinActivity.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    @Test
    public void joinFromTheLoginFrameReachesTheStage() throws Exception {
        Application app = Steps.device();
        Activity login = Steps.launch(app);
        ShadowActivity.IntentForResult opened = joinButton(login);
        JoinActivity join = Steps.open(JoinActivity.class, opened.intent);
        assertEquals(1, current(join));   // no SMS page outside Korea

        String nick = Steps.unique("puffin");
        genderAgeNick(join, nick, "tide42");
        waitUntil("the join's end", join::isFinishing);
        // A finished join leaves result code 50. That code is handed back to the login, which then
        // starts the stage and finishes.
        assertEquals(50, shadowOf(join).getResultCode());

        shadowOf(login).receiveResult(opened.intent, 50, null);
        Steps.started(app, StageActivity.class);
        assertTrue(login.isFinishing());
        String uid = Keys.getUID(app);

        // signed out, the join button finds this device's account and logs in with it
        Keys.clear(app);
        Activity again = Steps.launch(app);
        waitUntil("the login frame", () -> again.findViewById(R.id.btn_join).isShown());
        again.findViewById(R.id.btn_join).performClick();
        Steps.started(app, StageActivity.class);
        assertEquals(uid, Keys.getUID(app));
        assertTrue(again.isFinishing());
    }

    @Test
    public void lastPageRefusesShortOrTakenNicksAndShortPasswords() throws Exception {
        Steps.device();
        String taken = Steps.unique("gannet");
        Steps.joined(taken, "pw5555");
        JoinActivity join = Steps.open(JoinActivity.class, new Intent());
        // " ab " is four characters yet is refused as shorter than 4, so surrounding spaces are
        // not counted. " g " likewise fails the nick minimum of 2.
        genderAgeNick(join, "gannet-new", " ab ");
        assertEquals(str(R.string.error_pw_short, 4), toast());
        nick(join, " g ", "abcd");
        assertEquals(str(R.string.error_nick_short, 2), toast());
        nick(join, taken, "abcd");
        // The taken nick is refused only after the server answers, which is why the test waits for
        // the toast.
        waitUntil("the taken nick's refusal", () -> str(R.string.error_exist_nick).equals(toast()));
        assertFalse(join.isFinishing());

        // back from the first page (gender, outside Korea) leaves the screen
        join.onBackPressed();
        // From the nick page, two backs return to page 1 and a third leaves the screen.
        join.onBackPressed();
        assertEquals(1, current(join));
        join.onBackPressed();
        assertTrue(join.isFinishing());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanUsersCertifyTheirPhoneFirst() throws Exception {
        Application app = Steps.device();
        // a Korean start asks for the storage permission first (its notice, then the system's dialog)
        Activity login = Launcher.launch(app);
        dialog(R.id.btn_ok).findViewById(R.id.btn_ok).performClick();
        Steps.allow(login);
        JoinActivity join = Steps.open(JoinActivity.class, joinButton(login).intent);
        assertEquals(0, current(join));
        View sms = page(join, 0);
        // The phone number varies with System.nanoTime so that runs do not reuse a number. For
        // example, a remainder of 12345 gives 010910012345.
        String phone = "0109" + (10000000 + (int) (System.nanoTime() % 89999999));
        ((EditText) sms.findViewById(R.id.ed_phone)).setText(phone);
        sms.findViewById(R.id.btn_request).performClick();
        dialog(R.id.tv_msg).findViewById(R.id.btn_ok).performClick();
        // Asks the stub server for the code it sent to that number.
        String code = TestServer.get().sms(phone);

        EditText cert = sms.findViewById(R.id.ed_cert);
        // Picks a code that differs from the real one, whichever that is.
        cert.setText(code.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.btn_next).performClick();
        assertEquals("\uc778\uc99d\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.", toast());
        cert.setText(code);
        sms.findViewById(R.id.btn_next).performClick();
        // The right code still fails until the agreement radio button is checked.
        assertEquals(str(R.string.error_cert_agree), toast());
        ((RadioButton) sms.findViewById(R.id.check_cert)).setChecked(true);
        sms.findViewById(R.id.btn_next).performClick();
        // Passing the SMS page moves the pager asynchronously, so the test waits for page 1.
        waitUntil("the gender page", () -> current(join) == 1);

        genderAgeNick(join, Steps.unique("crane"), "pw7777");
        waitUntil("the join's end", join::isFinishing);
        assertEquals(50, shadowOf(join).getResultCode());
        // The join leaves a non-empty akey stored for the app.
        assertFalse(Keys.getAKey(app).isEmpty());
    }
}
