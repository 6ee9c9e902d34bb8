/*
 * Helpers the diary tests share. Accounts are created through the app's own API via
 * ServiceFactory, then given coconuts or stored on the device as logged in, and notes (feed, talk,
 * vote) are written for them. body, text and ok wrap TestServer's blocking calls, and ok fails the
 * test on any result that is not "true". until and idle advance the main looper. next and result
 * pass intents and results between activities the way the system would, and row, click, dialog and
 * toast read the UI.
 */
package com.dalnolin.postcard._main.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdBase;
import app.model.UserProfile;
import app.network.ApiService;
import app.network.ServiceFactory;
import app.network.TestServer;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.crop.CropActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.model.NoteSummary;
import com.dalnolin.postcard._main.profile.TestUsers;
import com.dalnolin.postcard.application.Keys;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.ResponseBody;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import retrofit2.Call;

/** Shared steps of the diary tests: accounts writing notes through the app's calls, the one logged in, waits, rows. */
public final class Diary {
    private Diary() {
    }

    /** A new account (joined through the app's call) without coconuts. */
    public static UserSettings account() {
        TestServer.get();
        UserProfile p = new UserProfile();
        p.setDid("dev-diary" + System.nanoTime());
        p.setNick("wren" + System.nanoTime() % 10000000);
        p.setPw("pw12");
        p.setLang("en");
        p.setVer_code(131);
        return body(api().createAccount(new Gson().toJson(p)));
    }

    /** A new account with at least four coconuts (the roulette, the star). */
    public static UserSettings join() {
        UserSettings s = account();
        ok(api().getRouletteCoconut(s.akey, "N"));
        // Both grants must report success, or ok fails the test before the account is returned.
        ok(api().checkEventStart(s.akey));
        return s;
    }

    /** A new account with coconuts that the app keeps as logged in (tutorials seen). */
    public static UserSettings login() {
        Context context = RuntimeEnvironment.getApplication();
        UserSettings s = join();
        // Ad keys are saved from a version-check answer before any screen opens.
        AdBase.saveKeyList(context, body(api().getVersionCheck("0", "131")));
        Keys.setAKey(context, s.akey);
        Keys.setUID(context, s.uid);
        // The four TUTORIAL_ flags and QUESTION_KWS are written true, and the account's day_cycle
        // is stored, so screens open as they would after a login.
        for (String t : new String[]{"STAGE", "FEED", "TALK", "COCONUT"}) PreferenceUtil.write(context, "TUTORIAL_" + t, true);
        PreferenceUtil.write(context, "QUESTION_KWS", true);
        PreferenceUtil.write(context, "DAY_CYCLE", s.day_cycle);
        return s;
    }

    public static String nick(UserSettings s) {
        return body(api().getProfile(s.akey)).getNick();
    }

    public static int coconuts(String akey) {
        return body(api().getCoconut(akey)).coco;
    }

    public static String objectId() {
        AtomicReference<String> id = new AtomicReference<>();
        ServiceFactory.getObjectId(RuntimeEnvironment.getApplication(), id::set);
        // getObjectId answers through a callback; TestServer.await blocks until the id is set.
        return TestServer.await(id);
    }

    /** A feed photo of that account (its object id; no picture uploaded). */
    public static String feed(String akey) {
        String id = objectId();
        // Only the object id is registered as the feed; no image is uploaded.
        ok(api().registFeed(akey, id));
        return id;
    }

    public static void talk(String akey, String text) {
        ok(api().registTalk(akey, text, null, null, null));
    }

    public static void vote(String akey, String title, String... ex) {
        NoteSummary v = new NoteSummary();
        v.title = title;
        v.text = "about " + title;
        // The given strings are appended to ex in the order they were passed.
        v.ex.addAll(Arrays.asList(ex));
        ok(api().registVote(akey, new Gson().toJson(v)));
    }

    public static <T> T body(Call<T> call) {
        return TestServer.body(call);
    }

    /** {success, json, message} as the screens get them. */
    public static String[] text(Call<ResponseBody> call) {
        return TestServer.text(call);
    }

    public static void ok(Call<ResponseBody> call) {
        String[] a = text(call);
        // The answer has the form {success, json, message}; only an exact "true" passes, and a
        // failure reports the message.
        if (!"true".equals(a[0])) fail("failed: " + a[2]);
    }

    /** Runs the main looper (its clock too) until the condition holds (a failing look counts as not yet), bounded. */
    public static void until(BooleanSupplier condition) {
        // The 20 s bound is measured with nanoTime.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            try {
                if (condition.getAsBoolean()) return;
                if (System.nanoTime() > end) fail("condition not reached");
            } catch (AssertionError | RuntimeException e) {
                // Past the deadline the original error is rethrown, so its own message shows.
                if (System.nanoTime() > end) throw e;
            }
            // Each miss advances the looper's clock by 100 ms before the next look.
            idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the screen that the activity started last, as Android does. */
    public static <A extends Activity> A next(Activity from, Class<A> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class of the started screen is checked before the screen is built and set up.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the result of the screen that finishes to the one that started it, as Android does. */
    public static void result(Activity to, Activity finished) {
        // The helper waits for the finish, then passes the finished screen's own intent as the
        // request, along with its result code and data.
        until(finished::isFinishing);
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // 100 ms of looper time lets the receiving screen handle the result.
        idle(100);
    }

    /** Plays the image picker (a PNG picked) for the screen that started it, then the crop screen it opens; returns that. */
    public static CropActivity pickAndCrop(Activity from) throws IOException {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        // The picker is expected as a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File png = new File(from.getFilesDir(), "pick.png");
        // A 64 by 48 RGB PNG is written to the starting screen's files directory.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        // RESULT_OK with the file's URI as data is what the chooser's result looks like to the
        // screen.
        shadowOf(from).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        CropActivity crop = next(from, CropActivity.class);
        CropImageView view = crop.findViewById(R.id.cropImageView);
        // Saving is pressed only after the crop view holds a cropped image.
        until(() -> view.getCroppedImage() != null);
        click(crop, R.id.btn_save);
        return crop;
    }

    /** A row of the list (laid out tall enough to show every row). */
    public static View row(RecyclerView list, int position) {
        // An exact 1080 by 20000 size lets the list bind every row that fits; a position with no
        // bound holder makes findViewHolderForAdapterPosition return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** The text of the last toast (ToastHelper's own view or a plain toast). */
    public static String toast() {
        // A toast must have been shown; a null view means a plain text toast, whose text is read
        // from the shadow instead.
        View view = ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast() : text(view, R.id.tv_text);
    }

    /** The dialog showing now that holds the view (waits for it). */
    public static Dialog dialog(int id) {
        AtomicReference<Dialog> found = new AtomicReference<>();
        until(() -> {
            // All shown dialogs are scanned, and the last one that is still showing and holds the
            // id wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) found.set(d);
            return found.get() != null;
        });
        return found.get();
    }

    /** The message of the message box showing now. */
    public static String message() {
        return text(dialog(R.id.tv_msg), R.id.tv_msg);
    }

    public static void clickInDialog(int id) {
        click(dialog(id), id);
        // 100 ms of looper time lets the click's effects run.
        idle(100);
    }

    public static void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    public static void click(Activity parent, int id) {
        parent.findViewById(id).performClick();
    }

    public static void click(Dialog parent, int id) {
        parent.findViewById(id).performClick();
    }

    /** The names of the pictures these image buttons show; each picture carries a word on its shape
     *  (a plain placeholder is one colour where it is opaque). */
    public static String images(View parent, int... ids) throws IOException {
        StringBuilder names = new StringBuilder();
        for (int id : ids) {
            // TestUsers.image gives the resource id of the picture the button shows.
            int res = TestUsers.image(parent, id);
            String name = parent.getResources().getResourceEntryName(res);
            // Names are joined with single spaces, with no leading space.
            names.append(names.length() == 0 ? "" : " ").append(name);
            try (InputStream in = parent.getResources().openRawResource(res)) {
                BufferedImage image = ImageIO.read(in);
                Set<Integer> opaque = new HashSet<>();
                // The top 8 bits of getRGB are alpha, so shifting by 24 and comparing with 255
                // selects fully opaque pixels, whose distinct colours are collected.
                for (int y = 0; y < image.getHeight(); y++)
                    for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, y) >>> 24 == 255) opaque.add(image.getRGB(x, y));
                // A placeholder has one opaque colour, so more than two distinct colours is taken
                // as a word drawn on the shape.
                assertTrue(name + " has a word on it", opaque.size() > 2);
            }
        }
        return names.toString();
    }

    public static ApiService api() {
        return ServiceFactory.call();
    }
}
