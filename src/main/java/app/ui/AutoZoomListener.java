/*
 * Reacts to the auto-zoom switch. It stores the new state under the AUTOZOOM preference and
 * enables or disables the HigherZoomToggle view to match, with a different text color for each
 * state.
 */
package app.ui;

import android.widget.CheckedTextView;
import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.R;

import app.prefs.GeocoderClient;

public class AutoZoomListener implements CompoundButton.OnCheckedChangeListener
{
    public final ActivitySettings activity;

    public AutoZoomListener(ActivitySettings activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        CheckedTextView toggle = (CheckedTextView) this.activity.findViewById(R.id.HigherZoomToggle);
        if (checked)
        {
			GeocoderClient.writePref(activity, "AUTOZOOM", new Variant(true));
            toggle.setEnabled(true);
            toggle.setTextColor(-551887);
            return;
        }

		// Reached only when unchecked, because the checked branch returns early.
		GeocoderClient.writePref(activity, "AUTOZOOM", new Variant(false));
        toggle.setEnabled(false);
        toggle.setTextColor(2146931761);
    }
}
