/*
 * Creates test accounts through the app's own createAccount call, records one as the device's
 * logged-in user, and offers waits that drive Robolectric's main looper until a dialog, list,
 * toast or started screen appears. join builds a device id and nick from a shared counter plus the
 * clock, so each call yields a distinct account. login writes the account's akey and uid into
 * Keys. Every wait goes through until, which polls with idle for at most 15 seconds and then
 * asserts, so a screen that never shows fails with the given label instead of blocking the run.
 */
package com.dalnolin.postcard._main.profile;

import static app.network.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.result.Purchase;
import app.model.UserProfile;
import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.network.TestServer;
import app.util.Decryptor;
import app.util2.PreferenceUtil;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile.model.PurchaseInfo;
import com.dalnolin.postcard.application.Keys;
import com.google.gson.Gson;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import retrofit2.Call;

/** The profile-area tests' accounts (joined through the app's own call) and the waits they share. */
public final class TestUsers {
    /**
     * Shared by every join in the JVM; incrementAndGet gives each call its own number even when
     * tests run on several threads.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Joins a new account (gender, age, country, language); its nick is prefix + a number. */
    public static UserSettings join(String prefix, int gender, int age, String country, String lang) {
        // Its return value is dropped: only the call itself matters, and it happens before
        // ServiceFactory issues the request.
        TestServer.get();
        UserProfile p = new UserProfile();
        int n = SEQ.incrementAndGet();
        // Joins prefix, counter and nanoTime, e.g. prefix "shag" and n = 3 give "dev-shag3-"
        // followed by the current nanoTime, so two accounts in one process never share a device
        // id.
        p.setDid("dev-" + prefix + n + "-" + System.nanoTime());
        // Keeps only the last five digits of nanoTime to keep the nick short: prefix "gull", n = 1
        // and a nanoTime ending in 4821937 give "gull1x21937".
        p.setNick(prefix + n + "x" + System.nanoTime() % 100000);
        p.setPw("pw12");
        p.setCountry(country);
        p.setLang(lang);
        p.setGender(gender);
        p.setAge(age);
        p.setVer_code(131);
        // The profile goes out as a JSON string, and body() turns the answer into the UserSettings
        // whose akey and uid the other helpers use.
        return body(ServiceFactory.call().createAccount(new Gson().toJson(p)));
    }

    /** Joins and keeps the account as logged in on this device, as the login flow does (tutorials seen). */
    public static UserSettings login(String prefix) {
        // Defaults for tests that do not care about the account: gender 1, age 2, country FR,
        // language fr.
        return login(join(prefix, 1, 2, "FR", "fr"));
    }

    /**
     * Writes the account's akey and uid where the app reads the current user, and marks
     * TUTORIAL_PROFILE as seen. It returns the same settings so calls can chain, as in
     * login(join(...)).
     */
    public static UserSettings login(UserSettings s) {
        Keys.setAKey(RuntimeEnvironment.getApplication(), s.akey);
        Keys.setUID(RuntimeEnvironment.getApplication(), s.uid);
        PreferenceUtil.write(RuntimeEnvironment.getApplication(), "TUTORIAL_PROFILE", true);
        return s;
    }

    /** The message a plain call gets: null when it succeeded, else what the app shows. */
    public static String error(Call<ResponseBody> call) {
        // Wrapping the result in a one-element array keeps the reference non-null even when the
        // message is null, so a success still differs from no answer yet when TestServer.await
        // checks it.
        AtomicReference<String[]> answer = new AtomicReference<>();
        // Goes through BaseResponseCallback, the app's own response handling, so the returned
        // message is the one that handling passes on for the user.
        call.enqueue(new BaseResponseCallback(RuntimeEnvironment.getApplication(), true) {
            @Override
            public void onResponse(boolean ok, String json, String message) {
                answer.set(new String[]{ok ? null : message});
            }
        });
        // Blocks until onResponse has run, then unwraps the message.
        return TestServer.await(answer)[0];
    }

    public static com.dalnolin.postcard._main.profile.model.UserProfile profile(String akey) {
        return body(ServiceFactory.call().getProfile(akey));
    }

    public static int coconuts(String akey) {
        // The balance is the coco field of the getCoconut answer.
        return body(ServiceFactory.call().getCoconut(akey)).coco;
    }

    /** Buys 50 coconuts in the store: the test's own call makes the store stand-in answer paid for this one purchase. */
    public static void buyCoconuts(String akey) throws Exception {
        String sku = "item_coconut_50";
        // A fresh 1024-bit RSA key is made on every call, and only its private half is handed to
        // setPaid.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        InAppBillingServiceStandIn.setPaid(rsa.generateKeyPair().getPrivate());
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Asks for a buy intent with API version 3 and type inapp; the sku is also passed as
            // the developer payload, the last argument of getBuyIntent.
            Bundle buy = new InAppBillingServiceStandIn(app).getBuyIntent(3, app.getPackageName(), sku, "inapp", sku);
            // The purchase is read straight from the Intent saved inside the BUY_INTENT
            // PendingIntent, so no screen is started; INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE
            // are the Play billing keys for the purchase data and its signature.
            Intent screen = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
            Purchase p = new Purchase("inapp", screen.getStringExtra("INAPP_PURCHASE_DATA"), screen.getStringExtra("INAPP_DATA_SIGNATURE"));
            // Serializes sku and purchase, passes the JSON through Decryptor.Encryption and sends
            // it to validatedPlayStorePayment with the account's akey.
            body(ServiceFactory.call().validatedPlayStorePayment(akey, Decryptor.Encryption(new Gson().toJson(new PurchaseInfo(sku, p)))));
        } finally {
            // Reset in finally, so a failed purchase does not leave InAppBillingServiceStandIn
            // answering paid for later tests.
            InAppBillingServiceStandIn.setPaid(null);
        }
    }

    /** Runs the main looper (bounded) until the condition holds. */
    public static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time. Each round sleeps at least 10 ms, so at most about 1500
        // rounds run, each advancing the looper clock by 50 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
        // Checks once more after the loop, so a condition that turns true in the last round still
        // passes; the label names the wait that timed out.
        assertTrue(what, condition.getAsBoolean());
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due. The real 10
        // ms sleep gives background threads, such as network callbacks, time to post their
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The content of the DialogHelper dialog with that tag once it shows. */
    public static View dialog(Activity a, String tag) {
        // Looks in the framework FragmentManager, not the support one. The fragment can be found
        // before its dialog exists, so both a dialog and isShowing are required.
        until(tag, () -> {
            DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        // The decor view covers the whole dialog window, so findViewById on it reaches every view
        // of the dialog layout.
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Answers yes to the MessageBox showing now and returns its message. */
    public static String yes(Activity a) {
        View box = dialog(a, "MESSAGE_BOX");
        String msg = ((TextView) box.findViewById(R.id.tv_msg)).getText().toString();
        // performClick returns true only when a click listener ran, so this fails if OK has no
        // handler.
        assertTrue(box.findViewById(R.id.btn_ok).performClick());
        // Lets the dismissal, and whatever the OK handler posts, run before returning.
        idle(100);
        return msg;
    }

    /** The list of the pager page of that type now shown, once it has rows, laid out whole. */
    public static RecyclerView list(FragmentActivity a, Class<? extends Fragment> type) {
        // Gives the pager time to create and attach its page fragments before they are listed.
        idle(300);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Several live pages can share one class (RankActivity's tabs 1 and 2 are both
            // RankListFragment), so getUserVisibleHint picks the page the pager marks as current.
            if (!type.isInstance(f) || !f.getUserVisibleHint()) continue;
            RecyclerView list = f.getView().findViewById(R.id.list);
            until("rows", () -> list.getAdapter().getItemCount() > 0);
            idle(100);
            // Measures and lays out the list at 1080 by 20000 px with exact specs, so the
            // RecyclerView binds a child view for every row that fits; row lookups through
            // getChildAt rely on this.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            return list;
        }
        // No visible page of that type: fails with the class name.
        throw new AssertionError(type.getSimpleName());
    }

    /** The drawable resource an ImageView shows. */
    public static int image(View v, int id) {
        // getCreatedFromResId is the resource id Robolectric recorded when the drawable was
        // loaded, so callers compare it with R.drawable or R.mipmap ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The text of the latest toast (ToastHelper's own view). */
    public static String toast() {
        assertNotNull("a toast", ShadowToast.getLatestToast());
        // The toast carries its own layout, so the text is read from tv_text inside its view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_text)).getText().toString();
    }

    /** The screen the activity started next, for a result (waits for it). */
    public static Intent started(Activity a, Class<?> type) {
        // Peeks first so the wait does not consume the intent; only the next line takes it off the
        // queue.
        until("started " + type.getSimpleName(), () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // An intent with no component is returned without the class check.
        if (type != null && i.getComponent() != null) assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }
}
