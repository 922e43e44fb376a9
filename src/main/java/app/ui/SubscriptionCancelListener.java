/*
 * Cancel listener for a dialog owned by a subscription submit task. Cancelling sets the task's
 * activity result to RESULT_CANCELED without finishing the activity here.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityReactivateSubscription;

public class SubscriptionCancelListener implements DialogInterface.OnCancelListener {
	public final ActivityReactivateSubscription.SubscriptionSubmitTask owner;
	
	public SubscriptionCancelListener(ActivityReactivateSubscription.SubscriptionSubmitTask owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		owner.activity.setResult(Activity.RESULT_CANCELED);
	}

}
