/*
 * Click handler that resets the favorite screen's icon button to the default POI image, stores
 * that same resource id as the button's tag, and hides the icon layout.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.R;

public class ClearFavoriteListener implements View.OnClickListener
{
    public final ActivityFavorite activity;

    public ClearFavoriteListener(ActivityFavorite activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.iconButton.setImageResource(R.drawable.poi_0000_0006);
        activity.iconButton.setTag(Integer.valueOf(R.drawable.poi_0000_0006));
        activity.iconLayout.setVisibility(View.GONE);
    }
}
