/*
 * Restores the favorites from a Google Drive file on a background thread. doInBackground finds the
 * file through the fragment and opens it read-only. It reads the whole text, hands it to the
 * favorites store's importFavorites and discards the opened contents whatever the outcome.
 * onPreExecute disables the sync button and onPostExecute enables it again, then shows a success
 * or failure toast.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DriveRestoreTask
extends AsyncTask<Void, Void, Boolean> {
	public final FavoritesFragment fragment;

	public DriveRestoreTask(FavoritesFragment fragment) {
		super();
		this.fragment = fragment;
	}

	public Boolean doInBackground(Void... params) {
		final DriveFile file = FavoritesFragment.getDriveFileById(
				this.fragment, this.fragment.driveClient, this.fragment.favoritesDriveId);
		// With no file found, nothing is opened and the result is FALSE.
		if (file != null) {
			final DriveApi.DriveContentsResult contentsResult = file.open(
					this.fragment.driveClient, DriveFile.MODE_READ_ONLY, null).await();
			final com.google.android.gms.common.api.Status result = contentsResult.getStatus();
			if (this.fragment.isStatusOk(result)) {
				// InputStreamReader without a charset decodes with the platform default.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(
						contentsResult.getDriveContents().getInputStream()));
				final StringBuilder builder = new StringBuilder();
				try {
					String line;
					// readLine drops line breaks, so a file holding "a\nb" is passed on as "ab".
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					// The result follows importFavorites: if it returns false, the task reports
					// failure even though the read worked.
					if (this.fragment.favoritesStore.importFavorites(
							builder.toString())) {
						return Boolean.TRUE;
					}
				} catch (IOException e) {
					// A read failure is logged and the task returns FALSE after the finally block
					// runs.
					e.printStackTrace();
				} finally {
					// The finally block runs on success, on failure and on early return, so the
					// opened contents are always discarded once reading has started.
					contentsResult.getDriveContents().discard(
							this.fragment.driveClient);
				}
			}
		}
        return Boolean.FALSE;
	}

	@Override
	public void onPostExecute(Boolean result) {
		if (!this.isCancelled()) {
			this.fragment.syncButton.setEnabled(true);
			if (result.booleanValue()) {
		        // The favorites cursor is closed only after a successful import, before the
		        // success toast.
		        FavoritesFragment.closeFavoriteCursor(this.fragment, null);
				ApplicationSmartRoute.showToast(this.fragment.getActivity(), R.string.favorite_restore_success, Toast.LENGTH_SHORT, Gravity.CENTER);
			} else {
				ApplicationSmartRoute.showToast(this.fragment.getActivity(), R.string.favorite_restore_fail, Toast.LENGTH_SHORT, Gravity.CENTER);
			}	
		}
	}

	@Override
	public void onPreExecute() {
		this.fragment.syncButton.setEnabled(false);
	}
}
