/*
 * Saves the checkbox state under the "DISABLESCROLLINGINSTR" key through
 * GeocoderClient.writeBoolean, passing the settings activity along with the key.
 */
package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;

import app.prefs.GeocoderClient;

/*
 * Stores the "disable scrolling instructions" setting.
 */
public class SettingsScrollListener
implements CompoundButton.OnCheckedChangeListener {
	public final ActivitySettings settings;

	public SettingsScrollListener(ActivitySettings settings) {
		super();
		this.settings = settings;
	}

	public void onCheckedChanged(CompoundButton button, boolean value) {
		// Both branches write the new checked state, so the stored value always matches the
		// checkbox after a change.
		if (value) {
			GeocoderClient.writeBoolean(true, this.settings, "DISABLESCROLLINGINSTR");
		} else {
			GeocoderClient.writeBoolean(false, this.settings, "DISABLESCROLLINGINSTR");
		}
	}

}
