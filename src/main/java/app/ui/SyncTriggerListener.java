package app.ui;

import android.content.DialogInterface;

public class SyncTriggerListener implements DialogInterface.OnClickListener {
	public final FavoritesFragment host;
	public SyncTriggerListener(FavoritesFragment host) { this.host = host; }
	
	/**
	 * Starts the task that writes the changed favorites to Drive.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Each click starts a new backup task; none is kept for cancelling.
		new DriveBackupTask(host).execute(new Void[0]);
	}
}
