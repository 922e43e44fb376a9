/*
 * Saves a toggle's checked state as the SHOWSCALE boolean setting through
 * GeocoderClient.writeBoolean: true when checked, false when unchecked.
 */
package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;

import app.prefs.GeocoderClient;

public class ScaleToggleListener implements CompoundButton.OnCheckedChangeListener {

	public final ActivitySettings activity;
	
	public ScaleToggleListener(ActivitySettings activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			GeocoderClient.writeBoolean(true, activity, "SHOWSCALE");
		}else {
			GeocoderClient.writeBoolean(false, activity, "SHOWSCALE");
		}
	}
	

}
