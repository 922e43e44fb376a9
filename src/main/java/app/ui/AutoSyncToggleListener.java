/*
 * Sets the metric-units preference to match the checkbox, then calls GeocoderClient.showHelp on
 * the settings screen with the same argument 5 on both branches.
 */
package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import app.prefs.GeocoderClient;

/** Checked change listener for the metric units setting. */
public class AutoSyncToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final ActivitySettings settings;
	public AutoSyncToggleListener(ActivitySettings settings) { this.settings = settings; }
	
	/** Sets the units preference. */
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The two branches differ only in the boolean passed to setUseMetric.
		if (isChecked) {
			ApplicationSmartRoute.setUseMetric(true);
			GeocoderClient.showHelp(settings, 5);
		} else {
			ApplicationSmartRoute.setUseMetric(false);
			GeocoderClient.showHelp(settings, 5);
		}
	}
}
