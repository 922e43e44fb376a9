/*
 * Handles the Drive sync button on the favorites screen. Without a connected client it sets
 * pendingSyncClick, swaps in an animated sync image and starts connecting. With a connected client
 * it shows a static image and a menu for backup, restore or turning Drive off. Each menu choice
 * calls one of the fragment's static task starters. The listener keeps no state of its own; it
 * only reads and sets fields on the fragment.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class GoogleDriveSyncClickListener implements View.OnClickListener {
    public final FavoritesFragment fragment;

    public GoogleDriveSyncClickListener(FavoritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // A null client and a disconnected one take the same path, so the first click also starts
        // the connection.
        if (fragment.driveClient == null || !fragment.driveClient.isConnected()) {
            fragment.pendingSyncClick = true;
            fragment.syncButton.setImageResource(R.drawable.ic_popup_sync);
            // The cast needs ic_popup_sync to be an animation drawable; any other drawable type
            // throws ClassCastException here.
            AnimationDrawable frameAnimation = (AnimationDrawable) fragment.syncButton.getDrawable();
            frameAnimation.start();
            fragment.connectDrive();
        } else {
            // Setting the static frame replaces any animated image left from an earlier connect
            // attempt.
            fragment.syncButton.setImageResource(R.drawable.ic_popup_sync_0);
            AlertDialog.Builder builder = ApplicationSmartRoute.createAlertDialogBuilder(fragment.getActivity(), true);
            AlertDialog dialog = builder.setTitle(R.string.favorite_menu_gdrive_title)
                    .setItems(R.array.routenew_menufavorites_googledrive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indexes follow the order of
                            // R.array.routenew_menufavorites_googledrive. 0 backs up, 1 restores and 2
                            // turns Drive off and then revokes the sign-in token.
                            switch (which) {
                                case 0:
                                    // Backup is offered only when the favorites list has entries.
                                    // An empty list shows a toast and starts nothing.
                                    if (fragment.adapter.getCount() > 0) {
                                        AlertDialog.Builder builder = ApplicationSmartRoute.createAlertDialogBuilder(fragment.getActivity(), true);
                                        // Back and outside touches cannot dismiss this
                                        // confirmation, and OK is its only button, so the backup
                                        // starts when the user presses it.
                                        AlertDialog confirmDialog = builder.setTitle(R.string.favorite_menu_gdrive_title2)
                                                .setMessage(R.string.favorite_menu_gdrive_msg2)
                                                .setCancelable(false)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int button) {
                                                        FavoritesFragment.startBackupTask(fragment);
                                                    }
                                                })
                                                .create();
                                        confirmDialog.setCanceledOnTouchOutside(false);
                                        confirmDialog.show();
                                    } else {
                                        ApplicationSmartRoute.showToast(fragment.getActivity(), R.string.favorite_backup_none, Toast.LENGTH_SHORT, Gravity.CENTER);
                                    }
                                    break;
                                case 1:
                                    // Restore starts at once, with no confirmation step, unlike
                                    // backup.
                                    FavoritesFragment.startRestoreTask(fragment);
                                    break;
                                case 2:
                                    // Drive is turned off before the token-revoke task starts.
                                    ApplicationSmartRoute.setGoogleDrive(false);
                                    FavoritesFragment.startTokenRevokeTask(fragment);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show();
        }
    }
}
