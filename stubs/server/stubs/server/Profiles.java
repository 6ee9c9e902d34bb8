// Part of the backend stand-in (see StubServer): profiles (one's own and another's), the profile files
// (photo, cover, voice), nickname, interest keywords and their search, the rankings and the note actions
// like/stamp on a profile.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.Accounts.Account;
import stubs.server.StubServer.Api;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Req;

/** What ProfileActivity, ProfileFragment, VoiceRecorder, InterestActivity and the rank screens call. */
final class Profiles {

    static final String NONE = "000000000000000000000000";   // the app's "no file" id
    static final int PRICE_COVER = 1;                        // coconuts per cover (ProfileActivity's check)
    static final int PRICE_NICK = 20;                        // coconuts per nickname change
    static final int MAX_KWS = 30;                           // own interests (InterestActivity)
    static final int MAX_SEARCH_KWS = 5;                     // keywords per search
    static final long WEEK = TimeUnit.DAYS.toMillis(7);      // the weekly ranking and the newbie list

    private final StubServer server;
    private final Accounts accounts;

    Profiles(StubServer server) {
        this.server = server;
        this.accounts = server.accounts;
    }

    void register(Map<String, Api> api) {
        api.put("api/customer/getProfile", req -> profile(accounts.caller(req)));
        api.put("api/customer/setProfileV3", this::setProfile);
        api.put("api/customer/changeNickV2", this::changeNick);
        api.put("api/customer/updateProfileImageV2", this::updatePhoto);
        api.put("api/customer/updateCoverImageV3", this::updateCover);
        api.put("api/customer/setProfileVoice", this::setVoice);
        api.put("api/customer/getProfileViewV2", this::profileView);
        api.put("api/customer/getMyInterestKewords", req -> accounts.caller(req).kws);
        api.put("api/customer/setMyInterestKewords", this::setKeywords);
        api.put("api/customer/getInterestSearch", this::interestSearch);
        api.put("api/note/setNoteAction", this::noteAction);
        api.put("api/note/getNewbieList", this::newbies);
        api.put("api/note/getBestLikeUser", this::bestLiked);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty() || s.equals(NONE);
    }

    private static Map<String, Object> ok() {
        return new LinkedHashMap<>();
    }

    /** The live account a cid names. */
    private Account target(String cid) {
        Account a = cid == null ? null : accounts.byUid.get(cid);
        if (a == null) throw new Fail("invalid_uid");
        return a;
    }

    /** A stored file's new name must be the tempkey the last profile handed out; a new one is handed out then. */
    private static String takeTempkey(Account a, String pid) {
        if (!pid.equals(a.tempkey)) throw new Fail("invalid_param");
        a.tempkey = StubServer.newId();
        return pid;
    }

    private static void spend(Account a, int coconuts) {
        if (a.coconut < coconuts) throw new Fail("no_have_coconut");
        a.coconut -= coconuts;
    }

    /** app's _main.profile.model.UserProfile. */
    private static Map<String, Object> profile(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nick", a.nick);
        m.put("country", a.country);
        m.put("lang", a.lang);
        m.put("gender", a.gender);
        m.put("age", a.age);
        m.put("inter", a.inter);
        m.put("pic", a.pic);
        m.put("cover", a.cover);
        m.put("vid", a.vid);
        m.put("tempkey", a.tempkey);
        m.put("changed", a.countryChanged);
        m.put("kws_count", a.kws.size());
        m.put("likes", a.likedBy.size());
        m.put("stamp", a.stampedBy.size());
        m.put("bg", a.bg);
        m.put("bgs", a.bgs);
        m.put("hat", a.hat);
        m.put("hats", a.hats);
        m.put("vip", a.vip);
        m.put("vips", a.vips);
        m.put("s_new", a.sNew);
        m.put("s_reply", a.sReply);
        m.put("s_bird", a.sBird);
        m.put("stamp_max", a.stampMax);
        m.put("status", 0);
        Shop.items(a, m);   // the shop's fields: owned and worn items, hat_price, cboost_has
        return m;
    }

    /** Each field sent non-empty is changed (the app sends the others empty); the country only once. */
    private Object setProfile(Req req) {
        Account a = accounts.caller(req);
        String country = req.field("country"), lang = req.field("lang"), age = req.field("age"), inter = req.field("inter");
        if (!empty(country) && !country.equalsIgnoreCase(a.country)) {
            if (a.countryChanged) throw new Fail("set_refuse");
            a.country = country.trim().toUpperCase();
            a.countryChanged = true;
        }
        if (!empty(lang)) a.lang = lang.trim().toLowerCase();
        if (!empty(age)) a.age = number(age, 0, 4);
        if (!empty(inter)) a.inter = number(inter, 0, 4);
        return profile(a);
    }

    private static int number(String s, int min, int max) {
        try {
            int n = Integer.parseInt(s.trim());
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Fail("invalid_param");
    }

    /** {nick}: at least two characters, not taken, for PRICE_NICK coconuts. */
    private Object changeNick(Req req) {
        Account a = accounts.caller(req);
        String nick = req.field("nick") == null ? "" : req.field("nick").trim();
        if (nick.length() < 2) throw new Fail("invalid_param");
        for (Account o : accounts.byUid.values()) {
            if (o != a && o.nick != null && o.nick.equalsIgnoreCase(nick)) throw new Fail("exist_nick");
        }
        spend(a, PRICE_NICK);
        a.nick = nick;
        return Map.of("nick", nick);
    }

    /** pid: the uploaded photo's name; none resets to the default photo. */
    private Object updatePhoto(Req req) {
        Account a = accounts.caller(req);
        String pid = req.field("pid");
        a.pic = empty(pid) ? null : takeTempkey(a, pid);
        return ok();
    }

    /** pid: the uploaded cover's name, for PRICE_COVER coconuts; none resets to no cover, free. */
    private Object updateCover(Req req) {
        Account a = accounts.caller(req);
        String pid = req.field("pid");
        if (empty(pid)) {
            a.cover = null;
        } else {
            if (!pid.equals(a.tempkey)) throw new Fail("invalid_param");
            spend(a, PRICE_COVER);
            a.cover = takeTempkey(a, pid);
        }
        return ok();
    }

    /** tempkey: the uploaded clip's name; the all-zero id deletes the voice. */
    private Object setVoice(Req req) {
        Account a = accounts.caller(req);
        String tempkey = req.field("tempkey");
        if (tempkey == null) throw new Fail("invalid_param");
        a.vid = empty(tempkey) ? null : takeTempkey(a, tempkey);
        return ok();
    }

    /** viewer.object.ProfileData of cid as the caller sees it. */
    private Object profileView(Req req) {
        Account me = accounts.caller(req);
        Account t = target(req.field("cid"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", t.uid);
        m.put("my", t == me);
        m.put("nick", t.nick);
        m.put("pic", t.pic);
        m.put("cover", t.cover);
        m.put("vid", t.vid);
        m.put("city", t.city);
        m.put("country", t.country);
        m.put("lang", t.lang);
        m.put("tz", t.timezone);
        m.put("gender", t.gender);
        m.put("age", t.age);
        m.put("inter", t.inter);
        m.put("status", t.resigned ? 3 : 0);
        m.put("likes", t.likedBy.size());
        m.put("hat", t.hat);
        m.put("s_new", t.sNew);
        m.put("s_reply", t.sReply);
        m.put("s_bird", t.sBird);
        m.put("feed_count", server.notes.feeds.values().stream().filter(n -> n.by == t).count());
        m.put("stamp_count", accounts.byUid.values().stream().filter(a -> !a.resigned && a.stampedBy.containsKey(t.uid)).count());
        m.put("prev_me", server.postcards.entries.stream().anyMatch(e -> e.owner == me && e.card.from == t));
        m.put("prev_you", server.postcards.entries.stream().anyMatch(e -> e.owner == t && e.card.from == me));
        m.put("like_me", me.likedBy.containsKey(t.uid));
        m.put("like_you", t.likedBy.containsKey(me.uid));
        m.put("stamp_me", me.stampedBy.containsKey(t.uid));
        m.put("stamp_you", t.stampedBy.containsKey(me.uid));
        m.put("kws", t.kws);
        m.put("my_kws", me.kws);
        m.put("from_gender", me.gender);
        m.put("from_age", me.age);
        m.put("from_lang", me.lang);
        m.put("from_country", me.country);
        m.put("f_genders", t.fGenders);
        m.put("f_ages", t.fAges);
        m.put("f_langs", t.fLangs);
        m.put("f_countrys", t.fCountrys);
        return m;
    }

    /** A JSON array of keyword indexes, at most max of them, each once. */
    private static List<Integer> keywords(String json, int max) {
        List<Integer> list = new ArrayList<>();
        try {
            JsonElement e = JsonParser.parseString(json == null ? "" : json);
            if (e.isJsonArray()) {
                for (JsonElement k : (JsonArray) e) {
                    int n = k.getAsInt();
                    if (n < 0) throw new Fail("invalid_param");
                    if (!list.contains(n)) list.add(n);
                }
                if (list.size() <= max) return list;
            }
        } catch (RuntimeException e) {
            // falls through
        }
        throw new Fail("invalid_param");
    }

    private Object setKeywords(Req req) {
        Account a = accounts.caller(req);
        List<Integer> kws = keywords(req.field("inter"), MAX_KWS);
        a.kws.clear();
        a.kws.addAll(kws);
        a.hasKws = !kws.isEmpty();
        return ok();
    }

    private static <T> List<T> page(List<T> all, Req req) {
        int skip = Math.max(0, req.intField("skip", 0)), limit = Math.max(0, req.intField("limit", 20));
        return skip >= all.size() ? List.of() : all.subList(skip, Math.min(all.size(), skip + limit));
    }

    private static int matches(Account a, List<Integer> kws) {
        int n = 0;
        for (Integer k : kws) if (a.kws.contains(k)) n++;
        return n;
    }

    /** interest.model.UserProfile rows: the others sharing a keyword, most shared first, then the newest. */
    private Object interestSearch(Req req) {
        Account me = accounts.caller(req);
        List<Integer> kws = keywords(req.field("keyword"), MAX_SEARCH_KWS);
        if (kws.isEmpty()) throw new Fail("invalid_param");
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.byUid.values()) {
            if (a != me && !a.resigned && matches(a, kws) > 0) found.add(a);
        }
        found.sort(Comparator.comparingInt((Account a) -> -matches(a, kws)).thenComparingLong(a -> -a.joined));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account a : page(found, req)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("_id", a.uid);
            m.put("nick", a.nick);
            m.put("pic", a.pic);
            m.put("vid", a.vid);
            m.put("age", a.age);
            m.put("gender", a.gender);
            m.put("city", a.city);
            m.put("country", a.country);
            m.put("inter", a.inter);
            m.put("lang", a.lang);
            m.put("tz", a.timezone);
            m.put("status", 0);
            m.put("kws", a.kws);
            rows.add(m);
        }
        return rows;
    }

    /** tid: the profile; type 0 like, 1 stamp; data "1" sets, "0" takes back. */
    private Object noteAction(Req req) {
        Account me = accounts.caller(req);
        Account t = target(req.field("tid"));
        if (t == me || t.resigned) throw new Fail("invalid_param");
        Map<String, Long> actions;
        switch (String.valueOf(req.field("type"))) {
            case "0": actions = t.likedBy; break;
            case "1": actions = t.stampedBy; break;
            default: throw new Fail("invalid_param");
        }
        boolean like = actions == t.likedBy;   // the activity log (Notes) tells t of each change
        if ("1".equals(req.field("data"))) {
            if (actions.put(me.uid, System.currentTimeMillis()) == null) Notes.log(t, like ? Notes.LOG_LIKE : Notes.LOG_STAMP_SET, me, null, null);
        } else if ("0".equals(req.field("data"))) {
            if (actions.remove(me.uid) != null) Notes.log(t, like ? Notes.LOG_UNLIKE : Notes.LOG_STAMP_UNSET, me, null, null);
        } else {
            throw new Fail("invalid_param");
        }
        return ok();
    }

    /** history.model.HistoryItem of an account; size is what the list counts. */
    static Map<String, Object> row(Account a, int size) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", a.uid);
        m.put("nick", a.nick);
        m.put("pic", a.pic);
        m.put("country", a.country);
        m.put("lang", a.lang);
        m.put("age", a.age);
        m.put("gender", a.gender);
        m.put("has_vid", !empty(a.vid));
        m.put("size", size);
        return m;
    }

    /** The accounts joined within the last week, the newest first. */
    private Object newbies(Req req) {
        accounts.caller(req);
        long since = System.currentTimeMillis() - WEEK;
        List<Account> all = new ArrayList<>(accounts.byUid.values());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Account a = all.get(i);
            if (!a.resigned && a.joined >= since) rows.add(row(a, 0));
        }
        return page(rows, req);
    }

    /** Likes received (week "Y": within the last week), at least count of them, the most first. */
    private Object bestLiked(Req req) {
        accounts.caller(req);
        long since = "Y".equals(req.field("week")) ? System.currentTimeMillis() - WEEK : Long.MIN_VALUE;
        int least = Math.max(1, req.intField("count", 1));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account a : accounts.byUid.values()) {
            if (a.resigned) continue;
            int size = 0;
            for (long when : a.likedBy.values()) if (when >= since) size++;
            if (size >= least) rows.add(row(a, size));
        }
        rows.sort(Comparator.comparingInt(m -> -(Integer) m.get("size")));
        return page(rows, req);
    }
}
