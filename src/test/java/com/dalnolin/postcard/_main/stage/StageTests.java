/*
 * Shared helpers for the stage tests. They create accounts through the server's own calls, store
 * the keys and flags the app's login keeps, and build the stage once its info has loaded. They
 * also grant store products and read dialogs and started screens. buy() grants to whatever key
 * Keys holds, so login() must come first. Responses are unwrapped by TestServer.body and
 * TestServer.text.
 */
package com.dalnolin.postcard._main.stage;

import static org.junit.Assert.assertTrue;
import static com.dalnolin.postcard._main.write.Cards.dialog;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ads.AdBase;
import app.billing.result.Purchase;
import app.model.UserProfile;
import app.network.ServiceFactory;
import app.network.TestServer;
import app.util.Decryptor;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile.model.PurchaseInfo;
import com.dalnolin.postcard.application.Keys;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.gson.Gson;

import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import retrofit2.Call;

/** Shared steps of the stage, coconut and notice tests: an account logged in as the app keeps it, waits, dialogs. */
public final class StageTests {
    /**
     * Counts joins across the run; together with nanoTime it keeps each device id and nick
     * distinct.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private StageTests() {
    }

    /** Joins a new account through the app's call (country: null for none). */
    public static UserSettings join(String country) {
        Context context = RuntimeEnvironment.getApplication();
        // Obtained first for its start-up, so the calls below reach a running server.
        TestServer.get();
        int n = SEQ.incrementAndGet();
        UserProfile p = new UserProfile();
        p.setDid("dev-stage" + n + "-" + System.nanoTime());
        // The remainder keeps only the last five digits of nanoTime, so join 3 at a time ending in
        // 1234567 gives puffin3x34567.
        p.setNick("puffin" + n + "x" + System.nanoTime() % 100000);
        p.setPw("pw12");
        p.setLang("en");
        p.setCountry(country);
        p.setVer_code(131);
        // Stores the ad key list that the version check returns, so screens with ads find their
        // keys.
        AdBase.saveKeyList(context, body(ServiceFactory.call().getVersionCheck("0", "131")));
        return body(ServiceFactory.call().createAccount(new Gson().toJson(p)));
    }

    public static UserSettings login() {
        return login(null);
    }

    /** Joins and keeps what the login keeps for the stage (its tutorials seen). */
    public static UserSettings login(String country) {
        Context context = RuntimeEnvironment.getApplication();
        UserSettings s = join(country);
        Keys.setAKey(context, s.akey);
        Keys.setUID(context, s.uid);
        // The day cycle and the review flag come from the server's answer; the four flags after
        // them mark tutorials and tooltips as seen, so none of them covers the stage.
        PreferenceUtil.write(context, "DAY_CYCLE", s.day_cycle);
        PreferenceUtil.write(context, "REVIEW_OPEN", s.rv_visible);
        PreferenceUtil.write(context, "SETTING_TOOLTIP", true);
        PreferenceUtil.write(context, "TUTORIAL_STAGE", true);
        PreferenceUtil.write(context, "TUTORIAL_COCONUT", true);
        PreferenceUtil.write(context, "QUESTION_KWS", true);
        return s;
    }

    /** The stage as the login opens it, once its stage info has answered. */
    public static StageActivity stage() {
        return stageController().get();
    }

    public static ActivityController<StageActivity> stageController() {
        // setup() runs create, start and resume.
        ActivityController<StageActivity> controller = Robolectric.buildActivity(StageActivity.class).setup();
        StageActivity stage = controller.get();
        // The flag is checked for null because it may not exist yet; a filled coconut text shows
        // that the info answer has been applied.
        until(() -> stage.mIsUpdatingInfoData != null && !stage.mIsUpdatingInfoData.get() && stage.tv_coconut.getText().length() > 0);
        return controller;
    }

    public static <T> T body(Call<T> call) {
        return TestServer.body(call);
    }

    /** {success, json, message} as the screens get them. */
    public static String[] text(Call<ResponseBody> call) {
        return TestServer.text(call);
    }

    /** The store sells the product (a test's own paid store) and the server grants it to the logged-in account. */
    public static void buy(String sku) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        InAppBillingServiceStandIn.setPaid(rsa.generateKeyPair().getPrivate());
        // The finally block resets the paid state even if the purchase or its validation fails.
        try {
            // Version 3 of the billing call, with an empty developer payload.
            Bundle buy = new InAppBillingServiceStandIn(context).getBuyIntent(3, context.getPackageName(), sku, "inapp", "");
            Intent screen = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
            Purchase purchase = new Purchase("inapp", screen.getStringExtra("INAPP_PURCHASE_DATA"), screen.getStringExtra("INAPP_DATA_SIGNATURE"));
            // Granted to the account whose key Keys holds, so login() must have run.
            body(ServiceFactory.call().validatedPlayStorePayment(Keys.getAKey(context),
                    Decryptor.Encryption(new Gson().toJson(new PurchaseInfo(sku, purchase)))));
        } finally {
            InAppBillingServiceStandIn.setPaid(null);
        }
    }

    public static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Clicks a button of the dialog showing now. */
    public static void clickInDialog(int id) {
        Dialog dialog = dialog();
        View button = dialog.findViewById(id);
        // performClick is true only when a click listener ran, so a button without one fails here;
        // the idle then lets the dialog's action run.
        assertTrue(button.performClick());
        idle(100);
    }

    /** The next screen the activity started, as its class. */
    public static Class<?> started(Activity activity) {
        // Takes the intent off the queue, so each started screen is reported once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null both when nothing started and when the intent names no component.
        if (next == null || next.getComponent() == null) return null;
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of returning null.
            throw new IllegalStateException(e);
        }
    }
}
