/*
 * Stores the satellite-view switch as the SHOWSATELLITE preference: checking it writes true and
 * unchecking it removes the key, so an absent key means off.
 */
package app.ui;

import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import app.prefs.GeocoderClient;

public class SatelliteToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final ActivitySettings settings;
	
	public SatelliteToggleListener(final ActivitySettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			GeocoderClient.writePref(settings, "SHOWSATELLITE", new Variant(true));
			// isPressed() is true only for a user tap, so setting the switch from code doesn't
			// show the data-usage toast.
			if (buttonView.isPressed()) {
				ApplicationSmartRoute.showToast(settings, R.string.settings_increased_data_usage, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		} else {
			GeocoderClient.removePref(settings, "SHOWSATELLITE");
		}
	}

}
