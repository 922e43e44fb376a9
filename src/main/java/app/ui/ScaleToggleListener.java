package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;

import app.prefs.BooleanSettingWriter;

public class ScaleToggleListener implements CompoundButton.OnCheckedChangeListener {

	public final ActivitySettings activity;
	
	public ScaleToggleListener(ActivitySettings activity) {
		this.activity = activity;
	}

	/**
	 * Writes the new checked state under "SHOWSCALE" on every change.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			BooleanSettingWriter.writeBoolean(true, activity, "SHOWSCALE");
		}else {
			BooleanSettingWriter.writeBoolean(false, activity, "SHOWSCALE");
		}
	}
	

}
