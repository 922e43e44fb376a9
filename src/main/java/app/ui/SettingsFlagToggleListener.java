package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

/** Click listener to toggle boolean settings in the preferences. */
public class SettingsFlagToggleListener implements View.OnClickListener {
	public SettingsFlagToggleListener(ActivitySettings settings) { }
	
	/** Toggles boolean settings in the preferences. */
	public void onClick(View v) {
		// The clicked view must be a CheckedTextView, or the cast throws.
		CheckedTextView view = (CheckedTextView) v;
		// Toggle first so isChecked reports the new state, stored with the second flag false,
		// unlike SettingsToggleListener.
		view.toggle();
		if (view.isChecked()) {
			ApplicationSmartRoute.setCycleNavPanel(true, false);
		} else {
			ApplicationSmartRoute.setCycleNavPanel(false, false);
		}
	}
}
