/*
 * Checkbox listener on the settings screen: on each change it opens a PoiStore, writes a zoom
 * value and closes the store again.
 */
package app.ui;

import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final ActivitySettings activity;
	
	public SettingsCheckListener(ActivitySettings activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		PoiStore poiStore = new PoiStore(ApplicationSmartRoute.appContext);
		if (isChecked) {
			// Checked passes 10 and unchecked passes -1 as the second argument, with the same
			// first argument both times.
			poiStore.setZoom(10000000, 10);
			// isPressed is true only when the user's touch caused the change, so a state set from
			// code shows no toast.
			if (compoundButton.isPressed()) {
				ApplicationSmartRoute.showToast(activity, R.string.settings_increased_data_usage, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}
		else {
			poiStore.setZoom(10000000, -1);
		}
		poiStore.close();
	}

}
