/*
 * Dialog button handler that reports success from the subscription activity and then leaves it.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityActivateSubscription;

public class SubscriptionDialogListener
  implements DialogInterface.OnClickListener
{
  public final ActivityActivateSubscription.SubscriptionTask owner;
  public SubscriptionDialogListener(final ActivityActivateSubscription.SubscriptionTask aOwner) {
    this.owner = aOwner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The result is set before the back action, so it is already in place when onBackPressed runs.
    this.owner.activity.setResult(Activity.RESULT_OK);
    this.owner.activity.onBackPressed();
  }
}
