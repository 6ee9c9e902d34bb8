/*
 * Drives NoteHistoryActivity in Robolectric against the server reached through api(), using the
 * Diary helpers for accounts, waiting, rows and dialogs. history() opens the screen with a type
 * and an optional tid, and returns only once the loading layout is hidden, so callers can read the
 * adapter at once. give() records one note action of a given type from one account to another. The
 * single test seeds actions with give(), then checks the likes list, its long-press removal, a
 * reload after stop and restart, and the other list types.
 */
package com.dalnolin.postcard._main.history;

import static com.dalnolin.postcard._main.note.Diary.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;


import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Likes and stamps history: who gave them, a profile per row, a long press on one's own list takes one away. */
@RunWith(RobolectricTestRunner.class)
public class NoteHistoryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds with setup(), so the activity has run through create, start and resume before the
     * loading wait. A null tid opens the logged-in user's own list.
     */
    static ActivityController<NoteHistoryActivity> history(String type, String tid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteHistoryActivity.class)
                .putExtra("type", type).putExtra("tid", tid);
        ActivityController<NoteHistoryActivity> c = Robolectric.buildActivity(NoteHistoryActivity.class, intent).setup();
        until(() -> !shown(c.get().layout_loading));
        return c;
    }

    static void give(UserSettings from, UserSettings to, String type) {
        ok(api().setNoteAction(from.akey, to.uid, type, "1"));
    }

    @Test
    public void myLikesListTheirGiversAndALongPressTakesOneAway() {
        UserSettings a = account(), b = account(), c = account();
        UserSettings me = login();
        // Two type "0" actions and one type "1" action go to me, so the likes list below has two
        // rows, not three.
        give(a, me, "0");
        give(b, me, "0");
        give(c, me, "1");
        ActivityController<NoteHistoryActivity> controller = history(NoteHistoryActivity.HISTORY_LIKES, null);
        NoteHistoryActivity likes = controller.get();
        assertEquals(context.getString(R.string.title_history_likes), likes.tv_title.getText().toString());
        assertEquals(2, likes.mAdapter.getItemCount());
        // Row 0 holds b, the later of the two givers, so the list shows the newest first.
        assertEquals(nick(b), text(row(likes.mList, 0), R.id.tv_nick));

        click(row(likes.mList, 0), R.id.layout_frame);
        Intent profile = shadowOf(likes).getNextStartedActivity();
        assertEquals(ProfileViewerActivity.class.getName(), profile.getComponent().getClassName());

        row(likes.mList, 1).findViewById(R.id.layout_frame).performLongClick();
        assertEquals(context.getString(R.string.msg_delete_history_like) + "\n\n[ " + nick(a) + " ]", message());
        clickInDialog(R.id.btn_ok);
        until(() -> likes.mAdapter.getItemCount() == 1);
        // The removal sets result code 11, and the server's type "0" history for me then holds the
        // one like left.
        assertEquals(11, shadowOf(likes).getResultCode());
        assertEquals(1, body(api().getNoteHisotry(me.akey, null, "0", "0", "40")).size());

        // a like given while the screen is away shows when it comes back
        controller.pause().stop();
        give(c, me, "0");
        controller.restart().resume();
        // The count is back to two, b's like plus c's new one, and only a reload on restart can
        // show that.
        until(() -> likes.mAdapter.getItemCount() == 2);

        // stamps; the week's likes; another's likes list: no long press there
        assertEquals(2, history(NoteHistoryActivity.HISTORY_WEEK_LIKES, me.uid).get().mAdapter.getItemCount());
        assertEquals("false", text(api().removeOtherUserNoteAction(me.akey, a.uid, "0"))[0]);   // taken away already
        assertEquals(context.getString(R.string.title_history_stamp),
                history(NoteHistoryActivity.HISTORY_STAMP, null).get().tv_title.getText().toString());
        NoteHistoryActivity theirs = history(NoteHistoryActivity.HISTORY_LIKES, me.uid).get();
        assertEquals(2, theirs.mAdapter.getItemCount());
        // A list opened with a tid is treated as someone else's even when the tid is the user's
        // own uid. It shows no title and, below, no delete dialog on a long press.
        assertFalse(shown(theirs.tv_title));
        // Clears the dialogs shown earlier so the emptiness check sees only what this long press
        // opens; idle gives such a dialog time to appear.
        ShadowDialog.reset();
        row(theirs.mList, 0).findViewById(R.id.layout_frame).performLongClick();
        idle(100);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
