/*
 * Click listener that clears the contacts screen's filter field; setText(null) leaves it showing
 * empty text, and any watcher on that field receives that.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityContacts;

public class ContactsClearListener implements View.OnClickListener {
	public final ActivityContacts contacts;
	
	public ContactsClearListener(ActivityContacts contacts) {
		this.contacts = contacts;
	}
	
	@Override
	public void onClick(View v) {
		contacts.filterInput.setText(null);
	}

}
