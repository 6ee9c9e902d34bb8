/*
 * Tests the reply list of a feed photo. Feeds, accounts, login and the view helpers come from
 * Diary's static members. replies() opens FeedActivity for a feed id and waits until its loading
 * layout is hidden; it is also used to reopen the screen. The tests check the write button that
 * follows the server's rule of one reply per account, paging in steps of 20, and translate and
 * copy on a row.
 */
package com.dalnolin.postcard._main.feed;

import static com.dalnolin.postcard._main.note.Diary.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;


import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The replies of a feed photo: the write button the server allows, writing, paging, translating and copying. */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

    static FeedActivity replies(String feed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class).putExtra("tid", feed);
        FeedActivity screen = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        until(() -> !shown(screen.layout_loading));
        return screen;
    }

    @Test
    public void oneReplyPerAccountIsWrittenAndListed() {
        // The feed belongs to an account made by join(), and login() signs in before the screen
        // opens.
        String feed = feed(join().akey);
        login();
        FeedActivity screen = replies(feed);
        assertTrue(shown(screen.mBtnAdd));
        assertTrue(shown(screen.empty));

        screen.mBtnAdd.performClick();
        Dialog write = dialog(R.id.ed_text);
        ((EditText) write.findViewById(R.id.ed_text)).setText("  lovely light ");
        click(write, R.id.btn_save);
        until(() -> screen.mAdapter.getItemCount() == 1);
        assertFalse(shown(screen.mBtnAdd));
        // After a reply is written, the screen's result code is 11.
        assertEquals(11, shadowOf(screen).getResultCode());
        View mine = row(screen.mList, 0);
        assertEquals("lovely light", text(mine, R.id.tv_text));
        assertEquals(null, mine.findViewById(R.id.btn_translate));   // one's own reply: the plain layout

        // the server allows no second reply: the button stays hidden when the screen opens again
        assertFalse(shown(replies(feed).mBtnAdd));
    }

    @Test
    public void repliesComeInPagesAndTranslateAndCopy() {
        String feed = feed(join().akey);
        // The 21 replies are registered directly through the API, so the first page holds 20 and
        // the 21st arrives only when the list reaches row 19.
        for (int i = 0; i < 21; i++) ok(api().registFeedReply(account().akey, feed, "reply " + i));
        login();
        FeedActivity screen = replies(feed);
        assertEquals(20, screen.mAdapter.getItemCount());
        row(screen.mList, 19);   // the end of the page comes into view
        until(() -> screen.mAdapter.getItemCount() == 21);
        assertEquals("reply 20", text(row(screen.mList, 20), R.id.tv_text));

        RecyclerView list = screen.mList;
        click(row(list, 0), R.id.btn_translate);
        // The translation comes back later, hence the wait. Copy then takes the translated text,
        // not the original.
        until(() -> text(row(list, 0), R.id.tv_text).equals("[en] reply 0"));
        click(row(list, 0), R.id.btn_copy);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("[en] reply 0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(row(list, 0), R.id.btn_translate);
        // Tapping translate again shows the original at once, with no server round trip to wait
        // for.
        assertEquals("reply 0", text(row(list, 0), R.id.tv_text));
    }
}
