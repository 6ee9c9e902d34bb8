/*
 * Drives the diary screen under Robolectric against the test server. Accounts and posts are made
 * through the API helpers, then the screen's three pages are shown and their rows clicked. Each
 * outcome is checked both in the views and by asking the server again. The static helpers find a
 * page's list, select a tab and wait for it, find a feed row by its id, open a page's floating
 * menu and fill a field. Every test calls login() before it builds the screen, and the coconut
 * test switches the stored key with Keys.setAKey to change which account the next action runs for.
 */
package com.dalnolin.postcard._main.note;

import static com.dalnolin.postcard._main.note.Diary.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ImageUploader;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.hashtag.HashtagActivity;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.activity.WriteTalkActivity;
import com.dalnolin.postcard._main.note.activity.WriteVoteActivity;
import com.dalnolin.postcard._main.note.adapter.FeedAdapter;
import com.dalnolin.postcard._main.note.model.NoteItem;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard._main.vote.VoteActivity;
import com.dalnolin.postcard._main.vote.j.VoteDetail;
import com.dalnolin.postcard.application.Keys;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The diary's three tabs: the feed (like, delete, a new photo), the talk (like, translate, tags, mentions, pictures)
 * and the votes (writing, casting, results, replies). */
@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {
    /**
     * The application context, used to read the expected message strings and to switch the stored
     * account key.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reaches the list through the pager adapter's page for that position, so the page must
     * already have a view: diary() shows tab 0 and tab() shows the others before this is used.
     */
    static RecyclerView list(NoteActivity note, int tab) {
        return note.mPagerAdapter.getItem(tab).getView().findViewById(R.id.list);
    }

    /**
     * Another account writes one feed, one talk and one vote first, so each tab has at least one
     * row when the logged-in account opens the diary from the stage's diary button.
     */
    @Test
    public void diaryFromTheStageLoadsItsThreeTabs() {
        UserSettings other = join();
        String theirs = feed(other.akey);
        talk(other.akey, "hello #sea");
        vote(other.akey, "tea?", "yes", "no");
        login();
        StageActivity stage = Robolectric.buildActivity(StageActivity.class).setup().get();
        idle(500);
        assertTrue(stage.findViewById(R.id.btn_diary).performClick());
        NoteActivity note = next(stage, NoteActivity.class);
        // Each tab is selected and waited on in turn before any of its rows are read.
        until(() -> list(note, 0).getAdapter().getItemCount() > 0);
        for (int tab = 1; tab < 3; tab++) {
            note.tabLayout.getTabAt(tab).select();
            // The lambda needs an effectively final copy of the loop variable.
            int t = tab;
            until(() -> list(note, t).getAdapter().getItemCount() > 0);
        }
        // The feed row is found by the photo's id rather than by position, because a full first
        // page of the feed begins with an ad row.
        assertEquals(nick(other), text(photo(list(note, 0), theirs), R.id.tv_nick));
        assertEquals("hello #sea", text(row(list(note, 1), 0), R.id.tv_text));
        assertEquals("tea?", text(row(list(note, 2), 0), R.id.tv_title));
    }

    /**
     * Builds the diary with whatever account key is stored, then shows the feed tab and waits for
     * its first load.
     */
    static NoteActivity diary() {
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class).setup().get();
        tab(note, 0);
        return note;
    }

    /** Shows a tab and returns its list once loaded. */
    static RecyclerView tab(NoteActivity note, int tab) {
        note.tabLayout.getTabAt(tab).select();
        View page = note.mPagerAdapter.getItem(tab).getView();
        // Polling on the loading view rather than on the item count lets a tab with no rows return
        // too.
        until(() -> !shown(page.findViewById(R.id.layout_loading)));
        idle(500);
        return page.findViewById(R.id.list);
    }

    /** The feed's row of that photo (a full first page starts with an ad row). */
    static View photo(RecyclerView feed, String id) {
        // Compares the id of each of the adapter's getDataCount data items, and returns null when
        // the id is not listed; the deletion step waits for that null.
        FeedAdapter<?> rows = (FeedAdapter<?>) feed.getAdapter();
        for (int i = 0; i < rows.getDataCount(); i++) if (id.equals(((NoteItem) rows.getItem(i)).get_id())) return Diary.row(feed, i);
        return null;
    }

    /**
     * Reads the feed's like history from the server (first 40 entries) and counts them, so the
     * check does not rest on the row's view.
     */
    static int likers(String akey, String feed) {
        return body(api().getNoteHisotry(akey, feed, NoteHistoryActivity.HISTORY_FEED_LIKES, "0", "40")).size();
    }

    @Test
    public void feedRowsLikeAndUnlikeDeleteOnesOwnAndRefreshAfterReplies() throws Exception {
        UserSettings other = join();
        String theirs = feed(other.akey);
        UserSettings me = login();
        String mine = feed(me.akey);
        NoteActivity note = diary();
        RecyclerView feed = list(note, 0);
        // mine: delete, no like; theirs: like, no delete
        assertTrue(shown(photo(feed, mine).findViewById(R.id.btn_delete)));
        assertFalse(shown(photo(feed, mine).findViewById(R.id.btn_like)));
        assertFalse(shown(photo(feed, theirs).findViewById(R.id.btn_delete)));
        // each button shows its own word, and a like shows as such
        assertEquals("icon_like_feed_off icon_reply_feed_off img_report", images(photo(feed, theirs), R.id.btn_like, R.id.btn_reply, R.id.btn_report));
        assertEquals("img_delete", images(photo(feed, mine), R.id.btn_delete));

        click(photo(feed, theirs), R.id.btn_like);
        until(() -> text(photo(feed, theirs), R.id.tv_like_count).equals("1"));
        assertEquals("icon_like_feed_on", images(photo(feed, theirs), R.id.btn_like));
        assertEquals(1, likers(me.akey, theirs));
        // A second click takes the like back: the count returns to 0 and the server's like history
        // is empty again.
        click(photo(feed, theirs), R.id.btn_like);
        until(() -> text(photo(feed, theirs), R.id.tv_like_count).equals("0"));
        assertEquals(0, likers(me.akey, theirs));

        // replies written meanwhile: back from the reply screen (result 11) the row is fetched again
        ok(api().registFeedReply(other.akey, theirs, "my own photo"));
        click(photo(feed, theirs), R.id.btn_reply);
        // The reply screen is not built. Its start intent is taken, checked for the feed id under
        // "tid", and handed back with result 11, which is what makes the row fetch again.
        Intent replies = shadowOf(note).getNextStartedActivity();
        assertEquals(theirs, replies.getStringExtra("tid"));
        shadowOf(note).receiveResult(replies, 11, null);
        until(() -> text(photo(feed, theirs), R.id.tv_reply_count).equals("1"));

        // Deleting one's own photo asks for confirmation first. Afterwards the row is gone and the
        // server's filter 2 (mine) lists nothing for this account.
        click(photo(feed, mine), R.id.btn_delete);
        clickInDialog(R.id.btn_ok);
        until(() -> photo(feed, mine) == null);
        assertTrue(body(api().getFeedListV3(me.akey, null, "2", "0", "5")).isEmpty());
    }

    /** A button of a list's floating menu (write: btn_fab_menu_1). */
    static void menu(NoteActivity note, int tab, int button) {
        // Uses the page of the given tab, so that tab must have been shown before; diary() and
        // tab() do this.
        View page = note.mPagerAdapter.getItem(tab).getView();
        click(page, R.id.btn_fab_menu);
        idle(500);
        click(page, button);
        idle(500);
    }

    @Test
    public void aFeedPhotoCostsACoconutAndIsCroppedUploadedAndPosted() throws Exception {
        // This account has no coconuts, as the prompt's count of 0 below shows.
        UserSettings poor = account();
        UserSettings me = login();
        int coconuts = coconuts(me.akey);
        NoteActivity note = diary();

        // With the poor account's key stored, the photo prompt shows 0 coconuts. Confirming gives
        // the minimum-coconut error, and no picker is started.
        Keys.setAKey(context, poor.akey);
        menu(note, 0, R.id.btn_fab_menu_1);
        assertEquals(context.getString(R.string.msg_coconut_use) + 0, message());
        clickInDialog(R.id.btn_ok);
        assertEquals(context.getString(R.string.error_coconut_min), message());
        clickInDialog(R.id.btn_ok);
        assertNull(shadowOf(note).getNextStartedActivity());

        // Back on the logged-in account, confirming leads to the picker. pickAndCrop's result goes
        // to the diary, and then the server's filter 0 for this uid holds exactly one feed.
        Keys.setAKey(context, me.akey);
        menu(note, 0, R.id.btn_fab_menu_1);
        clickInDialog(R.id.btn_ok);
        result(note, pickAndCrop(note));
        until(() -> body(api().getFeedListV3(me.akey, me.uid, "0", "0", "5")).size() == 1);
        String posted = body(api().getFeedListV3(me.akey, me.uid, "0", "0", "5")).get(0).get_id();
        until(() -> photo(list(note, 0), posted) != null);
        // One coconut was spent: with 5 before, 4 are left.
        assertEquals(coconuts - 1, coconuts(me.akey));
        // the photo is in the storage under the feed's id
        HttpURLConnection photo = (HttpURLConnection) new URL(ImageUploader.StorageUrls.FS_FEED + posted).openConnection();
        // A 200 reply means the uploaded file exists at that path.
        assertEquals(200, photo.getResponseCode());
    }

    @Test
    public void talkRowsLikeTranslateAndFollowAHashtag() throws Exception {
        UserSettings other = join();
        talk(other.akey, "sunrise at the #sea");
        talk(other.akey, "plain words");
        UserSettings me = login();
        NoteActivity note = diary();
        RecyclerView list = tab(note, 1);
        // Newest comes first: "plain words" was written last, so it is row 0 and the tagged talk
        // is row 1.
        until(() -> list.getAdapter().getItemCount() >= 2 && text(row(list, 0), R.id.tv_text).equals("plain words"));
        // each button shows its own word
        assertEquals("img_talk_heart_none icon_reply_feed_off img_talk_icon_1 img_copy img_report",
                images(row(list, 1), R.id.btn_like, R.id.btn_reply, R.id.btn_translate, R.id.btn_copy, R.id.btn_report));

        click(row(list, 1), R.id.btn_like);
        until(() -> text(row(list, 1), R.id.tv_like_count).equals("1"));
        assertEquals("img_talk_heart_full", images(row(list, 1), R.id.btn_like));
        // Filter 4 lists the talks this account liked, so its first entry is the one just liked.
        String liked = body(api().getTalkList(me.akey, null, "4", "0", "5")).get(0).get_id();
        assertEquals(1, body(api().getNoteHisotry(me.akey, liked, NoteHistoryActivity.HISTORY_TALK_LIKES, "0", "5")).size());

        // Translating sets the row to the translated form of its text and turns the button's image
        // to its "on" state.
        click(row(list, 0), R.id.btn_translate);
        until(() -> text(row(list, 0), R.id.tv_text).equals("[en] plain words"));
        assertEquals("img_talk_icon_1_on", images(row(list, 0), R.id.btn_translate));

        // a tag in the text lists that tag's talks only, until the tag bar is closed
        TextView tagged = row(list, 1).findViewById(R.id.tv_text);
        ((Spanned) tagged.getText()).getSpans(0, tagged.length(), ClickableSpan.class)[0].onClick(tagged);
        View page = note.mPagerAdapter.getItem(1).getView();
        assertEquals("#sea", ((TextView) page.findViewById(R.id.tv_hashtag)).getText().toString());
        until(() -> text(row(list, 0), R.id.tv_text).equals("sunrise at the #sea"));
        // Every row shown while the tag bar is open carries the tag.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) assertTrue(text(row(list, i), R.id.tv_text).contains("#sea"));
        // Clicking the tag bar closes it, and the unfiltered list comes back with "plain words"
        // first.
        click(page, R.id.layout_hashtag);
        assertFalse(shown(page.findViewById(R.id.layout_hashtag)));
        until(() -> text(row(list, 0), R.id.tv_text).equals("plain words"));
    }

    @Test
    public void aReplyTagsTheWriterAndATalkCarriesAPicture() throws Exception {
        UserSettings other = join();
        talk(other.akey, "who likes rain?");
        UserSettings me = login();
        int coconuts = coconuts(me.akey);
        NoteActivity note = diary();
        RecyclerView list = tab(note, 1);
        until(() -> text(row(list, 0), R.id.tv_text).equals("who likes rain?"));

        // A reply first asks to spend a coconut, naming this account's count and the writer's
        // nick. Once confirmed, the writer opens with "@nick" already set as its tag.
        click(row(list, 0), R.id.btn_reply);
        String nick = nick(other);
        assertEquals(context.getString(R.string.msg_coconut_use_target, coconuts, nick), message());
        clickInDialog(R.id.btn_ok);
        WriteTalkActivity write = next(note, WriteTalkActivity.class);
        assertEquals("@" + nick, text(write.findViewById(R.id.layout_root), R.id.tv_tag));

        click(write, R.id.btn_save);   // no text
        assertEquals(context.getString(R.string.error_text_empty), toast());

        // a picture picked, then dropped: its bitmap is freed
        click(write, R.id.iv_image_add);
        result(write, pickAndCrop(write));
        ImageView image = write.findViewById(R.id.iv_image);
        until(() -> shown(write.findViewById(R.id.layout_image)));
        // The bitmap is kept before the delete so that its recycled state can be checked after it.
        Bitmap dropped = ((BitmapDrawable) image.getDrawable()).getBitmap();
        click(write, R.id.iv_delete);
        assertTrue(dropped.isRecycled());
        assertTrue(shown(write.findViewById(R.id.iv_image_add)));

        click(write, R.id.iv_image_add);
        result(write, pickAndCrop(write));
        until(() -> shown(write.findViewById(R.id.layout_image)));
        ((EditText) write.findViewById(R.id.ed_text)).setText("me! #rain");
        click(write, R.id.btn_save);
        // The writer's result is handed back to the diary. Code 9 is the result of a saved post,
        // and it makes the list show the new talk at the top with its tag and picture.
        result(note, write);
        assertEquals(9, shadowOf(write).getResultCode());
        until(() -> text(row(list, 0), R.id.tv_text).equals("me! #rain"));
        assertEquals("@" + nick, text(row(list, 0), R.id.tv_tag));
        until(() -> shown(row(list, 0).findViewById(R.id.iv_pic)));
        // Posting the reply spent one coconut.
        assertEquals(coconuts - 1, coconuts(me.akey));
        // the writer finds the mention in the mentions filter and in the activity log
        assertEquals("me! #rain", body(api().getTalkList(other.akey, null, "5", "0", "5")).get(0).getText());
        assertEquals(9, body(api().getLogNoticeList(other.akey, "4", "0", "5")).get(0).getType());
    }

    @Test
    public void theHashtagPickerRecommendsSearchesAndFiltersTheTalks() {
        // The tag is made unique per run from the nanosecond clock modulo 100000 (for example
        // "tide42817"), so other talks on the shared test server are unlikely to carry it.
        String tag = "tide" + System.nanoTime() % 100000;
        UserSettings other = join();
        // Tag "a" is used by two talks and tag "b" by one, so the search lists "a" first with
        // count 2, then "b" with count 1.
        talk(other.akey, "#" + tag + "a and #" + tag + "b");
        talk(other.akey, "again #" + tag + "a");
        login();
        NoteActivity note = diary();
        RecyclerView talks = tab(note, 1);
        menu(note, 1, R.id.btn_fab_menu_3);
        HashtagActivity picker = next(note, HashtagActivity.class);
        until(() -> !shown(picker.findViewById(R.id.layout_loading)));
        RecyclerView tags = picker.findViewById(R.id.list);
        assertTrue(tags.getAdapter().getItemCount() > 0);   // the most used tags

        ((EditText) picker.findViewById(R.id.ed_search)).setText("#" + tag);
        until(() -> tags.getAdapter().getItemCount() == 2 && text(row(tags, 0), R.id.tv_tag).equals("#" + tag + "a"));
        assertEquals("2", text(row(tags, 0), R.id.tv_count));
        assertEquals("1", text(row(tags, 1), R.id.tv_count));

        // Picking tag "b" ends the picker with result 39. Handed to the diary, that result puts
        // "#…b" in the tag bar and keeps the one talk carrying it, the first one written.
        click(row(tags, 1), R.id.layout_frame);
        assertEquals(39, shadowOf(picker).getResultCode());
        result(note, picker);
        View page = note.mPagerAdapter.getItem(1).getView();
        assertEquals("#" + tag + "b", ((TextView) page.findViewById(R.id.tv_hashtag)).getText().toString());
        until(() -> talks.getAdapter().getItemCount() == 1);
        assertEquals("#" + tag + "a and #" + tag + "b", text(row(talks, 0), R.id.tv_text));
    }


    /**
     * Sets the text of the EditText with that id under the given parent.
     */
    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    @Test
    public void aVoteIsWrittenWithTwoToTenOptions() {
        UserSettings me = login();
        NoteActivity note = diary();
        RecyclerView list = tab(note, 2);
        menu(note, 2, R.id.btn_fab_menu_1);
        clickInDialog(R.id.btn_ok);
        WriteVoteActivity write = next(note, WriteVoteActivity.class);
        ViewGroup options = write.findViewById(R.id.layout_examples);
        View save = write.findViewById(R.id.btn_save), add = write.findViewById(R.id.btn_add);
        // A new vote starts with two option fields.
        assertEquals(2, options.getChildCount());

        // Save checks the title first and then the text, each with its own toast.
        save.performClick();
        assertEquals(context.getString(R.string.error_title_empty), toast());
        type(write.findViewById(R.id.layout_root), R.id.ed_title, "Best season?");
        save.performClick();
        assertEquals(context.getString(R.string.error_text_empty), toast());
        type(write.findViewById(R.id.layout_root), R.id.ed_text, "for a trip");
        // Nine adds take the options from 2 to 10, the most allowed. The add button then hides,
        // and deleting one option shows it again.
        for (int i = 0; i < 9; i++) add.performClick();
        assertEquals(10, options.getChildCount());
        assertFalse(shown(add));
        click(options.getChildAt(9), R.id.iv_delete);
        assertTrue(shown(add));
        // From 9 options, deleting the child at index 2 seven times (i from 2 to 8) leaves the
        // first two.
        for (int i = 2; i < 9; i++) click(options.getChildAt(2), R.id.iv_delete);
        type(options.getChildAt(0), R.id.ed_text, "spring");
        save.performClick();   // an empty option
        assertEquals(context.getString(R.string.error_text_empty), toast());
        type(options.getChildAt(1), R.id.ed_text, "autumn");
        save.performClick();
        // The writer ends with result 9, and the diary then shows the new vote first.
        result(note, write);
        assertEquals(context.getString(R.string.save_complete), toast());
        assertEquals(9, shadowOf(write).getResultCode());
        until(() -> text(row(list, 0), R.id.tv_title).equals("Best season?"));
        // Filter 4 of the vote list is this account's own votes, so its first entry is the one
        // just saved, with its two options in order.
        String id = body(api().getVoteList(me.akey, "4", "0", "5")).get(0).get_id();
        VoteDetail vote = body(api().getVoteDetail(me.akey, id));
        assertEquals(List.of("spring", "autumn"), vote.getEx());
        assertEquals("for a trip", vote.getText());

        // The translate button also works on a vote row, changing its title.
        click(row(list, 0), R.id.btn_translate);
        until(() -> text(row(list, 0), R.id.tv_title).equals("[en] Best season?"));
    }

    @Test
    public void castingAVoteShowsTheResultsInPercentAndTheReplies() {
        // The owner writes the vote, and a second account casts before this account opens it.
        UserSettings owner = join(), first = account();
        vote(owner.akey, "Tea or coffee?", "tea", "coffee", "water");
        String id = body(api().getVoteList(owner.akey, "4", "0", "5")).get(0).get_id();
        // The cast is option index 1 ("coffee") with no comment, so before this account votes,
        // option 1 holds every vote: 100.0%.
        ok(api().registVoteReply(first.akey, id, "", "1"));
        login();
        NoteActivity note = diary();
        RecyclerView list = tab(note, 2);
        until(() -> text(row(list, 0), R.id.tv_title).equals("Tea or coffee?"));
        click(row(list, 0), R.id.layout_frame);
        ActivityController<VoteActivity> controller = Robolectric.buildActivity(VoteActivity.class, shadowOf(note).getNextStartedActivity()).setup();
        VoteActivity screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.list);
        // Two rows: the vote itself and the one reply so far.
        until(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(1, rows.getItemDecorationCount());
        ViewGroup options = row(rows, 0).findViewById(R.id.layout_list_vote);
        assertEquals(3, options.getChildCount());
        assertEquals("100.0%", text(options.getChildAt(1), R.id.tv_per));
        assertTrue(shown(options.getChildAt(0).findViewById(R.id.btn_vote)));

        // Casting on option 0 opens a dialog that shows that option's text and has a comment
        // field.
        click(options.getChildAt(0), R.id.btn_vote);
        Dialog cast = dialog(R.id.tv_desc);
        assertEquals("tea", text(cast, R.id.tv_desc));
        type(cast.findViewById(R.id.layout_frame), R.id.ed_text, "always tea");
        click(cast, R.id.btn_save);
        // After saving there are three rows and the screen's result is 11. With two votes, tea and
        // coffee have one each (50.0%) and water has 0.
        until(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals(11, shadowOf(screen).getResultCode());
        ViewGroup results = row(rows, 0).findViewById(R.id.layout_list_vote);
        assertEquals("50.0%", text(results.getChildAt(0), R.id.tv_per));
        assertEquals("50.0%", text(results.getChildAt(1), R.id.tv_per));
        assertEquals("0", text(results.getChildAt(2), R.id.tv_vote_count));
        assertTrue(shown(results.getChildAt(0).findViewById(R.id.iv_sel)));
        assertFalse(shown(results.getChildAt(0).findViewById(R.id.btn_vote)));
        // the replies, the newest first: mine (no report button on one's own) with its choice, then the other
        View mine = row(rows, 1), theirs = row(rows, 2);
        // The choice shows 1-based: option index 0 reads as "choice 1".
        assertEquals(context.getString(R.string.choice) + " 1", text(mine, R.id.tv_select));
        assertEquals("always tea", text(mine, R.id.tv_text));
        assertFalse(shown(mine.findViewById(R.id.btn_report)));
        assertTrue(shown(theirs.findViewById(R.id.btn_report)));
        assertFalse(shown(theirs.findViewById(R.id.tv_text)));   // a vote without a comment

        click(mine, R.id.btn_translate);
        until(() -> text(row(rows, 1), R.id.tv_text).equals("[en] always tea"));

        // a vote cast while the screen is away shows when it comes back
        controller.pause().stop();
        ok(api().registVoteReply(account().akey, id, "water!", "2"));
        controller.restart().resume();
        until(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals("water!", text(row(rows, 1), R.id.tv_text));
        // back in the list (result 11) the rows are fetched again: the vote counts me, no row is lost
        int shown = list.getAdapter().getItemCount();
        screen.onBackPressed();
        // The vote screen's result goes to the list, whose vote count then reads 3: the first
        // account, this one and the third.
        result(note, screen);
        until(() -> text(row(list, 0), R.id.tv_vote_count).equals("3"));
        assertEquals(shown, list.getAdapter().getItemCount());
    }
}
