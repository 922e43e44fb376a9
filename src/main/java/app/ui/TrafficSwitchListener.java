package app.ui;

import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import app.prefs.GeocoderClient;

public class TrafficSwitchListener implements CompoundButton.OnCheckedChangeListener {

	public final ActivitySettings settings;

	public TrafficSwitchListener(final ActivitySettings settings) {
		this.settings = settings;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Both branches write the "SHOWTRAFFIC" key, through writePref and writeBoolean. The data-usage
		// toast appears only when the user pressed the switch, not when the checked state is set
		// in code.
		if (isChecked) {
			GeocoderClient.writePref(this.settings, "SHOWTRAFFIC", new Variant(true));
			if (buttonView.isPressed()) {
				ApplicationSmartRoute.showToast(this.settings, R.string.settings_increased_data_usage, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		} else {
			GeocoderClient.writeBoolean(false, this.settings, "SHOWTRAFFIC");
		}
	}
}
