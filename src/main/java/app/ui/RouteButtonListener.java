package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityRouteNew;

/**
 * Forwards clicks to ActivityRouteNew.handleRouteButtonClick with the held activity.
 */
public class RouteButtonListener
  implements View.OnClickListener
{
  public final ActivityRouteNew routeActivity;
  
  public RouteButtonListener(ActivityRouteNew paramActivityRouteNew)
  {
    routeActivity = paramActivityRouteNew;
  }
  
  @Override
  public void onClick(View paramView)
  {
    ActivityRouteNew.handleRouteButtonClick(routeActivity);
  }
}
