// Stand-in for the Play Store's billing service behind IInAppBillingService: a store that answers
// UNPAID. It owns nothing and lists no products; a buy hands out a purchase screen whose answer is
// "canceled" (RESPONSE_CODE 1, nothing paid). Only a test's own call to setPaid(key) makes it answer
// paid, signing each purchase with the key the test passes. The answer of the purchase screen rides
// in the extras of the BUY_INTENT's intent (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE);
// a host delivers it as the screen's result (see stubs/server/stubs/host/BillingServiceHost).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    /** What the service is bound by (BillingManager, BillingCallbacks). */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    /** The purchase screen the BUY_INTENT opens. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private static final AtomicInteger sRequests = new AtomicInteger();
    // sku -> {purchase json, signature}; only ever filled while a test has set paid
    private static final Map<String, String[]> sOwned = new LinkedHashMap<>();
    private static volatile PrivateKey sPaidSigner;

    private final Context mContext;

    public InAppBillingServiceStandIn(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * For tests only: a non-null key makes every later buy paid, signed with that key (SHA1withRSA
     * over the purchase JSON, base64). null makes the store unpaid again and empties what it owns.
     */
    public static void setPaid(PrivateKey signingKey) {
        sPaidSigner = signingKey;
        if (signingKey == null) {
            synchronized (sOwned) {
                sOwned.clear();
            }
        }
    }

    /**
     * The store's purchase lookup for the backend stand-in (as a server asks the Play Developer API):
     * whether this store sold sku under that purchase token and holds it unconsumed.
     */
    public static boolean isPaid(String sku, String token) {
        synchronized (sOwned) {
            String[] owned = sOwned.get(sku);
            return owned != null && token != null && token.equals(tokenOf(owned[0]));
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    /** The stand-in store knows no products: an empty DETAILS_LIST. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("DETAILS_LIST", new ArrayList<>());
        return out;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle out = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != OK) {
            out.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return out;
        }

        Intent screen = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE);
        PrivateKey signer = sPaidSigner;
        if (signer == null) {
            screen.putExtra("RESPONSE_CODE", USER_CANCELED);
        } else {
            String json = purchaseJson(packageName, sku, developerPayload);
            String signature = sign(signer, json);
            synchronized (sOwned) {
                // A second paid buy of the same sku overwrites the earlier purchase and its token
                // here, whereas the Play Store answers getBuyIntent with RESPONSE_CODE 7 (item
                // already owned) while that item is still unconsumed.
                sOwned.put(sku, new String[]{json, signature});
            }
            screen.putExtra("RESPONSE_CODE", OK);
            screen.putExtra("INAPP_PURCHASE_DATA", json);
            screen.putExtra("INAPP_DATA_SIGNATURE", signature);
        }
        out.putInt("RESPONSE_CODE", OK);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, sRequests.incrementAndGet(), screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return out;
    }

    /** Everything owned, on one page (no continuation token). */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            synchronized (sOwned) {
                for (Map.Entry<String, String[]> e : sOwned.entrySet()) {
                    skus.add(e.getKey());
                    data.add(e.getValue()[0]);
                    signatures.add(e.getValue()[1]);
                }
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (sOwned) {
            for (Map.Entry<String, String[]> e : sOwned.entrySet()) {
                if (purchaseToken != null && purchaseToken.equals(tokenOf(e.getValue()[0]))) {
                    sOwned.remove(e.getKey());
                    return OK;
                }
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static String purchaseJson(String packageName, String sku, String payload) {
        try {
            return new JSONObject()
                    .put("orderId", "LOCAL." + sRequests.get())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload)
                    .put("purchaseToken", "local-token-" + UUID.randomUUID())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tokenOf(String json) {
        try {
            return new JSONObject(json).optString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String sign(PrivateKey key, String json) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
