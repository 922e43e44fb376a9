/*
 * Turns a tapped contact row into the activity's result. The adapter's cursor is moved to the
 * tapped position, and if that works, the row's formatted postal address and display name are
 * returned as two extras with RESULT_OK. The activity finishes in both cases.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ActivityContacts;

public class ContactPickListener implements AdapterView.OnItemClickListener {

	public final ActivityContacts activity;
	
	public ContactPickListener(ActivityContacts activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = activity.adapter.getCursor();
		// If the move fails, no result is set here, so the caller receives whatever result the
		// activity already held.
		if(c.moveToPosition(position)) {
			// getColumnIndexOrThrow throws if the adapter's cursor lacks either column. The
			// address goes in DESTLABEL and the name in DESTLABEL2.
			activity.setResult(Activity.RESULT_OK, new Intent()
				.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)))
				.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)))
			);
		}
		activity.finish();
	}
	
}
