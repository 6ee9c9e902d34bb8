// Part of the backend stand-in (see StubServer): the stage (home screen) endpoints of ApiService: stage
// info, the bird and the whistle, the shooting star, the coconut rain (boost), the coconut roulette,
// the notices (the bottle), server translation and the review answer.
package stubs.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubs.server.Accounts.Account;
import stubs.server.StubServer.Api;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Req;

final class Stage {

    static final long BIRD_FLIGHT = TimeUnit.HOURS.toMillis(2);    // a new random postcard's bird is away this long
    static final int ROULETTE_PERIOD = 4 * 3600;                   // seconds a roulette coupon lasts; one spin per coupon
    /** Coconuts per roulette slot (CoconutActivity.REWARD_VALUE) and how often each slot comes up. */
    static final int[] ROULETTE_REWARD = {20, 1, 5, 2, 10, 1, 5, 2};
    static final int[] ROULETTE_WEIGHT = {1, 20, 8, 14, 3, 20, 8, 14};
    static final int STAR_REWARD = 3;                              // coconuts for a caught shooting star
    static final int REPORTS_TO_CAGE = 3;                          // reports on one's postcards that cage one's bird
    static final long CAGE = TimeUnit.HOURS.toMillis(24);          // how long the caged bird carries no new postcard
    static final String NOTICE_GENERAL = "1";                      // NoticeActivity.TYPE_GT; "0" lists every type
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A notice of the service, kept on the server; NoticeActivity's Notice. */
    static final class Notice {
        final String id = StubServer.newId();
        final int seq;
        final String type, text;
        final long at = System.currentTimeMillis();

        Notice(int seq, String type, String text) {
            this.seq = seq;
            this.type = type;
            this.text = text;
        }
    }

    private final StubServer server;
    private final Accounts accounts;
    final List<Notice> notices = new ArrayList<>();

    Stage(StubServer server) {
        this.server = server;
        this.accounts = server.accounts;
        notice(NOTICE_GENERAL, "Welcome to Postcard! Write a postcard and your bird carries it to someone far away.");
    }

    /** Posts a notice of the given type: every account finds it in the bottle until it lists it. */
    void notice(String type, String text) {
        notices.add(new Notice(notices.size() + 1, type, text));
    }

    /** The bird leaves with a new random postcard (the postcard area calls this on such a send). */
    static void birdFlies(Account a) {
        a.birdBack = System.currentTimeMillis() + BIRD_FLIGHT;
    }

    /** A postcard of the account was reported (the postcard area calls this): every REPORTS_TO_CAGE cage its bird. */
    static void reported(Account a) {
        if (++a.reported % REPORTS_TO_CAGE == 0) a.blockEnd = System.currentTimeMillis() + CAGE;
    }

    static boolean birdHome(Account a) {
        return a.birdBack <= System.currentTimeMillis();
    }

    /** Seconds left of the roulette coupon; 0 when the roulette may be spun. */
    static long couponLeft(Account a) {
        if (a.rouletteAt == 0) return 0;
        return Math.max(0, TimeUnit.MILLISECONDS.toSeconds(a.rouletteAt - System.currentTimeMillis()) + ROULETTE_PERIOD);
    }

    /** One shooting star a day (UTC) until caught. */
    static boolean starShown(Account a) {
        long day = TimeUnit.DAYS.toMillis(1);
        return a.starCaught / day != System.currentTimeMillis() / day;
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static Map<String, Object> ok() {
        return new LinkedHashMap<>();
    }

    void register(Map<String, Api> api) {
        api.put("api/customer/getStageInfoDataV3", this::stageInfo);
        api.put("api/customer/getBirdInfo", req -> Map.of("bird_return", birdHome(accounts.caller(req)) ? "Y" : "N"));
        api.put("api/item/getCallingBirdV3", this::callingBird);
        api.put("api/service/checkEventStartV2", this::eventStar);
        api.put("api/customer/getBoostRemainCheck", this::boostRemain);
        api.put("api/item/getCoconut", this::coconut);
        api.put("api/item/getRouletteCoconut", this::roulette);
        api.put("api/service/getNoticeList", this::noticeList);
        api.put("api/postcard/getTranslate", this::translate);
        api.put("api/service/updateReview", this::review);
    }

    /** UserInfo as StageActivity.loadStageInfo reads it. */
    private Object stageInfo(Req req) {
        Account a = accounts.caller(req);
        long now = System.currentTimeMillis();
        boolean unread = false, logged = false;
        for (Notice n : notices) unread |= !a.noticesRead.contains(n.id);
        for (Notes.Logged l : a.log) logged |= l.at > a.logSeen;
        int newPost = 0;
        for (Postcards.Entry e : server.postcards.entries) {
            if (e.owner == a && !e.deleted && !e.fav && !e.read) newPost++;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("lang", a.lang);
        m.put("nick", a.nick);
        m.put("country", a.country);
        m.put("pic", a.pic);
        m.put("age", a.age);
        m.put("inter", a.inter);
        m.put("bg", a.bg);
        m.put("s_bird", a.sBird);
        m.put("p_sbird", Accounts.PRICE_S_BIRD);
        m.put("p_stamp", Accounts.PRICE_STAMP);
        m.put("vip", a.vip);
        m.put("hat", a.hat);
        m.put("coconut", a.coconut);
        m.put("new_post", newPost);
        m.put("notice", unread);
        m.put("log_notice", logged);
        m.put("ad_off", a.adRemoval);
        m.put("bird", birdHome(a));
        m.put("dc_visible", couponLeft(a) == 0);
        m.put("event_star", starShown(a));
        m.put("br_remain", a.blockEnd > now ? (int) TimeUnit.MILLISECONDS.toHours(a.blockEnd - now + TimeUnit.HOURS.toMillis(1) - 1) : 0);
        m.put("cboost_visible", a.boostEnd > now);
        return m;
    }

    /** The whistle (after a watched ad): the bird comes home at once. */
    private Object callingBird(Req req) {
        accounts.caller(req).birdBack = 0;
        return ok();
    }

    private Object eventStar(Req req) {
        Account a = accounts.caller(req);
        if (!starShown(a)) throw new Fail("exist_data");
        a.starCaught = System.currentTimeMillis();
        a.coconut += STAR_REWARD;
        return ok();
    }

    /** {cb_date}: when the coconut rain ends; empty without one. */
    private Object boostRemain(Req req) {
        Account a = accounts.caller(req);
        return Map.of("cb_date", a.boostEnd > System.currentTimeMillis() ? date(a.boostEnd) : "");
    }

    /** AdInfo: the balance, the coupon's length and what is left of it (seconds), and whether ads are skipped. */
    private Object coconut(Req req) {
        Account a = accounts.caller(req);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("coco", a.coconut);
        m.put("time", String.valueOf(ROULETTE_PERIOD));
        m.put("remain", String.valueOf(couponLeft(a)));
        m.put("ad_skip", a.adRemoval ? "Y" : "N");
        return m;
    }

    /** {data: slot}: one spin per coupon; the slot's coconuts are added to the balance. */
    private Object roulette(Req req) {
        Account a = accounts.caller(req);
        if (couponLeft(a) > 0) throw new Fail("exist_data");
        int total = 0;
        for (int w : ROULETTE_WEIGHT) total += w;
        int pick = RANDOM.nextInt(total), slot = 0;
        while (pick >= ROULETTE_WEIGHT[slot]) pick -= ROULETTE_WEIGHT[slot++];
        a.coconut += ROULETTE_REWARD[slot];
        a.rouletteAt = System.currentTimeMillis();
        return Map.of("data", slot);
    }

    /** The notices of the type ("0": all), newest first; listing them empties the bottle. */
    private Object noticeList(Req req) {
        Account a = accounts.caller(req);
        String type = req.field("type");
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice n = notices.get(i);
            if (!"0".equals(type) && !n.type.equals(type)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("_id", n.id);
            m.put("seq", n.seq);
            m.put("adate", date(n.at));
            m.put("text", n.text);
            m.put("status", a.noticesRead.add(n.id) ? 1 : 0);   // 1: new to this account
            list.add(m);
        }
        return list;
    }

    /** {data}: the text marked with the target language, as the translate stand-in does. */
    private Object translate(Req req) {
        accounts.caller(req);
        String text = req.field("data"), lang = req.field("lang");
        if (text == null || text.trim().isEmpty()) throw new Fail("invalid_param");
        return Map.of("data", "[" + (lang == null ? "" : lang) + "] " + text);
    }

    /** The review was asked: the login stops asking for it (rv_visible). */
    private Object review(Req req) {
        accounts.caller(req).rvVisible = false;
        return ok();
    }
}
