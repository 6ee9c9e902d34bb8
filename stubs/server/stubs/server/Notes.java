// Part of the backend stand-in (see StubServer): the diary (NoteActivity's feed, talk and vote tabs), feed
// replies, hashtags, the likes and stamps history, and the activity log.
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubs.server.Accounts.Account;
import stubs.server.StubServer.Api;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Req;

/** What FeedListFragment, FeedActivity, TalkListFragment, HashtagActivity, the vote screens, NoteHistoryActivity and LogNoticeActivity call. */
final class Notes {

    static final String NONE = "000000000000000000000000";   // the app's "no picture" id
    static final int PRICE_POST = 1;                          // coconuts per feed photo, talk or vote (msg_coconut_use)
    static final int MIN_EX = 2, MAX_EX = 10;                 // vote options (WriteVoteActivity)
    static final long WEEK = TimeUnit.DAYS.toMillis(7);
    static final int RECOMMEND = 20;                          // hashtags recommended (the most used)
    /** Log types (LogNoticeAdapter): profile like/unlike, feed like/unlike, stamp set/unset, talk like/unlike/mention. */
    static final int LOG_LIKE = 1, LOG_UNLIKE = 2, LOG_FEED_LIKE = 3, LOG_FEED_UNLIKE = 4, LOG_STAMP_SET = 5,
            LOG_STAMP_UNSET = 6, LOG_TALK_LIKE = 7, LOG_TALK_UNLIKE = 8, LOG_TALK_MENTION = 9;
    /** A tag as the app's hashtag helper finds it: '#' then letters, digits or '_'. */
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    /** One entry of an account's activity log: who did what, and the picture/text it concerns. */
    static final class Logged {
        final String id = StubServer.newId();
        final long at = System.currentTimeMillis();
        final int type;
        final Account from;
        final String pic, text;

        Logged(int type, Account from, String pic, String text) {
            this.type = type;
            this.from = from;
            this.pic = pic;
            this.text = text;
        }
    }

    /** A reply to a feed photo, or a vote cast with its comment (sel = the option). */
    static final class Reply {
        final String id = StubServer.newId();
        final long at = System.currentTimeMillis();
        final Account by;
        final String text;
        final int sel;

        Reply(Account by, String text, int sel) {
            this.by = by;
            this.text = text;
            this.sel = sel;
        }
    }

    /** A feed photo (its _id names the uploaded picture), a talk, or a vote. */
    static final class Note {
        final String id;
        final long at = System.currentTimeMillis();
        final Account by;
        String text, pid, tagId, tagNick, title;
        final List<String> ex = new ArrayList<>(), tags = new ArrayList<>();
        final Map<String, Long> likes = new LinkedHashMap<>();   // uid -> when
        final List<Reply> replies = new ArrayList<>();

        Note(String id, Account by) {
            this.id = id;
            this.by = by;
        }

        Reply replyOf(Account a) {
            for (Reply r : replies) if (r.by == a) return r;
            return null;
        }
    }

    private final Accounts accounts;
    final Map<String, Note> feeds = new LinkedHashMap<>(), talks = new LinkedHashMap<>(), votes = new LinkedHashMap<>();

    Notes(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Map<String, Api> api) {
        api.put("api/note/getFeedListV3", this::feedList);
        api.put("api/note/getFeed", req -> feedRow(feed(req.field("tid")), accounts.caller(req)));
        api.put("api/note/setLikeFeed", req -> like(req, feed(req.field("tid")), LOG_FEED_LIKE, LOG_FEED_UNLIKE));
        api.put("api/note/deleteFeed", this::deleteFeed);
        api.put("api/note/registFeedV3", this::registFeed);
        api.put("api/note/getFeedReply", this::feedReplies);
        api.put("api/note/getValidateWriteFeedReply", req -> canReply(accounts.caller(req), feed(req.field("tid"))));
        api.put("api/Note/registFeedReply", this::registFeedReply);
        api.put("api/note/getTalkList", this::talkList);
        api.put("api/note/setLikeTalk", req -> like(req, talk(req.field("tid")), LOG_TALK_LIKE, LOG_TALK_UNLIKE));
        api.put("api/note/registTalk", this::registTalk);
        api.put("api/note/getHashtagRecommend", req -> {
            List<Map<String, Object>> all = hashtags("");
            return all.subList(0, Math.min(RECOMMEND, all.size()));
        });
        api.put("api/note/getHashtagSearchResult", req -> page(hashtags(clean(req.field("hashtag"))), req));
        api.put("api/note/getVoteList", this::voteList);
        api.put("api/note/registVote", this::registVote);
        api.put("api/note/getVoteDetail", this::voteDetail);
        api.put("api/note/getVoteDetailReply", this::voteReplies);
        api.put("api/Note/registVoteReply", this::registVoteReply);
        api.put("api/note/getNoteHisotry", this::history);
        api.put("api/note/removeOtherUserNoteActionV2", this::removeAction);
        api.put("api/service/getLogNoticeList", this::logList);
    }

    /** Adds to the log of whom it concerns (not one's own doings). */
    static void log(Account to, int type, Account from, String pic, String text) {
        if (to != from) to.log.add(new Logged(type, from, pic, text));
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static Map<String, Object> ok() {
        return new LinkedHashMap<>();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace("#", "").trim();
    }

    private static <T> List<T> page(List<T> all, Req req) {
        int skip = Math.max(0, req.intField("skip", 0)), limit = Math.max(0, req.intField("limit", 20));
        return skip >= all.size() ? List.of() : new ArrayList<>(all.subList(skip, Math.min(all.size(), skip + limit)));
    }

    private static void spend(Account a, int coconuts) {
        if (a.coconut < coconuts) throw new Fail("no_have_coconut");
        a.coconut -= coconuts;
    }

    private static Note find(Map<String, Note> notes, String id) {
        Note n = id == null ? null : notes.get(id);
        if (n == null || n.by.resigned) throw new Fail("invalid_param");
        return n;
    }

    private Note feed(String id) {
        return find(feeds, id);
    }

    private Note talk(String id) {
        return find(talks, id);
    }

    private Note vote(String id) {
        return find(votes, id);
    }

    /** The live notes that pass, the newest first. */
    private static List<Note> select(Map<String, Note> notes, Predicate<Note> pass) {
        List<Note> list = new ArrayList<>();
        for (Note n : notes.values()) if (!n.by.resigned && pass.test(n)) list.add(n);
        Collections.reverse(list);
        return list;
    }

    /** Most liked first (ties: newest first), only those liked at all. */
    private static List<Note> best(List<Note> list, ToIntFunction<Note> score) {
        list.removeIf(n -> score.applyAsInt(n) < 1);
        list.sort(Comparator.comparingInt((Note n) -> -score.applyAsInt(n)));
        return list;
    }

    /** An author's fields under the prefix the model reads (from_ or user_). */
    private static void author(Map<String, Object> m, String prefix, Account a) {
        m.put("cid", a.uid);
        m.put(prefix + "nick", a.nick);
        m.put(prefix + "country", a.country);
        m.put(prefix + "pic", a.pic);
        m.put(prefix + "gender", a.gender);
        if (prefix.equals("from_")) m.put("from_has_vid", a.vid != null && !a.vid.equals(NONE));
    }

    // ----- feed -----

    /** note.model.NoteItem as me sees it. */
    private static Map<String, Object> feedRow(Note n, Account me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", n.id);
        author(m, "from_", n.by);
        m.put("adate", date(n.at));
        m.put("status", 0);
        m.put("my", n.by == me);
        m.put("join", n.replyOf(me) != null);
        m.put("like", n.likes.size());
        m.put("reply", n.replies.size());
        m.put("islike", n.likes.containsKey(me.uid));
        return m;
    }

    /** cid: only that account's photos; filter 0 all, 1 of those I stamped, 2 one account's, 3 best, 4 those I liked. */
    private Object feedList(Req req) {
        Account me = accounts.caller(req);
        String cid = req.field("cid");
        Predicate<Note> of = n -> empty(cid) || n.by.uid.equals(cid);
        List<Note> list;
        switch (req.intField("filter", 0)) {
            case 0: list = select(feeds, of); break;
            case 1: list = select(feeds, of.and(n -> n.by.stampedBy.containsKey(me.uid))); break;
            case 2: list = select(feeds, of.and(n -> !empty(cid) || n.by == me)); break;   // a profile's feeds (cid), else mine
            case 3: list = best(select(feeds, of), n -> n.likes.size()); break;
            case 4: list = select(feeds, of.and(n -> n.likes.containsKey(me.uid))); break;
            default: throw new Fail("invalid_param");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Note n : page(list, req)) rows.add(feedRow(n, me));
        return rows;
    }

    /** pid: the uploaded photo's object id, which becomes the feed's id; one coconut. */
    private Object registFeed(Req req) {
        Account me = accounts.caller(req);
        String pid = req.field("pid");
        if (pid == null || !pid.matches("[0-9a-f]{24}") || pid.equals(NONE) || feeds.containsKey(pid)) {
            throw new Fail("invalid_param");
        }
        spend(me, PRICE_POST);
        feeds.put(pid, new Note(pid, me));
        return ok();
    }

    /** Only one's own photo. */
    private Object deleteFeed(Req req) {
        Account me = accounts.caller(req);
        Note n = feed(req.field("tid"));
        if (n.by != me) throw new Fail("invalid_param");
        feeds.remove(n.id);
        return ok();
    }

    /** type "1" likes, "0" takes it back (never one's own note); {likes}: the count now. */
    private Object like(Req req, Note n, int logLike, int logUnlike) {
        Account me = accounts.caller(req);
        if (n.by == me) throw new Fail("invalid_param");
        String type = req.field("type");
        String pic = logLike == LOG_FEED_LIKE ? n.id : n.pid;
        if ("1".equals(type)) {
            if (n.likes.put(me.uid, System.currentTimeMillis()) == null) log(n.by, logLike, me, pic, n.text);
        } else if ("0".equals(type)) {
            if (n.likes.remove(me.uid) != null) log(n.by, logUnlike, me, pic, n.text);
        } else {
            throw new Fail("invalid_param");
        }
        return Map.of("likes", n.likes.size());
    }

    /** One reply per account and photo. */
    private static Object canReply(Account me, Note n) {
        if (n.replyOf(me) != null) throw new Fail("exist_data");
        return ok();
    }

    private Object registFeedReply(Req req) {
        Account me = accounts.caller(req);
        Note n = feed(req.field("tid"));
        canReply(me, n);
        String text = req.field("text");
        if (empty(text)) throw new Fail("invalid_param");
        n.replies.add(new Reply(me, text.trim(), 0));
        return ok();
    }

    /** feed.model.FeedItem rows, the oldest first. */
    private Object feedReplies(Req req) {
        Account me = accounts.caller(req);
        Note n = feed(req.field("tid"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Reply r : n.replies) {
            if (r.by.resigned) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("_id", r.id);
            author(m, "user_", r.by);
            m.put("adate", date(r.at));
            m.put("text", r.text);
            m.put("status", 0);
            m.put("my", r.by == me);
            rows.add(m);
        }
        return page(rows, req);
    }

    // ----- talk and hashtags -----

    /** note.model.TalkNote as me sees it. */
    private static Map<String, Object> talkRow(Note n, Account me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", n.id);
        author(m, "from_", n.by);
        m.put("text", n.text);
        m.put("pid", n.pid == null ? NONE : n.pid);
        m.put("tag_id", n.tagId);
        m.put("tag_nick", n.tagNick);
        m.put("adate", date(n.at));
        m.put("status", 0);
        m.put("my", n.by == me);
        m.put("lsize", n.likes.size());
        m.put("islike", n.likes.containsKey(me.uid));
        m.put("admin", false);
        return m;
    }

    /** hashtag: only talks with that tag; filter 0 all, 1 of those I stamped, 2 mine, 3 best, 4 I liked, 5 mentioning me. */
    private Object talkList(Req req) {
        Account me = accounts.caller(req);
        String tag = clean(req.field("hashtag"));
        Predicate<Note> of = n -> tag.isEmpty() || n.tags.stream().anyMatch(tag::equalsIgnoreCase);
        List<Note> list;
        switch (req.intField("filter", 0)) {
            case 0: list = select(talks, of); break;
            case 1: list = select(talks, of.and(n -> n.by.stampedBy.containsKey(me.uid))); break;
            case 2: list = select(talks, of.and(n -> n.by == me)); break;
            case 3: list = best(select(talks, of), n -> n.likes.size()); break;
            case 4: list = select(talks, of.and(n -> n.likes.containsKey(me.uid))); break;
            case 5: list = select(talks, of.and(n -> me.uid.equals(n.tagId))); break;
            default: throw new Fail("invalid_param");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Note n : page(list, req)) rows.add(talkRow(n, me));
        return rows;
    }

    /** text, an optional uploaded picture (pid) and an optional mention (tag_id); one coconut. */
    private Object registTalk(Req req) {
        Account me = accounts.caller(req);
        String text = req.field("text"), pid = req.field("pid"), tagId = req.field("tag_id");
        if (empty(text)) throw new Fail("invalid_param");
        if (!empty(pid) && !pid.matches("[0-9a-f]{24}")) throw new Fail("invalid_param");
        Account tagged = null;
        if (!empty(tagId)) {
            tagged = accounts.byUid.get(tagId);
            if (tagged == null || tagged.resigned || tagged == me) throw new Fail("invalid_param");
        }
        spend(me, PRICE_POST);
        Note n = new Note(StubServer.newId(), me);
        n.text = text.trim();
        n.pid = empty(pid) || pid.equals(NONE) ? null : pid;
        Set<String> tags = new LinkedHashSet<>();
        Matcher m = HASHTAG.matcher(n.text);
        while (m.find()) tags.add(m.group(1).toLowerCase(Locale.ROOT));
        n.tags.addAll(tags);
        if (tagged != null) {
            n.tagId = tagged.uid;
            n.tagNick = tagged.nick;
            log(tagged, LOG_TALK_MENTION, me, n.pid, n.text);
        }
        talks.put(n.id, n);
        return ok();
    }

    /** hashtag.model.HashtagItem rows: the tags of live talks that hold the keyword, the most used first. */
    private List<Map<String, Object>> hashtags(String keyword) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Note n : select(talks, n -> true)) {
            for (String t : n.tags) {
                if (t.contains(keyword.toLowerCase(Locale.ROOT))) counts.merge(t, 1, Integer::sum);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        counts.forEach((tag, up) -> rows.add(new LinkedHashMap<>(Map.of("tag", tag, "up", up))));
        rows.sort(Comparator.comparingInt(r -> -(Integer) r.get("up")));
        return rows;
    }

    // ----- votes -----

    private static int[] counts(Note n) {
        int[] c = new int[n.ex.size()];
        for (Reply r : n.replies) if (!r.by.resigned) c[r.sel]++;
        return c;
    }

    /** note.model.NoteTopic as me sees it. */
    private static Map<String, Object> voteRow(Note n, Account me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", n.id);
        m.put("cid", n.by.uid);
        m.put("title", n.title);
        m.put("adate", date(n.at));
        m.put("status", 0);
        m.put("my", n.by == me);
        m.put("reply", (int) n.replies.stream().filter(r -> !r.text.isEmpty()).count());
        m.put("jsize", n.replies.size());
        m.put("join", n.replyOf(me) != null);
        m.put("admin", false);
        return m;
    }

    /** filter 0 all, 1 the service's (none is posted here), 2 best (most votes), 3 joined, 4 mine. */
    private Object voteList(Req req) {
        Account me = accounts.caller(req);
        List<Note> list;
        switch (req.intField("filter", 0)) {
            case 0: list = select(votes, n -> true); break;
            case 1: list = select(votes, n -> false); break;
            case 2: list = best(select(votes, n -> true), n -> n.replies.size()); break;
            case 3: list = select(votes, n -> n.replyOf(me) != null); break;
            case 4: list = select(votes, n -> n.by == me); break;
            default: throw new Fail("invalid_param");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Note n : page(list, req)) rows.add(voteRow(n, me));
        return rows;
    }

    /** data: note.model.NoteSummary {title, text, ex}; 2 to 10 options, none empty; one coconut. */
    private Object registVote(Req req) {
        Account me = accounts.caller(req);
        JsonObject o = Accounts.json(req.field("data"));
        String title = Accounts.str(o, "title"), text = Accounts.str(o, "text");
        List<String> ex = new ArrayList<>();
        JsonElement e = o.get("ex");
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : (JsonArray) e) ex.add(x.isJsonNull() ? "" : x.getAsString().trim());
        }
        if (empty(title) || empty(text) || ex.size() < MIN_EX || ex.size() > MAX_EX || ex.stream().anyMatch(String::isEmpty)) {
            throw new Fail("invalid_param");
        }
        spend(me, PRICE_POST);
        Note n = new Note(StubServer.newId(), me);
        n.title = title;
        n.text = text;
        n.ex.addAll(ex);
        votes.put(n.id, n);
        return ok();
    }

    /** vote.j.VoteDetail as me sees it, with the count of each option. */
    private Object voteDetail(Req req) {
        Account me = accounts.caller(req);
        Note n = vote(req.field("tid"));
        Reply mine = n.replyOf(me);
        List<Integer> counts = new ArrayList<>();
        for (int c : counts(n)) counts.add(c);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", n.id);
        author(m, "user_", n.by);
        m.put("title", n.title);
        m.put("text", n.text);
        m.put("ex", n.ex);
        m.put("ex_count", counts);
        m.put("status", 0);
        m.put("adate", date(n.at));
        m.put("admin", false);
        m.put("my", n.by == me);
        m.put("joined", mine != null);
        m.put("joined_sel", mine == null ? -1 : mine.sel);
        m.put("jsize", n.replies.size());
        return m;
    }

    /** vote.j.VoteSummary rows: each vote cast with its comment, the newest first. */
    private Object voteReplies(Req req) {
        Account me = accounts.caller(req);
        Note n = vote(req.field("tid"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = n.replies.size() - 1; i >= 0; i--) {
            Reply r = n.replies.get(i);
            if (r.by.resigned) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("_id", r.id);
            author(m, "user_", r.by);
            m.put("text", r.text);
            m.put("ex", r.sel);
            m.put("status", 0);
            m.put("adate", date(r.at));
            m.put("admin", false);
            m.put("my", r.by == me);
            rows.add(m);
        }
        return page(rows, req);
    }

    /** One vote per account: sel, the option's index, and a comment that may be empty. */
    private Object registVoteReply(Req req) {
        Account me = accounts.caller(req);
        Note n = vote(req.field("tid"));
        if (n.replyOf(me) != null) throw new Fail("exist_data");
        int sel = req.intField("sel", -1);
        if (sel < 0 || sel >= n.ex.size()) throw new Fail("invalid_param");
        String text = req.field("text");
        n.replies.add(new Reply(me, text == null ? "" : text.trim(), sel));
        return ok();
    }

    // ----- likes and stamps history, activity log -----

    /** uid -> when, the newest first, as rows of live accounts. */
    private List<Map<String, Object>> people(Map<String, Long> byUid, long since) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(byUid.entrySet());
        entries.sort(Comparator.comparingLong((Map.Entry<String, Long> e) -> -e.getValue()));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries) {
            Account a = accounts.byUid.get(e.getKey());
            if (a != null && !a.resigned && e.getValue() >= since) rows.add(Profiles.row(a, 1));
        }
        return rows;
    }

    /** The account cid names, or the caller when none. */
    private Account profile(Account me, String cid) {
        if (empty(cid)) return me;
        Account a = accounts.byUid.get(cid);
        if (a == null || a.resigned) throw new Fail("invalid_uid");
        return a;
    }

    /** type (NoteHistoryActivity): 0 likes and 1 stamps of a profile (cid, or mine), 2 likes of a feed photo,
     * 3 likes of a talk, 4 a profile's likes of the last week, 5 who replied to a feed photo. */
    private Object history(Req req) {
        Account me = accounts.caller(req);
        String cid = req.field("cid");
        List<Map<String, Object>> rows;
        switch (String.valueOf(req.field("type"))) {
            case "0": rows = people(profile(me, cid).likedBy, Long.MIN_VALUE); break;
            case "1": rows = people(profile(me, cid).stampedBy, Long.MIN_VALUE); break;
            case "2": rows = people(feed(cid).likes, Long.MIN_VALUE); break;
            case "3": rows = people(talk(cid).likes, Long.MIN_VALUE); break;
            case "4": rows = people(profile(me, cid).likedBy, System.currentTimeMillis() - WEEK); break;
            case "5": {
                Map<String, Long> by = new LinkedHashMap<>();
                for (Reply r : feed(cid).replies) by.put(r.by.uid, r.at);
                rows = people(by, Long.MIN_VALUE);
                break;
            }
            default: throw new Fail("invalid_param");
        }
        return page(rows, req);
    }

    /** On one's own list: tid, the giver's uid, loses the like (type 0) or stamp (type 1) on the caller. */
    private Object removeAction(Req req) {
        Account me = accounts.caller(req);
        Map<String, Long> actions;
        switch (String.valueOf(req.field("type"))) {
            case "0": actions = me.likedBy; break;
            case "1": actions = me.stampedBy; break;
            default: throw new Fail("invalid_param");
        }
        if (actions.remove(req.field("tid")) == null) throw new Fail("invalid_param");
        return ok();
    }

    /** log_notice.model.NoticeItem rows, the newest first; filter 0 all, 1 profile, 2 feed, 3 stamps, 4 talk. */
    private Object logList(Req req) {
        Account me = accounts.caller(req);
        int filter = req.intField("filter", 0);
        int[][] types = {{}, {LOG_LIKE, LOG_UNLIKE}, {LOG_FEED_LIKE, LOG_FEED_UNLIKE}, {LOG_STAMP_SET, LOG_STAMP_UNSET},
                {LOG_TALK_LIKE, LOG_TALK_UNLIKE, LOG_TALK_MENTION}};
        if (filter < 0 || filter >= types.length) throw new Fail("invalid_param");
        me.logSeen = System.currentTimeMillis();   // the stage's heart goes out (log_notice)
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = me.log.size() - 1; i >= 0; i--) {
            Logged l = me.log.get(i);
            boolean pass = filter == 0;
            for (int t : types[filter]) pass |= t == l.type;
            if (!pass || l.from.resigned) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("_id", l.id);
            m.put("adate", date(l.at));
            m.put("type", l.type);
            m.put("tag_id", l.from.uid);
            m.put("tag_nick", l.from.nick);
            m.put("pic", l.pic);
            m.put("text", l.text);
            rows.add(m);
        }
        return page(rows, req);
    }
}
