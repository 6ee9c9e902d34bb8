/*
 * Two maps keyed by SKU, one for product details and one for owned purchases. BillingCallbacks
 * fills them during one inventory query and then hands the result to the listener.
 */
package app.billing.result;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: the products the store listed and the purchases it reports as
 * owned, both by SKU. A SKU the store did not answer for gives null.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Package-private, so only classes in this package can build or fill an inventory.
     */
    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        // A second entry with the same SKU replaces the first.
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
