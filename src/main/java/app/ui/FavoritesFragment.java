/*
 * Shows saved favorite destinations in a filterable list fed by cursors from DestinationStore, and
 * keeps them linked to a favorites file on Google Drive. onCreateView wires the views and
 * listeners and starts DatabaseInitTask, while the static helpers start backup, restore, revoke
 * and delete tasks or confirmation dialogs for the fragment. Drive use runs from connectDrive
 * either to onConnected, whose background task finds or creates the remote file and records its id
 * in favoritesDriveId and the "DRIVEFAVORITES" preference, or to onConnectionFailed, whose
 * resolution flow re-enters through onActivityResult. resetSyncButton and disconnectDrive tear the
 * connection down, and the background task rechecks driveClient after blocking steps because they
 * can null it meanwhile. The find and create helpers block on await and are called from that task.
 */
package app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;
import app.prefs.GeocoderClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    public FavoritesFragment() {
    }

    /**
     * Request code matched in onActivityResult; its result sets syncToggled when the returned
     * result code equals the sync toggle view id.
     */
    protected final static int REQUEST_INTENTION = 61443;
    /**
     * Request code passed to startResolutionForResult; onActivityResult reconnects on RESULT_OK
     * and resets the sync button otherwise.
     */
    protected final static int REQUEST_RESOLUTION = 61451;
    /**
     * Cursor columns bound by position to the views in TO_VIEW_IDS, so both arrays must keep the
     * same order and length.
     */
    public final static String[] FROM_COLUMNS = { "lbl",
                                                  "addr" };
    public final static int[] TO_VIEW_IDS = { R.id.FavoriteItemLabel,
                                              R.id.FavoriteItemAddress };

    public FavoritesAdapter adapter;
    public DestinationStore favoritesStore;
    public ProgressBar progressBar;
    public EditText filterInput;
    public ImageView clearFilterButton;
    public ImageButton syncButton;

    /**
     * When true at the end of a successful connect, onPostExecute clears it and replays a click on
     * the sync button; disconnectDrive also clears it.
     */
    public boolean pendingSyncClick = false;
    /**
     * Consumed once in onResume, where it fires a sync button click if Drive is not already
     * enabled.
     */
    public boolean syncToggled = false;
    /**
     * Encoded DriveId of the remote favorites file, filled by the connect task and mirrored in the
     * "DRIVEFAVORITES" preference.
     */
    public String favoritesDriveId;
    public GoogleApiClient driveClient;
    /**
     * Held between showing the sign-in dialog and its OK click, which starts this resolution and
     * then clears it.
     */
    public ConnectionResult pendingResolution;
    
    public String accountName;

    /**
     * Starts DatabaseInitTask on the thread pool executor rather than the serial default; the
     * adapter begins with no cursor until one is swapped in.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View content = inflater.inflate(R.layout.favoriteslist, container, false);

        syncButton = (ImageButton) content.findViewById(R.id.FavoritesSync);
        syncButton.setOnClickListener(new GoogleDriveSyncClickListener(this));

        filterInput = (EditText) content.findViewById(R.id.FavoritesFilter);
        filterInput.setSingleLine();
        filterInput.addTextChangedListener(new FilterTextWatcher(this));

        clearFilterButton = (ImageView) content.findViewById(R.id.FavoritesInputDelete);
        clearFilterButton.setOnClickListener(new ClearTextClickListener2(this));

        progressBar = (ProgressBar) content.findViewById(R.id.FavoritesProgress);
        
        ListView listView = (ListView) content.findViewById(R.id.Favorites);
        adapter = new FavoritesAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new RouteItemClickListener(this));
        listView.setOnItemLongClickListener(new RouteFavoriteLongClickListener(this));
        
        new DatabaseInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        return content;
    }
    
    /**
     * changeCursor(null) closes the adapter's current cursor before the store it came from is
     * closed; the Drive client is then disconnected so no callbacks reach a destroyed fragment.
     */
    @Override public void onDestroy()
    {
        if (adapter != null)
        {
            adapter.changeCursor(null);
        }
        
        if (favoritesStore != null)
        {
            favoritesStore.close();
            favoritesStore = null;
        }
        
        disconnectDrive();
    
        super.onDestroy();
    }
    
    /**
     * With Drive enabled, the animated sync drawable runs until onPostExecute or resetSyncButton
     * sets a static icon. Otherwise a pending toggle from an activity result fires one click. The
     * filter text is cleared on every resume.
     */
    @Override public void onResume()
    {
        if (ApplicationSmartRoute.isGoogleDrive())
        {
            syncButton.setImageResource(R.drawable.ic_popup_sync);
            ((AnimationDrawable) syncButton.getDrawable()).start();
            this.connectDrive();
        }
        else if (syncToggled)
        {
            syncToggled = false;
            syncButton.performClick();
        }
        else
            syncButton.setImageResource(R.drawable.ic_popup_sync_1);
        
        filterInput.setText(null);
                
        super.onResume();
    }
    
    /**
     * On becoming visible, reloads the unfiltered list and then walks a chain of help screens.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser)
    {
        if (isVisibleToUser)
        {
            if (favoritesStore != null)
            {
                // swapCursor returns the previous cursor without closing it, so it is closed here.
                Cursor cursor = adapter.swapCursor(favoritesStore.searchFavorites(null));
                if (cursor != null)
                    cursor.close();
            }

            boolean helpShown = GeocoderClient.showHelp(this.getActivity(), 2);
            // The ternary covers the whole OR. If help 2 returned true nothing more happens; if
            // the store is missing or empty the chain goes on to help 15; otherwise help 11 is
            // tried and 15 follows only when that returns false. Example: 3 favorites, help 2
            // false, help 11 true gives false, so 15 is skipped.
            if (favoritesStore == null || helpShown || favoritesStore.countFavorites() <= 0L ? !helpShown : !GeocoderClient.showHelp(this.getActivity(), 11))
            {
                // With Drive already on, help 15 is only marked as shown instead of displayed.
                if (ApplicationSmartRoute.isGoogleDrive())
                    GeocoderClient.markHelpShown(this.getActivity(), 15);
                else
                    GeocoderClient.showHelp(this.getActivity(), 15);
            }
        }
        
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_RESOLUTION:
            if (resultCode == Activity.RESULT_OK)
                this.connectDrive();
            else
            {
                if (data != null)
                    data.toString();
                this.resetSyncButton();
            }
            break;
            
        case REQUEST_INTENTION:
            // The called activity returns the sync toggle view id as its result code; the flag is
            // acted on in the next onResume.
            if (resultCode == R.id.SyncFavoritesToggle)
                syncToggled = true;
            break;
        }
    }
    
	/**
	 * Looks up the favorites file off the main thread because each Drive call blocks on await; the
	 * sync button stays disabled meanwhile.
	 */
	@Override public void onConnected(Bundle connectionHint)
    {
    	new AsyncTask<Void,Void,Boolean>() {
            @Override protected void onPreExecute()
			{
				syncButton.setEnabled(false);
			}
			
    	    @Override protected Boolean doInBackground(Void ... params)
    	    {
    	    	DriveResource deviceFile = null;	
    	    	try
    	    	{
	    	    	// The local copy keeps every call on one client, while the repeated
	    	    	// driveClient checks notice a disconnectDrive from the main thread and cancel,
	    	    	// after which onPostExecute does nothing.
	    	    	final GoogleApiClient client = driveClient;
	    	    	if (client == null)
	    	    	{
	    	    		cancel(true);
	    	    		return false;
	    	    	}
	    	    	
	    	    	// Syncing first lets the lookups below see the current remote state.
	    	    	Drive.DriveApi.requestSync(client).await();
	
	    			Variant storedDriveId = new Variant();
	    			Context applicationContext = ApplicationSmartRoute.appContext;
	    			// Reuse the stored favorites file while it is still a valid, untrashed file
	    			if (GeocoderClient.readPref(applicationContext, "DRIVEFAVORITES", storedDriveId))
	    			{
	    				if (driveClient == null)
	    				{
	    					cancel(true);
	    					return false;
	    				}
	    				
	    				// An id the decoder rejects gives null here, which falls through to the
	    				// folder search.
	    				DriveFile remoteFile = getDriveFileById(FavoritesFragment.this, client, storedDriveId.getString());
	    				deviceFile = remoteFile;
	    				if (remoteFile != null)
	    				{
	    					if (driveClient == null)
	    					{
	    						cancel(true);
	    						return false;
	    					}
	    					
	    		    		DriveResource.MetadataResult remoteResult = remoteFile.getMetadata(client).await();
	    		    		boolean remoteValid = false;
	    		    		if (isStatusOk(remoteResult.getStatus()))
	    		    		{
	    		    			Metadata remoteMeta = remoteResult.getMetadata();
	    		    			// The stored file is kept only while it is an untrashed plain file
	    		    			// outside the app folder; otherwise both the handle and the cached
	    		    			// id are dropped so a fresh lookup follows.
	    		    			remoteValid = !remoteMeta.isTrashed() && !remoteMeta.isFolder() && !remoteMeta.isInAppFolder();
	    		    		}
	    		    		
	    		    		if (remoteValid)
	    		    			favoritesDriveId = remoteFile.getDriveId().encodeToString();
	    		    		else
	    		    		{
	    		    			deviceFile = null;
	    		    			favoritesDriveId = null;
	    		    		}
	    		    	}
	    			}
	
	    			// Otherwise find or create the app folder and the favorites file in it
	    			if (deviceFile == null)
	    			{
	    		    	if (driveClient == null)
	    		    	{
	    		    		cancel(true);
	    		    		return false;
	    		    	}
	    				
	    		    	List<DriveFolder> rootFolder = findFolders(FavoritesFragment.this, client, "SmartTruckRoute", null);
	    		    	DriveFolder deviceRoot = null;
	    		    	boolean rootFolderOk = false;
	    		    	
						// A null list means the folder query failed, leaving rootFolderOk false.
						if (rootFolder != null)
	    		    	{
	    		    		// One match is reused and none creates the folder under the root. Two
	    		    		// or more match neither case, so rootFolderOk stays false, the task
	    		    		// returns false and the button is reset.
	    		    		switch (rootFolder.size())
	    		    		{
	    		    		case 0:
				    	    	if (driveClient == null)
				    	    	{
				    	    		cancel(true);
				    	    		return false;
				    	    	}
				    	    	
	    		    			DriveFolder.DriveFolderResult createFolderResult = Drive.DriveApi.getRootFolder(client)
	    		    				.createFolder(client, new MetadataChangeSet.Builder().setTitle("SmartTruckRoute").build())
	    		    				.await();
	    		    			if (isStatusOk(createFolderResult.getStatus()))
	    		    				deviceRoot = createFolderResult.getDriveFolder();
	    		    			if (deviceRoot != null)
	    		    				rootFolderOk = true;
	    		    			break;
	    		    		case 1:
	    		    			deviceRoot = rootFolder.get(0);
	    		    			rootFolderOk = true;
	    		    			break;
	    		    		}
	    		    	}
	    		    	
	    		    	if (rootFolderOk)
	    		    	{
				    	    if (driveClient == null)
				    	    {
				    	    	cancel(true);
				    	    	return false;
				    	    }
				    		    	
	    		    		// The file is matched by fixed title and MIME type inside the found
	    		    		// folder; zero creates it from the current export, one is reused, and
	    		    		// two or more leave deviceFile null.
	    		    		List<DriveFile> remoteFiles = findFiles(FavoritesFragment.this, client, "favorites.way", "application/vnd.albetia-smarttruckroute.way+json", deviceRoot);
	    		    		if (remoteFiles != null)
	    		    		{
                                int size = remoteFiles.size();
                                if (size == 0)
                                {
                                    if (driveClient == null)
                                    {
                                        cancel(true);
                                        return false;
                                    }
                                        
									deviceFile = createDriveFile(FavoritesFragment.this, client, "favorites.way", "application/vnd.albetia-smarttruckroute.way+json", deviceRoot);
	    		    			}
	    		    			else if (size == 1)
	    		    				deviceFile = remoteFiles.get(0);
	    		    		}
	    		    	}
	    			}
	
	    			// Only when no id is held yet is the file's id encoded, persisted and followed
	    			// by another sync, so a reused stored id is not rewritten.
	    			if (deviceFile != null && (favoritesDriveId == null || favoritesDriveId.isEmpty()))
	    			{
	    				favoritesDriveId = deviceFile.getDriveId().encodeToString();
	    				
	    				GeocoderClient.writePref(applicationContext, "DRIVEFAVORITES", new Variant(favoritesDriveId));
	
    			    	if (driveClient == null)
    			    	{
    			    		cancel(true);
    			    		return false;
    			    	}
	    				
	    				Drive.DriveApi.requestSync(client).await();
	    			}
    	    	}
    	    	catch (IllegalStateException e)
    	    	{
    	    		// An IllegalStateException from any Drive call is logged, and the result then
    	    		// reflects whether a file was found before it.
    	    		e.printStackTrace();
    	    	}
   	    	
    	    	return deviceFile != null;
    	    }
    		@Override protected void onPostExecute(Boolean driveAvail)
    		{
    			// On success Drive is marked enabled and the idle icon shown; a failed lookup
    			// turns sync off through resetSyncButton.
    			if (!isCancelled())
    			{
    				syncButton.setEnabled(true);
	    			if (driveAvail)
	    			{
		    			ApplicationSmartRoute.setGoogleDrive(true);
		    			syncButton.setImageResource(R.drawable.ic_popup_sync_0);
	    				
		    			if (pendingSyncClick)
	        			{
			                pendingSyncClick = false;
			                syncButton.performClick();
	        			}
	    			}
	    			else
	    				resetSyncButton();
    			}
    		}
    	}.execute();
    }

    @Override public void onConnectionSuspended(int cause)
    {
        String state = String.format("Suspended (cause: %d)!", cause);
        state.toString();
    }

    /**
     * Chooses recovery by error: sign-in asks the user first, other resolvable errors start
     * resolution at once, INTERNAL_ERROR retries by reconnecting, and any other error shows the
     * Play services dialog and turns sync off.
     */
    @Override public void onConnectionFailed(ConnectionResult result)
    {
        String state = String.format("Failed (code: %d)", result.getErrorCode());
        state.toString();

        if (result.hasResolution())
        {
        	if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
        	{
        		pendingResolution = result;
        		
        		// The dialog is not cancelable and ignores outside touches, so it normally closes
        		// only through OK; the cancel listener still resets sync if it is cancelled.
        		AlertDialog alertDialog = ApplicationSmartRoute.createAlertDialogBuilder(this.getActivity(), true)
        		.setMessage(R.string.favorite_enable_gdrive)
        		.setCancelable(false)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        		{
					@Override
                    public void onClick(DialogInterface dialog, int which)
					{
						ConnectionResult resolution = pendingResolution;
						
	                    try
	                    {
	                        // The outcome comes back to onActivityResult under REQUEST_RESOLUTION.
	                        resolution.startResolutionForResult(getActivity(), REQUEST_RESOLUTION);
	                    }
	                    catch (IntentSender.SendIntentException e)
	                    {
	                        e.printStackTrace();
	                    }
                        pendingResolution = null;
                    }
        		})
        		.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
        			@Override public void onCancel(DialogInterface dialog)
        			{
        				resetSyncButton();
        			}
				})
				.create();
        		
                alertDialog.setCanceledOnTouchOutside(false);
        		alertDialog.show();
        	}
        	else
	            try
	            {
	                result.startResolutionForResult(this.getActivity(), REQUEST_RESOLUTION);
	            }
	            catch (IntentSender.SendIntentException e)
	            {
	                e.printStackTrace();
	            }
        }
        else if (result.getErrorCode() != ConnectionResult.INTERNAL_ERROR)
        {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this.getActivity(), 0).show();
            this.resetSyncButton();
        }
        else
            driveClient.reconnect();
    }
    
    /**
     * Binds each row's "lbl" and "addr" columns to the label and address views of
     * favoriteslist_item; built with no cursor and no flags, so cursors arrive through swapCursor.
     */
    public class FavoritesAdapter extends android.support.v4.widget.SimpleCursorAdapter
    {
        public FavoritesAdapter(Context context)
        {
            super(context, R.layout.favoriteslist_item, null, FROM_COLUMNS, TO_VIEW_IDS, 0);
        }    
    }
    
    /**
     * Swaps in a store search for the query and closes the previous cursor; does nothing before
     * the store exists.
     */
    public static void closeFavoriteCursor(FavoritesFragment owner, String query)
    {
        if (owner.favoritesStore != null)
        {
            Cursor cursor = owner.adapter.swapCursor(owner.favoritesStore.searchFavorites(query));
            if (cursor != null)
                cursor.close();
        }
    }

    public static void startRestoreTask(FavoritesFragment owner)
    {
        new DriveRestoreTask(owner).execute();
    }

    public static void startTokenRevokeTask(FavoritesFragment owner)
    {
        new TokenRevokeTask(owner).execute();
    }
    
    /**
     * Clearing is handed to FavoriteClearDialogListener only when the user answers yes.
     */
    public static void confirmClearFavorites(FavoritesFragment owner)
    {
        ApplicationSmartRoute.createAlertDialogBuilder(owner.getActivity(), true)
        .setMessage(R.string.routenew_clearfavorites)
        .setPositiveButton(android.R.string.yes, new FavoriteClearDialogListener(owner))
        .show();
    }

    /**
     * Shown only while Drive sync is enabled; yes hands off to SyncTriggerListener.
     */
    public static void confirmSyncChanges(FavoritesFragment owner)
    {
        if (ApplicationSmartRoute.isGoogleDrive())
        {
            AlertDialog syncDialog = ApplicationSmartRoute.createAlertDialogBuilder(owner.getActivity(), true)
            .setTitle(R.string.favorite_syncchanges)
            .setPositiveButton(android.R.string.yes, new SyncTriggerListener(owner))
            .create();
            
            syncDialog.setCanceledOnTouchOutside(false);
            syncDialog.show();
        }
    }

    /**
     * Builds the client once, using the first Google-type account on the device or no account name
     * when there is none; later calls reconnect only an idle client and leave a connected or
     * connecting one alone. Results arrive in onConnected or onConnectionFailed.
     */
    public final void connectDrive()
    {		
        if (driveClient == null)
        {
        	AccountManager accountManager = AccountManager.get(this.getActivity());
		    Account[] accounts = accountManager.getAccountsByType("com.google");
		    
		    if (accounts.length > 0)
		    {
		    	accountName = accounts[0].name;
		    	
		    	driveClient = new GoogleApiClient.Builder(this.getActivity())
		        .addApi(Drive.API)
		        .addScope(Drive.SCOPE_FILE)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .setAccountName(accountName)
		        .build();
		    }
		    else
		    {
		    	accountName = null;

		    	driveClient = new GoogleApiClient.Builder(this.getActivity())
		        .addApi(Drive.API)
		        .addScope(Drive.SCOPE_FILE)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .build();
		    }
        	
        	driveClient.connect();
        }
        else if (!driveClient.isConnected() && !driveClient.isConnecting())
            driveClient.reconnect();
    }

    /**
     * Clears the pending resolution and click, then unregisters this fragment's callbacks before
     * disconnecting so a closing client cannot call back; nulling driveClient tells a running
     * connect task to cancel.
     */
    public final void disconnectDrive()
    {
        pendingResolution = null;
        pendingSyncClick = false;
        
        if (driveClient != null)
        {
            driveClient.unregisterConnectionCallbacks(this);
            driveClient.unregisterConnectionFailedListener(this);
            driveClient.disconnect();
            driveClient = null;
            accountName = null;
        }
    }

    /**
     * Turns sync off in the app setting, shows the idle icon if the view exists yet, and drops the
     * connection.
     */
    public final void resetSyncButton()
    {
        ApplicationSmartRoute.setGoogleDrive(false);
        if (syncButton != null)
        	syncButton.setImageResource(R.drawable.ic_popup_sync_1);
        
        this.disconnectDrive();
    }

    /**
     * Opens ActivityFavorite for one entry with its id, label, address and coordinate fields as
     * extras; the icon extra is added only for a non-null poiIconId.
     */
    public static void startFavoriteActivity(FavoritesFragment owner, long id, Address2 destination, Integer poiIconId)
    {
        Intent intent = new Intent(owner.getActivity(), ActivityFavorite.class)
            .putExtra("com.albetia.smarttruckroute.extra.POIID", id)
            .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", destination.label)
            .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", destination.address)
            .putExtra("com.albetia.smarttruckroute.extra.DESTLAT", destination.latitudeE6)
            .putExtra("com.albetia.smarttruckroute.extra.DESTLON", destination.longitudeE6);
        if (poiIconId != null)
            intent.putExtra("com.albetia.smarttruckroute.extra.POIICON", poiIconId.intValue());

        owner.startActivity(intent);
    }

    /**
     * The message shows the destination, a blank line, then the confirmation text; yes deletes
     * entry id through FavoriteDeleteClickListener.
     */
    public static void confirmClearFavorite(FavoritesFragment owner, long id, String destination)
    {
        ApplicationSmartRoute.createAlertDialogBuilder(owner.getActivity(), true)
            .setMessage(String.format("%s\n\n%s", destination, owner.getResources().getString(R.string.routenew_clearfavorite)))
            .setPositiveButton(android.R.string.yes, new FavoriteDeleteClickListener(owner, id))
            .show();
    }

    public static void startBackupTask(FavoritesFragment owner)
    {
        new DriveBackupTask(owner).execute();
    }

    /**
     * A status counts as ok only when it is neither interrupted nor cancelled and reports success;
     * any other status is logged with its message and code.
     */
    public final boolean isStatusOk(Status status)
    {
        boolean ok = !status.isInterrupted() && !status.isCanceled() && status.isSuccess();
        if (!ok)
            Log.e("DriveAPI", String.format("%s (%d)", status.getStatusMessage(), status.getStatusCode()));
        
        return ok;
    }
    
    /**
     * Creates a file holding the current favorites export and returns null for a null or empty
     * name or any failed Drive status. A null folder means the Drive root, and the MIME type is
     * set only when given.
     */
    public static DriveFile createDriveFile(FavoritesFragment owner, GoogleApiClient client, String fileName, String mimeType, DriveFolder deviceFolder)
    {
        DriveFile newFile = null;

        if (fileName != null && !fileName.isEmpty())
        {
            if (deviceFolder == null)
                deviceFolder = Drive.DriveApi.getRootFolder(client);

            MetadataChangeSet.Builder metaBuilder = new MetadataChangeSet.Builder();
            if (mimeType != null && !mimeType.isEmpty())
                metaBuilder.setMimeType(mimeType);
                
            MetadataChangeSet metaChangeSet = metaBuilder.setTitle(fileName).build();

            DriveApi.DriveContentsResult createResult = Drive.DriveApi.newDriveContents(client).await();
            if (owner.isStatusOk(createResult.getStatus()))
            {
                try
                {
                    // getBytes uses the platform default charset; a write error is logged and the
                    // file is still created with whatever was written.
                    createResult.getDriveContents().getOutputStream().write(
                        owner.favoritesStore.exportFavorites().getBytes());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                DriveFolder.DriveFileResult createFileResult = deviceFolder.createFile(client, metaChangeSet, createResult.getDriveContents()).await();
                if (owner.isStatusOk(createFileResult.getStatus()))
                    newFile = createFileResult.getDriveFile();
            }
        }

        return newFile;
    }

    /**
     * Lists untrashed folders with the given title (any title when null or empty) under
     * parentFolder or the root; returns null if the query fails and an empty list when nothing
     * matches. Entries not reported as folders or lying in the app folder are skipped, and the
     * metadata buffer is closed before returning.
     */
    public static List<DriveFolder> findFolders(FavoritesFragment owner, GoogleApiClient client, String folderTitle, DriveFolder parentFolder)
    {
        List<DriveFolder> foundFolders = null;
        
        if (parentFolder == null)
            parentFolder = Drive.DriveApi.getRootFolder(client);
        
        com.google.android.gms.drive.query.Query.Builder queryBuilder = new Query.Builder();
        if (folderTitle != null && !folderTitle.isEmpty())
            queryBuilder = queryBuilder.addFilter(Filters.eq(SearchableField.TITLE, folderTitle));
        
        Query findQuery = queryBuilder.addFilter(Filters.eq(SearchableField.TRASHED, false))
            .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
            .build();
        
        DriveApi.MetadataBufferResult queryResult = parentFolder.queryChildren(client, findQuery).await();
        if (owner.isStatusOk(queryResult.getStatus()))
        {
            foundFolders = new ArrayList<DriveFolder>();
    	    AbstractDataBuffer<Metadata> foundFoldersBuffer = queryResult.getMetadataBuffer();
    	    
    	    for (Metadata metaFolder : foundFoldersBuffer)
    		{
 	            if (!metaFolder.isFolder() || metaFolder.isInAppFolder())
 	            	continue;
 	            	
 	            foundFolders.add(Drive.DriveApi.getFolder(client, metaFolder.getDriveId()));
 	        }
    	    
    	    foundFoldersBuffer.close();
    	}
    	
    	return foundFolders;
    }
    
    /**
     * Works like findFolders for files, filtering by title and MIME type when given and skipping
     * folders and app-folder entries.
     */
    public static List<DriveFile> findFiles(FavoritesFragment owner, GoogleApiClient client, String fileName, String mimeType, DriveFolder parentFolder)
    {
        List<DriveFile> foundFiles = null;
        
        if (parentFolder == null)
            parentFolder = Drive.DriveApi.getRootFolder(client);
        
        com.google.android.gms.drive.query.Query.Builder queryBuilder = new Query.Builder();
        if (fileName != null && !fileName.isEmpty())
            queryBuilder = queryBuilder.addFilter(Filters.eq(SearchableField.TITLE, fileName));
        if (mimeType != null && !mimeType.isEmpty())
            queryBuilder = queryBuilder.addFilter(Filters.eq(SearchableField.MIME_TYPE, mimeType));

        Query findQuery = queryBuilder.addFilter(Filters.eq(SearchableField.TRASHED, false)).build();
        
        DriveApi.MetadataBufferResult queryResult = parentFolder.queryChildren(client, findQuery).await();
        if (owner.isStatusOk(queryResult.getStatus()))
        {
            foundFiles = new ArrayList<DriveFile>();
    	    AbstractDataBuffer<Metadata> foundFilesBuffer = queryResult.getMetadataBuffer();
    	    
    	    for (Metadata metaFile : foundFilesBuffer)
    		{
 	            if (metaFile.isFolder() || metaFile.isInAppFolder())
 	            	continue;
 	            	
 	            foundFiles.add(Drive.DriveApi.getFile(client, metaFile.getDriveId()));
 	        }
    	    
    	    foundFilesBuffer.close();
    	}
    	
    	return foundFiles;
    }
    
    /**
     * Turns an encoded DriveId string into a file handle; a string the decoder rejects with
     * IllegalArgumentException gives null.
     */
    public static DriveFile getDriveFileById(FavoritesFragment owner, GoogleApiClient client, String fileId)
    {
        DriveFile driveFile = null;
        
        try
        {
            driveFile = Drive.DriveApi.getFile(client, DriveId.decodeFromString(fileId));
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            
            String error = String.format("getDriveFile: %s", e.getMessage());
            error.toString();
        }
        
        return driveFile;
    }
}
