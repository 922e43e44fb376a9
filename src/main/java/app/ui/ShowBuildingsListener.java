/*
 * Each time the switch changes, its new checked state is written as the SHOWBUILDINGS boolean
 * through GeocoderClient, with the settings activity passed along.
 */
package app.ui;

import android.widget.CompoundButton;

import app.prefs.GeocoderClient;

import com.albetia.smarttruckroute.ActivitySettings;

public class ShowBuildingsListener implements CompoundButton.OnCheckedChangeListener {

  public final ActivitySettings settings;

  public ShowBuildingsListener(
      ActivitySettings settings
  ) {
    this.settings = settings;
  }

  @Override
  public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
    if (isChecked) GeocoderClient.writeBoolean(true, settings, "SHOWBUILDINGS");
    else GeocoderClient.writeBoolean(false, settings, "SHOWBUILDINGS");
  }
}
