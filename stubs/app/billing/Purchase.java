/*
 * Stand-in: one purchase as the billing stand-in hands it out (see BillingHelper): the purchase
 * JSON and its signature.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public final String itemType;
    public final String originalJson;
    public final String signature;
    public final String sku;
    public final String purchaseToken;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.purchaseToken = o.optString("purchaseToken");
    }
}
