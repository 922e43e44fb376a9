/*
 * Runs when the dialog button is pressed, and the dialog and button id it receives are not used.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.SyncFavoritesIntentService;

/*
 * Starts a favorites sync and closes the activity.
 */
public class FavoriteDialogListener
implements DialogInterface.OnClickListener {
	public final ActivityFavorite favorite;

	public FavoriteDialogListener(ActivityFavorite activity) {
		super();
		this.favorite = activity;
	}

	public void onClick(DialogInterface dialog, int id) {
		// The application context keeps this call independent of the activity that finish() ends
		// next.
		SyncFavoritesIntentService.startSync(
				this.favorite.getApplicationContext());
		this.favorite.finish();
	}
}
