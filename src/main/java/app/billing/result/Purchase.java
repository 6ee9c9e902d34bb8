/*
 * Parses the store's purchase JSON once when built and keeps its fields, along with the raw text,
 * the signature and the item type, for the getters. BillingCallbacks builds one for each owned
 * purchase that verifies and for each successful purchase result.
 */
package app.billing.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase JSON (kept unchanged, since the signature is
 * over these exact bytes), its signature and the item type.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Throws JSONException only when the text is not a JSON object; missing keys give "" for text
     * fields and 0 for numbers.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // The store's productId is this purchase's SKU, and it keys the purchase in Inventory.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        // Stored as the store sends it; this class does not check it.
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
