/*
 * Resets a favorite's icon button to a fixed default drawable, keeps that resource id in the
 * button's tag, and hides the icon layout.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.R;

public class FavoriteResetClickListener implements View.OnClickListener {
  public final ActivityFavorite activity;

  public FavoriteResetClickListener(ActivityFavorite activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.iconButton.setImageResource(R.drawable.poi_0000_0008);
    // The tag carries the same id as the image, so the chosen icon can be read back from the
    // button.
    activity.iconButton.setTag(R.drawable.poi_0000_0008);
    activity.iconLayout.setVisibility(View.GONE);
  }
}
