/*
 * Holds a product's id, price and title read from a JSON string, and keeps the raw string for
 * toString. The constructor fills the fields from its second argument; a JSONException is rethrown
 * through sneakyThrow, so callers get the original exception without a declared checked type.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.BooleanSettingWriter;

public class SkuDetails {
    public String productId;
    public String price;
    public String title;
    public String json;

    public SkuDetails(String jsonSkuDetails, String json) {
        super();
        try {
        this.json = json;
        JSONObject jsonObject = new JSONObject(this.json);
            // optString gives an empty string for a missing key instead of throwing.
            this.productId = jsonObject.optString("productId");
            jsonObject.optString("type");
            this.price = jsonObject.optString("price");
            this.title = jsonObject.optString("title");
            jsonObject.optString("description");
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return BooleanSettingWriter.startBuilder("SkuDetails:").append(this.json).toString();
    }

    // Rethrows the checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
