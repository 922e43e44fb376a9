/*
 * Saves the text of alert 0 as ALERTEVERYONE or alert 3 as ALERTUPDATE when the user closes it,
 * with each CRLF turned into "|", then either finishes the activity or dismisses the current alert
 * and shows the next.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityAlerts;

import app.prefs.GeocoderClient;

public class AlertsClickListener implements View.OnClickListener {

	public final ActivityAlerts activity;

	public AlertsClickListener(ActivityAlerts alerts) {
		activity = alerts;
	}

	@Override
	public void onClick(View v) {
		if (activity.alertIndex == 0)
			GeocoderClient.writePref(activity, "ALERTEVERYONE", new Variant(activity.alertTexts[activity.alertIndex].replace("\r\n", "|").trim()));
		if (activity.alertIndex == 3)
			GeocoderClient.writePref(activity, "ALERTUPDATE", new Variant(activity.alertTexts[activity.alertIndex].replace("\r\n", "|").trim()));
		if (activity.finishOnClose)
			activity.finish();
		else {
			activity.dismissAlert();
			activity.showNextAlert();
		}
	}

}
