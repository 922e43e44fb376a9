/*
 * A billing listener used for a 202 reply. Whatever the purchase and result, it hides the purchase
 * progress and shows the buy button again.
 */
package app.ui;

import android.view.View;

import app.billing.BillingHelper;
import app.billing.BillingResult;
import app.billing.Purchase;
import com.albetia.smarttruckroute.ActivityManageSubscription;

public class SubscribeResultListener implements BillingHelper.PurchaseListener {

    public final ActivityManageSubscription.RegisterPurchaseTask holder;

    public SubscribeResultListener(ActivityManageSubscription.RegisterPurchaseTask holder) {
        this.holder = holder;
    }

    @Override
    public void onPurchaseComplete(Purchase request, BillingResult response) {
        holder.activity.buyProgress.setVisibility(View.GONE);
        holder.activity.buyButton.setVisibility(View.VISIBLE);
    }
}
