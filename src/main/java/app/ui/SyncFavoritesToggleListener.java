/*
 * Reacts to the Drive sync switch in settings. Switching it on does not turn Drive on here: it
 * finishes the activity with the toggle's id as the result code, for the caller to handle.
 * Switching it off turns Drive off at once.
 */
package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class SyncFavoritesToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final ActivitySettings activity;
	
	public SyncFavoritesToggleListener(ActivitySettings activity) {
		this.activity = activity;
	}

    @Override
	public void onCheckedChanged(CompoundButton switchGoogleDrive, boolean checked) {
        if (checked){
            activity.setResult(R.id.SyncFavoritesToggle);
            activity.finish();
        }else {
            ApplicationSmartRoute.setGoogleDrive(false);
        }
	}
}
