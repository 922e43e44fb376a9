package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityRouteNew;

public class RouteNewClickListener
implements View.OnClickListener {
	public final ActivityRouteNew activity;

	public RouteNewClickListener(ActivityRouteNew activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Delegates to the activity's static handler; the clicked view is not used.
	 */
	public void onClick(View v) {
		ActivityRouteNew.handleClick(this.activity);
	}

}
