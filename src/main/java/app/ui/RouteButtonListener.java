package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityRouteNew;

/**
 * Opens the route type dialog of the held activity.
 */
public class RouteButtonListener
  implements View.OnClickListener
{
  public final ActivityRouteNew routeActivity;
  
  public RouteButtonListener(ActivityRouteNew activity)
  {
    routeActivity = activity;
  }
  
  @Override
  public void onClick(View view)
  {
    routeActivity.showRouteTypeDialog();
  }
}
