/*
 * Tests InterestActivity in its two modes, chosen by the "my" extra. One mode edits the user's own
 * interest keywords, which are saved to the stub server. The other picks keywords for a search
 * whose results InterestSearchResultActivity lists. Keywords are tapped by their index among the
 * children of layout_list_keyword, and progress is read from the title, which shows the chosen
 * count against the allowed count. Server state is set and read directly through
 * ServiceFactory.call(), so each step is checked on both the screen and the server.
 */
package com.dalnolin.postcard._main.interest;

import static app.network.TestServer.body;
import static com.dalnolin.postcard._main.profile.TestUsers.error;
import static com.dalnolin.postcard._main.profile.TestUsers.idle;
import static com.dalnolin.postcard._main.profile.TestUsers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile.TestUsers;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Interests (InterestActivity): mine, and the search (InterestSearchResultActivity) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class InterestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True opens the own-interest editor and false opens the search picker; setup() runs the
     * activity up to resume before it is returned.
     */
    private static InterestActivity open(boolean my) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterestActivity.class).putExtra("my", my);
        return Robolectric.buildActivity(InterestActivity.class, intent).setup().get();
    }

    /** Taps the keyword with that index. */
    private static void tap(InterestActivity a, int keyword) {
        ((ViewGroup) a.findViewById(R.id.layout_list_keyword)).getChildAt(keyword).findViewById(R.id.layout_frame).performClick();
    }

    private static String title(InterestActivity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Returns the saved keyword indexes as the server keeps them, read back through the user's
     * akey.
     */
    private static List<Integer> kws(UserSettings s) {
        return body(ServiceFactory.call().getMyInterestKewords(s.akey));
    }

    @Test
    public void myInterestsAreLoadedToggledUpToThirtyAndSaved() {
        UserSettings me = TestUsers.login("murre");
        // Keyword 3 is saved beforehand so the screen must load it; the title then reads 1 of 30.
        assertNull(error(ServiceFactory.call().setMyInterestKewords(me.akey, "[3]")));
        InterestActivity a = open(true);
        until("loaded", () -> title(a).equals(String.format(a.getString(R.string.desc_interest), 1, 30)));

        tap(a, 3);                                                   // off again
        // Taps 4 through 35, which is 32 keywords. With 3 switched off, only 4 through 33 fit
        // under the limit of 30, so the first saved keyword is 4 and the 30th is 33.
        for (int k = 4; k < 36; k++) tap(a, k);                      // 32 asked, 30 taken
        assertEquals(String.format(a.getString(R.string.desc_interest), 30, 30), title(a));
        a.findViewById(R.id.btn_save).performClick();
        until("saved", a::isFinishing);
        // Saving finishes the screen with result code 52.
        assertEquals(52, shadowOf(a).getResultCode());
        List<Integer> saved = kws(me);
        assertEquals(30, saved.size());
        assertEquals(4, (int) saved.get(0));
        assertEquals(33, (int) saved.get(29));
        assertEquals(30, TestUsers.profile(me.akey).getKws_count());
        // the server keeps the limit too
        List<Integer> many = new ArrayList<>();
        // 0 through 30 is 31 keywords, one over the limit, so the server refuses the list with
        // error_invalid_param.
        for (int k = 0; k < 31; k++) many.add(k);
        assertEquals(a.getString(R.string.error_invalid_param), error(ServiceFactory.call().setMyInterestKewords(me.akey, many.toString())));
    }

    @Test
    public void searchTakesUpToFiveKeywordsAndListsTheMostSharedFirst() {
        UserSettings one = TestUsers.join("razorbill", 2, 1, "IS", "is");
        UserSettings two = TestUsers.join("fulmar", 1, 3, "IE", "en");
        assertNull(error(ServiceFactory.call().setMyInterestKewords(one.akey, "[37]")));
        // two shares 36 and 37 with the search below, while one shares only 37, so two must be
        // listed first.
        assertNull(error(ServiceFactory.call().setMyInterestKewords(two.akey, "[36,37,2]")));
        TestUsers.login("shearwater");
        InterestActivity a = open(false);

        // With no keyword chosen, the search button starts nothing.
        a.findViewById(R.id.btn_save).performClick();                // nothing chosen: no search
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        for (int k : new int[]{36, 37, 38, 39, 34, 35}) tap(a, k);  // the sixth is refused
        assertEquals(String.format(a.getString(R.string.desc_interest_search), 5, 5), title(a));
        a.findViewById(R.id.btn_save).performClick();
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(List.of(36, 37, 38, 39, 34), search.getIntegerArrayListExtra("keyword"));

        InterestSearchResultActivity result = Robolectric.buildActivity(InterestSearchResultActivity.class, search).setup().get();
        RecyclerView list = result.findViewById(R.id.list);
        // Results arrive asynchronously. Once they are there, the list is measured and laid out by
        // hand at 1080 by 4000 so its rows exist as child views to read.
        until("found", () -> list.getAdapter().getItemCount() >= 2);
        idle(100);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        TextView first = list.getChildAt(0).findViewById(R.id.tv_nick);
        assertEquals(TestUsers.profile(two.akey).getNick(), first.getText().toString());
        assertEquals(TestUsers.profile(one.akey).getNick(), ((TextView) list.getChildAt(1).findViewById(R.id.tv_nick)).getText().toString());
        list.getChildAt(0).findViewById(R.id.layout_profile).performClick();
        Intent profile = shadowOf(result).getNextStartedActivityForResult().intent;
        assertEquals(ProfileViewerActivity.class.getName(), profile.getComponent().getClassName());
        // The profile viewer is told which user to show through the cid extra, here two's uid.
        assertEquals(two.uid, profile.getStringExtra("cid"));
    }
}
