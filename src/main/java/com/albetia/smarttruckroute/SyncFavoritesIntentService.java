/*
 * Pushes the exported favorites to an existing Google Drive file on the IntentService worker
 * thread. startSync queues an intent, and onHandleIntent connects a GoogleApiClient synchronously
 * with the Drive file scope. It then opens the file whose encoded DriveId was stored under
 * "DRIVEFAVORITES" and replaces its contents with DestinationStore.exportFavorites. The write
 * happens only if that file is not trashed, not a folder and not in the app folder; otherwise the
 * run ends without changes. After a successful connect, the client is disconnected in the finally
 * block.
 */
package com.albetia.smarttruckroute;

import app.prefs.GeocoderClient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ui.DestinationStore;
import app.ui.Variant;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SyncFavoritesIntentService extends IntentService {
	/**
	 * onHandleIntent ignores intents carrying any other action.
	 */
	private static final String ACTION_SYNC_FAVORITES = "com.albetia.smarttruckroute.action.SYNC_FAVORITES";
	
	public SyncFavoritesIntentService() {
		// IntentService uses this name for its worker thread.
		super("SyncFavoritesIntentService");
	}
	
	/**
	 * Starts this service to sync the favorites to Drive. If
	 * the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startSync(Context context) {
		final Intent intent = new Intent(context, SyncFavoritesIntentService.class);
		intent.setAction(ACTION_SYNC_FAVORITES);
		context.startService(intent);
	}
	
	@Override
	public void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_SYNC_FAVORITES.equals(action)) {
			final Context ctx = getApplicationContext();
			final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx);
			builder.addApi(Drive.API).addScope(Drive.SCOPE_FILE);
			final AccountManager am = AccountManager.get(ctx);
			// The first Google account on the device, if any, is chosen; with none, no account
			// name is set.
			final Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length > 0) {
				builder.setAccountName(accounts[0].name);
			}
			final GoogleApiClient gClient = builder.build();
			// blockingConnect and the await calls block, which is acceptable here because
			// onHandleIntent runs off the main thread.
			if (gClient.blockingConnect().isSuccess() && gClient.isConnected()) {
				try {
					// Syncing first lets the metadata check below see the server's current state
					// of the file.
					Drive.DriveApi.requestSync(gClient).await();
					final Variant safeExportFavoritesPath = new Variant();
					DriveFile safeExportFavoritesFile = null;
					String driveFileId = null;
					if (GeocoderClient.readPref(ctx, "DRIVEFAVORITES",
							safeExportFavoritesPath)
					) {
						safeExportFavoritesFile = Drive.DriveApi.getFile(
								gClient, DriveId.decodeFromString(safeExportFavoritesPath.getString()));
						if (safeExportFavoritesFile != null) {
							final DriveResource.MetadataResult mdResult =
									safeExportFavoritesFile.getMetadata(gClient).await();
							if (mdResult.getStatus().isSuccess()) {
								final Metadata md = mdResult.getMetadata();
								if (!md.isTrashed() && !md.isFolder() && !md.isInAppFolder()) {
									driveFileId = safeExportFavoritesFile.getDriveId().encodeToString();
								}
							}
						}
					}
					// driveFileId is set only after the metadata checks passed, which also means
					// safeExportFavoritesFile is not null here.
					if (!TextUtils.isEmpty(driveFileId)) {
						final DriveApi.DriveContentsResult openDriveContents =
								safeExportFavoritesFile.open(gClient,
										DriveFile.MODE_WRITE_ONLY, null).await();
						if (openDriveContents.getStatus().isSuccess()) {
							DriveContents safeExportFavoritesContents;
							try {
								safeExportFavoritesContents = openDriveContents.getDriveContents();
								final DestinationStore store =
										new DestinationStore(ctx);
								// getBytes uses the platform default charset.
								safeExportFavoritesContents.getOutputStream().write(
										store.exportFavorites().getBytes());
								// The second sync runs only after a successful commit, to send the
								// new contents to the server.
								if (safeExportFavoritesContents.commit(gClient, null
										).await().isSuccess()) {
									Drive.DriveApi.requestSync(gClient).await();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} finally {
					gClient.disconnect();
				}
			}
		}
	}
	
}
