/*
 * Turns each edit of the contacts filter into a loader request on the activity, which also serves
 * as the loader callbacks.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.albetia.smarttruckroute.ActivityContacts;

public class ContactsSearchWatcher implements TextWatcher {
	public final ActivityContacts contacts;
	
	public ContactsSearchWatcher(ActivityContacts contacts) {
		this.contacts = contacts;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Non-empty text restarts loader 1 with two LIKE-style patterns, a prefix match and a
		// match after a space; typing "jo" gives "jo%" and "% jo%". restartLoader drops the
		// previous query, so results follow the latest text.
		if (s.toString().length() > 0) {
			Bundle b = new Bundle();
			b.putStringArray("args", new String[]{s.toString()+"%", "% "+s.toString()+"%"});
			// restart loader 1 with the new filter arguments
			contacts.getSupportLoaderManager().restartLoader(1, b, contacts);
		} else {
			// Empty text falls back to loader 0 with no arguments; initLoader reuses loader 0 if
			// it already exists instead of querying again.
			contacts.getSupportLoaderManager().initLoader(0, null, contacts);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

}
