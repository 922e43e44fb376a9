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
        // Hands the activity to applySelection with both remaining arguments null.
        ActivityRouteNew.applySelection(activity, null, null);
    }
}
