/*
 * Robolectric test of the activity log screen. One account joins and another logs in, then the
 * first acts on the second's note, feed photo and talk through the API before the screen opens.
 * filter taps the filter button and then an item of the snackbar menu it shows. line joins a row's
 * tag and text, so rows can be compared with "@nick " followed by the app's log strings. Diary's
 * until, row and click wait for the list and lay it out, so rows exist before they are read.
 */
package com.dalnolin.postcard._main.log_notice;

import static com.dalnolin.postcard._main.note.Diary.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.network.ImageUploader;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard.common.custom.SnackbarMenus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The activity log: what others did to one's profile, feed and talks, by filter, each row opening its target. */
@RunWith(RobolectricTestRunner.class)
public class LogNoticeActivityTest {
    /**
     * The application context resolves log string names to resource ids at runtime.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void filter(LogNoticeActivity log, int menu) {
        log.mBtnFilter.performClick();
        // The snackbar needs looper time to appear before its menu item can be found.
        idle(300);
        // The menu item is looked up in SnackbarMenus' static mSnackbar, the snackbar shown last.
        SnackbarMenus.mSnackbar.getView().findViewById(menu).performClick();
    }

    private String line(LogNoticeActivity log, int row) {
        // Each row call measures and lays out the list again, so both reads see the same bound
        // row.
        return text(row(log.mList, row), R.id.tv_tag) + " " + text(row(log.mList, row), R.id.tv_text);
    }

    @Test
    public void theLogTellsWhatOthersDidByFilterAndOpensItsTargets() {
        UserSettings other = join();
        UserSettings me = login();
        String feed = feed(me.akey);
        talk(me.akey, "my talk");
        // registTalk reports only success, so the new talk's id is read back from the first entry
        // of the talk list.
        String talk = body(api().getTalkList(me.akey, null, "2", "0", "1")).get(0).get_id();
        ok(api().setNoteAction(other.akey, me.uid, "0", "1"));
        ok(api().setNoteAction(other.akey, me.uid, "1", "1"));
        ok(api().setLikeFeed(other.akey, feed, "1"));
        ok(api().setLikeTalk(other.akey, talk, "1"));
        ok(api().registTalk(other.akey, "hi there", null, me.uid, null));
        // The list shows the newest entry first: this last action appears at row 0 as log_unlike,
        // and the first note action at row 5 as log_like.
        ok(api().setNoteAction(other.akey, me.uid, "0", "0"));

        ActivityController<LogNoticeActivity> controller = Robolectric.buildActivity(LogNoticeActivity.class).setup();
        LogNoticeActivity log = controller.get();
        until(() -> log.mAdapter.getItemCount() == 6);
        assertEquals(1, log.mList.getItemDecorationCount());
        String who = "@" + nick(other) + " ";
        String[] lines = {"log_unlike", "log_talk_mention", "log_talk_like", "log_feed_like", "log_stamp_set", "log_like"};
        for (int i = 0; i < lines.length; i++) {
            // Names are turned into ids with getIdentifier, so the expected order can be kept as a
            // plain array of names.
            int id = context.getResources().getIdentifier(lines[i], "string", context.getPackageName());
            assertEquals(who + context.getString(id), line(log, i));
        }
        // Tapping a row's frame opens the actor's profile, with the actor's uid passed as cid.
        click(row(log.mList, 0), R.id.layout_frame);
        Intent profile = shadowOf(log).getNextStartedActivity();
        assertEquals(ProfileViewerActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(other.uid, profile.getStringExtra("cid"));

        filter(log, R.id.menu_3);   // feed
        until(() -> log.mAdapter.getItemCount() == 1);
        assertEquals(who + context.getString(R.string.log_feed_like), line(log, 0));
        click(row(log.mList, 0), R.id.iv_detail);
        Intent photo = shadowOf(log).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), photo.getComponent().getClassName());
        // The viewer receives the feed's storage URL, built from the object id with alt=media
        // appended; no picture had to be uploaded.
        assertEquals(ImageUploader.StorageUrls.FS_FEED + feed + "?alt=media", photo.getStringExtra("uri"));

        filter(log, R.id.menu_5);   // talk
        until(() -> log.mAdapter.getItemCount() == 2);
        click(row(log.mList, 0), R.id.iv_detail);
        // A talk row's detail opens a dialog showing the other account's mention text.
        assertEquals("hi there", text(dialog(R.id.layout_contents), R.id.tv_text));

        // a new entry while the screen is away shows when it comes back
        controller.pause().stop();
        // Removing the talk like while the screen is stopped adds a third talk entry; after
        // restart and resume it shows at row 0 as log_unlike.
        ok(api().setLikeTalk(other.akey, talk, "0"));
        controller.restart().resume();
        until(() -> log.mAdapter.getItemCount() == 3);
        assertEquals(who + context.getString(R.string.log_unlike), line(log, 0));
    }
}
