package app.ui;

import android.content.Intent;
import android.view.View;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.ActivitySelectFavorite;

/**
 * Handler for the Lat/Lng selection button.
 * Launches the favorite coordinate selection window.
 */
public class FavoriteSelectListener implements View.OnClickListener {

	public final ActivityFavorite favorite;
	
	public FavoriteSelectListener(ActivityFavorite favorite) {
		this.favorite = favorite;
	}
	
	/**
	 * Launches the ActivitySelectFavorite window with the current coordinates of the proposed
	 * favorite.
	 */
	public void onClick(View view) {
		Intent launchSelect = new Intent(favorite, ActivitySelectFavorite.class);
		// The button texts must hold plain decimal numbers, or parseDouble throws and nothing
		// launches.
		double lat = Double.parseDouble(favorite.latButton.getText().toString().trim());
		double lng = Double.parseDouble(favorite.lonButton.getText().toString().trim());
		launchSelect.putExtra("lat", lat);
		launchSelect.putExtra("lng", lng);
		// The current point is sent both as the start and as the original position.
		launchSelect.putExtra("orig_lat", lat);
		launchSelect.putExtra("orig_lng", lng);
		// The result returns to this activity under request code 61440.
		favorite.startActivityForResult(launchSelect, 61440);
	}
}
