/*
 * The neutral button handler of the purchase error dialog. It passes the failing task's purchase
 * JSON, with the server code and message, to the subscription screen's error-email helper.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityManageSubscription;

public class RequestSupportListener implements DialogInterface.OnClickListener {

    public final ActivityManageSubscription.RegisterPurchaseTask holder;
    public final int code;
    public final String message;

    public RequestSupportListener(ActivityManageSubscription.RegisterPurchaseTask holder, int code, String message) {
        this.holder = holder;
        this.code = code;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored; the code and message sent are the ones the dialog showed.
        ActivityManageSubscription.sendPurchaseErrorEmail(holder.activity, holder.purchaseJson,
            code, message);
    }
}
