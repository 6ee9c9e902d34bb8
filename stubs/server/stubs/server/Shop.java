// Part of the backend stand-in (see StubServer): the items shop (hats, backgrounds, VIP levels, special
// birds, stamp book slots, store purchases), the settings calls (password, filters) and the feedback.
package stubs.server;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.Accounts.Account;
import stubs.server.StubServer.Api;
import stubs.server.StubServer.Fail;
import stubs.server.StubServer.Req;

/** What ItemsActivity, BillingManager, SettingActivity, FilterActivity and FeedbackActivity call. */
final class Shop {

    static final int PRICE_HAT = 10;                  // coconuts per hat (the profile's hat_price)
    static final int PRICE_VIP = 1;                   // coconuts per VIP level bought by coconuts (ItemsActivity asks 1)
    static final int HATS = 18, BGS = 2, VIPS = 5;    // CardConstants / BackgroundConfig / ItemConfig lengths
    /** ItemConfig.ITEM_BUY_TYPE / ITEM_BUY_CONDITION: 2 needs new postcards sent, 3 replies sent, 4 the store. */
    static final int[] VIP_BUY_TYPE = {0, 2, 4, 4, 4}, VIP_CONDITION = {0, 10, 0, 0, 0};
    static final int STORE_BIRDS = 3;                 // special birds per store purchase (ItemsActivity's message)
    static final int STAMP_SLOTS = 10;                // slots a stamp book page adds
    static final int STORE_COCONUTS = 50;             // item_coconut_50
    static final long BOOST = TimeUnit.HOURS.toMillis(24);   // coconut rain bought in the store
    /** ShopItem types (app.model.ShopItem.TYPE_ITEM_*). */
    static final int HAT = 0, AD_REMOVAL = 1, SPECIAL_BIRD = 2, STAMP_BOOK = 3, BG = 4, BOOST_ITEM = 5, PACKAGE = 6,
            VIP = 7, COCONUT_50 = 8;

    private final Accounts accounts;
    private Map<String, Api> api;                                   // every area's endpoints (getProfile is Profiles')
    final List<Map<String, Object>> feedback = new ArrayList<>();   // registFeedback: uid, data, date

    Shop(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Map<String, Api> api) {
        this.api = api;
        Shop s = this;
        api.put("api/item/getAdBuyHatV4", s::buyHat);
        api.put("api/item/getAdBuyVIP", s::buyVip);
        api.put("api/item/getAdCoconutItems", s::coconutItem);
        api.put("api/customer/setItem", s::setItem);
        api.put("api/item/validatedPlayStorePayment", s::validatePayment);
        api.put("api/customer/setPassword", s::setPassword);
        api.put("api/customer/updateFilterStatus", s::filterSwitch);
        api.put("api/customer/updateFilterStatusV2", s::saveFilter);
        api.put("api/customer/getFilterStatus", req -> filter(accounts.caller(req)));
        api.put("api/service/registFeedback", s::registFeedback);
    }

    /** The item fields of the profile (UserProfile) that getProfile answers. */
    static void items(Account a, Map<String, Object> m) {
        m.put("hat", a.hat);
        m.put("hats", a.hats);
        m.put("bg", a.bg);
        m.put("bgs", a.bgs);
        m.put("vip", a.vip);
        m.put("vips", a.vips);
        m.put("hat_price", PRICE_HAT);
        m.put("s_new", a.sNew);
        m.put("s_reply", a.sReply);
        m.put("cboost_has", a.boostEnd > System.currentTimeMillis());
    }

    /** The caller's profile as getProfile answers it (setItem and getAdCoconutItems answer it too). */
    private Object profile(Req req) {
        return api.get("api/customer/getProfile").answer(req);
    }

    private static Map<String, Object> shopItem(int type, int index, List<Integer> owned) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("buy_index", index);
        m.put("hats", owned);
        return m;
    }

    private static void spend(Account a, int coconuts) {
        if (a.coconut < coconuts) throw new Fail("no_have_coconut");
        a.coconut -= coconuts;
    }

    /** An item index the list does not own yet, in 1..count-1 (0 is everyone's). */
    private static int newIndex(String field, int count, List<Integer> owned) {
        int i;
        try {
            i = Integer.parseInt(field == null ? "" : field.trim());
        } catch (NumberFormatException e) {
            throw new Fail("invalid_param");
        }
        if (i < 1 || i >= count) throw new Fail("invalid_param");
        if (owned.contains(i)) throw new Fail("exist_data");
        return i;
    }

    /** hat: the hat bought for coconuts; it is worn at once. */
    private Object buyHat(Req req) {
        Account a = accounts.caller(req);
        int i = newIndex(req.field("hat"), HATS, a.hats);
        spend(a, PRICE_HAT);
        a.hats.add(i);
        a.hat = i;
        return shopItem(HAT, i, a.hats);
    }

    /** vip: a level bought for coconuts, when its condition (new postcards or replies sent) is met. */
    private Object buyVip(Req req) {
        Account a = accounts.caller(req);
        int i = newIndex(req.field("vip"), VIPS, a.vips);
        int type = VIP_BUY_TYPE[i];
        if (type == 4) throw new Fail("invalid_param");
        if (type == 2 && a.sNew < VIP_CONDITION[i] || type == 3 && a.sReply < VIP_CONDITION[i]) {
            throw new Fail("request_failed_1");
        }
        spend(a, PRICE_VIP);
        a.vips.add(i);
        a.vip = i;
        return shopItem(VIP, i, a.vips);
    }

    /** type sbird: a special bird; stamp: a stamp book page. Answers the profile. */
    private Object coconutItem(Req req) {
        Account a = accounts.caller(req);
        String type = req.field("type");
        if ("sbird".equals(type)) {
            spend(a, Accounts.PRICE_S_BIRD);
            a.sBird++;
        } else if ("stamp".equals(type)) {
            spend(a, Accounts.PRICE_STAMP);
            a.stampMax += STAMP_SLOTS;
        } else {
            throw new Fail("invalid_param");
        }
        return profile(req);
    }

    /** Wears the hat / uses the background / the VIP level the caller owns; an empty field leaves that one. */
    private Object setItem(Req req) {
        Account a = accounts.caller(req);
        Integer hat = owned(req.field("hat"), a.hats), bg = owned(req.field("bg"), a.bgs), vip = owned(req.field("vip"), a.vips);
        if (hat != null) a.hat = hat;
        if (bg != null) a.bg = bg;
        if (vip != null) a.vip = vip;
        return profile(req);
    }

    private static Integer owned(String field, List<Integer> owned) {
        if (field == null || field.trim().isEmpty()) return null;
        try {
            int i = Integer.parseInt(field.trim());
            if (owned.contains(i)) return i;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Fail("invalid_param");
    }

    /**
     * purchase: PurchaseInfo (encrypted). Granted only when the store sold that purchase token for that
     * product and holds it unconsumed (the store's purchase lookup), once per token.
     */
    private Object validatePayment(Req req) {
        Account a = accounts.caller(req);
        JsonObject p = Accounts.json(req.decrypted("purchase"));
        String sku = Accounts.str(p, "product_id"), token = Accounts.str(p, "token");
        if (sku == null || token == null || token.isEmpty()) throw new Fail("invalid_purchase");
        for (Account other : accounts.byUid.values()) {
            if (other.purchases.contains(token)) throw new Fail("exist_purchase");
        }
        if (!InAppBillingServiceStandIn.isPaid(sku, token)) throw new Fail("invalid_purchase");
        Map<String, Object> item = grant(a, sku);
        a.purchases.add(token);
        return item;
    }

    private static Map<String, Object> grant(Account a, String sku) {
        switch (sku) {
            case "item_ad_removal":
                a.adRemoval = true;
                return shopItem(AD_REMOVAL, 0, a.hats);
            case "item_special_bird":
                a.sBird += STORE_BIRDS;
                return shopItem(SPECIAL_BIRD, a.sBird, a.hats);
            case "item_stamp_slot":
                a.stampMax += STAMP_SLOTS;
                return shopItem(STAMP_BOOK, a.stampMax, a.hats);
            case "item_coconut_50":
                a.coconut += STORE_COCONUTS;
                return shopItem(COCONUT_50, a.coconut, a.hats);
            case "item_boost_01":
                if (a.boostEnd > System.currentTimeMillis()) throw new Fail("exist_purchase");
                a.boostEnd = System.currentTimeMillis() + BOOST;
                return shopItem(BOOST_ITEM, 0, a.hats);
            case "item_package_01":
                if (a.hats.size() > 1 || a.bgs.size() > 1 || a.vips.size() > 1) throw new Fail("exist_purchase");
                a.hats.add(a.hat = 1);
                a.bgs.add(a.bg = 1);
                a.vips.add(a.vip = 2);
                return shopItem(PACKAGE, 0, a.hats);
            default:
                break;
        }
        if (sku.matches("item_bg_0[1-9]") && Integer.parseInt(sku.substring(8)) < BGS) {
            int i = Integer.parseInt(sku.substring(8));
            if (!a.bgs.contains(i)) a.bgs.add(i);
            a.bg = i;
            return shopItem(BG, i, a.bgs);
        }
        if (sku.matches("item_vip_0[0-9]") && Integer.parseInt(sku.substring(9)) < VIPS
                && VIP_BUY_TYPE[Integer.parseInt(sku.substring(9))] == 4) {
            int i = Integer.parseInt(sku.substring(9));
            if (!a.vips.contains(i)) a.vips.add(i);
            a.vip = i;
            return shopItem(VIP, i, a.vips);
        }
        throw new Fail("invalid_purchase");
    }

    /** pw: the new password (4 or more characters). */
    private Object setPassword(Req req) {
        Account a = accounts.caller(req);
        String pw = req.field("pw") == null ? "" : req.field("pw").trim();
        if (pw.length() < 4) throw new Fail("invalid_param");
        a.pw = pw;
        return new LinkedHashMap<>();
    }

    /** type status: data "0" turns the incoming filter on, "1" off (new_post); popular: Y hides popular posts. */
    private Object filterSwitch(Req req) {
        Account a = accounts.caller(req);
        String type = req.field("type"), data = req.field("data");
        if ("status".equals(type) && ("0".equals(data) || "1".equals(data))) {
            a.newPost = "0".equals(data);
        } else if ("popular".equals(type) && ("Y".equals(data) || "N".equals(data))) {
            a.popularHide = "Y".equals(data);
        } else {
            throw new Fail("invalid_param");
        }
        return new LinkedHashMap<>();
    }

    /** FilterCriteria: what the caller refuses to receive from. */
    private static Map<String, Object> filter(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("f_genders", a.fGenders);
        m.put("f_ages", a.fAges);
        m.put("f_countrys", a.fCountrys);
        m.put("f_langs", a.fLangs);
        return m;
    }

    /** data: FilterCriteria as JSON; genders 1..3, ages 1..4, up to 10 countries and 5 languages. */
    private Object saveFilter(Req req) {
        Account a = accounts.caller(req);
        JsonObject d = Accounts.json(req.field("data"));
        List<Integer> genders = numbers(d, "f_genders", 1, 3), ages = numbers(d, "f_ages", 1, 4);
        List<String> countrys = codes(d, "f_countrys", 10), langs = codes(d, "f_langs", 5);
        a.fGenders.clear();
        a.fGenders.addAll(genders);
        a.fAges.clear();
        a.fAges.addAll(ages);
        a.fCountrys.clear();
        a.fCountrys.addAll(countrys);
        a.fLangs.clear();
        a.fLangs.addAll(langs);
        return new LinkedHashMap<>();
    }

    private static JsonArray list(JsonObject d, String key) {
        JsonElement e = d.get(key);
        if (e == null || e.isJsonNull()) return new JsonArray();
        if (!e.isJsonArray()) throw new Fail("invalid_param");
        return e.getAsJsonArray();
    }

    private static List<Integer> numbers(JsonObject d, String key, int min, int max) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : list(d, key)) {
            int n = e.getAsInt();
            if (n < min || n > max) throw new Fail("invalid_param");
            if (!out.contains(n)) out.add(n);
        }
        return out;
    }

    private static List<String> codes(JsonObject d, String key, int max) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : list(d, key)) {
            String s = e.getAsString().trim();
            if (!s.matches("[A-Za-z]{2,3}")) throw new Fail("invalid_param");
            if (!out.contains(s)) out.add(s);
        }
        if (out.size() > max) throw new Fail("invalid_param");
        return out;
    }

    /** data: the feedback text. */
    private Object registFeedback(Req req) {
        Account a = accounts.caller(req);
        String data = req.field("data") == null ? "" : req.field("data").trim();
        if (data.isEmpty()) throw new Fail("invalid_param");
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("uid", a.uid);
        f.put("data", data);
        f.put("date", new java.util.Date());
        feedback.add(f);
        return new LinkedHashMap<>();
    }
}
