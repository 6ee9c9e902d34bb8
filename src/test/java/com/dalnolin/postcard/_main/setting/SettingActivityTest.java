/*
 * Drives SettingActivity for one new account. Toggling switches and pickers writes PreferenceUtil
 * keys, and the password and post filters also reach the server, which server() reads back through
 * loginAccount. open() seeds the preferences a fresh login would write, registers
 * BillingServiceHost and waits until the activity's billing helper is bound, so each test starts
 * from the same settings. The other tests cover the interface language round trip through
 * CountyActivity and the stage, ad removal refused and then restored, and resigning.
 */
package com.dalnolin.postcard._main.setting;

import static com.dalnolin.postcard._main.items.ItemsActivityTest.click;
import static com.dalnolin.postcard._main.items.ItemsActivityTest.storePaid;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ServiceFactory;
import app.util2.PreferenceUtil;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.lockscreen.LockScreenActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard._main.stage.StageTests;
import com.dalnolin.postcard._main.write.Cards;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.fcm.FCMListenerServiceTest;
import com.google.gson.Gson;

import app.model.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.BillingServiceHost;

/** The settings screen against the stub server and the store stand-in (which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first open() and reused, so a second open() in one test keeps the account and
     * does not seed the preferences again; a test that sets me first, as the language test does,
     * skips the seeding too.
     */
    private UserSettings me;

    /**
     * Runs after every test, failing ones included, so the paid answer set by storePaid() never
     * carries into the next test.
     */
    @After
    public void unpaid() {
        InAppBillingServiceStandIn.setPaid(null);
    }

    /** A new account logged in with the defaults the login writes for a new user. */
    private SettingActivity open() {
        if (me == null) {
            me = Cards.login(Cards.join(1, 2, "FR", "fr"));
            // Defaults: ad removal off, alerts and tooltips on, quiet hours from 22:00 to 06:00,
            // English interface.
            PreferenceUtil.write(app, "SETTING_AD_REMOVAL", false);
            for (String on : new String[]{"SETTING_ALRAM", "SETTING_ALRAM_APP", "SETTING_ALRAM_NEW", "SETTING_ALRAM_REPLY",
                    "SETTING_ALRAM_MENTION", "SETTING_TOOLTIP"}) PreferenceUtil.write(app, on, true);
            PreferenceUtil.write(app, "SETTING_ALRAM_TIME_START", "22:00");
            PreferenceUtil.write(app, "SETTING_ALRAM_TIME_END", "06:00");
            PreferenceUtil.write(app, "SETTING_INTERFACE_LANG", "en");
        }
        // Registered before the activity is built so its billing helper can bind. The wait below
        // holds until getService() is non-null, then half a second of looper time lets setup
        // finish.
        BillingServiceHost.register(app);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        until(() -> s.mbillingHelper.getService() != null);
        idle(500);
        return s;
    }

    /** The settings the server keeps for the account, as the login reads them. */
    private UserSettings server() {
        UserProfile p = new UserProfile();
        p.setUid(me.uid);
        // loginAccount with only the uid set returns the stored settings, so the checks read what
        // the server kept rather than the local preferences.
        return Cards.body(ServiceFactory.call().loginAccount(me.akey, new Gson().toJson(p)));
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void switchesQuietHoursFontPasswordAndFiltersAreKept() {
        SettingActivity s = open();
        // Switches 3, 4 and 5 drive SETTING_ALRAM_REPLY, SETTING_ALRAM_TIME and SETTING_TOOLTIP,
        // as the asserts below show.
        s.switch_onoff3.setChecked(false);
        s.switch_onoff4.setChecked(true);
        s.switch_onoff5.setChecked(false);
        assertFalse(PreferenceUtil.readBoolean(app, "SETTING_ALRAM_REPLY"));
        assertTrue(PreferenceUtil.readBoolean(app, "SETTING_ALRAM_TIME"));
        assertFalse(PreferenceUtil.readBoolean(app, "SETTING_TOOLTIP"));
        assertEquals(28, shadowOf(s).getResultCode());            // the stage re-reads the tooltips

        assertTrue(s.btn_time_start.performClick());
        TimePickerDialog picker = (TimePickerDialog) latest();
        // Sets 23:30 and confirms with the positive button; the choice is stored as "HH:mm" text
        // and shown on the button.
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("23:30", PreferenceUtil.readString(app, "SETTING_ALRAM_TIME_START"));
        assertEquals("23:30", s.btn_time_start.getText().toString());

        assertTrue(s.layout_postcard_text_size.performClick());
        until(() -> latest() != null && latest().findViewById(R.id.layout_list) != null);
        LinearLayout sizes = latest().findViewById(R.id.layout_list);
        // The third size entry is 18, shown as "18pt".
        assertTrue(sizes.getChildAt(2).findViewById(R.id.button).performClick());
        assertEquals(18, (int) PreferenceUtil.readInteger(app, "SETTING_POSTCARD_FONT_SIZE"));
        assertEquals("18pt", s.tv_postcard_text_size.getText().toString());

        // password: too short is refused on the screen, then setPassword
        assertTrue(s.mSettings[1].performClick());
        until(() -> latest() != null && latest().findViewById(R.id.ed_pw) != null);
        EditText pw = latest().findViewById(R.id.ed_pw);
        pw.setText("77");
        // With only two characters the dialog stays open, which is why the same field is filled
        // again with "7788".
        assertTrue(latest().findViewById(R.id.btn_ok).performClick());
        pw.setText("7788");
        // The first OK submits the password, and the second answers the confirmation box.
        click(R.id.btn_ok);
        click(R.id.btn_ok);                                        // "set 7788 as password?"
        // Waits for the local preference, then checks that the server holds the same password.
        until(() -> "7788".equals(PreferenceUtil.readString(app, "SETTING_PW")));
        assertEquals("7788", server().pw);

        s.switch_onoff_popular.setChecked(true);
        s.switch_new_post.setChecked(true);
        // Both filters must be stored locally before the server copy is read.
        until(() -> PreferenceUtil.readBoolean(app, "SETTING_F_NEW_POST") && PreferenceUtil.readBoolean(app, "SETTING_POPULAR_HIDE"));
        UserSettings kept = server();
        assertTrue(kept.popular_hide);
        assertTrue(kept.new_post);

        // pattern lock and rating open their screens
        s.switch_onoff6.setChecked(true);
        // Turning the pattern lock on opens LockScreenActivity right away.
        assertEquals(LockScreenActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.mSettings[8].performClick());
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }

    @Test
    public void interfaceLanguageRestartsTheStageInItAndLowSystemModeClosesTheSettings() {
        me = StageTests.login();
        StageActivity stage = StageTests.stage();
        assertTrue(stage.findViewById(R.id.btn_setting).performClick());
        // The settings screen is built from the intent the stage started, so its result can be
        // passed back to the stage by hand.
        Intent opened = shadowOf(stage).getNextStartedActivity();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        assertTrue(s.layout_interface_lang.performClick());
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals("12", pick.getStringExtra("type"));
        CountyActivity county = Robolectric.buildActivity(CountyActivity.class, pick).setup().get();
        RecyclerView list = FCMListenerServiceTest.list(county.getWindow().getDecorView());
        // Measured with unspecified specs and laid out at 1000 by 3000 px, so view holders exist
        // for findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());    // "ko"
        click(R.id.btn_ok);
        assertEquals("ko", PreferenceUtil.readString(app, "SETTING_INTERFACE_LANG"));
        assertEquals(40, shadowOf(county).getResultCode());
        // Results are passed back by hand along the chain: 40 from the picker makes settings
        // finish with 40, and 40 to the stage makes it finish and queue a new stage.
        shadowOf(s).receiveResult(pick, 40, null);
        assertEquals(40, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        shadowOf(stage).receiveResult(opened, 40, null);
        assertTrue(stage.isFinishing());
        // The new stage intent is queued on the application, not on the finished stage.
        Intent restart = shadowOf(app).getNextStartedActivity();
        StageActivity inKorean = Robolectric.buildActivity(StageActivity.class, restart).setup().get();
        // The rebuilt stage uses the resources of the new locale.
        assertEquals("ko", inKorean.getResources().getConfiguration().locale.getLanguage());
        assertEquals("다이어리", ((TextView) inKorean.findViewById(R.id.btn_diary)).getText().toString());   // stage_diary in Korean

        // SETTING_INTERFACE_LANG is now "ko" and me is already set, so this screen opens in Korean
        // without reseeding.
        SettingActivity again = open();
        assertEquals("닫기", ((TextView) again.findViewById(R.id.btn_close)).getText().toString());       // and the settings
        again.switch_onoff_lowsystem.setChecked(true);
        click(R.id.btn_cancel);                                    // no: the switch goes back
        assertFalse(again.switch_onoff_lowsystem.isChecked());
        again.switch_onoff_lowsystem.setChecked(true);
        click(R.id.btn_ok);
        assertTrue(PreferenceUtil.readBoolean(app, "SETTING_LOW_SYSTEM"));
        assertEquals(99, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void adRemovalIsNotGrantedUnpaidNorByTheAppsCheckButARestoredPurchaseIsAfterTheServerValidatesIt() throws Exception {
        SettingActivity s = open();
        assertTrue(s.mSettings[0].performClick());
        assertTrue(BillingServiceHost.answerPurchase(s));           // unpaid: canceled
        idle(500);
        assertFalse(PreferenceUtil.readBoolean(app, "SETTING_AD_REMOVAL"));

        storePaid();                                               // the test's own call: the store answers paid
        assertTrue(s.mSettings[0].performClick());
        assertTrue(BillingServiceHost.answerPurchase(s));
        idle(500);
        assertFalse(PreferenceUtil.readBoolean(app, "SETTING_AD_REMOVAL"));   // refused by the app's purchase check
        assertEquals(View.VISIBLE, s.mSettings[0].getVisibility());
        // The server agrees: ad_skip stays "N".
        assertEquals("N", Cards.body(ServiceFactory.call().getCoconut(me.akey)).ad_skip);
        s.finish();

        // the store still holds the paid purchase: the next billing setup restores it through the server
        SettingActivity again = open();
        // Restoring happens once billing setup completes, so the flag is awaited rather than
        // checked at once.
        until(() -> PreferenceUtil.readBoolean(app, "SETTING_AD_REMOVAL"));
        assertEquals(View.GONE, again.mSettings[0].getVisibility());
        // The same result code 28 as when the tooltip switch changed.
        assertEquals(28, shadowOf(again).getResultCode());
        assertEquals("Y", Cards.body(ServiceFactory.call().getCoconut(me.akey)).ad_skip);
    }

    @Test
    public void resignClosesTheAppAndTheAccountIsGone() {
        SettingActivity s = open();
        assertTrue(s.layout_resign.performClick());
        click(R.id.btn_ok);
        until(s::isFinishing);
        assertEquals(99, shadowOf(s).getResultCode());
        // The local akey is cleared, and a further resign call with the old akey is refused with
        // error_customer_resign, read from the third text value.
        assertEquals("", Keys.getAKey(app));
        assertEquals(app.getString(R.string.error_customer_resign), Cards.text(ServiceFactory.call().resignCustomer(me.akey))[2]);
    }
}
