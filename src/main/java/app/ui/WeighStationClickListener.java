/*
 * Toggles a checked text view for weigh-station notifications. It writes the new state both to the
 * stored "NOTIFYWEIGHSTATION" boolean and to the in-memory ApplicationSmartRoute setting, as 1 or
 * 0. The constructor ignores its activity argument.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivityWear;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

import app.prefs.GeocoderClient;

public class WeighStationClickListener implements View.OnClickListener {
    public WeighStationClickListener(ActivityWear activity) {
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be a CheckedTextView, or the cast throws.
        CheckedTextView checkedTextView = (CheckedTextView) v;
        checkedTextView.toggle();
        if (checkedTextView.isChecked()) {
            // The stored value is written only when the in-memory setting differs, so repeated
            // clicks into the same state cause no redundant write.
            if (ApplicationSmartRoute.notifyWeighStationSetting != 1) {
                GeocoderClient.writeBoolean(true, ApplicationSmartRoute.appContext, "NOTIFYWEIGHSTATION");
                ApplicationSmartRoute.notifyWeighStationSetting = 1;
            }
        } else if (ApplicationSmartRoute.notifyWeighStationSetting != 0) {
            GeocoderClient.writeBoolean(false, ApplicationSmartRoute.appContext, "NOTIFYWEIGHSTATION");
            ApplicationSmartRoute.notifyWeighStationSetting = 0;
        }
    }
}
