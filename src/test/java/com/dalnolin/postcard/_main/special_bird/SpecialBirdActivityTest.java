/*
 * Drives the special-bird screens against the test server with real accounts. One test shows that
 * an unpaid store answer grants nothing and that a bird from a validated purchase is spent on a
 * special letter. The other buys a bird with coconuts on the reply screen. Purchases go through
 * paid(), which has a store answer signed with a fresh key, wraps it as the app does and has the
 * server validate it. The tests poll with until and idle because the screens load and answer
 * asynchronously.
 */
package com.dalnolin.postcard._main.special_bird;

import static com.dalnolin.postcard._main.write.Cards.body;
import static com.dalnolin.postcard._main.write.Cards.box;
import static com.dalnolin.postcard._main.write.Cards.click;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.join;
import static com.dalnolin.postcard._main.write.Cards.login;
import static com.dalnolin.postcard._main.write.Cards.started;
import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import app.billing.result.Purchase;
import app.model.ShopItem;
import app.network.ServiceFactory;
import app.util.Decryptor;
import app.util2.PreferenceUtil;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.profile.model.PurchaseInfo;
import com.dalnolin.postcard._main.viewer.object.ProfileData;
import com.dalnolin.postcard._main.write.Cards;
import com.dalnolin.postcard._main.write.WriteActivity;
import com.google.gson.Gson;

import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.BillingServiceHost;

/** Special birds (SpecialBirdActivity, SpecialBirdReplyActivity): bought, then used for a special letter. */
@RunWith(RobolectricTestRunner.class)
public class SpecialBirdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs even when paid() throws before its own reset, so no later test inherits a paid billing
     * state.
     */
    @After
    public void unpaid() {
        InAppBillingServiceStandIn.setPaid(null);
    }

    /** The test's own purchase: the store stand-in, paid for this call only, sells sku and the server validates it. */
    private ShopItem paid(String akey, String sku) throws Exception {
        // A new 1024-bit RSA key for each call; its private half goes to
        // InAppBillingServiceStandIn, which the test relies on to produce the signature read
        // below.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        InAppBillingServiceStandIn.setPaid(rsa.generateKeyPair().getPrivate());
        // Billing API version 3, with the sku also passed as the developer payload.
        Bundle buy = new InAppBillingServiceStandIn(app).getBuyIntent(3, app.getPackageName(), sku, "inapp", sku);
        // The buy intent is never launched: the shadow exposes the Intent inside the
        // PendingIntent, and its extras carry the purchase data and signature.
        Intent screen = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
        Purchase p = new Purchase("inapp", screen.getStringExtra("INAPP_PURCHASE_DATA"), screen.getStringExtra("INAPP_DATA_SIGNATURE"));
        // The server gets the purchase as JSON encrypted by Decryptor.Encryption, and the ShopItem
        // it answers is returned.
        ShopItem item = body(ServiceFactory.call().validatedPlayStorePayment(akey, Decryptor.Encryption(new Gson().toJson(new PurchaseInfo(sku, p)))));
        InAppBillingServiceStandIn.setPaid(null);
        return item;
    }

    private static String message() {
        // Waits for the dialog's message view first, so the read cannot hit a dialog still being
        // built; a caller can wrap the whole method in until to re-read a changing text.
        until(() -> Cards.dialog().findViewById(R.id.tv_msg) != null);
        return ((TextView) Cards.dialog().findViewById(R.id.tv_msg)).getText().toString();
    }

    @Test
    public void theStoreSellsNoBirdUnpaidAndAGrantedBirdCarriesTheSpecialLetter() throws Exception {
        UserSettings to = join(2, 3, "FR", "fr");
        UserSettings me = login(join(1, 2, "KR", "ko"));
        BillingServiceHost.register(app);
        ProfileData profile = body(ServiceFactory.call().getProfileView(me.akey, to.uid));
        Intent open = new Intent(app, SpecialBirdActivity.class).putExtra("data", profile);
        SpecialBirdActivity s = Robolectric.buildActivity(SpecialBirdActivity.class, open).setup().get();
        // The buy flow below needs the billing service connected.
        until(() -> s.mbillingHelper.getService() != null);
        assertEquals(profile.getNick(), s.tv_nick.getText().toString());
        s.btn_use.performClick();
        // No bird is owned yet, so using one is refused with the lack message.
        assertEquals(app.getString(R.string.error_special_bird_lack), toast());

        s.btn_buy.performClick();
        click(R.id.btn_ok);
        assertTrue(BillingServiceHost.answerPurchase(s));         // the store answers: not paid
        idle(500);
        // The refused purchase leaves the count at zero both on screen and on the server.
        assertEquals(" : 0", s.tv_s_brid_count.getText().toString());
        assertEquals(0, body(ServiceFactory.call().getProfile(me.akey)).getS_bird());

        // The granted item's buy index is taken as the number of birds the account now has.
        int birds = paid(me.akey, "item_special_bird").getBuy_index();
        assertTrue(birds > 0);
        PreferenceUtil.write(app, "S_BIRD_COUNT", birds);        // as the profile keeps it
        s.btn_use.performClick();
        Intent letter = started(s);
        assertEquals(WriteActivity.class.getName(), letter.getComponent().getClassName());
        WriteActivity w = Robolectric.buildActivity(WriteActivity.class, letter).setup().get();
        ((EditText) w.findViewById(R.id.ed_text)).setText("Only for you");
        w.findViewById(R.id.btn_send).performClick();
        click(R.id.btn_ok);
        until(w::isFinishing);
        // The write screen finishes with result 35, which is fed back to the bird screen below;
        // that screen then finishes itself with 25.
        assertEquals(35, shadowOf(w).getResultCode());
        PostboxMessage got = box(to, "N").get(0);
        assertTrue(got.sb);
        assertEquals("Only for you", got.text);
        // Sending spends exactly one bird, so a stored count of 3 would become 2.
        assertEquals(birds - 1, (int) PreferenceUtil.readInteger(app, "S_BIRD_COUNT"));
        shadowOf(s).receiveResult(letter, 35, null);
        assertTrue(s.isFinishing());
        assertEquals(25, shadowOf(s).getResultCode());
    }

    @Test
    public void coconutsBuyABirdWhenTheBalanceAllowsAndTheReplyScreenUsesIt() throws Exception {
        UserSettings to = join(2, 1, "ES", "es");
        UserSettings me = login(join(1, 2, "KR", "ko"));
        // Price 5 and no birds: after the 50-coconut purchase, buying a bird should leave 50 - 5 =
        // 45, as checked below.
        PreferenceUtil.write(app, "S_BIRD_PRICE", 5);
        PreferenceUtil.write(app, "S_BIRD_COUNT", 0);
        BillingServiceHost.register(app);
        Intent open = new Intent(app, SpecialBirdReplyActivity.class).putExtra("tid", to.uid);
        SpecialBirdReplyActivity r = Robolectric.buildActivity(SpecialBirdReplyActivity.class, open).setup().get();
        until(() -> r.mProfileData != null);
        r.btn_use.performClick();
        assertEquals(app.getString(R.string.error_special_bird_lack), toast());

        // First try with an empty balance: the dialog shows the balance, then the minimum-coconut
        // error, and nothing is bought.
        r.btn_buy_sbird_coconut.performClick();
        assertTrue(message().endsWith("0"));                      // the balance
        click(R.id.btn_ok);
        assertEquals(app.getString(R.string.error_coconut_min), message());
        click(R.id.btn_ok);
        assertEquals(0, body(ServiceFactory.call().getProfile(me.akey)).getS_bird());

        paid(me.akey, "item_coconut_50");
        r.btn_buy_sbird_coconut.performClick();
        // The dialog text is polled until it reflects the 50 coconuts just bought.
        until(() -> message().endsWith("50"));
        click(R.id.btn_ok);
        until(() -> r.tv_s_brid_count.getText().toString().equals(" : 1"));
        assertEquals(45, body(ServiceFactory.call().getCoconut(me.akey)).coco);
        r.btn_use.performClick();
        Intent letter = started(r);
        assertEquals(WriteActivity.class.getName(), letter.getComponent().getClassName());
        // A letter opened from the reply screen is marked as a special reply and carries the
        // recipient's profile under special.
        assertTrue(letter.getBooleanExtra("special_reply", false));
        assertEquals(to.uid, ((ProfileData) letter.getSerializableExtra("special")).get_id());
    }
}
