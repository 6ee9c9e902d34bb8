/*
 * Reads the productId and price fields of one product entry; other fields are ignored.
 */
package app.billing.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (one entry of DETAILS_LIST); the price is the store's formatted
 * price text, e.g. "$1.99".
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    /**
     * Text that is not a JSON object throws; a missing field gives "".
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }

    public String getPrice() { return mPrice; }
}
