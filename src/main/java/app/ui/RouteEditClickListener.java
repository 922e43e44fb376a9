/*
 * Forwards each click to the activity's showRouteConfigDialog and holds no state beyond the
 * activity reference.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityRouteNew;

public class RouteEditClickListener implements View.OnClickListener {
    public final ActivityRouteNew activity;

    public RouteEditClickListener(ActivityRouteNew arn) {
        this.activity = arn;
    }

    @Override
    public void onClick(View view) {
        // Opens the toll setting dialog.
        activity.showRouteConfigDialog();
    }
}
