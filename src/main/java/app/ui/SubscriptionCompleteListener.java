/*
 * Ends a purchase flow for the activity of the owning registration task. It hides the buy
 * progress, shows the buy button again and shows a completion toast, then waits two seconds before
 * setting the result and finishing the activity.
 */
package app.ui;

import com.albetia.smarttruckroute.ActivityManageSubscription;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import app.billing.BillingHelper;
import app.billing.BillingResult;
import app.billing.Purchase;

public class SubscriptionCompleteListener
  implements BillingHelper.PurchaseListener
{
  public final ActivityManageSubscription.RegisterPurchaseTask owner;
  
  public SubscriptionCompleteListener(ActivityManageSubscription.RegisterPurchaseTask paramRegisterPurchaseTask)
  {
    owner = paramRegisterPurchaseTask;
  }
  
  @Override
  public void onPurchaseComplete(Purchase paramPurchase, BillingResult paramBillingResult)
  {
    // 8 and 0 are View.GONE and View.VISIBLE; in the toast, 1 and 17 are Toast.LENGTH_LONG and
    // Gravity.CENTER, and -1 below is RESULT_OK.
    owner.activity.buyProgress.setVisibility(8);
    owner.activity.buyButton.setVisibility(0);
    ApplicationSmartRoute.showToast(null, R.string.managesubscription_complete, 1, 17);
    try
    {
      Thread.sleep(2000L);
    }
    catch (InterruptedException localInterruptedException)
    {
      localInterruptedException.printStackTrace();
    }
    owner.activity.setResult(-1);
    owner.activity.finish();
  }
}
