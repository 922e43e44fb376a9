/*
 * Clears the settings activity's registering flag when the dialog button it is attached to is
 * pressed. The dialog itself is left alone here.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivitySettings;

public class SettingsDialogCancelListener implements DialogInterface.OnClickListener {
	public final ActivitySettings activity;
		
	public SettingsDialogCancelListener(ActivitySettings settings){
		this.activity = settings;
	}

    @Override
	public void onClick(DialogInterface dialog, int which) {
        activity.registering = false;
	}
}
