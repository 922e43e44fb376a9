/*
 * Dialog button listener that discards the submit task it is given; a click runs no code of its
 * own.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityReactivateSubscription;

public class ReactivateCancelListener2 implements DialogInterface.OnClickListener {
	public ReactivateCancelListener2(ActivityReactivateSubscription.SubscriptionSubmitTask task) { }

	public void onClick(DialogInterface dialog, int which) {
		/* Ignored */
	}
}
