/*
 * Checks the server rules behind the diary through direct API calls, with no screen. It covers
 * which rows each numeric filter lists for feeds, talks and votes, that a reply or vote is taken
 * once per account, that writing needs coconuts, and which calls are refused with which message.
 * The shared test server also holds rows from other tests, so among() keeps only the keys made
 * here, in list order. refused() compares the element at index 2 of text(call) with the expected
 * string resource.
 */
package com.dalnolin.postcard._main.note;

import static com.dalnolin.postcard._main.note.Diary.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.network.ApiService;
import app.network.ServiceFactory;
import app.network.TestServer;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.hashtag.model.HashtagItem;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.model.NoteItem;
import com.dalnolin.postcard._main.note.model.NoteSummary;
import com.dalnolin.postcard._main.note.model.NoteTopic;
import com.dalnolin.postcard._main.note.model.TalkNote;
import com.dalnolin.postcard._main.vote.j.VoteDetail;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import okhttp3.ResponseBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Call;

/** What the diary's lists rest on: the server's filters, one reply or vote per account, coconuts, the refusals. */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {
    /**
     * The application context, used only to read the expected refusal messages.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiService api;

    /**
     * Before each test, gets the test server and then a fresh API client from ServiceFactory.
     */
    @Before
    public void server() {
        TestServer.get();
        api = ServiceFactory.call();
    }

    /** The keys of the listed rows that are among the given ones, in the list's order. */
    private static <T> List<String> among(List<T> rows, Function<T, String> key, String... keys) {
        List<String> found = new ArrayList<>();
        for (T row : rows) if (Arrays.asList(keys).contains(key.apply(row))) found.add(key.apply(row));
        return found;
    }

    private void refused(int message, Call<ResponseBody> call) {
        assertEquals(context.getString(message), text(call)[2]);
    }

    @Test
    public void feedsFollowTheFiveFiltersAndTakeOneReplyPerAccount() {
        UserSettings a = join(), b = join(), me = login(), poor = account();
        String fa = feed(a.akey), fb = feed(b.akey), fm = feed(me.akey);
        ok(api.setNoteAction(me.akey, a.uid, "1", "1"));   // a stamped
        ok(api.setLikeFeed(me.akey, fb, "1"));
        String[][] byFilter = {{fm, fb, fa}, {fa}, {fm}, {fb}, {fb}};   // all, stamped, mine, best, liked
        for (int f = 0; f < 5; f++) {
            // Offset "0" and count "999" read the whole list, and only the three ids made here are
            // compared.
            assertEquals(List.of(byFilter[f]), among(body(api.getFeedListV3(me.akey, null, "" + f, "0", "999")), NoteItem::get_id, fa, fb, fm));
        }
        assertEquals(List.of(fa), among(body(api.getFeedListV3(me.akey, a.uid, "2", "0", "999")), NoteItem::get_id, fa, fb, fm));   // a's profile
        assertTrue(body(api.getFeedListV3(me.akey, me.uid, "0", "1", "5")).isEmpty());

        // Registering an id that already exists is invalid, and so are deleting another's feed and
        // liking one's own. A poor account writing a fresh id is refused for coconuts.
        refused(R.string.error_invalid_param, api.registFeed(me.akey, fm));
        refused(R.string.error_no_have_coconut, api.registFeed(poor.akey, objectId()));
        refused(R.string.error_invalid_param, api.deleteFeed(me.akey, fa));
        refused(R.string.error_invalid_param, api.setLikeFeed(me.akey, fm, "1"));

        // A blank reply is invalid. After one reply, both the pre-check and a second reply are
        // refused as existing. Once the feed is deleted, the pre-check is invalid for anyone.
        refused(R.string.error_invalid_param, api.registFeedReply(me.akey, fa, " "));
        ok(api.registFeedReply(me.akey, fa, "nice"));
        refused(R.string.error_exist_data, api.getValidateWriteFeedReply(me.akey, fa));
        refused(R.string.error_exist_data, api.registFeedReply(me.akey, fa, "again"));
        ok(api.deleteFeed(a.akey, fa));
        refused(R.string.error_invalid_param, api.getValidateWriteFeedReply(b.akey, fa));
    }

    @Test
    public void talksFollowTheSixFiltersAndTheirTags() {
        // A per-run tag, as in the activity test, keeps other talks out of the tag search.
        String tag = "sun" + System.nanoTime() % 100000;
        UserSettings a = join(), b = join(), me = login(), poor = account();
        // all[0] carries the tag upper-cased, and all[2] and all[3] carry the word without '#', so
        // only all[0] and all[1] are tagged.
        String[] all = {"#" + tag.toUpperCase() + " is up", "rain #" + tag + " #" + tag + "sea", "mine " + tag, "hey " + tag};
        talk(a.akey, all[0]);
        talk(b.akey, all[1]);
        talk(me.akey, all[2]);
        ok(api.registTalk(a.akey, all[3], null, me.uid, null));   // mentions me
        ok(api.setNoteAction(me.akey, b.uid, "1", "1"));
        ok(api.setLikeTalk(me.akey, body(api.getTalkList(me.akey, tag, "0", "0", "5")).get(1).get_id(), "1"));   // a's
        // Newest first for filter 0. Index 1 is the talk of b, whom this account stamped; 2 is its
        // own; 3 and 4 are a's liked talk; 5 is the talk that mentions it.
        String[][] byFilter = {{all[3], all[2], all[1], all[0]}, {all[1]}, {all[2]}, {all[0]}, {all[0]}, {all[3]}};
        for (int f = 0; f < 6; f++) {
            assertEquals(List.of(byFilter[f]), among(body(api.getTalkList(me.akey, null, "" + f, "0", "999")), TalkNote::getText, all));
        }
        // The '#' search finds all[0] despite its upper-case tag, and it does not find the texts
        // without '#'.
        assertEquals(List.of(all[1], all[0]), among(body(api.getTalkList(me.akey, "#" + tag, "0", "0", "999")), TalkNote::getText, all));

        List<HashtagItem> tags = body(api.getHashtagSearchResult(me.akey, tag, "0", "40"));
        assertEquals(List.of(tag, tag + "sea"), among(tags, HashtagItem::getTag, tag, tag + "sea"));
        // The plain tag is used by two talks, so its count is 2. Asking from position 1 for one
        // entry gives the second tag.
        assertEquals(2, tags.get(0).getUp());
        assertEquals(tag + "sea", body(api.getHashtagSearchResult(me.akey, tag, "1", "1")).get(0).getTag());

        refused(R.string.error_invalid_param, api.registTalk(me.akey, " ", null, null, null));
        // A talk may not mention its own writer.
        refused(R.string.error_invalid_param, api.registTalk(me.akey, "me", null, me.uid, null));
        refused(R.string.error_no_have_coconut, api.registTalk(poor.akey, "hello", null, null, null));
    }

    /**
     * Sends a vote as NoteSummary JSON with a fixed title and text and the given options.
     */
    private Call<ResponseBody> vote(String akey, String... ex) {
        NoteSummary v = new NoteSummary();
        v.title = "which?";
        v.text = "pick one";
        v.ex.addAll(Arrays.asList(ex));
        return api.registVote(akey, new Gson().toJson(v));
    }

    @Test
    public void votesFollowTheirFiltersAndTakeOneCastPerAccount() {
        UserSettings a = join(), b = account(), me = login(), poor = account();
        ok(vote(a.akey, "x", "y", "z"));
        // Filter 4 with a page of 1 gives the writer's newest vote.
        String v1 = body(api.getVoteList(a.akey, "4", "0", "1")).get(0).get_id();
        ok(vote(me.akey, "p", "q"));
        String v2 = body(api.getVoteList(me.akey, "4", "0", "1")).get(0).get_id();
        // This account casts option 2 with a comment, and b casts option 2 without one, so the
        // counts are [0, 0, 2].
        ok(api.registVoteReply(me.akey, v1, "z!", "2"));
        ok(api.registVoteReply(b.akey, v1, "", "2"));
        String[][] byFilter = {{v2, v1}, {}, {v1}, {v1}, {v2}};   // all, the service's, best, joined, mine
        for (int f = 0; f < 5; f++) {
            assertEquals(List.of(byFilter[f]), among(body(api.getVoteList(me.akey, "" + f, "0", "999")), NoteTopic::get_id, v1, v2));
        }
        VoteDetail detail = body(api.getVoteDetail(me.akey, v1));
        assertEquals(2, detail.getJoined_sel());
        assertEquals(List.of(0, 0, 2), detail.getEx_count());
        assertEquals("z!", body(api.getVoteDetailReply(me.akey, v1, "1", "1")).get(0).getText());

        // A second cast is refused even for another option. Option "3" is out of range for three
        // options (0 to 2).
        refused(R.string.error_exist_data, api.registVoteReply(me.akey, v1, "", "0"));
        refused(R.string.error_invalid_param, api.registVoteReply(a.akey, v1, "", "3"));
        // Fewer than two options, more than ten, a blank option, or no coconuts are all refused.
        refused(R.string.error_invalid_param, vote(me.akey, "only"));
        refused(R.string.error_invalid_param, vote(me.akey, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"));
        refused(R.string.error_invalid_param, vote(me.akey, "1", " "));
        refused(R.string.error_no_have_coconut, vote(poor.akey, "1", "2"));
    }
}
