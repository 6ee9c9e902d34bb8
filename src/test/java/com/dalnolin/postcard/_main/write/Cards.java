/*
 * Holds the steps the postcard tests share. Accounts are joined through the app's own
 * createAccount call against the shared TestServer, and one can be stored as the logged-in user in
 * preferences. Cards are sent and postboxes listed through the same service calls the screens use,
 * and helpers wait on Robolectric's main looper, read the showing dialog and the last toast.
 * Joined accounts are also grouped by language in a static map. Unique language codes let a test
 * aim cards at only the accounts it just joined, because the JVM-wide counter and nanoTime keep
 * codes and names distinct across tests.
 */
package com.dalnolin.postcard._main.write;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.UserProfile;
import app.network.ServiceFactory;
import app.network.TestServer;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.write.k0.PostDraft;
import com.dalnolin.postcard.application.Keys;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import retrofit2.Call;

/** Shared steps of the postcard tests: accounts made through the app's calls, cards between them, waits, dialogs. */
public final class Cards {
    /**
     * One counter shared by device ids, nicknames and language codes; incrementAndGet never hands
     * out the same number twice, even across threads.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * Language to accounts joined with it; static, so it lasts for the whole test JVM.
     */
    private static final Map<String, List<UserSettings>> BY_LANG = new HashMap<>();

    private Cards() {
    }

    /** A new account (gender, age as the join steps give them); not logged in on this device. */
    public static UserSettings join(int gender, int age, String country, String lang) {
        // Calling get first makes sure the server is running before the service call below is
        // made.
        TestServer.get();
        int n = SEQ.incrementAndGet();
        UserProfile p = new UserProfile();
        // Counter plus nanoTime keeps device ids from colliding with accounts made by other tests
        // on the same server.
        p.setDid("dev-card" + n + "-" + System.nanoTime());
        // nanoTime modulo 100000 keeps the nickname short: counter 3 at a nanoTime ending in 12345
        // gives wren3x12345.
        p.setNick("wren" + n + "x" + System.nanoTime() % 100000);
        p.setPw("pw12");
        p.setGender(gender);
        p.setAge(age);
        p.setCountry(country);
        p.setLang(lang);
        p.setVer_code(131);
        UserSettings s = body(ServiceFactory.call().createAccount(new Gson().toJson(p)));
        // computeIfAbsent creates the list the first time a language is joined.
        BY_LANG.computeIfAbsent(lang, k -> new ArrayList<>()).add(s);
        return s;
    }

    /** The accounts joined here with that language. */
    public static List<UserSettings> accounts(String lang) {
        // Gives null rather than an empty list for a language that no join used.
        return BY_LANG.get(lang);
    }

    /** Keeps the account's key as the login does; screens act as it from now on. */
    public static UserSettings login(UserSettings s) {
        Context context = RuntimeEnvironment.getApplication();
        // The key and uid go into the same store the login writes, and the screens built
        // afterwards read them from there.
        Keys.setAKey(context, s.akey);
        Keys.setUID(context, s.uid);
        // These two flags are set for every logged-in test, so the screens start from the same
        // settings in each of them.
        PreferenceUtil.write(context, "SETTING_AD_REMOVAL", true);
        PreferenceUtil.write(context, "TUTORIAL_POSTBOX", true);
        return s;
    }

    /** A unique language code: only the accounts given it receive cards targeted at it. */
    public static String lang() {
        // The q prefix, counter and nanoTime give a code no real language or other test uses, for
        // example q7x123456789.
        return "q" + SEQ.incrementAndGet() + "x" + System.nanoTime();
    }

    /** Sends a random new card (PostDraft as WriteActivity builds it) aimed at the accounts of lang; {_id, s_bird}. */
    public static String send(UserSettings from, String text, String lang, int count) {
        PostDraft d = new PostDraft();
        d.setText(text);
        d.setLang(lang);
        d.setTcount(count);
        d.setRes(1);
        // text returns the {success, json, message} triple, so index 1 is the JSON body of the
        // send.
        return text(ServiceFactory.call().sendPostcard(from.akey, new Gson().toJson(d)))[1];
    }

    /** The account's postbox (fav N) or storage (fav Y), first page of 20. */
    public static List<PostboxMessage> box(UserSettings s, String fav) {
        // body blocks until the server answers and returns the parsed list.
        return body(ServiceFactory.call().getPostcardListV3(s.akey, fav, "0", null, null, null, "20", "0"));
    }

    public static <T> T body(Call<T> call) {
        return TestServer.body(call);
    }

    /** {success, json, message} as the screens get them. */
    public static String[] text(Call<ResponseBody> call) {
        return TestServer.text(call);
    }

    /** Runs the main looper (its clock too) until the condition holds, bounded. */
    public static void until(BooleanSupplier condition) {
        // The 20-second bound is wall time, while each round advances the looper clock by 100 ms,
        // so delayed posts fire far sooner than they would in real time.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            // The failure message includes the last toast, which is often the error a screen
            // showed.
            if (System.nanoTime() > end) fail("condition not reached; last toast: " + toast());
            idle(100);
            try {
                // The short real sleep lets background threads such as network calls and image
                // loading make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than lost, and the loop keeps polling.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dialog showing now (waits for it). */
    public static Dialog dialog() {
        // Both conditions are needed because getLatestDialog still returns the last dialog after
        // it has been dismissed.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog showing now (MessageBox: btn_ok yes, btn_cancel no). */
    public static void click(int id) {
        View button = dialog().findViewById(id);
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails here.
        assertTrue(button.performClick());
        // Gives the dialog's click handling and dismissal time to run on the looper.
        idle(100);
    }

    /** The text of the last toast (ToastHelper's own view or a plain toast). */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        View view = ShadowToast.getLatestToast().getView();
        // A plain toast has no custom view, so its text comes from the shadow; ToastHelper's view
        // keeps its text in tv_text.
        if (view == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) view.findViewById(R.id.tv_text)).getText().toString();
    }

    /** The next screen the activity started (consumed). */
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the list out on a phone-sized area (its rows bound, its scroll listeners told); always true. */
    public static boolean laidOut(RecyclerView list) {
        // Exact 1080 by 1920 measure and layout specs make the list bind the rows that fit.
        // Returning true lets the call sit inside an assert or until.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return true;
    }
}
