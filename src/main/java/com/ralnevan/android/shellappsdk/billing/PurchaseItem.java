package com.ralnevan.android.shellappsdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product the user chose on the product chooser page.
 */
public class PurchaseItem {

    private String productId;
    private String itemId;
    private String amount;
    private String unitName;

    /**
     * @param json the chooser page's choice: product_id (the store's SKU), item_id (the key for
     *             begin purchase), amount (of virtual currency) and vc_unit_name
     * @throws JSONException when one of them is missing
     */
    public PurchaseItem(JSONObject json) throws JSONException {
        productId = json.getString("product_id");
        itemId = json.getString("item_id");
        amount = json.getString("amount");
        unitName = json.getString("vc_unit_name");
    }

    public String getProductId() {
        return productId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getAmount() {
        return amount;
    }

    public String getUnitName() {
        return unitName;
    }
}
