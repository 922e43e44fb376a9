/*
 * Stores the picked dialog index as the vehicle's hazMat value, clamped to 0..9, so an index of 12
 * is stored as 9. It saves and relabels only when the index differs from the current value, and
 * dismisses the dialog either way.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityVehicleSettings;

public class VehicleClassListener implements DialogInterface.OnClickListener {

  public final ActivityVehicleSettings activity;

  public VehicleClassListener(ActivityVehicleSettings activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (activity.vehicle.hazMat != which) {
      activity.vehicle.hazMat = Math.min(Math.max(0, which), 9);
      activity.vehicle.save(activity);
      activity.hazmatView.setText(activity.hazmatLabel());
    }
    dialog.dismiss();
  }
}
