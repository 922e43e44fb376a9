/*
 * Dialog button listener that asks the system to grant READ_CONTACTS to the stored contacts
 * activity, whichever button it is attached to, using request code 240 to match the permission
 * result.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityContacts;

public class ContactsPermissionListener implements DialogInterface.OnClickListener {

	public final ActivityContacts activity;

	public ContactsPermissionListener(final ActivityContacts activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		android.support.v4.app.ActivityCompat.requestPermissions(this.activity, new String[] {
			Manifest.permission.READ_CONTACTS
		}, 240);
	}
}
