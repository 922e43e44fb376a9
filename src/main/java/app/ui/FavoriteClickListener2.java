package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.R;

/**
 * Resets the favorite's icon to the default POI icon and hides the icon picker.
 */
public class FavoriteClickListener2 implements View.OnClickListener {

    public final ActivityFavorite activity;

    public FavoriteClickListener2(ActivityFavorite activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.iconButton.setImageResource(R.drawable.poi_0000_0001);
        // The tag holds the same drawable id as the image, so the button's shown icon and its
        // stored value stay in step.
        activity.iconButton.setTag(R.drawable.poi_0000_0001);
        activity.iconLayout.setVisibility(View.GONE);
    }

}
