/*
 * Serializable snapshot of a billing Purchase, tagged with a product id supplied by the caller, so
 * it can be stored or passed between components. The constructor copies ten values from the
 * purchase once, and the getters only return those copies. There are no setters, so an instance
 * does not reflect later changes.
 */
package com.dalnolin.postcard._main.profile.model;

import app.billing.result.Purchase;

import java.io.Serializable;

public class PurchaseInfo implements Serializable {
    /**
     * Fixed value, so instances serialized earlier stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -8220986940246302942L;

    private String product_id;
    private String order_id;
    private String package_name;
    private String sku;
    private long purchase_time;
    private int puchase_state;
    private String developerpayload;
    private String token;
    private String item_type;
    private String signature;
    private String original_json;

    /**
     * product_id comes from the caller, not from pd, and is stored separately from the purchase's
     * own sku.
     */
    public PurchaseInfo(String product_id, Purchase pd) {
        this.product_id = product_id;
        this.item_type = pd.getItemType();
        this.order_id = pd.getOrderId();
        this.package_name = pd.getPackageName();
        this.sku = pd.getSku();
        this.purchase_time = pd.getPurchaseTime();
        this.puchase_state = pd.getPurchaseState();
        this.developerpayload = pd.getDeveloperPayload();
        this.token = pd.getToken();
        this.original_json = pd.getOriginalJson();
        this.signature = pd.getSignature();
    }

    public String getDeveloperpayload() {
        return developerpayload;
    }

    public String getItem_type() {
        return item_type;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getOriginal_json() {
        return original_json;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getProduct_id() {
        return product_id;
    }

    public int getPuchase_state() {
        return puchase_state;
    }

    public long getPurchase_time() {
        return purchase_time;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
