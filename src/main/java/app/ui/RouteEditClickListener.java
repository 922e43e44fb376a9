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
        // Delegates the click to the activity's static editRoute.
        ActivityRouteNew.editRoute(activity);
    }
}
