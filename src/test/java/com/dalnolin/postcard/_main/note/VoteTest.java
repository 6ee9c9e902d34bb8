package com.dalnolin.postcard._main.note;

import static com.dalnolin.postcard._main.note.Diary.*;
import static com.dalnolin.postcard._main.note.NoteActivityTest.diary;
import static com.dalnolin.postcard._main.note.NoteActivityTest.menu;
import static com.dalnolin.postcard._main.note.NoteActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.activity.WriteVoteActivity;
import com.dalnolin.postcard._main.vote.VoteActivity;
import com.dalnolin.postcard._main.vote.j.VoteDetail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The vote tab: writing a vote, its list (translated titles), a vote's screen (casting, results, replies). */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        assertEquals(2, options.getChildCount());

        save.performClick();
        assertEquals(context.getString(R.string.error_title_empty), toast());
        type(write.findViewById(R.id.layout_root), R.id.ed_title, "Best season?");
        save.performClick();
        assertEquals(context.getString(R.string.error_text_empty), toast());
        type(write.findViewById(R.id.layout_root), R.id.ed_text, "for a trip");
        for (int i = 0; i < 9; i++) add.performClick();
        assertEquals(10, options.getChildCount());
        assertFalse(shown(add));
        options.getChildAt(9).findViewById(R.id.iv_delete).performClick();
        assertTrue(shown(add));
        for (int i = 2; i < 9; i++) options.getChildAt(2).findViewById(R.id.iv_delete).performClick();
        type(options.getChildAt(0), R.id.ed_text, "spring");
        save.performClick();   // an empty option
        assertEquals(context.getString(R.string.error_text_empty), toast());
        type(options.getChildAt(1), R.id.ed_text, "autumn");
        save.performClick();
        result(note, write);
        assertEquals(context.getString(R.string.save_complete), toast());
        assertEquals(9, shadowOf(write).getResultCode());
        until(() -> text(row(list, 0), R.id.tv_title).equals("Best season?"));
        String id = body(ServiceFactory.call().getVoteList(me.akey, "4", "0", "5")).get(0).get_id();
        VoteDetail vote = body(ServiceFactory.call().getVoteDetail(me.akey, id));
        assertEquals(List.of("spring", "autumn"), vote.getEx());
        assertEquals("for a trip", vote.getText());

        row(list, 0).findViewById(R.id.btn_translate).performClick();
        until(() -> text(row(list, 0), R.id.tv_title).equals("[en] Best season?"));
    }

    @Test
    public void castingAVoteShowsTheResultsInPercentAndTheReplies() {
        UserSettings owner = join(), first = account();
        vote(owner.akey, "Tea or coffee?", "tea", "coffee", "water");
        String id = body(ServiceFactory.call().getVoteList(owner.akey, "4", "0", "5")).get(0).get_id();
        ok(ServiceFactory.call().registVoteReply(first.akey, id, "", "1"));
        login();
        NoteActivity note = diary();
        RecyclerView list = tab(note, 2);
        until(() -> text(row(list, 0), R.id.tv_title).equals("Tea or coffee?"));
        row(list, 0).findViewById(R.id.layout_frame).performClick();
        ActivityController<VoteActivity> controller = Robolectric.buildActivity(VoteActivity.class, shadowOf(note).getNextStartedActivity()).setup();
        VoteActivity screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.list);
        until(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(1, rows.getItemDecorationCount());
        ViewGroup options = row(rows, 0).findViewById(R.id.layout_list_vote);
        assertEquals(3, options.getChildCount());
        assertEquals("100.0%", text(options.getChildAt(1), R.id.tv_per));
        assertTrue(shown(options.getChildAt(0).findViewById(R.id.btn_vote)));

        options.getChildAt(0).findViewById(R.id.btn_vote).performClick();
        Dialog cast = dialog(R.id.tv_desc);
        assertEquals("tea", text(cast, R.id.tv_desc));
        type(cast.findViewById(R.id.layout_frame), R.id.ed_text, "always tea");
        cast.findViewById(R.id.btn_save).performClick();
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
        assertEquals(context.getString(R.string.choice) + " 1", text(mine, R.id.tv_select));
        assertEquals("always tea", text(mine, R.id.tv_text));
        assertFalse(shown(mine.findViewById(R.id.btn_report)));
        assertTrue(shown(theirs.findViewById(R.id.btn_report)));
        assertFalse(shown(theirs.findViewById(R.id.tv_text)));   // a vote without a comment

        mine.findViewById(R.id.btn_translate).performClick();
        until(() -> text(row(rows, 1), R.id.tv_text).equals("[en] always tea"));

        // a vote cast while the screen is away shows when it comes back
        controller.pause().stop();
        ok(ServiceFactory.call().registVoteReply(account().akey, id, "water!", "2"));
        controller.restart().resume();
        until(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals("water!", text(row(rows, 1), R.id.tv_text));
        // back in the list (result 11) the rows are fetched again: the vote counts me, no row is lost
        int shown = list.getAdapter().getItemCount();
        screen.onBackPressed();
        result(note, screen);
        until(() -> text(row(list, 0), R.id.tv_vote_count).equals("3"));
        assertEquals(shown, list.getAdapter().getItemCount());
    }
}
