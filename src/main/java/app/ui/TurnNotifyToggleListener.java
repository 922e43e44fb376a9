/*
 * Click handler for the upcoming-turn notification checkbox. It flips the checkbox and keeps the
 * NOTIFYUPCOMINGTURN preference in step with the cached notifyUpcomingTurnSetting, which is 1 for
 * on and 0 for off. The activity passed to the constructor is not kept.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivityWear;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

import app.prefs.GeocoderClient;

public class TurnNotifyToggleListener implements View.OnClickListener {

	public TurnNotifyToggleListener(
		final ActivityWear activityWear
	) {
	}
	@Override
	public void onClick(View v) {
		CheckedTextView checkNotifyTurn = (CheckedTextView)v;
		checkNotifyTurn.toggle();
		if (checkNotifyTurn.isChecked()) {
			// The preference is written only when the cached value differs, so a click that leaves
			// the state unchanged writes nothing; unchecking stores false rather than removing the
			// key.
			if (ApplicationSmartRoute.notifyUpcomingTurnSetting != 1) {
				GeocoderClient.writeBoolean(true, ApplicationSmartRoute.appContext, "NOTIFYUPCOMINGTURN");
				ApplicationSmartRoute.notifyUpcomingTurnSetting = 1;
			}
		} else {
			if (ApplicationSmartRoute.notifyUpcomingTurnSetting != 0) {
				GeocoderClient.writeBoolean(false, ApplicationSmartRoute.appContext, "NOTIFYUPCOMINGTURN");
				ApplicationSmartRoute.notifyUpcomingTurnSetting = 0;
			}
		}
	}

}
