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
		// Saves only when the choice differs from the one the dialog opened with. Any tap closes
		// the dialog.
		if (selectedIndex != which) {
			// Index 0 sets firstTypeSelected, and any other index clears it.
			activity.vehicleProfile.firstTypeSelected = which == 0;
			activity.vehicleProfile.save(activity);
			activity.vehicleTypeView.setText(activity.getVehicleTypeText());
		}
		dialog.dismiss();
	}
}
