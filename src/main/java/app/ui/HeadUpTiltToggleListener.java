/*
 * Click handler for the head-up tilt row in settings: it flips the checkbox and stores the new
 * state as the HEADUPTILT boolean preference.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivitySettings;

import app.prefs.GeocoderClient;

public class HeadUpTiltToggleListener implements View.OnClickListener {
	public final ActivitySettings settings;
	
	public HeadUpTiltToggleListener(final ActivitySettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void onClick(View v) {
		CheckedTextView tiltToggle = (CheckedTextView)v;
		// CheckedTextView does not toggle itself on click, so the state is flipped here before it
		// is read back.
		tiltToggle.toggle();
		if (tiltToggle.isChecked()) {
			GeocoderClient.writeBoolean(true, settings, "HEADUPTILT");
		} else {
			GeocoderClient.writeBoolean(false, settings, "HEADUPTILT");
		}
	}
	
}
