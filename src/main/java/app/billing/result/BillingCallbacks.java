/*
 * Run startSetup first and wait for a successful SetupListener result; until then queries and
 * purchases fail with HELPER_UNKNOWN_ERROR. The service connection writes mService and mSetupDone
 * on the main thread, and the inventory thread reads them. mRequestCode and mPurchaseListener link
 * one launchPurchaseFlow call to the handleActivityResult call that answers it. Both the inventory
 * path and the purchase result path check signatures with verify, using the same key.
 */
package app.billing.result;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Talks to the store's billing service (IInAppBillingService, API 3, item type "inapp"): setup
 * binds the service and checks that billing is supported, queryInventoryAsync reads owned purchases
 * and product details off the main thread, launchPurchaseFlow opens the store's purchase screen and
 * handleActivityResult turns its answer into a BillingResult. A purchase counts only when its
 * signature verifies with the public key given here. Listeners are called on the main thread.
 */
public class BillingCallbacks {
    private static final String TAG = "BillingCallbacks";
    /**
     * Passed as the API version to every service call and to the isBillingSupported check.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    // the store answers at most 20 SKUs per details query
    private static final int SKU_BATCH = 20;

    /**
     * Told whether binding and the isBillingSupported check succeeded; only after a success may
     * queries and purchases proceed.
     */
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    /** Told the outcome of queryInventoryAsync. */
    public interface PurchaseListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * The purchase is non-null only on success, that is, when the signature verifies.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * The application context, so the service binding is not tied to the lifetime of any activity.
     */
    private final Context mContext;
    /**
     * Base64 X.509 RSA key; when it is empty, verify returns false for everything, so every owned
     * purchase and every bought item fails verification.
     */
    private final String mPublicKey;
    /**
     * Delivers inventory results to the main thread, since queryInventory runs on its own thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;

    /**
     * Volatile because the connection callbacks write it on the main thread while the inventory
     * thread reads it; callers copy it to a local so a disconnect between the check and the call
     * cannot null it mid-use.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported answered OK, and cleared again on disconnect.
     */
    private volatile boolean mSetupDone;

    /**
     * With mPurchaseListener, this holds the single pending purchase flow; a second
     * launchPurchaseFlow before the result arrives overwrites the first.
     */
    private int mRequestCode;
    private PurchaseFinishedListener mPurchaseListener;

    public BillingCallbacks(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service; the listener hears once the service answered, or at once if it can't be bound. */
    public void startSetup(final SetupListener listener) {
        // Each call makes a new connection and replaces the stored one.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Checks that API version 3 supports "inapp" items for this package; any code
                    // other than OK is passed on as the setup result.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BillingResult.RESPONSE_OK) {
                        listener.onSetupFinished(new BillingResult(response, "Billing v3 is not supported."));
                        return;
                    }
                    // Set before the listener is told, so the listener may query or buy at once.
                    mSetupDone = true;
                    logDebug("setup successful");
                    listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(BillingResult.HELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, every query or purchase fails as not set up until the
                // service connects again.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the store's package makes this an explicit intent, which Android 5.0 and later
        // require for bindService; it also keeps another app's service from answering.
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // bindService can throw SecurityException when binding is refused; that is treated as
            // the service being unavailable.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // When binding fails no connection callback will ever come, so the listener is told here
        // instead.
        if (!bound) {
            listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is true, the details of those and of
     * moreSkus, on a background thread. Before setup has succeeded the listener is told a failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final PurchaseListener listener) {
        // The service calls block on binder IPC, so they run on a named background thread rather
        // than the main thread.
        new Thread(() -> {
            BillingResult result;
            Inventory inventory = null;
            try {
                inventory = queryInventory(querySkuDetails, moreSkus);
                result = new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful.");
            } catch (BillingResultException e) {
                result = e.getResult();
            }
            // Final copies so the lambda posted below can capture them.
            final BillingResult r = result;
            final Inventory inv = inventory;
            logDebug("inventory query: " + r);
            // Both success and failure reach the listener on the main thread.
            mMainHandler.post(() -> listener.onQueryInventoryFinished(r, inv));
        }, "billing-inventory").start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingResultException {
        // One local reference is used for the whole query, even if a disconnect clears mService
        // meanwhile.
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            throw new BillingResultException(BillingResult.HELPER_UNKNOWN_ERROR, "Billing is not set up.");
        }
        try {
            Inventory inventory = new Inventory();
            // Owned SKUs come first, so their details are always asked for along with moreSkus.
            List<String> owned = queryPurchases(service, inventory);
            if (querySkuDetails) {
                // Removes duplicates but keeps order: owned [a] with moreSkus [a, b] gives [a, b].
                LinkedHashSet<String> skus = new LinkedHashSet<>(owned);
                if (moreSkus != null) skus.addAll(moreSkus);
                // Any RemoteException or JSONException thrown below becomes the failure result in
                // the catch blocks that follow.
                querySkuDetails(service, inventory, new ArrayList<>(skus));
            }
            return inventory;
        } catch (RemoteException e) {
            throw new BillingResultException(BillingResult.HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new BillingResultException(BillingResult.HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /** Adds every owned purchase whose signature verifies; one that doesn't fails the whole query. */
    private List<String> queryPurchases(IInAppBillingService service, Inventory inventory)
            throws RemoteException, JSONException, BillingResultException {
        List<String> skus = new ArrayList<>();
        boolean verificationFailed = false;
        String continuationToken = null;
        do {
            // The store returns purchases a page at a time; a null token asks for the first page
            // and each later token asks for the next.
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = responseCode(owned);
            if (response != BillingResult.RESPONSE_OK) {
                throw new BillingResultException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Each data entry needs the signature at the same index, so a shorter signature list
            // fails the query.
            if (data == null || signatures == null || signatures.size() < data.size()) {
                throw new BillingResultException(BillingResult.HELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is left out of the inventory, but the loop
                // goes on so every page is still read.
                if (verify(data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
                    inventory.addPurchase(purchase);
                    skus.add(purchase.getSku());
                } else {
                    verificationFailed = true;
                }
            }
            // A missing or empty token means this was the last page.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        // Thrown only after all pages are read, and it discards the whole inventory, including the
        // purchases that did verify.
        if (verificationFailed) {
            throw new BillingResultException(BillingResult.HELPER_VERIFICATION_FAILED, "Owned purchase whose signature does not verify.");
        }
        return skus;
    }

    private void querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> skus)
            throws RemoteException, JSONException, BillingResultException {
        // Asks for at most SKU_BATCH at a time: 45 SKUs give three calls covering 0–19, 20–39 and
        // 40–44. An empty list makes no call.
        for (int from = 0; from < skus.size(); from += SKU_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(from, Math.min(skus.size(), from + SKU_BATCH))));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            ArrayList<String> list = details == null ? null : details.getStringArrayList("DETAILS_LIST");
            if (list == null) {
                // A null bundle gives OK from responseCode, so it is reported as
                // HELPER_BAD_RESPONSE, the same as an OK answer without DETAILS_LIST.
                int response = responseCode(details);
                throw new BillingResultException(response != BillingResult.RESPONSE_OK ? response : BillingResult.HELPER_BAD_RESPONSE,
                        "Error querying product details.");
            }
            for (String json : list) {
                // Malformed entry JSON throws JSONException, which queryInventory reports as
                // HELPER_BAD_RESPONSE.
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
    }

    /**
     * Opens the store's purchase screen for sku with startIntentSenderForResult; the calling
     * activity must hand the result for requestCode to handleActivityResult, which tells the
     * listener. A buy the store refuses is told at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_UNKNOWN_ERROR, "Billing is not set up."), null);
            return;
        }
        try {
            // The empty string is sent as the developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = responseCode(buyIntentBundle);
            if (response != BillingResult.RESPONSE_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            // The store's purchase screen, which only the store can open through
            // startIntentSenderForResult.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_BAD_RESPONSE, "No purchase screen for the item."), null);
                return;
            }
            // Stored before the screen starts, so handleActivityResult can match the result to
            // this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            logDebug("launching purchase flow for " + sku);
            // Passes an empty fill-in intent with no flag changes; the answer comes back through
            // the activity's onActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // No result will arrive for a screen that never opened, so the pending flow is cleared
            // and the listener is told now.
            mPurchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Handles the purchase screen's result. Returns false when requestCode is not the one of the
     * pending purchase flow. Only RESULT_OK with response 0 and purchase data whose signature
     * verifies is a success; a canceled screen is HELPER_USER_CANCELLED.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results with no pending flow, return false so the
        // activity handles them itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener is told, so a repeated result for the same code returns
        // false instead of reporting twice.
        mPurchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, so RESULT_OK with no code and with purchase data
        // is a success.
        int response = responseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BillingResult.RESPONSE_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_UNKNOWN_ERROR, "Purchase result without purchase data."), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verify so the failure message can name the SKU.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verify(purchaseData, signature)) {
                listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + "."), null);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_OK, "Success."), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(BillingResult.HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** RESPONSE_CODE of a store answer; the store leaves it out when it is OK. */
    private static int responseCode(Bundle bundle) {
        // A null bundle and a missing key both give RESPONSE_OK.
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) return BillingResult.RESPONSE_OK;
        if (o instanceof Integer) return (Integer) o;
        // Some answers carry the code as a Long; 7L gives 7.
        if (o instanceof Long) return (int) (long) (Long) o;
        // A code of any other type is reported as HELPER_BAD_RESPONSE.
        return BillingResult.HELPER_BAD_RESPONSE;
    }

    /** SHA1withRSA signature of the purchase JSON, checked against the base64 X.509 public key. */
    private boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mPublicKey)) {
            return false;
        }
        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("signature check failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
