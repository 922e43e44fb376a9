/*
 * Handles clicks on the auto-zoom option in settings. It flips the checked state of the clicked
 * view and saves the new state as the AUTOZOOMHIGHER preference through GeocoderClient, using the
 * settings activity.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivitySettings;

import app.prefs.GeocoderClient;

public class AutoZoomClickListener implements View.OnClickListener {
    
    public final ActivitySettings settings;

    public AutoZoomClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be a CheckedTextView or this cast fails; such a view does not
        // toggle itself on click, so the toggle below is needed.
        CheckedTextView autoZoomButton = (CheckedTextView) view;
        autoZoomButton.toggle();
        if (autoZoomButton.isChecked()) {
            GeocoderClient.writeBoolean(true, settings, "AUTOZOOMHIGHER");
        } else {
            GeocoderClient.writeBoolean(false, settings, "AUTOZOOMHIGHER");
        }
    }
}
