/*
 * On each change of the toggle, writes its new checked state, true or false, as the GPSQUICKLOCK
 * boolean through GeocoderClient, passing the settings activity along.
 */
package app.ui;

import android.widget.CompoundButton;

import app.prefs.GeocoderClient;
import com.albetia.smarttruckroute.ActivitySettings;

public class GpsQuickLockListener implements CompoundButton.OnCheckedChangeListener {

    public final ActivitySettings settings;

    public GpsQuickLockListener(ActivitySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            GeocoderClient.writeBoolean(true, settings, "GPSQUICKLOCK");
        } else {
            GeocoderClient.writeBoolean(false, settings, "GPSQUICKLOCK");
        }
    }
}
