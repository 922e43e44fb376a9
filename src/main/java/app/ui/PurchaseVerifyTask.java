/*
 * A background task that posts a purchase's data, signature and extra text to the order server and
 * acts on the code in the reply. doInBackground fills code and message from the JSON reply. It
 * uses 500 when the reply is not usable JSON and 404 when the request fails. onPostExecute then
 * consumes the purchase for codes 200 and 202, or shows an error dialog that offers support.
 * onPostExecute casts the task to ActivityManageSubscription.RegisterPurchaseTask, so only that
 * subclass can run it.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;

import app.billing.Purchase;
import com.albetia.smarttruckroute.ActivityManageSubscription;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import app.util.BooleanSettingWriter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseVerifyTask extends AsyncTask<Void, Void, Void> {
    
    public final String purchaseData;
    public final String signature;
    public final String extra;
    public String message;
    public Integer code;

    public PurchaseVerifyTask(String purchaseData, String signature, String extra) {
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.extra = extra;
    }
    
    @Override
    public Void doInBackground(Void... arg0) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.addUrl("https://main.orders-host.example/truckroutes2/orders/orders_googleplay.php");
        BooleanSettingWriter.addParam("purchase_data", purchaseData, fetcher.params.params);
        BooleanSettingWriter.addParam("signature", signature, fetcher.params.params);
        BooleanSettingWriter.addParam("extra", extra, fetcher.params.params);
        fetcher.connectTimeout = 500;
        fetcher.readTimeout = 5000;
        fetcher.readBody = true;
        
        // Cancellation is checked before and after the network call, so a cancelled task skips
        // both the request and the parsing.
        if (isCancelled()) return null;
        
        if (fetcher.execute()) {
            if (isCancelled()) return null;

            try {
                JSONObject jsonBody = new JSONObject(fetcher.getResponse());
                code = jsonBody.getInt("code");
                message = jsonBody.getString("message");
            } catch (JSONException e) {
                // A body that is not JSON, or that lacks code or message, is reported as code 500
                // with the parser's message.
                code = 500; message = e.getMessage();
            }
        } else {
            // A failed request gives 404 with "Server Error", which the dialog shows as "Server
            // returned: Server Error (404)".
            code = 404; message = "Server Error";
        }
        return null;
    }
    
    @Override
    public void onPostExecute(Void ignored) {
        Integer resultCode = code;
        String resultMessage = message;
        ActivityManageSubscription.RegisterPurchaseTask task = (ActivityManageSubscription.RegisterPurchaseTask) this;
        int codeValue = resultCode;
        // Codes 200 and 202 both consume the purchase; every other code shows the error dialog.
        if (codeValue != 200) {
            if (codeValue != 202) {
                AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(task.activity, false)
                        .setTitle(R.string.managesubscription_subscribe_error)
                        .setMessage(String.format("Server returned: %s (%d)\n\nPlease check your Internet connection and try again by leaving and coming back to the Subscription screen.\nIf the problem persist, please use Request Support.",
                        resultMessage, Integer.valueOf(codeValue))).setNeutralButton("Request Support", new RequestSupportListener(task, codeValue, resultMessage))
                        .setPositiveButton(android.R.string.ok, null).create();
                // Touching outside does not close the dialog. The neutral button passes the same
                // code and message on to the support request.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                try {
                    // For 202, SubscribeResultListener restores the buy button when consumption
                    // ends, and the lines at the end of this method also restore it right away.
                    task.activity.billingHelper.consume(new Purchase("inapp", task.purchaseData, task.signature), new SubscribeResultListener(task));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For 200, the return skips the restore at the end, so the progress stays visible
            // while the purchase is consumed. If building the Purchase throws JSONException,
            // control falls through to that restore.
            try {
                task.activity.billingHelper.consume(new Purchase("inapp", task.purchaseData, task.signature), new SubscriptionCompleteListener(task));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This is reached for error codes, for 202, and for a 200 whose Purchase could not be
        // built. It hides the progress and shows the buy button again.
        task.activity.buyProgress.setVisibility(View.GONE);
        task.activity.buyButton.setVisibility(View.VISIBLE);
    }
}
