package app.ui;

import android.content.DialogInterface;

public class SyncTriggerListener implements DialogInterface.OnClickListener {
	public final FavoritesFragment host;
	public SyncTriggerListener(FavoritesFragment host) { this.host = host; }
	
	/**
	 * Starts the task restoring the favorites.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Each click starts a new restore task; none is kept for cancelling.
		new RestoreFavoritesTask(host).execute(new Void[0]);
	}
}
