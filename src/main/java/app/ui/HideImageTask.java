/*
 * Timer task that hides the GPS indicator image on the route view screen.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.albetia.smarttruckroute.ActivityRouteViewProSupport;

import java.util.TimerTask;

public class HideImageTask
  extends TimerTask
{
  public final ActivityRouteViewProSupport activity;
  public HideImageTask(final ActivityRouteViewProSupport aActivity)
  {
    super();
    this.activity = aActivity;
  }

  @Override
  public void run()
  {
    // The timer fires on a background thread, so the visibility change is posted through the
    // content view to run on the UI thread.
    activity.contentView.post(new Runnable()
    {
      @Override
      public void run()
      {
        ImageView imageView = activity.gpsIndicatorView;
        // Does nothing when the indicator view is not present.
        if (imageView != null) {
          imageView.setVisibility( View.GONE);
        }
      }
    });
  }
}
