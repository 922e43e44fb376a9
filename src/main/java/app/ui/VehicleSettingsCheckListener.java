/*
 * A switch listener on the vehicle settings screen. It stores the metric-units choice for the
 * whole app, then copies the stored value back into the activity and redraws its views.
 */
package app.ui;

import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivityVehicleSettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class VehicleSettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    
    public final ActivityVehicleSettings settings;

    public VehicleSettingsCheckListener(ActivityVehicleSettings settings) {
        this.settings = settings;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checked state goes straight to setUseMetric. The activity's field below is then read
        // back from the application rather than taken from isChecked, so refreshViews(false) draws
        // from the stored setting.
        if (isChecked) {
            ApplicationSmartRoute.setUseMetric(true);
        } else {
            ApplicationSmartRoute.setUseMetric(false);
        }
        
        // update view with new settings
        settings.useMetric = ApplicationSmartRoute.isUseMetric();
        settings.refreshViews(false);
    }
}
