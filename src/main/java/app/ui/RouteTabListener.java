/*
 * Tab-change listener for ActivityRouteNew that maps the tab tags "1", "2" and "3" to pages 0, 1
 * and 2 of destPager. Any other tag leaves the pager where it is.
 */
package app.ui;

import android.widget.TabHost;

import com.albetia.smarttruckroute.ActivityRouteNew;

public class RouteTabListener implements TabHost.OnTabChangeListener
{
    public final ActivityRouteNew activity;

    public RouteTabListener(ActivityRouteNew activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tag)
    {
        // 3 is the no-match value and falls to the default branch, which does nothing.
        byte modifier = 3;
        if (tag.equals("1"))
            modifier = 0;
        else if (tag.equals("2"))
            modifier = 1;
        else if (tag.equals("3"))
            modifier = 2;

        switch (modifier) {
            case 0:
                activity.destPager.setCurrentItem(0);
                break;
            case 1:
                activity.destPager.setCurrentItem(1);
                break;
            case 2:
                activity.destPager.setCurrentItem(2);
                break;
            default:
                break;
        }
    }
}
