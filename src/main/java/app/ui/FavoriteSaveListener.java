package app.ui;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

/**
 * Handler for the favorite save button.
 * Validates and saves the favorite in a dialog confirm.
 */
public class FavoriteSaveListener implements View.OnClickListener {
	/**
	 * Each click reads the latest edited state of this activity.
	 */
	public final ActivityFavorite favorite;
	public FavoriteSaveListener(ActivityFavorite favorite) { this.favorite = favorite; }
	
	/**
	 * Tests if the favorite can be saved given current conditions.
	 * Creates a confirmation dialog for existing favorites.
	 * 
	 * @param view  Not used.
	 */
	public void onClick(View view) {
		boolean hasChanges = ActivityFavorite.isModified(favorite);
		// A favorite without a label is never saved; the user only sees a toast.
		if (favorite.editedDestination.label == null) {
			ApplicationSmartRoute.showToast(favorite, R.string.favorite_savechanges_emptylabel,
					Toast.LENGTH_SHORT, Gravity.CENTER);
		} else if (favorite.poiId == null) {
			// A new favorite (no poiId yet) is saved directly, without asking.
			ActivityFavorite.saveFavorite(favorite);
		} else if (hasChanges) {
			// An existing favorite with changes is saved only after the user confirms.
			ApplicationSmartRoute.createAlertDialogBuilder(favorite, true)
				.setTitle(R.string.favorite_savechanges)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityFavorite.saveFavorite(favorite);
					}
				})
				.show();
		} else {
			// With nothing to save, the screen takes its default back behaviour.
			ActivityFavorite.superOnBackPressed(favorite);
		}
	}
}
