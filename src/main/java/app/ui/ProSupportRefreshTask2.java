/*
 * A timer task that hides the Pro support info panel. The timer calls run on its own thread, so
 * the dismiss call is posted to the activity's handler and runs on that handler's thread.
 */
package app.ui;

import com.albetia.smarttruckroute.ActivityRouteViewProSupport;

import java.util.TimerTask;

public class ProSupportRefreshTask2 extends TimerTask {
    
    public final ActivityRouteViewProSupport activity;

    public ProSupportRefreshTask2(ActivityRouteViewProSupport activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.post(new Runnable() {

            @Override
            public void run() {
                ActivityRouteViewProSupport.dismissInfoPanel(activity, true);
            }});
    }
}
