/*
 * Copies the checkbox state into the auto-reroute setting; the settings activity passed to the
 * constructor is not kept.
 */
package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class SettingsCheckListener2 implements CompoundButton.OnCheckedChangeListener {
  public SettingsCheckListener2(ActivitySettings settings) { }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    if (isChecked) {
      ApplicationSmartRoute.setAutoReroute(true);
    } else {
      ApplicationSmartRoute.setAutoReroute(false);
    }
  }
}
