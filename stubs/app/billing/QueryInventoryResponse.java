/*
 * Stand-in: the inventory the billing stand-in reports (see BillingHelper). It is empty: no
 * purchases and no store details, so the screen shows the server's prices.
 */
package app.billing;

import java.util.HashMap;
import java.util.Map;

public class QueryInventoryResponse {
    public final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    public final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
