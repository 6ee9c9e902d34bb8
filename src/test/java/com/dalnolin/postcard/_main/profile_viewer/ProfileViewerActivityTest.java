/*
 * Drives ProfileViewerActivity as the logged-in user looking at another account, both created on
 * the test server through the app's calls. Each test first sets up server state, such as a feed, a
 * voice clip, a stamp or a postcard. It then opens the screen with the other account's uid as the
 * cid extra and waits for the nick to load. After that it clicks buttons and checks both the views
 * and the server's getProfileView answer. The helpers read text, visibility and tab row counts,
 * while account creation, waits and plain calls come from TestUsers.
 */
package com.dalnolin.postcard._main.profile_viewer;

import static app.network.TestServer.body;
import static com.dalnolin.postcard._main.profile.TestUsers.error;
import static com.dalnolin.postcard._main.profile.TestUsers.image;
import static com.dalnolin.postcard._main.profile.TestUsers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.network.ServiceFactory;
import app.network.TestServer;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.fragment.FeedListFragment;
import com.dalnolin.postcard._main.postbox.fragment.StampListFragment;
import com.dalnolin.postcard._main.previous.PreviousActivity;
import com.dalnolin.postcard._main.profile.TestUsers;
import com.dalnolin.postcard._main.special_bird.SpecialBirdActivity;
import com.dalnolin.postcard._main.viewer.object.ProfileData;
import com.dalnolin.postcard._main.write.k0.PostDraft;
import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Another user's profile (ProfileViewerActivity, ProfileFragment) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileViewerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ProfileViewerActivity open(UserSettings them) {
        // The screen is addressed only by the uid in the cid extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileViewerActivity.class).putExtra("cid", them.uid);
        ProfileViewerActivity v = Robolectric.buildActivity(ProfileViewerActivity.class, intent).setup().get();
        // The expected nick is read from the server because join appends a counter and clock
        // digits to the prefix. Once that nick is shown, the profile answer has arrived and been
        // bound.
        String nick = TestUsers.profile(them.akey).getNick();
        until("profile shown", () -> nick.equals(text(v, R.id.tv_nick)));
        return v;
    }

    private static String text(ProfileViewerActivity v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(ProfileViewerActivity v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static ProfileData view(UserSettings me, UserSettings them) {
        // Shows how the server sees them from my side, so like and stamp clicks are checked on the
        // server and not only in the views.
        return body(ServiceFactory.call().getProfileView(me.akey, them.uid));
    }

    /** The rows the tab's list shows once it is selected. */
    private static int rows(ProfileViewerActivity v, int tab, Class<? extends Fragment> type) {
        // Selecting the tab first makes its page the visible one, which TestUsers.list picks by
        // its visible hint.
        v.mViewPager.setCurrentItem(tab);
        return TestUsers.list(v, type).getAdapter().getItemCount();
    }

    @Test
    public void likeStampVoicePostcardAndTabsOfAnotherProfile() {
        // Gives every source a 1200 ms duration and no preparation delay, so the voice clip can
        // play through to completion as the looper clock advances.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));   // the host's player
        UserSettings them = TestUsers.join("cormorant", 2, 2, "GB", "en");
        assertNull(error(ServiceFactory.call().checkEventStart(them.akey)));       // coconuts for a feed photo
        AtomicReference<String> feed = new AtomicReference<>();
        // getObjectId hands the id to the callback later; await blocks until it is set, and the id
        // then registers a feed for them.
        ServiceFactory.getObjectId(app, feed::set);
        assertNull(error(ServiceFactory.call().registFeed(them.akey, TestServer.await(feed))));
        // Their profile's tempkey serves as the clip argument of setProfileVoice.
        String clip = TestUsers.profile(them.akey).getTempkey();
        assertNull(error(ServiceFactory.call().setProfileVoice(them.akey, "", clip)));
        UserSettings me = TestUsers.login("shag");
        // Arguments as used here: the acting account's akey, the target uid, then two flags;
        // "1","1" is the stamp, and "0","1" is a like, as the checks further on and in
        // RankActivityTest show.
        assertNull(error(ServiceFactory.call().setNoteAction(them.akey, me.uid, "1", "1")));   // they stamped me

        ProfileViewerActivity v = open(them);
        View root = v.getWindow().getDecorView();
        // Tab titles carry a count: the one feed and one stamp set up above give "<title> 1" on
        // tabs 1 and 2.
        assertEquals(app.getString(R.string.title_profile_view_2) + " 1", ((TextView) v.tabLayout.getTabAt(1).getCustomView()).getText().toString());
        assertEquals(app.getString(R.string.title_profile_view_3) + " 1", ((TextView) v.tabLayout.getTabAt(2).getCustomView()).getText().toString());
        assertTrue(shown(v, R.id.iv_stamp_me));
        assertFalse(shown(v, R.id.iv_like_you));

        // Each click toggles the like: the first adds one to the count, the second takes it back,
        // and both states are checked on the server.
        v.findViewById(R.id.layout_like).performClick();                        // like
        until("liked", () -> shown(v, R.id.iv_like_you));
        assertTrue(view(me, them).isLike_you());
        assertEquals("1", text(v, R.id.tv_like_count));
        v.findViewById(R.id.layout_like).performClick();                        // and take it back
        until("unliked", () -> !shown(v, R.id.iv_like_you));
        assertFalse(view(me, them).isLike_you());

        v.findViewById(R.id.layout_stamp).performClick();                       // stamp back: both ways now
        // Once both sides have stamped, the button shows btn_stamp_on and the one-way iv_stamp_me
        // marker is hidden.
        until("stamped", () -> image(root, R.id.iv_stamp) == R.drawable.btn_stamp_on);
        assertFalse(shown(v, R.id.iv_stamp_me));
        assertTrue(view(me, them).isStamp_you());

        v.findViewById(R.id.iv_voice).performClick();                           // their voice
        // Two waits: the image switches to the playing drawable while the 1200 ms clip plays, and
        // back once playback completes as until advances the clock.
        until("playing", () -> image(root, R.id.iv_voice) == R.drawable.img_voice_play);
        until("played", () -> image(root, R.id.iv_voice) == R.drawable.img_voice);

        v.findViewById(R.id.layout_postcard).performClick();                    // no letters yet: a special bird
        // No letters have been exchanged yet, so the postcard button leads to SpecialBirdActivity
        // carrying their ProfileData.
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(SpecialBirdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(them.uid, ((ProfileData) next.getSerializableExtra("data")).get_id());

        // Exactly one feed and one stamp were created for them, so each tab lists one row.
        assertEquals(1, rows(v, 1, FeedListFragment.class));
        assertEquals(1, rows(v, 2, StampListFragment.class));
    }

    @Test
    public void lettersOpenThePreviousOnesAndOwnProfileHasNoButtons() {
        // e.g. "q21937": "q" plus the last five nanoTime digits, a language code no other account
        // here uses.
        String lang = "q" + System.nanoTime() % 100000;                           // only I read it: their card comes to me
        UserSettings me = TestUsers.login(TestUsers.join("scoter", 2, 3, "DE", lang));
        UserSettings them = TestUsers.join("eider", 1, 1, "NO", "no");
        PostDraft card = new PostDraft();
        card.setText("hello from the fjord");
        card.setLang(lang);
        card.setTcount(1);
        card.setRes(1);
        // Their card in my language is what makes iv_postcard_me visible and sends the postcard
        // button to PreviousActivity rather than the special bird.
        assertNull(error(ServiceFactory.call().sendPostcard(them.akey, new Gson().toJson(card))));

        ProfileViewerActivity v = open(them);
        assertTrue(shown(v, R.id.iv_postcard_me));
        v.findViewById(R.id.layout_postcard).performClick();
        // This screen is started for a result, so the intent is taken from the for-result queue.
        Intent next = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(PreviousActivity.class.getName(), next.getComponent().getClassName());

        // rules: no like on oneself, no profile of an unknown id
        assertEquals(app.getString(R.string.error_invalid_param), error(ServiceFactory.call().setNoteAction(me.akey, me.uid, "0", "1")));
        // A uid that belongs to no account is refused with error_invalid_uid.
        assertEquals(app.getString(R.string.error_invalid_uid), error(ServiceFactory.call().setNoteAction(me.akey, "000000000000000000000001", "0", "1")));

        ProfileViewerActivity mine = open(me);
        // On my own profile the like, stamp and postcard buttons are hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.layout_buttons).getVisibility());
        // two countries, two flags
        assertEquals(R.mipmap.flag_no, image(v.getWindow().getDecorView(), R.id.iv_flag));
        assertEquals(R.mipmap.flag_de, image(mine.getWindow().getDecorView(), R.id.iv_flag));
    }
}
