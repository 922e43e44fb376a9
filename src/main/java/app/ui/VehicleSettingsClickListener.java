/*
 * Applies a value typed into a two-field dialog to one vehicle setting, chosen by the selector
 * view id given at construction. It parses the feet or whole-unit field and the inches or fraction
 * field, writes the matching property on the activity's vehicle, refreshes that setting's label
 * and saves the vehicle. It then hides the soft keyboard and, after a height change only, shows a
 * warning when the vehicle is too tall.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.albetia.smarttruckroute.ActivityVehicleSettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.util.Locale;

public class VehicleSettingsClickListener
  implements DialogInterface.OnClickListener
{
  public final EditText feetInput;
  public final EditText inchesInput;
  public final ActivityVehicleSettings activity;
  /**
   * View id of the setting being edited; it selects the branch taken in onClick.
   */
  public final int selectorId;

  public VehicleSettingsClickListener(ActivityVehicleSettings activityVehicleSettings, EditText axleSelectorFeet, EditText axleSelectorInches, int vehicleAxleselector)
  {
    this.activity = activityVehicleSettings;
    this.feetInput = axleSelectorFeet;
    this.inchesInput = axleSelectorInches;
    this.selectorId = vehicleAxleselector;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // An empty or non-numeric field leaves its value at 0, so a blank inches field means whole
    // feet or metres.
    int majorValue = 0;
    int minorValue = 0;
      try {
         majorValue = Integer.parseInt(feetInput.getText().toString());
      }
      catch (final NumberFormatException exc)  {
         exc.printStackTrace();
      }
      try {
         minorValue = Integer.parseInt(inchesInput.getText().toString());
      }
      catch (final NumberFormatException exc)  {
         exc.printStackTrace();
      }

      switch (selectorId)
      {
         case R.id.VehicleAxleSelector:
            // axle count is kept between 2 and 33
            activity.vehicle.axles = Math.min(Math.max(2, majorValue), 33);
            activity.axleView.setText(
              String.format( Locale.getDefault(),"%d",activity.vehicle.axles));
            break;

         // Uses only the whole-number field. The label shows weightKg or weight with one decimal,
         // depending on vehicle.isMetric.
         case R.id.VehicleWeightSelector:
            activity.vehicle.setWeight((double)majorValue);
            activity.weightView.setText(
              activity.vehicle.formatValue(activity.vehicle.isMetric
                       ? activity.vehicle.weightKg
                       : activity.vehicle.weight, 1));

            break;

         // Uses only the whole-number field; the speed in the other unit is left unchanged.
         case R.id.VehicleMaxSpeedSelector:
            // Speed is stored in the unit chosen by vehicle.isMetric.
            if (activity.vehicle.isMetric) {
               activity.vehicle.maxSpeedKmh = majorValue;
            } else {
               activity.vehicle.maxSpeedMph = majorValue;
            }
            activity.maxSpeedView.setText(activity.maxSpeedLabel());
            break;

         case R.id.VehicleHeightSelector:
            // Chosen by activity.useMetric, while the display below uses vehicle.isMetric. Metric 4
            // and 15 gives 415; imperial 13 ft 6 in gives 162.
            if (activity.useMetric) {
               activity.vehicle.setHeight(majorValue * 100 + minorValue);
            } else {
               activity.vehicle.setHeight(majorValue * 12 + minorValue);
            }
            activity.heightView.setText(
              activity.vehicle.formatValue(activity.vehicle.isMetric
                       ? activity.vehicle.heightCm
                       : activity.vehicle.height, 0));
            break;
         // Follows the same rule as height: imperial 8 ft 6 in gives 102, and metric 2 and 55
         // gives 255.
         case R.id.VehicleWidthSelector:
            if (activity.useMetric) {
               activity.vehicle.setWidth(majorValue * 100 + minorValue);
            } else {
               activity.vehicle.setWidth(majorValue * 12 + minorValue);
            }
            activity.widthView.setText(
              activity.vehicle.formatValue(activity.vehicle.isMetric
                       ? activity.vehicle.widthCm
                       : activity.vehicle.width, 0));
            break;
         // Follows the same rule again: imperial 53 ft 0 in gives 636.
         case R.id.VehicleLengthSelector:
            if (activity.useMetric) {
               activity.vehicle.setLength(majorValue * 100 + minorValue);
            } else {
               activity.vehicle.setLength(majorValue * 12 + minorValue);
            }
            activity.lengthView.setText(
              activity.vehicle.formatValue(activity.vehicle.isMetric
                 ? activity.vehicle.lengthCm
                 : activity.vehicle.length, 0));
            break;
      }

    // Saves on every click, even when selectorId matched no case.
    activity.vehicle.save(activity);

    // hide the keyboard
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Both fields' windows are asked to hide the keyboard, so it closes whichever field was in
    // use.
    imm.hideSoftInputFromWindow(feetInput.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(inchesInput.getWindowToken(), 0);

    // The warning appears only after a height edit and only when isTooTall is true. It shows the
    // metric or imperial message according to vehicle.isMetric.
    if ((selectorId == R.id.VehicleHeightSelector) && activity.vehicle.isTooTall()) {
      AlertDialog alert = ApplicationSmartRoute.createAlertDialogBuilder(activity,false)
      .setTitle(R.string.routenew_heightwarning_title)
      .setCancelable(false)
      .setMessage(activity.vehicle.isMetric?R.string.routenew_heightwarning_metric:R.string.routenew_heightwarning)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      })
      .create();
      // With setCancelable(false) and outside touches ignored, the OK button is the only way to
      // close the warning. Its listener adds nothing beyond the dialog's own dismissal.
      alert.setCanceledOnTouchOutside(false);
      alert.show();
    }
  }
}
