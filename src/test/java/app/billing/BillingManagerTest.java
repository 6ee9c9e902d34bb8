/*
 * Robolectric tests of BillingManager and its helper against InAppBillingServiceStandIn,
 * registered through BillingServiceHost before each test. openShop builds a ShopActivity and a
 * manager whose setup callback stores {result, inventory}, then waits for that answer. buy()
 * starts a purchase flow, has BillingServiceHost answer the purchase screen and waits for {result,
 * purchase}. The service answers unpaid unless setPaid is given a private key, and unpaid() resets
 * that after every test.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.billing.result.BillingResult;
import app.billing.result.Inventory;
import app.billing.result.Purchase;
import app.model.ShopItem;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.BillingServiceHost;

/** BillingManager and its billing helper against the store stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String SKU = "item_ad_removal";

    /** Hands purchase results (request 1001) to the billing helper, as the shop screens do. */
    public static class ShopActivity extends Activity {
        BillingManager manager;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 1001 is forwarded, the code buy() passes to launchPurchaseFlow.
            if (requestCode == 1001) manager.getHelper().handleActivityResult(requestCode, resultCode, data);
        }
    }

    private ShopActivity shop;
    private final AtomicReference<Object[]> inventory = new AtomicReference<>();
    private final AtomicReference<Object[]> purchase = new AtomicReference<>();
    /**
     * Stays null unless onBuyComplete runs; a canceled flow must leave it null.
     */
    private final AtomicReference<Boolean> bought = new AtomicReference<>();

    @Before
    public void openShop() {
        BillingServiceHost.register(RuntimeEnvironment.getApplication());
        shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shop.manager = new BillingManager(shop, (result, inv) -> inventory.set(new Object[]{result, inv})) {
            @Override
            public void onBuyComplete(boolean isBuy, boolean isPurchase, ShopItem shopItem, String msg) {
                bought.set(isBuy);
            }
        };
        await(inventory);
    }

    @After
    public void unpaid() {
        InAppBillingServiceStandIn.setPaid(null);
    }

    private static <T> T await(AtomicReference<T> ref) {
        // Up to 500 rounds of running the main looper and sleeping 10 ms, about 5 s in all, so
        // answers from other threads can arrive.
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ref.get() == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    /** The store's purchase screen answers; the helper's verdict is what BillingManager acts on. */
    private BillingResult buy() {
        shop.manager.getHelper().launchPurchaseFlow(shop, SKU, 1001, (r, p) -> purchase.set(new Object[]{r, p}));
        assertTrue(BillingServiceHost.answerPurchase(shop));
        Object[] answer = await(purchase);
        BillingResult result = (BillingResult) answer[0];
        // A failed flow must give no purchase; a successful one must give the requested SKU.
        if (result.isFailure()) assertNull(answer[1]);
        else assertEquals(SKU, ((Purchase) answer[1]).getSku());
        return result;
    }

    @Test
    public void unpaidBuyIsReportedAsCanceledAndNothingIsOwnedOrGranted() {
        BillingResult setup = (BillingResult) inventory.get()[0];
        assertTrue(setup.getMessage(), setup.isSuccess());
        // The inventory read at setup must not own the SKU yet.
        assertNull(((Inventory) inventory.get()[1]).getPurchase(SKU));

        BillingResult result = buy();
        assertEquals(BillingResult.HELPER_USER_CANCELLED, result.getResponse());

        // through BillingManager: the canceled flow grants nothing and lets the user buy again
        shop.manager.buyItem(SKU, SKU);
        // The last purchase screen request, kept so the second buyItem can be shown to open a new
        // one.
        Object sender = shadowOf(shop).getLastIntentSenderRequest();
        assertTrue(BillingServiceHost.answerPurchase(shop));
        shadowOf(Looper.getMainLooper()).idle();
        // Null means onBuyComplete was never called for the canceled flow.
        assertNull(bought.get());
        shop.manager.buyItem(SKU, SKU);
        // Compared by reference: a new request object shows the manager allowed a second purchase
        // after the cancel.
        assertTrue("no new purchase screen", sender != shadowOf(shop).getLastIntentSenderRequest());
    }

    @Test
    public void aPaidAnswerThatDoesNotVerifyWithTheAppsKeyIsRefused() throws Exception {
        // A fresh 1024-bit key pair, unrelated to the app's key, signs the paid answer, so its
        // signature must not verify.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        InAppBillingServiceStandIn.setPaid(rsa.generateKeyPair().getPrivate());
        assertEquals(BillingResult.HELPER_VERIFICATION_FAILED, buy().getResponse());
    }
}
