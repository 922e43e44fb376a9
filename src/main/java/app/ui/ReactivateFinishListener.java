/*
 * Dialog button listener that sets RESULT_OK on the activity held by a subscription submit task
 * and then finishes it, so whatever started that activity receives a success result.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityReactivateSubscription;

public class ReactivateFinishListener implements DialogInterface.OnClickListener {

	public final ActivityReactivateSubscription.SubscriptionSubmitTask host;

	public ReactivateFinishListener(final ActivityReactivateSubscription.SubscriptionSubmitTask host) {
		this.host = host;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		this.host.activity.setResult(Activity.RESULT_OK);
		this.host.activity.finish();
	}
}
