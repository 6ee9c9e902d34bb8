/*
 * Tests the user's own profile screen against the server through the TestUsers helpers. Each test
 * logs in a named account, opens the activity, waits until its contents show, and then acts on it.
 * Snackbar rows are tapped by their label. Image picking and cropping run with a real CropActivity
 * whose result is fed back, and an uploaded file is checked by an HTTP request to its storage URL.
 * Assertions compare the screen, the stored preferences, the profile on the server and the coconut
 * balance.
 */
package com.dalnolin.postcard._main.profile;

import static com.dalnolin.postcard._main.profile.TestUsers.yes;
import static com.dalnolin.postcard._main.profile.TestUsers.coconuts;
import static com.dalnolin.postcard._main.profile.TestUsers.dialog;
import static com.dalnolin.postcard._main.profile.TestUsers.error;
import static com.dalnolin.postcard._main.profile.TestUsers.idle;
import static com.dalnolin.postcard._main.profile.TestUsers.profile;
import static com.dalnolin.postcard._main.profile.TestUsers.started;
import static com.dalnolin.postcard._main.profile.TestUsers.toast;
import static com.dalnolin.postcard._main.profile.TestUsers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.ImageUploader;
import app.network.ServiceFactory;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.crop.CropActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile.model.UserProfile;
import com.dalnolin.postcard.common.custom.SnackbarMenus;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My profile (ProfileActivity) against the stub server: what it shows and stores, cover, photo, nickname, country, language, age. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test from its own login, so tests share no account.
     */
    private UserSettings me;

    private ProfileActivity open() {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The activity loads its profile asynchronously, so callers receive it only after
        // layout_contents is visible.
        until("profile shown", a.findViewById(R.id.layout_contents)::isShown);
        return a;
    }

    private static Object cover(Activity a) {
        // The drawable is null while no cover is set, which is what the reset check waits for.
        return ((ImageView) a.findViewById(R.id.iv_cover)).getDrawable();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the row of the snackbar menu showing that label. */
    private static void menu(String label) {
        // find returns the label's TextView; the loop climbs to the nearest ancestor with a click
        // listener, because that is where the snackbar row takes taps.
        View row = find(SnackbarMenus.mSnackbar.getView(), label);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle(100);
    }

    private static View find(View v, String text) {
        // Depth-first search that returns the first TextView with exactly that text, taking
        // children in order.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // The instanceof test in the loop condition stops the search at leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Plays the image picker (a JPEG picked) and the crop screen it leads to; returns the crop type asked for. */
    private int pickAndCrop(ProfileActivity a) throws Exception {
        Intent chooser = started(a, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File jpg = new File(app.getFilesDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A real 120x90 JPEG is written so CropActivity has an image to load and save.
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        Intent cropping = started(a, CropActivity.class);
        // A real CropActivity is built from the intent the profile started, so the save path that
        // produces the result actually runs.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropping).setup().get();
        idle(500);
        crop.findViewById(R.id.btn_save).performClick();
        until("cropped", crop::isFinishing);
        // The crop screen's own result code and intent go back to the profile unchanged.
        shadowOf(a).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Returns the resultType the profile asked for: 4 for the cover and 0 for the photo in the
        // tests below.
        return cropping.getIntExtra("resultType", -1);
    }

    private static int stored(String url) throws Exception {
        // Response code of a GET on the object's URL with "?alt=media" appended; 200 means the
        // uploaded file exists.
        return ((HttpURLConnection) new URL(url + "?alt=media").openConnection()).getResponseCode();
    }

    @Test
    public void coverIsPickedCroppedAndUploadedForOneCoconutThenReset() throws Exception {
        me = TestUsers.login("puffin");
        TestUsers.error(ServiceFactory.call().checkEventStart(me.akey));   // the shooting star: 3 coconuts
        ProfileActivity a = open();
        assertEquals(profile(me.akey).getNick(), text(a, R.id.tv_nick));
        assertEquals("FR", text(a, R.id.tv_lang));
        assertEquals("FR", PreferenceUtil.readString(app, "SETTING_COUNTRY"));
        assertEquals(profile(me.akey).getNick(), PreferenceUtil.readString(app, "SETTING_NICK"));
        // The temp key is the name the upload uses; the cover and pic fields are later expected to
        // equal it.
        String key = profile(me.akey).getTempkey();

        a.findViewById(R.id.btn_edit_cover).performClick();
        menu(a.getString(R.string.upload_cover));
        // The confirmation text ends with the current coconut count, 3 here.
        assertEquals(a.getString(R.string.msg_cover_coconut_use) + 3, yes(a));
        assertEquals(4, pickAndCrop(a));
        until("cover saved", () -> key.equals(profile(me.akey).getCover()));
        assertEquals(200, stored(ImageUploader.StorageUrls.FS_PROFILE_COVER + key));
        // The cover cost one coconut: 3 - 1 = 2.
        assertEquals(2, coconuts(me.akey));
        until("cover shown", () -> cover(a) != null);

        a.findViewById(R.id.btn_edit_cover).performClick();
        menu(a.getString(R.string.default_cover));
        until("cover reset", () -> profile(me.akey).getCover() == null);
        until("cover cleared", () -> cover(a) == null);
        assertEquals(2, coconuts(me.akey));                                    // resetting is free
        // the server takes only the name it handed out
        assertEquals(a.getString(R.string.error_invalid_param), error(ServiceFactory.call().updateCoverImage(me.akey, key)));
    }

    @Test
    public void photoIsPickedCroppedAndUploadedThenReset() throws Exception {
        me = TestUsers.login("petrel");
        ProfileActivity a = open();
        String key = profile(me.akey).getTempkey();
        a.findViewById(R.id.btn_edit_photo).performClick();
        menu(a.getString(R.string.upload_profile));
        assertEquals(0, pickAndCrop(a));
        until("photo saved", () -> key.equals(profile(me.akey).getPic()));
        assertEquals(200, stored(ImageUploader.StorageUrls.FS_PROFILE + key));
        // After the upload the same key is also stored locally under SETTING_PROFILE_IMG.
        until("photo stored", () -> key.equals(PreferenceUtil.readString(app, "SETTING_PROFILE_IMG")));

        a.findViewById(R.id.btn_edit_photo).performClick();
        menu(a.getString(R.string.default_profile));
        until("photo reset", () -> profile(me.akey).getPic() == null);
    }

    @Test
    public void nicknameCostsTwentyCoconutsAndTakesTwoCharacters() throws Exception {
        me = TestUsers.login("gannet");
        ProfileActivity a = open();
        String nick = text(a, R.id.tv_nick);

        a.findViewById(R.id.btn_edit_nick).performClick();
        // This account starts with 0 coconuts, so the second prompt refuses and no nickname dialog
        // opens.
        assertEquals(a.getString(R.string.msg_nickname_coconut_use) + 0, yes(a));
        assertEquals(a.getString(R.string.error_coconut_min), yes(a));   // too few: refused
        assertNull(a.getFragmentManager().findFragmentByTag("CHANGE_NICK"));

        TestUsers.buyCoconuts(me.akey);
        a.findViewById(R.id.btn_edit_nick).performClick();
        yes(a);
        View box = dialog(a, "CHANGE_NICK");
        EditText ed = box.findViewById(R.id.ed_nick);
        assertEquals(nick, ed.getText().toString());
        // " k " is three characters with the spaces but is refused as shorter than 2, so the
        // length is counted without the spaces.
        ed.setText(" k ");
        box.findViewById(R.id.btn_ok).performClick();
        assertEquals(String.format(a.getString(R.string.error_nick_short), 2), toast());
        // The nanoTime suffix adds up to four digits, so the nickname is unlikely to match one
        // taken in an earlier run.
        ed.setText("kittiwake" + System.nanoTime() % 10000);
        String typed = ed.getText().toString();
        box.findViewById(R.id.btn_ok).performClick();
        assertEquals(String.format(a.getString(R.string.msg_set_nickname), typed), yes(a));
        until("nick changed", () -> typed.equals(text(a, R.id.tv_nick)));
        assertEquals(typed, PreferenceUtil.readString(app, "SETTING_NICK"));
        assertEquals(typed, profile(me.akey).getNick());
        // 30 is the balance left after paying for the change.
        assertEquals(30, coconuts(me.akey));
        // a nick someone has is refused
        assertEquals(a.getString(R.string.error_exist_nick), error(ServiceFactory.call().changeNick(TestUsers.join("auk", 1, 1, "KR", "ko").akey, typed)));
    }

    @Test
    public void countryOnceLanguageAndAgeAreSaved() {
        me = TestUsers.login("skua");
        ProfileActivity a = open();

        a.findViewById(R.id.iv_flag).performClick();
        Intent country = started(a, CountyActivity.class);
        // The extra "type" is "2" for the country chooser and "1" for the language chooser below;
        // the result returns the same type with the chosen code in "data".
        assertEquals("2", country.getStringExtra("type"));
        shadowOf(a).receiveResult(country, 24, new Intent().putExtra("type", "2").putExtra("data", "JP"));
        until("country saved", () -> "JP".equals(PreferenceUtil.readString(app, "SETTING_COUNTRY")));
        // A country change is recorded both on the server profile and in the
        // SETTING_COUNTRY_CHANGED preference.
        assertTrue(profile(me.akey).isChanged());
        assertTrue(PreferenceUtil.readBoolean(app, "SETTING_COUNTRY_CHANGED"));

        a.findViewById(R.id.iv_flag).performClick();                            // only once
        assertEquals(a.getString(R.string.msg_country_dont_change), toast());
        // The second tap only shows a toast and starts no chooser.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        a.findViewById(R.id.iv_lang).performClick();
        Intent lang = started(a, CountyActivity.class);
        assertEquals("1", lang.getStringExtra("type"));
        shadowOf(a).receiveResult(lang, 24, new Intent().putExtra("type", "1").putExtra("data", "ja"));
        // The language code "ja" is shown in upper case.
        until("language shown", () -> "JA".equals(text(a, R.id.tv_lang)));

        a.findViewById(R.id.iv_age).performClick();
        // The third item of the age dialog stores age 3 both locally and on the server.
        dialog(a, "SELECT_DIALOG").findViewById(R.id.layout_item_3).performClick();
        until("age saved", () -> PreferenceUtil.readInteger(app, "SETTING_AGE") == 3);
        UserProfile p = profile(me.akey);
        assertEquals("JP", p.getCountry());
        assertEquals("ja", p.getLang());
        assertEquals(3, p.getAge());
    }
}
