/*
 * Stand-in: the inventory query of the billing stand-in (see BillingHelper). Runs on the
 * caller's worker thread, stores an empty inventory in the helper, ends the async operation and
 * posts the result to the listener through the handler.
 */
package app.billing;

import android.os.Handler;

import java.util.List;

public class QueryInventoryRunnable implements Runnable {
    public final BillingHelper helper;
    public final boolean querySkuDetails;
    public final List<String> skus;
    public final BillingHelper.QueryInventoryFinishedListener listener;
    public final Handler handler;

    public QueryInventoryRunnable(BillingHelper helper, boolean querySkuDetails, List<String> skus,
            BillingHelper.QueryInventoryFinishedListener listener, Handler handler) {
        this.helper = helper;
        this.querySkuDetails = querySkuDetails;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        final QueryInventoryResponse inventory = new QueryInventoryResponse();
        helper.inventory = inventory;
        helper.flagEndAsync();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(0, inventory);
            }
        });
    }
}
