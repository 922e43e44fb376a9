/*
 * Takes the index of the item picked in a dialog as the vehicle's trailer count, clamped to 0..3,
 * saves it and updates the trailer label; the dialog is always dismissed.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityVehicleSettings;

public class VehicleSettingsDialogListener implements DialogInterface.OnClickListener {

    public final ActivityVehicleSettings settings;

    public VehicleSettingsDialogListener(ActivityVehicleSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (settings.vehicle.trailers != which) {
            // E.g. which 5 stores 3, and a button code of -1 stores 0.
            settings.vehicle.trailers = Math.min(Math.max(0, which), 3);
            settings.vehicle.save(settings);
            settings.trailerView.setText(settings.trailerLabel());
        }
        dialog.dismiss();
    }
}
