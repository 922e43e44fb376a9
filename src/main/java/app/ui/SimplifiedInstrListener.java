/*
 * Stores every change of the switch immediately as the boolean setting "SIMPLIFIEDINSTR" through
 * GeocoderClient.writeBoolean, passing the settings activity along.
 */
package app.ui;

import android.widget.CompoundButton;

import app.prefs.GeocoderClient;

import com.albetia.smarttruckroute.ActivitySettings;

/**
 * Stores the "simplified instructions" switch state.
 */
public class SimplifiedInstrListener implements CompoundButton.OnCheckedChangeListener {

    public final ActivitySettings settings;

    public SimplifiedInstrListener(ActivitySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GeocoderClient.writeBoolean(isChecked, settings, "SIMPLIFIEDINSTR");
    }

}
