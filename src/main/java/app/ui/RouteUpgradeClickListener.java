/*
 * On click, an activity opened from the map goes on to the pro support route screen and closes
 * itself; otherwise the click acts like the back key.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.albetia.smarttruckroute.ActivityRouteNew;
import com.albetia.smarttruckroute.ActivityRouteViewProSupport;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class RouteUpgradeClickListener implements View.OnClickListener {

    public final ActivityRouteNew activity;

    public RouteUpgradeClickListener(ActivityRouteNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ActivityRouteNew activity = this.activity;
        boolean hasProSupport = activity.fromMap;
        if(hasProSupport)
        {
            Intent intent = new Intent(ApplicationSmartRoute.appContext, ActivityRouteViewProSupport.class);
            activity.startActivity(intent);
            // Finishing takes this screen off the back stack, so pressing back on the support
            // screen does not return here.
            this.activity.finish();
        }
        else
        {
            activity.onBackPressed();
        }
    }
}
