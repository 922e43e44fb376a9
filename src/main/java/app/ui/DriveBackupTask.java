/*
 * Backs up the favorites to a Google Drive file, with the network work on a background thread.
 * doInBackground finds the file through the fragment, opens it write-only, writes the exported
 * favorites, commits the contents and then asks Drive to sync. Every step waits with await(), and
 * any failed status or IOException ends in FALSE. The fragment's sync button is disabled in
 * onPreExecute and enabled again in onPostExecute, which also shows a success or failure toast.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.IOException;

public class DriveBackupTask
extends AsyncTask<Void, Void, Boolean> {
	/**
	 * The owning fragment supplies the Drive client, the file id, the favorites store and the sync
	 * button, and the task reads them on both threads.
	 */
	public final FavoritesFragment fragment;

	public DriveBackupTask(FavoritesFragment fragment) {
		super();
		this.fragment = fragment;
	}

	public Boolean doInBackground(Void... params) {
		final DriveFile file = FavoritesFragment.getDriveFileById(
				this.fragment, this.fragment.driveClient, this.fragment.favoritesDriveId);
		// A null file skips every Drive call and yields FALSE.
		if (file != null) {
			final DriveApi.DriveContentsResult contentsResult =
					file.open(this.fragment.driveClient, DriveFile.MODE_WRITE_ONLY, null).await();
			final com.google.android.gms.common.api.Status result = contentsResult.getStatus();
			if (this.fragment.isStatusOk(result)) {
				try {
					// getBytes() uses the platform default charset. The whole export is written in
					// one call before the commit.
					contentsResult.getDriveContents().getOutputStream().write(
							this.fragment.favoritesStore.exportFavorites().getBytes());
					final com.google.android.gms.common.api.Status changeResult =
							contentsResult.getDriveContents().commit(
									this.fragment.driveClient, null).await();
					// Sync is requested only after a good commit status, so a failed commit
					// returns FALSE without syncing.
					if (this.fragment.isStatusOk(changeResult)) {
						// Request a Drive sync once the backup is committed
						Drive.DriveApi.requestSync(this.fragment.driveClient).await();
						return Boolean.TRUE;
					}
				} catch (IOException e) {
					// A write failure is logged and falls through to FALSE.
					e.printStackTrace();
				}
			}
		}
        return Boolean.FALSE;
	}

	@Override
	public void onPostExecute(Boolean result) {
		// A cancelled task leaves the button disabled and shows no toast.
		if (!this.isCancelled()) {
			this.fragment.syncButton.setEnabled(true);
			if (result.booleanValue()) {
				ApplicationSmartRoute.showToast(this.fragment.getActivity(), R.string.favorite_backup_success, Toast.LENGTH_SHORT, Gravity.CENTER);
			} else {
				ApplicationSmartRoute.showToast(this.fragment.getActivity(), R.string.favorite_backup_fail, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}
	}

	@Override
	public void onPreExecute() {
		// The button stays disabled from here until onPostExecute, so the user cannot start a
		// second run meanwhile.
		this.fragment.syncButton.setEnabled(false);
	}
}
