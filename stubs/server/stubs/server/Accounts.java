// Part of the backend stand-in (see StubServer): the accounts and the account/service endpoints of ApiService.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.Api;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Req;

/** The accounts and what they own; other areas find the caller through {@link #caller(Req)}. */
final class Accounts {

    static final int LATEST_VERSION = 131;        // the version the app sends (LoginActivity)
    static final int MIN_VERSION = 100;           // older ones must update
    static final int PRICE_S_BIRD = 5;            // coconuts per special bird
    static final int PRICE_STAMP = 3;             // coconuts per stamp book slot
    static final String AD_PUB = "ca-app-pub-0000000000000000/";
    /** Ad positions the app asks keys for (AdBase.getKey callers: class names, "_Native", "_MOVIE"). */
    static final String[] AD_POSITIONS = {"FailedRewardAD", "PostcardImagesActivity", "FeedActivity",
            "ItemsActivity", "LogNoticeActivity", "NoteActivity", "NoteHistoryActivity", "PostboxActivity",
            "PreviousActivity", "ProfileActivity", "ProfileViewerActivity", "RankActivity", "ViewerActivity",
            "VoteActivity", "WriteActivity", "WriteTalkActivity", "WriteVoteActivity", "NoteFragment1_Native",
            "PostboxFragment1_Native", "StageActivity_Native", "CoconutActivity_MOVIE", "FilterActivity_MOVIE",
            "ProfileActivity_MOVIE", "StageActivity_MOVIE"};

    static final class Account {
        final String uid = StubServer.newId();
        final String akey = StubServer.newKey();
        String nick, pw, ptpw, did, token, sid, country, lang, city, timezone, os, device;
        int gender, age, inter, store, verCode;
        boolean resigned;
        int coconut;          // the balance every area spends from or adds to
        int hat, vip;                                                    // Shop: the hat worn, the VIP level in use (bg: the background)
        final List<Integer> hats = new ArrayList<>(List.of(0)), bgs = new ArrayList<>(List.of(0)),
                vips = new ArrayList<>(List.of(0));                      // Shop: owned hats, backgrounds, VIP levels (0 is everyone's)
        int sNew, sReply;                                                // Shop reads (VIP conditions): new postcards / replies sent; the postcard area counts
        final List<String> purchases = new ArrayList<>();                // Shop: store purchase tokens granted to this account
        final List<Notes.Logged> log = new ArrayList<>();               // Notes: what others did to this account (activity log)
        final List<Map<String, Object>> inquiries = new ArrayList<>();   // registInquiry: q, lock, date
        final List<Integer> fGenders = new ArrayList<>(), fAges = new ArrayList<>();  // Postcards: incoming filter (FilterCriteria f_*):
        final List<String> fCountrys = new ArrayList<>(), fLangs = new ArrayList<>(); // what this account refuses; random delivery obeys it
        long birdBack;                                                   // Stage: the bird is away until then (ms); 0 = home
        long rouletteAt, starCaught;                                     // Stage: last roulette spin, last shooting star caught (ms)
        long boostEnd, blockEnd;                                         // Stage: coconut rain (boost) / write block lasts until then (ms)
        long logSeen;                                                    // Stage: when the account last listed its activity log (Notes sets it)
        int reported;                                                    // Stage: reports on this account's postcards (each REPORTS_TO_CAGE cage its bird)
        final java.util.Set<String> noticesRead = new java.util.HashSet<>(); // Stage: ids of the notices this account has listed
        final long joined = System.currentTimeMillis();                  // Profiles: newbie list
        String pic, cover, vid, tempkey = StubServer.newId();            // Profiles: stored file names; tempkey names the next upload
        boolean countryChanged;                                          // Profiles: the country may change once
        final List<Integer> kws = new ArrayList<>();                     // Profiles: interest keywords (indexes of item_keywords)
        final Map<String, Long> likedBy = new LinkedHashMap<>();         // Profiles: uid -> when, note action LIKE (type 0) on this account
        final Map<String, Long> stampedBy = new LinkedHashMap<>();       // Profiles: uid -> when, note action STAMP (type 1) on this account
        int bg, fGender, sBird, stampMax = 20, dayCycle = 3;
        boolean rvVisible, newPost, openPost, hasKws, popularHide, adRemoval, translateV2, translateV2Retry;
    }

    /** A phone certification: the code sent to the number, valid until used. */
    static final class Cert {
        final String id = StubServer.newId();
        final String number, code = StubServer.code6();
        boolean used;

        Cert(String number) {
            this.number = number;
        }
    }

    final Map<String, Account> byUid = new LinkedHashMap<>();
    final Map<String, Cert> certs = new HashMap<>();     // number -> latest request
    int latestVersion = LATEST_VERSION, minVersion = MIN_VERSION;   // StubServer.releaseVersion changes them

    /** The account the request's akey header names, or the error the app shows for it. */
    Account caller(Req req) {
        return live(byKey(req.header("akey")));
    }

    Account byKey(String akey) {
        for (Account a : byUid.values()) if (a.akey.equals(akey)) return a;
        return null;
    }

    private Account byNick(String nick) {
        for (Account a : byUid.values()) if (a.nick != null && a.nick.equalsIgnoreCase(nick)) return a;
        return null;
    }

    /** The live account the device used last. */
    private Account byDevice(String did) {
        Account found = null;
        for (Account a : byUid.values()) if (!a.resigned && did != null && did.equals(a.did)) found = a;
        return found;
    }

    private static Account live(Account a) {
        if (a == null) throw new Fail("invalid_customer");
        if (a.resigned) throw new Fail("customer_resign");
        return a;
    }

    static JsonObject json(String s) {
        try {
            JsonElement e = JsonParser.parseString(s == null ? "" : s);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // falls through
        }
        throw new Fail("invalid_param");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Device and app fields every login profile carries (app.model.UserProfile). */
    private static void device(Account a, JsonObject p) {
        if (!empty(str(p, "did"))) a.did = str(p, "did");
        if (str(p, "token") != null) a.token = str(p, "token");
        if (str(p, "lang") != null) a.lang = str(p, "lang");
        if (str(p, "timezone") != null) a.timezone = str(p, "timezone");
        if (str(p, "os") != null) a.os = str(p, "os");
        if (str(p, "device") != null) a.device = str(p, "device");
        a.verCode = num(p, "ver_code");
        a.store = num(p, "store");
    }

    /** UserSettings as LoginActivity.saveLoginSettings and JoinActivity read it. */
    private static Map<String, Object> settings(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("akey", a.akey);
        m.put("uid", a.uid);
        m.put("pw", a.pw);
        m.put("ptpw", a.ptpw == null ? "" : a.ptpw);   // "" = no lock pattern (the app stores what it gets)
        m.put("bg", a.bg);
        m.put("f_gender", a.fGender);
        m.put("rv_visible", a.rvVisible);
        m.put("s_bird", a.sBird);
        m.put("p_sbird", PRICE_S_BIRD);
        m.put("stamp_max", a.stampMax);
        m.put("p_stamp", PRICE_STAMP);
        m.put("new_post", a.newPost);
        m.put("open_post", a.openPost);
        m.put("has_kws", a.hasKws);
        m.put("popular_hide", a.popularHide);
        m.put("ad_r", a.adRemoval);
        m.put("translate_v2", a.translateV2);
        m.put("translate_v2_retry", a.translateV2Retry);
        m.put("day_cycle", a.dayCycle);
        return m;
    }

    private static Map<String, Object> ok() {
        return new LinkedHashMap<>();
    }

    void register(Map<String, Api> api) {
        api.put("api/app/getVersionCheckV4", this::versionCheck);
        api.put("api/customer/createAccount", this::createAccount);
        api.put("api/customer/loginAccountDID", this::loginAccountDID);
        api.put("api/customer/loginAccount", this::loginAccount);
        api.put("api/customer/checkPassword", this::checkPassword);
        api.put("api/customer/checkNick", this::checkNick);
        api.put("api/customer/requestCertification", this::requestCertification);
        api.put("api/customer/validateCertification", this::validateCertification);
        api.put("api/customer/updatePushToken", this::updatePushToken);
        api.put("api/customer/resignCustomer", this::resignCustomer);
        api.put("api/App/getObjectID", req -> Map.of("_id", StubServer.newId()));
        api.put("api/customer/setPatternPassword", this::setPatternPassword);
        api.put("api/service/registInquiry", this::registInquiry);
    }

    /** VersionInfo: the latest version, whether the sender's must/may update, and the ad keys (AdBase.saveKeyList). */
    private Object versionCheck(Req req) {
        int sent = req.intField("ver_code", 0);
        List<Map<String, Object>> keys = new ArrayList<>();
        for (int i = 0; i < AD_POSITIONS.length; i++) {
            keys.add(Map.of("pos", AD_POSITIONS[i], "key", List.of(String.format("%010d", i + 1))));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ver_code", latestVersion);
        m.put("ver_name", latestVersion / 100 + "." + latestVersion / 10 % 10 + "." + latestVersion % 10);
        m.put("update", sent < latestVersion);
        m.put("force", sent < minVersion);
        m.put("adkey", keys);
        m.put("adpub", List.of(AD_PUB));
        return m;
    }

    /** cust_data: JoinActivity's profile (nick, pw, did, sid = a validated certification's _id, ...). */
    private Object createAccount(Req req) {
        JsonObject p = json(req.field("cust_data"));
        String nick = str(p, "nick"), pw = str(p, "pw"), sid = str(p, "sid");
        if (empty(nick) || nick.length() < 2 || empty(pw) || pw.length() < 4) throw new Fail("invalid_param");
        if (byNick(nick) != null) throw new Fail("exist_nick");
        if (byDevice(str(p, "did")) != null) throw new Fail("join_block_exist_customer");
        if (!empty(sid)) {
            Cert cert = null;
            for (Cert c : certs.values()) if (c.id.equals(sid) && c.used) cert = c;
            if (cert == null) throw new Fail("invalid_param");
            for (Account a : byUid.values()) {
                if (!a.resigned && sid.equals(a.sid)) throw new Fail("join_block_exist_customer");
            }
        }
        Account a = new Account();
        a.nick = nick;
        a.pw = pw;
        a.sid = sid;
        a.country = str(p, "country");
        a.city = str(p, "city");
        a.gender = num(p, "gender");
        a.age = num(p, "age");
        a.inter = num(p, "inter");
        device(a, p);
        byUid.put(a.uid, a);
        return settings(a);
    }

    /** Device login (join button): the live account this device used last. */
    private Object loginAccountDID(Req req) {
        JsonObject p = json(req.field("cust_data"));
        Account a = byDevice(str(p, "did"));
        if (a == null) throw new Fail("invalid_customer");
        device(a, p);
        return settings(a);
    }

    /** By nick and pw when both are sent, otherwise by the akey header (and the uid when sent). */
    private Object loginAccount(Req req) {
        JsonObject p = json(req.field("cust_data"));
        String nick = str(p, "nick"), pw = str(p, "pw"), uid = str(p, "uid");
        Account a;
        if (!empty(nick) && !empty(pw)) {
            a = byNick(nick);
            if (a == null || !pw.equals(a.pw)) throw new Fail("login_info_wrong");
            live(a);
        } else {
            a = caller(req);
            if (!empty(uid) && !uid.equals(a.uid)) throw new Fail("invalid_customer");
        }
        device(a, p);
        return settings(a);
    }

    private Object checkPassword(Req req) {
        Account a = byNick(trimmed(req.field("nick")));
        if (a == null || !trimmed(req.field("pw")).equals(a.pw)) throw new Fail("login_info_wrong");
        live(a);
        return ok();
    }

    private Object checkNick(Req req) {
        String nick = trimmed(req.field("nick"));
        if (nick.length() < 2) throw new Fail("invalid_param");
        if (byNick(nick) != null) throw new Fail("exist_nick");
        return ok();
    }

    /** CertResponse {_id, code}: JoinStepFragment compares the typed code with this one. */
    private Object requestCertification(Req req) {
        String number = trimmed(req.field("number")).replaceAll("[^0-9]", "");
        if (number.length() < 9) throw new Fail("invalid_param");
        Cert c = new Cert(number);
        certs.put(number, c);
        return Map.of("_id", c.id, "code", c.code);
    }

    private Object validateCertification(Req req) {
        String number = trimmed(req.field("number")).replaceAll("[^0-9]", "");
        Cert c = certs.get(number);
        if (c == null || c.used || !c.code.equals(req.field("code"))) throw new Fail("invalid_param");
        c.used = true;
        return Map.of("_id", c.id);
    }

    /** Header did: the device's live account gets the token. */
    private Object updatePushToken(Req req) {
        Account a = byDevice(req.header("did"));
        if (a == null) throw new Fail("invalid_customer");
        a.token = req.field("token");
        return ok();
    }

    private Object resignCustomer(Req req) {
        caller(req).resigned = true;
        return ok();
    }

    /** The lock screen's pattern (dot ids, at least 4); "" removes it. */
    private Object setPatternPassword(Req req) {
        Account a = caller(req);
        String pattern = trimmed(req.field("pattern"));
        if (!pattern.isEmpty() && !pattern.matches("[0-8]{4,9}")) throw new Fail("invalid_param");
        a.ptpw = pattern;
        return ok();
    }

    /** An inquiry to the operators; lock "Y" when written from the lock screen. */
    private Object registInquiry(Req req) {
        Account a = caller(req);
        String q = trimmed(req.field("q"));
        if (q.isEmpty()) throw new Fail("invalid_param");
        Map<String, Object> inquiry = new LinkedHashMap<>();
        inquiry.put("q", q);
        inquiry.put("lock", "Y".equals(req.field("lock")));
        inquiry.put("date", new java.util.Date());
        a.inquiries.add(inquiry);
        return ok();
    }
}
