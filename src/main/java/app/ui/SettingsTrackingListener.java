/*
 * Writes the switch state as the boolean preference under the key TRACKING, through GeocoderClient
 * with the activity as context.
 */
package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;

import app.prefs.GeocoderClient;

/**
 * Stores the tracking setting whenever the switch changes.
 */
public class SettingsTrackingListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivitySettings activity;

    public SettingsTrackingListener(final ActivitySettings activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both branches write the isChecked value itself, so unchecking stores false rather than
        // removing the key.
        if (isChecked) {
            GeocoderClient.writeBoolean(true, activity, "TRACKING");
        } else {
            GeocoderClient.writeBoolean(false, activity, "TRACKING");
        }
    }
}
