package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityFavorite;

/**
 * Finishes the favorite activity when the dialog is canceled.
 */
public class ActivityCancelListener implements DialogInterface.OnCancelListener {
	public final ActivityFavorite favorite;
	public ActivityCancelListener(ActivityFavorite favorite) { this.favorite = favorite; }
	
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog closes the whole favorite screen, not only the dialog.
		favorite.finish();
	}
}
