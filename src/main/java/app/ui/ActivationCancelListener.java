/*
 * Cancels the pending activation for the activity held by the given task when the dialog button is
 * pressed, then finishes that activity with RESULT_CANCELED so its caller sees the cancellation.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityActivateSubscription;

/**
 * Handles activation cancellations.
 */
public class ActivationCancelListener implements DialogInterface.OnClickListener {

  public final ActivityActivateSubscription.SubscriptionTask activity;

  public ActivationCancelListener(ActivityActivateSubscription.SubscriptionTask activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dlg, int which) {

    ActivityActivateSubscription.cancelActivation(activity
        .activity);

    // The result has to be set before finish for the caller to receive it.
    activity.activity.setResult(Activity.RESULT_CANCELED);
    activity.activity.finish();
  }
}
