// Part of the backend stand-in (see StubServer): postcards sent and received (postboxes, storage,
// previous letters), postcard pictures, reports, and the stamp lists.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import stubs.server.Accounts.Account;
import stubs.server.StubServer.Api;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Req;

/** What is posted, delivered and reported; the picture files themselves live in the server's storage. */
final class Postcards {

    static final String NO_PIC = "000000000000000000000000";   // a built-in front picture (PostboxMessage.pic)
    static final int NEW = 0, REPLY = 1;                      // PostboxMessage.MessageType ordinals
    static final int ALL = 0, GT = 1, LT = 2, EQ = 3;         // AppConstants.CompareOp ordinals (last_type)

    /** One postcard as written (PostDraft). */
    static final class Card {
        final String id = StubServer.newId();
        final long at = System.currentTimeMillis();
        Account from;
        String text, pic, lang;
        int type, res, skin;
        boolean special;
    }

    /** A card in one account's postbox (PostboxMessage); its id is the row's _id. */
    static final class Entry {
        final String id = StubServer.newId();
        final Card card;
        final Account owner;
        boolean read, replied, fav, deleted, reported;

        Entry(Card card, Account owner) {
            this.card = card;
            this.owner = owner;
        }
    }

    /** A picture the account sent on a postcard (PostcardImage): pic names its file under img/. */
    static final class Image {
        final String id = StubServer.newId();
        Account owner;
        String pic;
        boolean deleted;
    }

    private final Accounts accounts;
    final List<Entry> entries = new ArrayList<>();
    final List<Image> images = new ArrayList<>();
    final List<String[]> reports = new ArrayList<>();          // {reporter uid, tid, type, sel, text}

    Postcards(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Map<String, Api> api) {
        api.put("api/postcard/send", this::send);
        api.put("api/postcard/getPostcardListV3", this::list);
        api.put("api/postcard/changePostcardStatusV2", this::changeStatus);
        api.put("api/postcard/changePostcardAllStatus", this::changeAllStatus);
        api.put("api/postcard/getPostcardPreviousListV2", this::previous);
        api.put("api/postcard/getPostcardImages", this::pictures);
        api.put("api/postcard/deletePostcardImages", this::deletePicture);
        api.put("api/note/getStampList", this::stamps);
        api.put("api/service/registReport", this::report);
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Cards the postbox holds for its owner: delivered to them, not deleted. */
    private Entry own(Account a, String id) {
        for (Entry e : entries) if (e.id.equals(id) && e.owner == a && !e.deleted) return e;
        throw new Fail("invalid_param");
    }

    /** Whether the receiver's incoming filter, when switched on (new_post), lets the sender's postcards in (its lists say what it refuses). */
    static boolean accepts(Account to, Account from) {
        return !to.newPost || !to.fGenders.contains(from.gender) && !to.fAges.contains(from.age)
                && !to.fCountrys.contains(from.country) && !to.fLangs.contains(from.lang);
    }

    /** Whether a random card's targeting (gender, age, country: 1 abroad / 2 at home, language; 0 or "" = any) picks the account. */
    private static boolean targeted(Account to, Account from, JsonObject d) {
        int gender = Accounts.num(d, "gender"), age = Accounts.num(d, "age"), global = Accounts.num(d, "global");
        String lang = text(d, "lang");
        boolean home = to.country != null && to.country.equalsIgnoreCase(from.country);
        return (gender == 0 || to.gender == gender) && (age == 0 || to.age == age)
                && (global != 1 || !home) && (global != 2 || home) && (empty(lang) || lang.equals(to.lang));
    }

    /**
     * postcard: PostDraft. A new card goes to tcount (1, 5 or 10) random accounts that its targeting picks and
     * whose filter lets it in; a reply (type 1, _id = the answered row) goes to that row's sender once; a
     * special letter (special, to) goes to one account for a special bird. Answers {_id, s_bird}: the card's
     * id, which names its picture file when it carries a new one (img without cache).
     */
    private Object send(Req req) {
        Account me = accounts.caller(req);
        JsonObject d = Accounts.json(req.field("postcard"));
        Card c = new Card();
        c.from = me;
        c.text = text(d, "text");
        c.type = Accounts.num(d, "type");
        c.res = Accounts.num(d, "res");
        c.skin = Accounts.num(d, "skin");
        c.lang = text(d, "lang");
        c.special = flag(d, "special");
        if (empty(c.text)) throw new Fail("invalid_param");
        String cache = text(d, "cache");
        boolean img = flag(d, "img");
        c.pic = !img ? NO_PIC : empty(cache) ? c.id : cache;

        List<Account> to = new ArrayList<>();
        Entry answered = null;
        if (c.special) {
            Account t = accounts.byUid.get(text(d, "to"));
            if (t == null || t.resigned || t == me) throw new Fail("invalid_uid");
            if (me.sBird < 1) throw new Fail("not_enough_s_bird");
            me.sBird--;
            to.add(t);
        } else if (c.type == REPLY) {
            answered = own(me, text(d, "_id"));
            if (answered.reported) throw new Fail("reported_postcard");
            if (answered.replied) throw new Fail("exist_postcard");
            if (answered.card.from.resigned) throw new Fail("invalid_uid");
            to.add(answered.card.from);
            me.sReply++;
        } else {
            for (Account a : accounts.byUid.values()) {
                if (a != me && !a.resigned && accepts(a, me) && targeted(a, me, d)) to.add(a);
            }
            Collections.shuffle(to);
            int count = Accounts.num(d, "tcount");
            if (to.size() > Math.max(1, count)) to = new ArrayList<>(to.subList(0, Math.max(1, count)));
            Stage.birdFlies(me);
            me.sNew++;
        }
        if (answered != null) {
            answered.replied = true;
            answered.read = true;
        }
        for (Account a : to) entries.add(new Entry(c, a));
        if (img && empty(cache)) {
            Image i = new Image();
            i.owner = me;
            i.pic = c.id;
            images.add(i);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", c.id);
        m.put("s_bird", String.valueOf(me.sBird));
        return m;
    }

    /** The letters between two accounts, newest first (the previous letters; their count is a row's size). */
    private List<Entry> thread(Account me, Account other) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : entries) {
            boolean mine = e.owner == me && e.card.from == other && !e.deleted;
            if (mine || e.owner == other && e.card.from == me) list.add(e);
        }
        list.sort(Comparator.comparing((Entry e) -> e.id).reversed());
        return list;
    }

    /** PostboxMessage as the postbox adapters read it; isMy when the viewer sent it. */
    private Map<String, Object> row(Entry e, Account viewer) {
        Account f = e.card.from;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", e.id);
        m.put("index", e.id);
        m.put("from", f.uid);
        m.put("to", e.owner.uid);
        m.put("from_nick", f.nick);
        m.put("from_country", f.country);
        m.put("from_lang", f.lang);
        m.put("from_pic", f.pic);
        m.put("from_tz", f.timezone);
        m.put("from_age", f.age);
        m.put("from_gender", f.gender);
        m.put("from_inter", f.inter);
        m.put("from_has_vid", f.vid != null);
        m.put("adate", date(e.card.at));
        m.put("text", e.card.text);
        m.put("pic", e.card.pic);
        m.put("res", e.card.res);
        m.put("skin", e.card.skin);
        m.put("type", e.card.type);
        m.put("sb", e.card.special);
        m.put("read", e.read);
        m.put("reply", e.replied);
        m.put("isMy", f == viewer);
        m.put("size", thread(e.owner, f).size());
        return m;
    }

    /** Newest first, cut by the cursor: ALL from the top, LT older than last_id, GT the ones just newer, EQ that one. */
    private static <T> List<T> page(List<T> newestFirst, java.util.function.Function<T, String> id, String last, int op,
                                    int skip, int limit) {
        List<T> out = new ArrayList<>();
        if (op == GT) {
            for (int i = newestFirst.size() - 1; i >= 0 && out.size() < limit; i--) {
                if (id.apply(newestFirst.get(i)).compareTo(last) > 0) out.add(0, newestFirst.get(i));
            }
            return out;
        }
        for (T t : newestFirst) {
            String k = id.apply(t);
            if (op == LT && k.compareTo(last) >= 0 || op == EQ && !k.equals(last)) continue;
            if (skip-- > 0) continue;
            if (out.size() >= limit) break;
            out.add(t);
        }
        return out;
    }

    private List<Entry> box(Account me, Predicate<Entry> which) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : entries) if (e.owner == me && !e.deleted && which.test(e)) list.add(e);
        list.sort(Comparator.comparing((Entry e) -> e.id).reversed());
        return list;
    }

    /** fav Y: the storage; N: the postbox with filter 0 all, 1 not replied, 2 unread, 3 from tid. */
    private Object list(Req req) {
        Account me = accounts.caller(req);
        boolean fav = "Y".equals(req.field("fav"));
        int filter = req.intField("filter", 0);
        String tid = req.field("tid");
        List<Entry> list = box(me, e -> e.fav == fav && (fav || filter == 0 || filter == 1 && !e.replied
                || filter == 2 && !e.read || filter == 3 && e.card.from.uid.equals(tid)));
        String last = req.field("last_id");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Entry e : page(list, x -> x.id, last == null ? "" : last, empty(last) ? ALL : req.intField("last_type", ALL),
                req.intField("skip", 0), req.intField("limit", 5))) {
            out.add(row(e, me));
        }
        return out;
    }

    /** type: read, flip (no change), favorite (to the storage), delete. */
    private Object changeStatus(Req req) {
        Entry e = own(accounts.caller(req), req.field("_id"));
        switch (String.valueOf(req.field("type"))) {
            case "read":
                e.read = true;
                break;
            case "flip":
                break;
            case "favorite":
                e.fav = true;
                break;
            case "delete":
                e.deleted = true;
                break;
            default:
                throw new Fail("invalid_param");
        }
        return new LinkedHashMap<>();
    }

    /** On the postbox (not the storage): read_all, delete_read, delete_all. */
    private Object changeAllStatus(Req req) {
        Account me = accounts.caller(req);
        String type = String.valueOf(req.field("type"));
        if (!List.of("read_all", "delete_read", "delete_all").contains(type)) throw new Fail("invalid_param");
        for (Entry e : box(me, x -> !x.fav)) {
            if (type.equals("read_all")) e.read = true;
            else if (type.equals("delete_all") || e.read) e.deleted = true;
        }
        return new LinkedHashMap<>();
    }

    /** tid: the other account; the letters both ways, paged by the row ids. */
    private Object previous(Req req) {
        Account me = accounts.caller(req);
        Account other = accounts.byUid.get(req.field("tid"));
        if (other == null) throw new Fail("invalid_uid");
        String last = req.field("last_id");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Entry e : page(thread(me, other), x -> x.id, last == null ? "" : last,
                empty(last) ? ALL : req.intField("last_type", ALL), 0, req.intField("limit", 5))) {
            out.add(row(e, me));
        }
        return out;
    }

    /** The caller's own postcard pictures (PostcardImage), newest first. */
    private Object pictures(Req req) {
        Account me = accounts.caller(req);
        List<Image> list = new ArrayList<>();
        for (Image i : images) if (i.owner == me && !i.deleted) list.add(i);
        list.sort(Comparator.comparing((Image i) -> i.id).reversed());
        String last = req.field("last_id");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Image i : page(list, x -> x.id, last == null ? "" : last, empty(last) ? ALL : req.intField("last_type", ALL),
                0, req.intField("limit", 5))) {
            out.add(Map.of("_id", i.id, "cid", me.uid, "pic", i.pic));
        }
        return out;
    }

    private Object deletePicture(Req req) {
        Account me = accounts.caller(req);
        String tid = req.field("tid");
        for (Image i : images) {
            if (i.id.equals(tid) && i.owner == me && !i.deleted) {
                i.deleted = true;
                return Map.of("tid", tid);
            }
        }
        throw new Fail("invalid_param");
    }

    /** SenderProfile of each account that tid (the caller when absent) stamped; reply: letters were exchanged. */
    private Object stamps(Req req) {
        Account me = accounts.caller(req);
        Account owner = empty(req.field("tid")) ? me : accounts.byUid.get(req.field("tid"));
        if (owner == null) throw new Fail("invalid_uid");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Account a : accounts.byUid.values()) {
            if (a.resigned || !a.stampedBy.containsKey(owner.uid)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("cid", a.uid);
            m.put("nick", a.nick);
            m.put("country", a.country);
            m.put("pic", a.pic);
            m.put("gender", a.gender);
            m.put("reply", !thread(owner, a).isEmpty());
            out.add(m);
        }
        return out;
    }

    /** tid, type (ReportType ordinal), sel (reason 0..4), data (the fifth reason's text); a postcard (type 0) leaves the postbox. */
    private Object report(Req req) {
        Account me = accounts.caller(req);
        String tid = req.field("tid"), type = req.field("type"), sel = req.field("sel"), text = req.field("data");
        int reason = req.intField("sel", -1);
        if (empty(tid) || reason < 0 || reason > 4 || reason == 4 && empty(text)) throw new Fail("invalid_param");
        for (String[] r : reports) if (r[0].equals(me.uid) && r[1].equals(tid) && r[2].equals(type)) throw new Fail("exist_data");
        if ("0".equals(type)) {
            Entry e = own(me, tid);
            e.reported = true;
            e.deleted = true;
            Stage.reported(e.card.from);
        }
        reports.add(new String[]{me.uid, tid, type, sel, text});
        return new LinkedHashMap<>();
    }
}
