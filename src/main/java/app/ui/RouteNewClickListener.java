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
	 * Opens the contacts picker; the clicked view is not used.
	 */
	public void onClick(View v) {
		this.activity.openContacts();
	}

}
