/*
 * Tests WriteActivity end to end against the stub server. Accounts come from Cards and one is
 * logged in, the kept targeting (VIP level and language in WRITE_OPTION) is written to
 * preferences, and only then is the screen built. write waits until the picture lists are ready.
 * Each send fills the text, taps send and confirms the dialog, and the test then checks the result
 * code, the broadcast and what the targeted accounts find in their postboxes. Other tests cover
 * uploading and reusing an own picture, length checks and draft keeping, menus locked by VIP
 * level, a reply that goes back only once, and a special letter refused without a special bird.
 */
package com.dalnolin.postcard._main.write;

import static com.dalnolin.postcard._main.write.Cards.box;
import static com.dalnolin.postcard._main.write.Cards.click;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.join;
import static com.dalnolin.postcard._main.write.Cards.login;
import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.network.ImageUploader;
import app.network.ServiceFactory;

import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postcard_images.PostcardImagesActivity;
import com.dalnolin.postcard._main.postcard_images.model.PostcardImage;
import com.dalnolin.postcard._main.viewer.object.ProfileData;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.write.k0.PostTarget;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Writing and sending postcards from WriteActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WriteActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen as WriteActivity.open starts it, once its picture lists are built. */
    static WriteActivity write(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class).putExtras(extras);
        WriteActivity w = Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
        // The back-skin views and back-check list are filled in asynchronously, and clicking a
        // picture before they exist would reach empty lists.
        until(() -> w.mItemView2 != null && w.mArrayBackCheck.size() > 0);
        // A further half second of looper time lets the rest of the screen's setup settle.
        idle(500);
        return w;
    }

    /** The targeting the app keeps after a send (WRITE_OPTION) at this VIP level. */
    private void keep(int vip, String lang) {
        // The level is written both to VIP_NO and inside the kept PostTarget, so the screen finds
        // the same level in both places.
        PreferenceUtil.write(app, "VIP_NO", vip);
        PostTarget t = new PostTarget();
        t.setVip(vip);
        t.setLang(lang);
        PreferenceUtil.write(app, "WRITE_OPTION", new Gson().toJson(t));
    }

    private static void send(WriteActivity w, String text) {
        w.ed_text.setText(text);
        w.btn_send.performClick();
        // Every send in these tests goes through the confirmation dialog, and OK accepts it.
        click(R.id.btn_ok);
    }

    @Test
    public void sendsAPostcardThatTheTargetedAccountReceives() {
        String lang = Cards.lang();
        UserSettings to = join(2, 3, "FR", lang);
        login(join(1, 2, "KR", "ko"));
        // VIP 1 with the fresh language aims the card only at the account that was joined with it.
        keep(1, lang);
        WriteActivity w = write(new Intent().putExtra("reply", false));
        // Indexes are zero-based: item 2 is the third picture, so the card's res comes out as 2,
        // and skin index 1 gives skin 1.
        w.mItemView.get(2).performClick();      // the third built-in front picture
        w.mItemView2.get(1).performClick();     // the second back skin
        send(w, "Hello from far away, little bird!");
        until(w::isFinishing);

        // A new card finishes with 25; a reply gives 26, and a reply with no card to answer gives
        // 11.
        assertEquals(25, shadowOf(w).getResultCode());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dalnolin.postcard.send.postcard.new".equals(i.getAction())));
        // A successful send leaves the stored draft empty.
        assertEquals("", PreferenceUtil.readString(app, "TEMP_POSTCARD_CONTENTS"));
        List<PostboxMessage> box = box(to, "N");
        // Exactly one card arrives, because only this account has the unique language.
        assertEquals(1, box.size());
        assertEquals("Hello from far away, little bird!", box.get(0).text);
        assertEquals(2, box.get(0).res);
        assertEquals(1, box.get(0).skin);
        assertEquals("000000000000000000000000", box.get(0).pic);
        // The new card reaches the recipient unread.
        assertFalse(box.get(0).read);
    }

    @Test
    public void anOwnPictureIsUploadedAndReusedFromThePictureList() throws Exception {
        String lang = Cards.lang();
        UserSettings to = join(1, 1, "DE", lang);
        UserSettings me = login(join(2, 2, "KR", "ko"));
        keep(1, lang);
        File file = new File(app.getFilesDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        WriteActivity w = write(new Intent().putExtra("reply", false));
        // mLastAddLayout is the last slot of the picture row, and clicking it starts the picture
        // list.
        w.mLastAddLayout.performClick();                          // "+" opens the picture list
        Intent list = Cards.started(w);
        assertEquals(PostcardImagesActivity.class.getName(), list.getComponent().getClassName());
        // Result 34 carries a file path, which the screen loads into the slot's image view.
        shadowOf(w).receiveResult(list, 34, new Intent().putExtra("data", file.getPath()));
        ImageView photo = w.mLastAddLayout.findViewById(R.id.iv_img);
        // Loading is asynchronous; the drawable becomes a BitmapDrawable once the file has been
        // read.
        until(() -> photo.getDrawable() instanceof BitmapDrawable);
        send(w, "A picture of my window, just for you.");
        until(w::isFinishing);

        PostboxMessage got = box(to, "N").get(0);
        // The uploaded picture's id is kept in WRITE_OPTION as cache_id, and the recipient's card
        // carries the same id.
        assertEquals(got.pic, new Gson().fromJson(PreferenceUtil.readString(app, "WRITE_OPTION"), PostTarget.class).getCache_id());
        HttpURLConnection c = (HttpURLConnection) new URL(ImageUploader.getPostCardImageURL(got.pic)).openConnection();
        assertEquals(200, c.getResponseCode());
        // The server serves the uploaded picture with the content type image/jpg.
        assertEquals("image/jpg", c.getContentType());
        List<PostcardImage> mine = Cards.body(ServiceFactory.call().getPostcardImages(me.akey, "", "0", "5"));
        // The upload also appears first among the sender's own pictures.
        assertEquals(got.pic, mine.get(0).getPic());

        // the kept picture is taken off; the picture list's choice (result 33) sends it again without a new upload
        WriteActivity again = write(new Intent().putExtra("reply", false));
        // The kept picture is removed from the slot first, so the next picture has to come from
        // the list's result.
        again.mLastAddLayout.findViewById(R.id.iv_delete).performClick();
        again.mLastAddLayout.performClick();
        // Result 33 carries an existing picture id instead of a file path, so the send uses that
        // id and uploads nothing.
        shadowOf(again).receiveResult(Cards.started(again), 33, new Intent().putExtra("data", got.pic));
        send(again, "The same window, the next morning.");
        until(again::isFinishing);
        assertEquals(got.pic, box(to, "N").get(0).pic);
        // The sender still has a single own picture, which shows that reusing the id made no new
        // upload.
        assertEquals(1, Cards.body(ServiceFactory.call().getPostcardImages(me.akey, "", "0", "5")).size());
    }

    @Test
    public void tooShortTextIsRefusedAndAnUnsentDraftIsKept() {
        login(join(1, 3, "KR", "ko"));
        keep(0, "");
        WriteActivity w = write(new Intent().putExtra("reply", false));
        // Text that is only blanks gets the general too-short error.
        send(w, "   ");
        assertEquals(app.getString(R.string.error_post_short), toast());
        send(w, "Too short");
        // Non-blank short text gets the error with the minimum of 10 formatted in; "Too short" has
        // 9 characters.
        assertEquals(String.format(app.getString(R.string.error_post_new_short), 10), toast());
        assertFalse(w.isFinishing());

        w.ed_text.setText("  Dear someone, I will finish this later  ");
        // A back press with unsent text asks whether to keep it, and OK keeps the draft and
        // finishes.
        w.onBackPressed();
        click(R.id.btn_ok);                                       // keep it
        assertTrue(w.isFinishing());
        // The kept draft comes back trimmed in the next write screen.
        assertEquals("Dear someone, I will finish this later", write(new Intent().putExtra("reply", false)).ed_text.getText().toString());

        // a reply without a card to answer closes at once with 11
        WriteActivity reply = Robolectric.buildActivity(WriteActivity.class, new Intent(app, WriteActivity.class)).setup().get();
        // An intent with no extras at all makes the screen finish at once with result 11.
        assertTrue(reply.isFinishing());
        assertEquals(11, shadowOf(reply).getResultCode());
    }

    /** The lock of each choice of the menu the button opens ("L" locked, "-" open); the menu is closed again. */
    private static String locks(WriteActivity w, View button) {
        // 700 ms of looper time lets the menu rows appear before they are read.
        button.performClick();
        idle(700);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < w.layout_menu_list.getChildCount(); i++) {
            // One character per row: L when the row's lock icon is visible, - otherwise.
            s.append(w.layout_menu_list.getChildAt(i).findViewById(R.id.iv_menu_lock).getVisibility() == View.VISIBLE ? "L" : "-");
        }
        return s.toString();
    }

    @Test
    public void targetingOpensByVipLevelAndPicksTheRecipients() {
        String lang = Cards.lang();
        // Six accounts share the language, their genders cycling through 1, 2 and 3 twice.
        for (int i = 0; i < 6; i++) join(i % 3 + 1, 2, "BR", lang);
        UserSettings me = login(join(1, 2, "KR", "ko"));
        keep(0, "");
        WriteActivity w = write(new Intent().putExtra("reply", false));
        // At VIP 0 only the first country choice is open.
        assertEquals("-LL", locks(w, w.iv_country));
        w.iv_lang.performClick();
        // At VIP 0 the language button shows an error toast and starts no picker.
        assertEquals(app.getString(R.string.error_option_select_failed), toast());
        assertNull(Cards.started(w));
        assertEquals("-LL", locks(w, w.iv_target));

        keep(1, "");
        w = write(new Intent().putExtra("reply", false));
        // VIP 1 opens every gender and age choice, but targeting still locks its last two choices.
        assertEquals("----", locks(w, w.iv_gender));
        assertEquals("-----", locks(w, w.iv_age));
        assertEquals("-LL", locks(w, w.iv_target));
        w.iv_lang.performClick();
        Intent pick = Cards.started(w);
        assertEquals(CountyActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is started with type "7", and its result code 32 carries the chosen language
        // code, which the screen then shows.
        assertEquals("7", pick.getStringExtra("type"));
        shadowOf(w).receiveResult(pick, 32, new Intent().putExtra("data", lang));
        assertEquals(lang, w.tv_lang.getText().toString());

        keep(2, lang);
        w = write(new Intent().putExtra("reply", false));
        // VIP 2 opens the second targeting choice as well.
        assertEquals("--L", locks(w, w.iv_target));
        // Row 1 asks for five recipients, so exactly five of the six accounts with the language
        // receive the card.
        w.layout_menu_list.getChildAt(1).performClick();          // five recipients
        idle(500);
        send(w, "Five birds fly out at once to five friends.");
        until(w::isFinishing);
        int got = 0;
        for (UserSettings s : Cards.accounts(lang)) got += box(s, "N").size();
        assertEquals(5, got);

        keep(3, lang);
        w = write(new Intent().putExtra("reply", false));
        // VIP 3 opens all three targeting choices.
        assertEquals("---", locks(w, w.iv_target));
    }

    @Test
    public void aReplyGoesBackToTheSenderOnce() {
        String lang = Cards.lang();
        UserSettings b = join(2, 2, "JP", lang);
        UserSettings a = join(1, 2, "KR", "ko");
        // The card is aimed at b's unique language, so b has exactly one card to answer.
        Cards.send(a, "A first postcard for someone far away", lang, 1);
        login(b);
        PostboxMessage card = box(b, "N").get(0);
        // The card goes in as "to", and the screen shows the nick of the card's sender.
        WriteActivity w = write(new Intent().putExtra("to", card).putExtra("reply", true));
        assertEquals(card.from_nick, w.tv_to_nick.getText().toString());
        send(w, "Thanks!");
        until(w::isFinishing);
        // Result 26 with the answered card's _id is returned to the caller.
        assertEquals(26, shadowOf(w).getResultCode());
        assertEquals(card._id, shadowOf(w).getResultIntent().getStringExtra("_id"));
        PostboxMessage answer = box(a, "N").get(0);
        // The answer reaches a as a REPLY-type message sent from b.
        assertEquals(PostboxMessage.MessageType.REPLY.ordinal(), answer.type);
        assertEquals(b.uid, answer.from);
        assertEquals("Thanks!", answer.text);
        // The original card is now flagged as replied.
        assertTrue(box(b, "N").get(0).reply);

        w = write(new Intent().putExtra("to", card).putExtra("reply", true));
        send(w, "Thanks again!");
        // A second reply to the same card is refused with error_exist_postcard, and the screen
        // stays open.
        assertEquals(app.getString(R.string.error_exist_postcard), toast());
        assertFalse(w.isFinishing());

        // a special letter needs a special bird
        ProfileData to = Cards.body(ServiceFactory.call().getProfileView(b.akey, a.uid));
        // A "special" extra with a profile addresses the letter to that profile, whose nick the
        // screen shows.
        w = write(new Intent().putExtra("special", to).putExtra("reply", false));
        assertEquals(to.getNick(), w.tv_to_nick.getText().toString());
        send(w, "A special bird brings this letter to you.");
        assertEquals(app.getString(R.string.error_special_bird_lack), toast());
        // The refused letter was not delivered, so a still holds only b's reply.
        assertEquals(1, box(a, "N").size());
    }
}
