/*
 * Toggles the clicked item and stores its new state under the VOICECOMMANDHIDE key. Checked writes
 * true; unchecked removes the key instead of writing false.
 */
package app.ui;

import android.view.View;
import android.widget.CheckedTextView;

import com.albetia.smarttruckroute.ActivitySettings;

import app.prefs.GeocoderClient;

public class VoiceCommandToggleListener implements View.OnClickListener {

    public final ActivitySettings settings;

    public VoiceCommandToggleListener(ActivitySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        CheckedTextView checkedTextView = (CheckedTextView) view;
        // CheckedTextView does not flip its own state on click, so it is toggled here before
        // isChecked is read.
        checkedTextView.toggle();
        boolean checked = checkedTextView.isChecked();
        if(checked) {
            GeocoderClient.writeBoolean(true, settings, "VOICECOMMANDHIDE");
        }
        else {
            GeocoderClient.removePref(settings, "VOICECOMMANDHIDE");
        }
    }
}
