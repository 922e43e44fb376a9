/*
 * Click handler for the favorite screen's icon picker: it puts one fixed drawable on the
 * activity's icon button, stores that resource id as the button's tag and hides the icon layout.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.R;

public class FavoriteClickListener implements View.OnClickListener {
	public final ActivityFavorite activity;
	
	public FavoriteClickListener(ActivityFavorite activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.iconButton.setImageResource(R.drawable.poi_0000_0007);
		activity.iconButton.setTag(Integer.valueOf(R.drawable.poi_0000_0007));
		activity.iconLayout.setVisibility(View.GONE);
	}

}
