/*
 * Handles a dialog button press in the new-route activity. It stores zero as the user's
 * registration value and clears the activity's dialogShown flag. The dialog and the button id are
 * not used.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityRouteNew;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class RouteNewDialogListener
implements DialogInterface.OnClickListener {
	public final ActivityRouteNew activity;

	public RouteNewDialogListener(ActivityRouteNew activity) {
		super();
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		ApplicationSmartRoute.setUserRegistered(Integer.valueOf(0));
		// This runs after the registration value is stored, so the flag is cleared only once that
		// write has been made.
		this.activity.dialogShown = false;
	}

}
