/*
 * Forwards each click to the activity's startSearch with both arguments null. The listener keeps
 * only the activity reference and holds no other state.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityRouteNew;

public class RouteNewClickListener2 implements View.OnClickListener {
    public final ActivityRouteNew activity;

    public RouteNewClickListener2(ActivityRouteNew arn) {
        this.activity = arn;
    }

    @Override
    public void onClick(View view) {
        // Opens the search screen with no text.
        activity.startSearch(null, null);
    }
}
