/*
 * Connects an Activity to the Play in-app billing service and sends every purchase through the
 * app's own server before it is consumed. The constructor binds the billing service and starts the
 * helper's setup. When setup finishes, purchases that are still owned are restored and the helper
 * is asked for product details. buyItem launches a purchase; its result, like each restored
 * purchase, is encrypted, sent for server validation, consumed on success and reported through
 * onBuyComplete. The bound service, the helper and the mIsBuying flag are the state these steps
 * share, and destroy releases the binding.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.ads.BackgroundConfig;
import app.ads.ItemConfig;
import app.billing.result.BillingCallbacks;
import app.billing.result.BillingResult;
import app.billing.result.Purchase;
import app.model.ShopItem;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util.Decryptor;

import com.android.vending.billing.IInAppBillingService;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.profile.model.PurchaseInfo;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public abstract class BillingManager {
    private Activity mContext;
    /**
     * Stays null until the binding connects and again after a disconnect; consumeOwnedPurchases
     * returns early when it is still null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private BillingCallbacks mHelper;
    /**
     * Set while a purchase is in progress so a second buyItem call is ignored; cleared when the
     * purchase result arrives or when launching fails.
     */
    private boolean mIsBuying;

    public BillingManager(final Activity context, final BillingCallbacks.PurchaseListener listener) {
        mContext = context;

        // Only swaps the service reference; nothing waits for the connection, so code that runs
        // right after construction may still see mService as null.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        // setPackage makes the intent explicit, which the platform requires for bindService, and
        // limits it to the Play Store app.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mHelper = new BillingCallbacks(mContext, Keys.getInAppPublicKey());
        mHelper.enableDebugLogging(true);

        if (mHelper == null) {
            ToastHelper.show(context, context.getString(R.string.error_billing_init));
            return;
        } else {
            // Setup runs asynchronously. Its result decides in queryInventory whether owned
            // purchases are restored, while the product query is issued either way.
            mHelper.startSetup(result -> queryInventory(listener, result));
        }
    }

    /**
     * Restores purchases the service still lists as owned. Each one is sent to the server for
     * validation, consumed only after the server accepts it, and then reported through
     * onBuyComplete. Returns at once if the binding has not connected yet, so no restore happens
     * on that pass.
     */
    private void consumeOwnedPurchases() {
        if (mService == null) {
            return;
        }

        try {
            // Asks version 3 of the billing API for owned one-time items. A missing bundle, a
            // malformed JSON entry or any other exception ends the whole loop in the catch below.
            Bundle activeSubscription = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            int getResponseCode = activeSubscription.getInt("RESPONSE_CODE");
            // 0 is the billing API's OK code; any other response skips the restore without notice.
            if (getResponseCode == 0) {
                // 구매아이템이 존재하면, 바로 처리...
                ArrayList<String> ownedSkus = activeSubscription.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (ownedSkus != null) {
                    for (int i = 0; i < ownedSkus.size(); i++) {
                        String purchaseData = ownedSkus.get(i);
                        JSONObject jo = new JSONObject(purchaseData);
                        final String sku = jo.getString("productId");
                        final String token = jo.getString("purchaseToken");

                        // The purchase is rebuilt from the raw JSON alone, with empty strings for
                        // the other two constructor arguments.
                        Purchase purchase = new Purchase("", purchaseData, "");
                        PurchaseInfo purchaseInfo = new PurchaseInfo(sku, purchase);
                        final String data = Decryptor.Encryption(new Gson().toJson(purchaseInfo));

                        // 구매 서버연결로 보낸다
                        ServiceFactory.call()
                                .validatedPlayStorePayment(Keys.getAKey(mContext), data)
                                .enqueue(new ResponseCallback<ShopItem>(mContext, true) {
                                    @Override
                                    public void onResponse(boolean result, Call<ShopItem> call, Response<ShopItem> response, String msg) {
                                        super.onResponse(result, call, response, msg);
                                        if (result) {
                                            try {
                                                // Consumption happens only after the server accepts
                                                // the purchase. A rejected validation leaves the
                                                // item owned, makes no onBuyComplete call, and the
                                                // item is listed again at the next setup.
                                                mService.consumePurchase(3, mContext.getPackageName(), token);
                                                onBuyComplete(true, true, response.body(), msg);
                                            } catch (RemoteException e) {
                                                // The server has already validated the purchase, so
                                                // isPurchase stays true while isBuy is false when
                                                // consuming fails.
                                                onBuyComplete(false, true, response.body(), msg);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for a purchase started by buyItem. A failed result ends quietly. Otherwise the
     * purchase goes through the same encrypt, validate and consume path as a restored one, with a
     * loading dialog shown while the server call runs.
     */
    private void handlePurchaseResult(final String sku, final BillingResult billingResult, final Purchase purchase) {
        // Cleared first so a failed or cancelled purchase still allows the next buyItem call.
        mIsBuying = false;

        if (billingResult.isFailure()) {
            return;
        }

        final PurchaseInfo purchaseInfo = new PurchaseInfo(sku, purchase);
        final String data = Decryptor.Encryption(new Gson().toJson(purchaseInfo));

        LoadingDialog.show(mContext, true, 0);

        // 구매 서버연결로 보낸다
        ServiceFactory.call()
                .validatedPlayStorePayment(Keys.getAKey(mContext), data)
                .enqueue(new ResponseCallback<ShopItem>(mContext, true) {
                    @Override
                    public void onResponse(boolean result, Call<ShopItem> call, Response<ShopItem> response, String msg) {
                        super.onResponse(result, call, response, msg);

                        if (result) {
                            try {
                                mService.consumePurchase(3, mContext.getPackageName(), purchaseInfo.getToken());
                                onBuyComplete(true, true, response.body(), msg);
                            } catch (RemoteException e) {
                                mIsBuying = false;
                                onBuyComplete(false, true, response.body(), msg);
                                e.printStackTrace();
                            }
                        } else
                            LoadingDialog.show(mContext, false);
                    }
                });
    }

    /**
     * Runs when the helper's setup finishes. Owned purchases are restored only on a successful
     * setup, but the product query below runs whenever a listener was given, and errors from it
     * are swallowed.
     */
    private void queryInventory(BillingCallbacks.PurchaseListener listener, final BillingResult result) {
        if (result.isSuccess()) {
            consumeOwnedPurchases();
        }

        // 상품의 정보를 얻어온다
        if (listener != null) {
            String[] items = ItemConfig.ITEM_ID;
            // The first two bartender IDs and the first background ID are left out of the query;
            // with five bartender IDs, only indices 2 to 4 are queried.
            List<String> bartenderItems = Arrays.asList(items).subList(2, items.length);

            items = BackgroundConfig.ITEM_ID;
            List<String> bgItems = Arrays.asList(items).subList(1, items.length);

            List<String> products = new ArrayList<String>();
            products.addAll(bartenderItems);
            products.addAll(bgItems);

            try {
                if (mHelper != null)
                    mHelper.queryInventoryAsync(true, products, listener);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Starts buying sku with devID passed as the developer payload. A call made while another
     * purchase is in progress is dropped.
     */
    public void buyItem(final String sku, final String devID) {
        if (mIsBuying) return;

        mIsBuying = true;

        try {
            boolean isRequestSuccess = false;

            String package_name = mContext.getPackageName();
            // The buy intent is fetched only to check that a BUY_INTENT comes back; the purchase
            // itself is started by the helper below. If the service has not connected yet, this
            // call throws and the catch shows the 02 error.
            Bundle buyIntentBundle = mService.getBuyIntent(3, package_name, sku, "inapp", devID);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) isRequestSuccess = true;

            // Failing to get an intent shows the action error with suffix 01 and releases the flag
            // so the user can try again.
            if (!isRequestSuccess || mHelper == null) {
                ToastHelper.show(mContext, mContext.getString(R.string.error_billing_action) + "01");

                mIsBuying = false;
            } else {
                // Launched with request code 1001. mIsBuying stays true until handlePurchaseResult
                // receives the outcome for this same sku.
                mHelper.launchPurchaseFlow(mContext, sku, 1001, (billingPurchaseResult, purchase) -> handlePurchaseResult(sku, billingPurchaseResult, purchase));
                return;
            }
        } catch (Exception e) {
            // Covers remote errors and an unconnected service: the flag is released and the error
            // is shown with suffix 02.
            mIsBuying = false;
            ToastHelper.show(mContext, mContext.getString(R.string.error_billing_action) + "02");
        }
    }

    /**
     * isBuy is true once the purchase was validated and consumed; isPurchase is true once the
     * server validated it, for a new purchase and a restored owned one alike.
     */
    public abstract void onBuyComplete(boolean isBuy, boolean isPurchase, ShopItem shopItem, String msg);

    /**
     * Unbinds the service bound in the constructor. Call it once, when the Activity is done with
     * billing, since unbinding a connection that is no longer bound throws.
     */
    public void destroy() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
    }

    public BillingCallbacks getHelper() {
        return mHelper;
    }

    /**
     * Can return null before the binding connects or after it drops.
     */
    public IInAppBillingService getService() {
        return mService;
    }
}
