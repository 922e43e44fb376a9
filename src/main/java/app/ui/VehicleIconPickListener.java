/*
 * Applies the avatar tapped in the vehicle-icon dialog: the adapter item at that position is an
 * image resource id. It is saved through Vehicle.setAvatar and shown in the activity's avatar
 * view, and then the dialog is dismissed.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityVehicleSettings;

public class VehicleIconPickListener implements DialogInterface.OnClickListener {
  public final ActivityVehicleSettings activity;
  public final ActivityVehicleSettings.avatarAdapter adapter;

  public VehicleIconPickListener(ActivityVehicleSettings activity, ActivityVehicleSettings.avatarAdapter adapter) {
    this.activity = activity;
    this.adapter = adapter;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    int avatar = adapter.getItem(which);
    Vehicle.setAvatar(activity, avatar);
    activity.avatarView.setImageResource(avatar);

    dialog.dismiss();
  }
}
