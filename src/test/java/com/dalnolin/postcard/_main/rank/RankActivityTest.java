/*
 * Builds a like ranking on the test server and checks how RankActivity's three pager tabs show it:
 * newbies on tab 0, this week's likes on tab 1 and all-time likes on tab 2. Rows are found by nick
 * and ranks are read from their text. Three fans each like top and tie, and two of them also like
 * next, giving 3, 3 and 2 likes, while the account logged in last has none. Clicking a row's
 * profile or like area must start ProfileViewerActivity or NoteHistoryActivity with the right ids.
 */
package com.dalnolin.postcard._main.rank;

import static com.dalnolin.postcard._main.profile.TestUsers.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile.TestUsers;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.rank.fragment.NewbieRankFragment;
import com.dalnolin.postcard._main.rank.fragment.RankListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rankings (RankActivity): newbies, likes of this week and of all time, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {

    private static RecyclerView tab(RankActivity a, int position, Class<? extends Fragment> type) {
        // Selecting the page first makes it the visible one, which TestUsers.list needs because
        // tabs 1 and 2 are both RankListFragment.
        a.mViewPager.setCurrentItem(position);
        return TestUsers.list(a, type);
    }

    /** The row showing that account's nick. */
    private static View row(RecyclerView list, UserSettings s) {
        // Nicks carry a counter and clock digits, so the real nick is fetched from the server
        // rather than rebuilt from the prefix.
        String nick = TestUsers.profile(s.akey).getNick();
        // Only rows that have child views are searched, which is why TestUsers.list lays the list
        // out tall. Returns null when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_nick);
            if (tv != null && nick.equals(tv.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static int rank(RecyclerView list, UserSettings s) {
        return Integer.parseInt(((TextView) row(list, s).findViewById(R.id.tv_rank)).getText().toString());
    }

    private static Intent opened(RankActivity a, View row, int id) {
        row.findViewById(id).performClick();
        // Both the profile and the history screens are started for a result, so the intent is
        // taken from that queue.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void newbiesAndDenselyRankedLikesOpenProfilesAndLikeHistories() {
        UserSettings top = TestUsers.join("gull", 1, 1, "PT", "pt"), tie = TestUsers.join("loon", 2, 2, "ES", "es"),
                next = TestUsers.join("smew", 1, 4, "IT", "it");
        // i = 0 likes only top and tie; i = 1 and i = 2 also like next, so top and tie end with 3
        // likes and next with 2.
        for (int i = 0; i < 3; i++) {
            UserSettings fan = TestUsers.join("fan", 2, 0, "GR", "el");
            assertNull(error(ServiceFactory.call().setNoteAction(fan.akey, top.uid, "0", "1")));
            assertNull(error(ServiceFactory.call().setNoteAction(fan.akey, tie.uid, "0", "1")));
            if (i > 0) assertNull(error(ServiceFactory.call().setNoteAction(fan.akey, next.uid, "0", "1")));
        }
        // Joined last, so it is the newest account, expected first in the newbie tab.
        UserSettings newest = TestUsers.login("brant");
        RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();

        RecyclerView newbies = tab(a, 0, NewbieRankFragment.class);
        // The first child of the newbie list is the newest account, and its profile area opens
        // with that uid as cid.
        assertEquals(newest.uid, opened(a, newbies.getChildAt(0), R.id.layout_profile).getStringExtra("cid"));

        RecyclerView week = tab(a, 1, RankListFragment.class);
        assertEquals(rank(week, top), rank(week, tie));                       // ties share a rank
        assertEquals(rank(week, top) + 1, rank(week, next));                  // and the next count takes the next one
        assertEquals("2", ((TextView) row(week, next).findViewById(R.id.tv_like_count)).getText().toString());
        assertNull(row(week, newest));                                        // no likes, no row
        // The like area of a weekly row opens that user's weekly like history, with the uid as
        // tid.
        Intent history = opened(a, row(week, tie), R.id.layout_like);
        assertEquals(NoteHistoryActivity.HISTORY_WEEK_LIKES, history.getStringExtra("type"));
        assertEquals(tie.uid, history.getStringExtra("tid"));

        RecyclerView all = tab(a, 2, RankListFragment.class);
        // All-time ranks follow the same dense rule: next sits one below top.
        assertEquals(rank(all, top) + 1, rank(all, next));
        assertEquals(NoteHistoryActivity.HISTORY_LIKES, opened(a, row(all, top), R.id.layout_like).getStringExtra("type"));
        Intent profile = opened(a, row(all, next), R.id.layout_profile);
        assertEquals(ProfileViewerActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(next.uid, profile.getStringExtra("cid"));
    }
}
