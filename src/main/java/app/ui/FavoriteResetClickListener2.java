/*
 * On click, sets the activity's icon button back to one fixed drawable and hides the icon layout.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.R;

public class FavoriteResetClickListener2 implements View.OnClickListener {

    public final ActivityFavorite activity;

    public FavoriteResetClickListener2(ActivityFavorite activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ImageView iconButton = activity.iconButton;
        iconButton.setImageResource(R.drawable.poi_0000_0005);
        // The tag holds the same resource id as the image, so the chosen icon can be read back
        // from the tag.
        iconButton.setTag(R.drawable.poi_0000_0005);

        activity.iconLayout.setVisibility(View.GONE);
    }
}
