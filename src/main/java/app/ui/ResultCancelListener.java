/*
 * When the subscription task's dialog is cancelled, sets the task's activity result to
 * RESULT_CANCELED without finishing the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityActivateSubscription.SubscriptionTask;

public class ResultCancelListener implements DialogInterface.OnCancelListener {
  public final SubscriptionTask host;

  public ResultCancelListener(SubscriptionTask host) {
    this.host = host;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    host.activity.setResult(Activity.RESULT_CANCELED);
  }
}
