/*
 * Reacts to the head-up checkbox on the settings screen and keeps the HEADUP preference and the
 * tilt toggle in step with it. Checking the box saves true and enables the tilt toggle at once. A
 * change the user makes by touch to clear the box opens a confirmation dialog first, and only OK
 * saves false and disables the toggle. A change made from code while the button is not pressed is
 * saved directly.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import app.prefs.GeocoderClient;

public class HeadUpCheckListener implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Both colors share one hue; the disabled one has alpha 0x7F, about half opacity, so the tilt
	 * label looks greyed out.
	 */
	private static final int COLOR_ENABLED = 0xFFF79431;
	private static final int COLOR_DISABLED = 0x7FF79431;

	public final ActivitySettings settings;

	public HeadUpCheckListener(ActivitySettings activity) {
		settings = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final CheckedTextView ctvTiltToggle = (CheckedTextView) settings.findViewById(R.id.TiltToggle);
		if (isChecked) {
			GeocoderClient.writePref(settings, "HEADUP", new Variant(true));
			ctvTiltToggle.setEnabled(true);
			ctvTiltToggle.setTextColor(COLOR_ENABLED);
		} else if (buttonView.isPressed()) {
			final AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(settings, true).setTitle(R.string.settings_uncheck_head_up)
					.setMessage(R.string.settings_uncheck_head_up_desc).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							GeocoderClient.writeBoolean(false, settings, "HEADUP");
							ctvTiltToggle.setEnabled(false);
							ctvTiltToggle.setTextColor(COLOR_DISABLED);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Checking the box again here re-enters onCheckedChanged with isChecked
						// true, which saves HEADUP true and re-enables the tilt toggle.
						@Override
						public void onCancel(DialogInterface dialog) {
							((CheckBox) settings.findViewById(R.id.HeadUpToggle)).setChecked(true);
						}
					}).create();
			// With this and setCancelable(false), only the OK button closes the dialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			GeocoderClient.writePref(settings, "HEADUP", new Variant(false));
			ctvTiltToggle.setEnabled(false);
			ctvTiltToggle.setTextColor(COLOR_DISABLED);
		}
	}

}
