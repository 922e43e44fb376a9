/*
 * Responds to clicks on a CheckedTextView for the border-crossing notification setting: each click
 * flips the view, then writes the new state under the "NOTIFYBORDERCROSSING" key and mirrors it as
 * 1 or 0 in a static field of ApplicationSmartRoute.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivityWear;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

import app.prefs.GeocoderClient;

public class BorderCrossingToggleListener implements View.OnClickListener {

	public BorderCrossingToggleListener(final ActivityWear activity) {
	}

	@Override
	public void onClick(final View view) {
		final CheckedTextView borderCheckedTextView = (CheckedTextView) view;
		// Toggling first means the branch below acts on the state this click produced, not the
		// state shown before the click.
		borderCheckedTextView.toggle();
		if (borderCheckedTextView.isChecked()) {
			// Persist and cache the enabled state only when it changes.
			if (ApplicationSmartRoute.notifyBorderCrossingSetting != 1) {
				GeocoderClient.writeBoolean(true, ApplicationSmartRoute.appContext, "NOTIFYBORDERCROSSING");
				ApplicationSmartRoute.notifyBorderCrossingSetting = 1;
			}
		} else {
			// Persist and cache the disabled state only when it changes.
			if (ApplicationSmartRoute.notifyBorderCrossingSetting != 0) {
				GeocoderClient.writeBoolean(false, ApplicationSmartRoute.appContext, "NOTIFYBORDERCROSSING");
				ApplicationSmartRoute.notifyBorderCrossingSetting = 0;
			}
		}
	}
}
