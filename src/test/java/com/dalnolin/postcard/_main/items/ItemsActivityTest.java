package com.dalnolin.postcard._main.items;

import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.billing.result.Purchase;
import app.model.ShopItem;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.network.TestServer;
import app.util.Decryptor;
import app.util2.PreferenceUtil;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.profile.model.PurchaseInfo;
import com.dalnolin.postcard._main.profile.model.UserProfile;
import com.dalnolin.postcard._main.write.Cards;
import com.google.gson.Gson;

import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import retrofit2.Call;
import retrofit2.Response;

import stubs.host.BillingServiceHost;

/** The items shop against the stub server: coconut items, wearing, the preview, and the store (which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class ItemsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UserSettings me;

    @After
    public void unpaid() {
        InAppBillingServiceStandIn.setPaid(null);
    }

    /**
     * Holds the dialog last clicked. click() and message() skip it, so they never act on or read a
     * dialog that is still closing.
     */
    private static Dialog pressed;

    /** Clicks a button of the next dialog that shows it (MessageBox: btn_ok yes, btn_cancel no). */
    public static void click(int id) {
        // Waits for a dialog that is newer than the last one pressed, still showing and holding
        // that id. It then clicks the button and idles so the click's effects run.
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != pressed && d.isShowing() && d.findViewById(id) != null;
        });
        pressed = ShadowDialog.getLatestDialog();
        assertTrue(pressed.findViewById(id).performClick());
        idle(100);
    }

    /** The message of the next MessageBox. */
    private static String message() {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != pressed && d.isShowing() && d.findViewById(R.id.tv_msg) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString();
    }

    /** {ok, body, error} of a call as the screens' ResponseCallback gets it. */
    public static <T> Object[] answer(Call<T> call) {
        // The callback stores ok, the body only when ok is true, and the error text;
        // TestServer.await waits for that array before it is returned.
        AtomicReference<Object[]> a = new AtomicReference<>();
        call.enqueue(new ResponseCallback<T>(RuntimeEnvironment.getApplication(), false) {
            @Override
            public void onResponse(boolean ok, Call<T> c, Response<T> response, String error) {
                a.set(new Object[]{ok, ok ? response.body() : null, error});
            }
        });
        return TestServer.await(a);
    }

    /** The store stand-in answers paid from now on (the test's own call), signed with a key the app does not know. */
    public static void storePaid() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        InAppBillingServiceStandIn.setPaid(rsa.generateKeyPair().getPrivate());
    }

    /** The test's own purchase: the store stand-in, set paid only for this call, sells sku; the server is asked to validate it. */
    private static Object[] boughtInStore(String akey, String sku) throws Exception {
        storePaid();
        Application app = RuntimeEnvironment.getApplication();
        Bundle buy = new InAppBillingServiceStandIn(app).getBuyIntent(3, app.getPackageName(), sku, "inapp", sku);
        Intent screen = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
        Purchase p = new Purchase("inapp", screen.getStringExtra("INAPP_PURCHASE_DATA"), screen.getStringExtra("INAPP_DATA_SIGNATURE"));
        Object[] first = validate(akey, sku, p);
        // The same purchase is validated a second time and must be refused, so one store purchase
        // grants only once.
        assertEquals("a granted purchase is refused the second time", "false", String.valueOf(validate(akey, sku, p)[0]));
        InAppBillingServiceStandIn.setPaid(null);
        return first;
    }

    private static Object[] validate(String akey, String sku, Purchase p) {
        // The sku and purchase are serialized with Gson and passed through Decryptor.Encryption
        // before they reach the server.
        String data = Decryptor.Encryption(new Gson().toJson(new PurchaseInfo(sku, p)));
        return answer(ServiceFactory.call().validatedPlayStorePayment(akey, data));
    }

    private UserProfile profile() {
        return Cards.body(ServiceFactory.call().getProfile(me.akey));
    }

    private int coconuts() {
        return Cards.body(ServiceFactory.call().getCoconut(me.akey)).coco;
    }

    private ItemsActivity open() {
        BillingServiceHost.register(app);
        PreferenceUtil.write(app, "S_BIRD_PRICE", me.p_sbird);      // as the login keeps the prices
        PreferenceUtil.write(app, "STAMP_PRICE", me.p_stamp);
        ItemsActivity items = Robolectric.buildActivity(ItemsActivity.class).setup().get();
        // Waits until the loading view is gone and the billing helper has a bound service, so the
        // store buttons can start a purchase.
        until(() -> items.tv_loading2.getVisibility() == View.GONE && items.mbillingHelper != null
                && items.mbillingHelper.getService() != null);
        return items;
    }

    private void joinWithCoconuts() throws Exception {
        me = Cards.login(Cards.join(1, 2, "FR", "fr"));
        // The coconut_50 purchase gives each test that calls this method 50 coconuts, the base of
        // the counts below.
        assertEquals(Boolean.TRUE, boughtInStore(me.akey, "item_coconut_50")[0]);
    }

    private static View cell(Activity a, String name) {
        // Item cells are looked up by resource name at runtime, so "item_hat_3" finds hat 3's cell
        // without a generated constant.
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    @Test
    public void aHatBoughtForCoconutsIsWornAndAnOwnedOneCanBeWornAgain() throws Exception {
        joinWithCoconuts();
        ItemsActivity items = open();
        assertTrue(cell(items, "item_hat_3").performClick());
        assertEquals(items.getString(R.string.buy), items.btn_select_hat.getText().toString());
        assertTrue(items.btn_select_hat.performClick());
        click(R.id.btn_ok);                                   // "buy this hat for 10 coconuts?"
        // The purchase is done once mSelectedHat turns 3. Hat 3 costs 10 of the 50 coconuts, and
        // the screen sets result code 11.
        until(() -> items.mSelectedHat == 3);
        assertEquals(3, profile().getHat());
        assertEquals(50 - 10, coconuts());
        assertEquals(View.GONE, cell(items, "item_hat_3").findViewById(R.id.iv_lock).getVisibility());
        assertEquals(11, shadowOf(items).getResultCode());

        // hat 0 is owned: wearing it goes through setItem
        assertTrue(cell(items, "item_hat_0").performClick());
        assertEquals(items.getString(R.string.wearing), items.btn_select_hat.getText().toString());
        assertTrue(items.btn_select_hat.performClick());
        until(() -> items.mSelectedHat == 0);
        assertEquals(0, profile().getHat());

        // the background preview: day and night
        assertTrue(items.btn_preview_bg.performClick());
        Intent next = shadowOf(items).getNextStartedActivity();
        assertEquals(StagePreviewActivity.class.getName(), next.getComponent().getClassName());
        StagePreviewActivity preview = Robolectric.buildActivity(StagePreviewActivity.class, next).setup().get();
        assertTrue(preview.btn_night.performClick());
        // Each switch animates, so the test idles a second before checking that the background
        // faded to 0 at night and the island returned to 1 by day.
        idle(1000);
        assertEquals(0f, preview.mLayoutBackground.getAlpha(), 0.01f);
        assertTrue(preview.btn_day.performClick());
        idle(1000);
        assertEquals(1f, preview.mLayoutIsland.getAlpha(), 0.01f);
    }

    @Test
    public void vipLevelsSpecialBirdsAndStampPagesFollowTheirConditionsAndPrices() throws Exception {
        joinWithCoconuts();
        ItemsActivity items = open();
        // VIP 1 needs 10 new postcards sent: refused on the screen and by the server
        assertTrue(cell(items, "item_vip_1").performClick());
        assertTrue(items.btn_select_vip.performClick());
        // The toast shows 0 of the 10 postcards needed.
        assertEquals(String.format(items.getString(R.string.error_ad_buy_condition_failed1), 0, 10), toast());
        assertEquals(Boolean.FALSE, answer(ServiceFactory.call().getAdBuyVIP(me.akey, "1"))[0]);
        // a store level is not sold for coconuts
        assertEquals(Boolean.FALSE, answer(ServiceFactory.call().getAdBuyVIP(me.akey, "2"))[0]);

        String lang = Cards.lang();
        // Ten sends meet the VIP 1 condition, and the shop is reopened so it reads the new count.
        for (int i = 0; i < 10; i++) Cards.send(me, "hello number " + i, lang, 1);
        items.finish();
        ItemsActivity again = open();
        assertTrue(cell(again, "item_vip_1").performClick());
        assertTrue(again.btn_select_vip.performClick());
        click(R.id.btn_ok);
        until(() -> again.mSelectedVIP == 1);
        assertEquals(List.of(0, 1), profile().getVIPs());

        // special bird for coconuts (5), stamp page (3)
        assertTrue(again.btn_buy_sbird_coconut.performClick());
        click(R.id.btn_ok);
        until(() -> profile().getS_bird() == 1);
        assertTrue(again.btn_buy_stamp_coconut.performClick());
        click(R.id.btn_ok);
        until(() -> profile().getStamp_max() == 30);
        // 50 minus 1 for VIP 1, 5 for the special bird and 3 for the stamp page leaves 41.
        assertEquals(50 - 1 - 5 - 3, coconuts());

        // too few coconuts: the screen says so and nothing is bought
        for (int i = 0; i < 8; i++) Cards.body(ServiceFactory.call().getAdCoconutItems(me.akey, "stamp"));
        assertEquals(41 - 24, coconuts());
        for (int i = 0; i < 3; i++) Cards.body(ServiceFactory.call().getAdCoconutItems(me.akey, "sbird"));
        assertEquals(2, coconuts());
        assertTrue(again.btn_buy_sbird_coconut.performClick());
        click(R.id.btn_ok);
        assertEquals(again.getString(R.string.error_coconut_min), message());
        // The refused buy leaves the birds at 4: the one bought on screen plus the three bought
        // directly.
        assertEquals(4, profile().getS_bird());
    }

    @Test
    public void storeItemsGrantNothingUnpaidNorWhenThePaidAnswerFailsTheAppsCheck() throws Exception {
        me = Cards.login(Cards.join(2, 3, "DE", "de"));
        ItemsActivity items = open();
        assertTrue(items.btn_buy_coconut.performClick());
        click(R.id.btn_ok);
        assertTrue(BillingServiceHost.answerPurchase(items));     // the store answers: canceled, not paid
        idle(500);
        // The unpaid store answer grants nothing, so the count is still 0.
        assertEquals(0, coconuts());

        // the test's own call makes the store answer paid: the app's purchase check still refuses it
        storePaid();
        // With storePaid() in effect, the boost purchase is signed by the test's fresh key; the
        // app's check refuses it, and cboost_has stays false.
        assertTrue(items.btn_buy_boost.performClick());
        click(R.id.btn_ok);
        assertTrue(BillingServiceHost.answerPurchase(items));
        idle(500);
        assertFalse(profile().isCboost_has());

        // the server grants only what the store sold: a made-up purchase is refused
        Purchase madeUp = new Purchase("inapp", "{\"productId\":\"item_vip_04\",\"purchaseToken\":\"forged\",\"purchaseState\":0}", "");
        assertEquals(Boolean.FALSE, validate(me.akey, "item_vip_04", madeUp)[0]);
        ShopItem vip = (ShopItem) boughtInStore(me.akey, "item_vip_04")[1];
        assertEquals(ShopItem.TYPE_ITEM_VIP, vip.getType());
        assertEquals(4, profile().getVIP());
    }
}
