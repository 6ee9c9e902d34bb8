package com.dalnolin.postcard._main.note;

import static com.dalnolin.postcard._main.note.Diary.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ImageUploader;
import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.adapter.FeedAdapter;
import com.dalnolin.postcard._main.note.model.NoteItem;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard.application.Keys;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The diary: its three tabs, the feed's rows (like, delete, a new photo), the server's lists. */
@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

    static RecyclerView list(NoteActivity note, int tab) {
        return note.mPagerAdapter.getItem(tab).getView().findViewById(R.id.list);
    }

    @Test
    public void diaryFromTheStageLoadsItsThreeTabs() {
        UserSettings other = join();
        feed(other.akey);
        talk(other.akey, "hello #sea");
        vote(other.akey, "tea?", "yes", "no");
        login();
        StageActivity stage = Robolectric.buildActivity(StageActivity.class).setup().get();
        idle(500);
        assertTrue(stage.findViewById(R.id.btn_diary).performClick());
        NoteActivity note = next(stage, NoteActivity.class);
        until(() -> list(note, 0).getAdapter().getItemCount() > 0);
        for (int tab = 1; tab < 3; tab++) {
            note.tabLayout.getTabAt(tab).select();
            int t = tab;
            until(() -> list(note, t).getAdapter().getItemCount() > 0);
        }
        assertEquals(nick(other), text(row(list(note, 0), 0), R.id.tv_nick));
        assertEquals("hello #sea", text(row(list(note, 1), 0), R.id.tv_text));
        assertEquals("tea?", text(row(list(note, 2), 0), R.id.tv_title));
    }

    static NoteActivity diary() {
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class).setup().get();
        tab(note, 0);
        return note;
    }

    /** Shows a tab and returns its list once loaded. */
    static RecyclerView tab(NoteActivity note, int tab) {
        note.tabLayout.getTabAt(tab).select();
        View page = note.mPagerAdapter.getItem(tab).getView();
        until(() -> !shown(page.findViewById(R.id.layout_loading)));
        idle(500);
        return page.findViewById(R.id.list);
    }

    static String id(RecyclerView feed, int position) {
        return ((NoteItem) ((FeedAdapter<?>) feed.getAdapter()).getItem(position)).get_id();
    }

    static int likers(String akey, String feed) {
        return body(ServiceFactory.call().getNoteHisotry(akey, feed, NoteHistoryActivity.HISTORY_FEED_LIKES, "0", "40")).size();
    }

    @Test
    public void feedRowsLikeAndUnlikeDeleteOnesOwnAndRefreshAfterReplies() {
        UserSettings other = join();
        String theirs = feed(other.akey);
        UserSettings me = login();
        feed(me.akey);
        NoteActivity note = diary();
        RecyclerView feed = list(note, 0);
        // the newest first: mine (delete, no like), theirs (like, no delete)
        assertTrue(shown(row(feed, 0).findViewById(R.id.btn_delete)));
        assertFalse(shown(row(feed, 0).findViewById(R.id.btn_like)));
        assertFalse(shown(row(feed, 1).findViewById(R.id.btn_delete)));

        row(feed, 1).findViewById(R.id.btn_like).performClick();
        until(() -> text(row(feed, 1), R.id.tv_like_count).equals("1"));
        assertEquals(1, likers(me.akey, theirs));
        row(feed, 1).findViewById(R.id.btn_like).performClick();
        until(() -> text(row(feed, 1), R.id.tv_like_count).equals("0"));
        assertEquals(0, likers(me.akey, theirs));

        // replies written meanwhile: back from the reply screen (result 11) the row is fetched again
        ok(ServiceFactory.call().registFeedReply(other.akey, theirs, "my own photo"));
        row(feed, 1).findViewById(R.id.btn_reply).performClick();
        Intent replies = shadowOf(note).getNextStartedActivity();
        assertEquals(theirs, replies.getStringExtra("tid"));
        shadowOf(note).receiveResult(replies, 11, null);
        until(() -> text(row(feed, 1), R.id.tv_reply_count).equals("1"));

        row(feed, 0).findViewById(R.id.btn_delete).performClick();
        clickInDialog(R.id.btn_ok);
        until(() -> id(feed, 0).equals(theirs));
        assertTrue(body(ServiceFactory.call().getFeedListV3(me.akey, null, "2", "0", "5")).isEmpty());
    }

    /** A button of a list's floating menu (write: btn_fab_menu_1). */
    static void menu(NoteActivity note, int tab, int button) {
        View page = note.mPagerAdapter.getItem(tab).getView();
        page.findViewById(R.id.btn_fab_menu).performClick();
        idle(500);
        page.findViewById(button).performClick();
        idle(500);
    }

    @Test
    public void aFeedPhotoCostsACoconutAndIsCroppedUploadedAndPosted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserSettings poor = account();
        UserSettings me = login();
        int coconuts = coconuts(me.akey);
        NoteActivity note = diary();

        Keys.setAKey(context, poor.akey);
        menu(note, 0, R.id.btn_fab_menu_1);
        assertEquals(context.getString(R.string.msg_coconut_use) + 0, message());
        clickInDialog(R.id.btn_ok);
        assertEquals(context.getString(R.string.error_coconut_min), message());
        clickInDialog(R.id.btn_ok);
        assertNull(shadowOf(note).getNextStartedActivity());

        Keys.setAKey(context, me.akey);
        menu(note, 0, R.id.btn_fab_menu_1);
        clickInDialog(R.id.btn_ok);
        result(note, pickAndCrop(note));
        until(() -> body(ServiceFactory.call().getFeedListV3(me.akey, me.uid, "0", "0", "5")).size() == 1);
        String posted = body(ServiceFactory.call().getFeedListV3(me.akey, me.uid, "0", "0", "5")).get(0).get_id();
        until(() -> id(list(note, 0), 0).equals(posted));
        assertEquals(coconuts - 1, coconuts(me.akey));
        // the photo is in the storage under the feed's id
        HttpURLConnection photo = (HttpURLConnection) new URL(ImageUploader.StorageUrls.FS_FEED + posted).openConnection();
        assertEquals(200, photo.getResponseCode());
    }
}
