package com.dalnolin.postcard._main.note;

import static com.dalnolin.postcard._main.note.Diary.*;
import static com.dalnolin.postcard._main.note.NoteActivityTest.diary;
import static com.dalnolin.postcard._main.note.NoteActivityTest.menu;
import static com.dalnolin.postcard._main.note.NoteActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.hashtag.HashtagActivity;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.activity.WriteTalkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The talk tab: its rows (like, translate, hashtags), the reply that tags the writer, writing with a picture. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void talkRowsLikeTranslateAndFollowAHashtag() {
        UserSettings other = join();
        talk(other.akey, "sunrise at the #sea");
        talk(other.akey, "plain words");
        UserSettings me = login();
        NoteActivity note = diary();
        RecyclerView list = tab(note, 1);
        until(() -> list.getAdapter().getItemCount() >= 2 && text(row(list, 0), R.id.tv_text).equals("plain words"));

        row(list, 1).findViewById(R.id.btn_like).performClick();
        until(() -> text(row(list, 1), R.id.tv_like_count).equals("1"));
        String liked = body(ServiceFactory.call().getTalkList(me.akey, null, "4", "0", "5")).get(0).get_id();
        assertEquals(1, body(ServiceFactory.call().getNoteHisotry(me.akey, liked, NoteHistoryActivity.HISTORY_TALK_LIKES, "0", "5")).size());

        row(list, 0).findViewById(R.id.btn_translate).performClick();
        until(() -> text(row(list, 0), R.id.tv_text).equals("[en] plain words"));

        // a tag in the text lists that tag's talks only, until the tag bar is closed
        TextView tagged = row(list, 1).findViewById(R.id.tv_text);
        ((Spanned) tagged.getText()).getSpans(0, tagged.length(), ClickableSpan.class)[0].onClick(tagged);
        View page = note.mPagerAdapter.getItem(1).getView();
        assertEquals("#sea", ((TextView) page.findViewById(R.id.tv_hashtag)).getText().toString());
        until(() -> text(row(list, 0), R.id.tv_text).equals("sunrise at the #sea"));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) assertTrue(text(row(list, i), R.id.tv_text).contains("#sea"));
        page.findViewById(R.id.layout_hashtag).performClick();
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

        row(list, 0).findViewById(R.id.btn_reply).performClick();
        String nick = nick(other);
        assertEquals(context.getString(R.string.msg_coconut_use_target, coconuts, nick), message());
        clickInDialog(R.id.btn_ok);
        WriteTalkActivity write = next(note, WriteTalkActivity.class);
        assertEquals("@" + nick, text(write.findViewById(R.id.layout_root), R.id.tv_tag));

        write.findViewById(R.id.btn_save).performClick();   // no text
        assertEquals(context.getString(R.string.error_text_empty), toast());

        // a picture picked, then dropped: its bitmap is freed
        write.findViewById(R.id.iv_image_add).performClick();
        result(write, pickAndCrop(write));
        ImageView image = write.findViewById(R.id.iv_image);
        until(() -> shown(write.findViewById(R.id.layout_image)));
        Bitmap dropped = ((BitmapDrawable) image.getDrawable()).getBitmap();
        write.findViewById(R.id.iv_delete).performClick();
        assertTrue(dropped.isRecycled());
        assertTrue(shown(write.findViewById(R.id.iv_image_add)));

        write.findViewById(R.id.iv_image_add).performClick();
        result(write, pickAndCrop(write));
        until(() -> shown(write.findViewById(R.id.layout_image)));
        ((EditText) write.findViewById(R.id.ed_text)).setText("me! #rain");
        write.findViewById(R.id.btn_save).performClick();
        result(note, write);
        assertEquals(9, shadowOf(write).getResultCode());
        until(() -> text(row(list, 0), R.id.tv_text).equals("me! #rain"));
        assertEquals("@" + nick, text(row(list, 0), R.id.tv_tag));
        until(() -> shown(row(list, 0).findViewById(R.id.iv_pic)));
        assertEquals(coconuts - 1, coconuts(me.akey));
        // the writer finds the mention in the mentions filter and in the activity log
        assertEquals("me! #rain", body(ServiceFactory.call().getTalkList(other.akey, null, "5", "0", "5")).get(0).getText());
        assertEquals(9, body(ServiceFactory.call().getLogNoticeList(other.akey, "4", "0", "5")).get(0).getType());
    }

    @Test
    public void theHashtagPickerRecommendsSearchesAndFiltersTheTalks() {
        String tag = "tide" + System.nanoTime() % 100000;
        UserSettings other = join();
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

        row(tags, 1).findViewById(R.id.layout_frame).performClick();
        assertEquals(39, shadowOf(picker).getResultCode());
        result(note, picker);
        View page = note.mPagerAdapter.getItem(1).getView();
        assertEquals("#" + tag + "b", ((TextView) page.findViewById(R.id.tv_hashtag)).getText().toString());
        until(() -> talks.getAdapter().getItemCount() == 1);
        assertEquals("#" + tag + "a and #" + tag + "b", text(row(talks, 0), R.id.tv_text));
    }
}
