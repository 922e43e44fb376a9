package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.R;

public class FavoriteIconTwoListener implements View.OnClickListener {
    public final ActivityFavorite activity;

    public FavoriteIconTwoListener(ActivityFavorite activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Puts the same drawable id in the tag so it can be read back later.
        activity.iconButton.setImageResource(R.drawable.poi_0000_0002);
        activity.iconButton.setTag(R.drawable.poi_0000_0002);
        activity.iconLayout.setVisibility(View.GONE);
    }
}
