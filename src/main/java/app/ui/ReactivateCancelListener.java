/*
 * Dialog button handler that opens a support email for the task's activity, then finishes that
 * activity with RESULT_CANCELED.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityReactivateSubscription;

public class ReactivateCancelListener implements DialogInterface.OnClickListener {
  public final ActivityReactivateSubscription.SubscriptionSubmitTask owner;

  public ReactivateCancelListener(ActivityReactivateSubscription.SubscriptionSubmitTask owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    // The email is composed before finish, while the activity is still running.
    ActivityReactivateSubscription.composeSupportEmail(owner.activity);
    owner.activity.setResult(Activity.RESULT_CANCELED);
    owner.activity.finish();
  }
}
