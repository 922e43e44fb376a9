/*
 * Saves the vehicle's fifth-wheel choice and refreshes its coupling label when the user picks a
 * different entry from the vehicle-type dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityVehicleSettings;

public class VehicleTypeClickListener implements DialogInterface.OnClickListener {
	public final ActivityVehicleSettings activity;
	public final int selectedIndex;

	public VehicleTypeClickListener(ActivityVehicleSettings settings, int which) {
		activity = settings;
		selectedIndex = which;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (selectedIndex != which) {
			// Index 0 sets hasFifthWheel, and any other index clears it.
			activity.vehicle.hasFifthWheel = which == 0;
			activity.vehicle.save(activity);
			activity.couplingView.setText(activity.couplingLabel());
		}
		// The dialog closes on every click, including a repeat of the current choice, which saves
		// nothing.
		dialog.dismiss();
	}
}
