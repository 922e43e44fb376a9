/*
 * Toggles the tapped CheckedTextView and passes its new checked state to
 * ApplicationSmartRoute.setCycleNavPanel with true as the second argument; the settings activity
 * is not kept.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class SettingsToggleListener implements View.OnClickListener {
	public SettingsToggleListener(ActivitySettings settings) { }
	
	public void onClick(View v) {
		CheckedTextView view = (CheckedTextView) v;
		view.toggle();
		if (view.isChecked()) {
			ApplicationSmartRoute.setCycleNavPanel(true, true);
		} else {
			ApplicationSmartRoute.setCycleNavPanel(false, true);
		}
	}
}
