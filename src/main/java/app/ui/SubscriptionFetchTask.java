/*
 * A background task that loads the subscription state and then the product list from the order
 * server, and passes both to onResult. doInBackground first posts the serial, and only a reply
 * with code 200 starts the second request, which posts the package name. Both requests write to
 * the shared code and message fields, so the later request decides what onPostExecute sees.
 * Subclasses supply onResult.
 */
package app.ui;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.BooleanSettingWriter;

public abstract class SubscriptionFetchTask extends AsyncTask<Void, Void, Void> {

    /** The statuses a subscription can be shown with (Subscription.Status). */
    public static final int SubscriptionStatusGrandfather = 0;
    /**
     * In this file only Active, Trialing and Cancelled are assigned, and only by the Subscription
     * constructor.
     */
    public static final int SubscriptionStatusActive = 1;
    public static final int SubscriptionStatusRead = 2;
    public static final int SubscriptionStatusTrialing = 3;
    public static final int SubscriptionStatusPending = 4;
    public static final int SubscriptionStatusCancelled = 5;
    public static final int SubscriptionStatusMaintenance = 6;
    public static final int SubscriptionStatusPastDue = 7;
    public static final int SubscriptionStatusUnpaid = 8;
    
    /**
     * Holds the subscription details read from the reply's "subscription" object.
     */
    public static class Subscription {
        public final String orderId;
        public final String orderEmail;
        public final String date;
        public final boolean expired;
        public final boolean trial;
        /** From what the reply tells: expired is cancelled, else a trial is trialing, else active. */
        public final int Status;

        public Subscription(String orderId, String orderEmail, String date,
                boolean expired, boolean trial) {
            this.orderId = orderId;
            this.orderEmail = orderEmail;
            this.date = date;
            this.expired = expired;
            this.trial = trial;
            this.Status = expired ? SubscriptionStatusCancelled
                    : trial ? SubscriptionStatusTrialing : SubscriptionStatusActive;
        }
    }

    public final String serial;
    public final String packageName;
    /**
     * Null unless the first reply has code 200 and contains a "subscription" object.
     */
    public Subscription subscription;
    public String message;
    public Integer code;
    /**
     * Set only when the second reply has code 200 and contains a "products" array.
     */
    public JSONArray products;

    
    public SubscriptionFetchTask(String serial, String packageName) {
        this.serial = serial;
        this.packageName = packageName;
    }
    
    @Override
    public Void doInBackground(Void... arg0) {
        // Becomes true only when the first request gets a reply with code 200, whether or not that
        // reply carries a subscription.
        boolean refreshOk = false;
        {
            HttpFetcher fetcher = new HttpFetcher();
            fetcher.addUrl("https://main.orders-host.example/truckroutes2/orders/subscriptions.php");
            
            BooleanSettingWriter.addParam("serial", serial, fetcher.params.params);
            BooleanSettingWriter.addParam("platform", "android", fetcher.params.params);
            fetcher.connectTimeout = 500;
            fetcher.readTimeout = 5000;
            fetcher.readBody = true;
            
            // Cancellation is checked before and after each network call, so a cancelled task
            // stops without parsing.
            if (isCancelled()) return null;
    
            if (fetcher.execute()) {
            
                if (isCancelled()) return null;
    
                try {
                    String response = fetcher.getResponse();
                    JSONObject jsonBody = new JSONObject(response);
                    code = jsonBody.getInt("code");
                    message = jsonBody.getString("message");
    
                    // A code 200 reply without "subscription" leaves the subscription null but
                    // still counts as success.
                    if (code == 200) {
                        if (jsonBody.has("subscription")) {
                            JSONObject jsonSub = jsonBody.getJSONObject("subscription");
                            // expired is an int flag where any non-zero value means expired, and
                            // trial is true only for the exact string "1". So expired 0 with trial
                            // "1" gives trialing, and expired 2 gives cancelled whatever trial
                            // holds.
                            subscription = new Subscription(jsonSub.getString("order_id"), 
                                jsonSub.getString("order_email"), jsonSub.getString("date"), 
                                jsonSub.getInt("expired") != 0, "1".equals(jsonSub.optString("trial")));
                        }
                        refreshOk = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    code = 500; 
                    message = e.getMessage();
                }
            } else {
                // A failed request sets 404 with "Server Error" and also skips the product
                // request.
                code = 404; 
                message = "Server Error";
            }
        }
        // At this point code is 200. The product request overwrites code and message, so if it
        // fails, for example, onResult gets 404 and no subscription.
        if (refreshOk) {
            HttpFetcher fetcher = new HttpFetcher();
            fetcher.addUrl("https://main.orders-host.example/truckroutes2/orders/products.php");
            // Three endpoints are registered on the one fetcher, in this order.
            fetcher.addUrl("https://151.orders-host.example/truckroutes2/orders/products.php");
            fetcher.addUrl("https://backup.mirror-host.example/truckroutes2/orders/products.php");
            BooleanSettingWriter.addParam("package", packageName, fetcher.params.params);
            BooleanSettingWriter.addParam("platform", "android", fetcher.params.params);
            fetcher.connectTimeout = 500;
            fetcher.readTimeout = 5000;
            fetcher.readBody = true;
            
            if (isCancelled()) return null;
            
            if (fetcher.execute()) {
                if (isCancelled()) return null;
    
                try {
                    JSONObject jsonBody = new JSONObject(fetcher.getResponse());
                    code = jsonBody.getInt("code");
                    message = jsonBody.getString("message");                
    
                    if (code == 200) {
                        if (jsonBody.has("products")) {
                            products = jsonBody.getJSONArray("products");
                        }
                    }
                } catch (JSONException e) {
                    code = 500;
                    message = e.getMessage();
                }
            } else {
                code = 404; message = "Server Error";
            }
        }
        return null;
    }
    
    @Override
    public void onPostExecute(Void ignored) {
        // Any code other than 200 passes null for both subscription and products, even if the
        // first request had filled a subscription.
        if (code != 200) {
            onResult(code, message, null, null);
        } else {
            // The array is rebuilt from its text, so onResult gets a separate copy and not the
            // task's own field.
            JSONArray noRefProducts = null;
            try {
                // A reply without "products" offers no plans.
                noRefProducts = new JSONArray(products == null ? "[]" : products.toString());
            } catch (JSONException e) {
                // If the copy fails, code becomes 500 and onResult gets a null array along with
                // the subscription.
                e.printStackTrace();
                code = 500; message = e.getMessage();
            }
            onResult(code, message, subscription, noRefProducts);
        }
    }
    
    /**
     * Called from onPostExecute with the final code and message. The subscription may be null even
     * when the code is 200.
     */
    public abstract void onResult(Integer code, String message, Subscription subscription,
        JSONArray products);
}
