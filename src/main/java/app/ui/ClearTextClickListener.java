/*
 * Empties the owning AddressSearchFragment's address entry field when the attached view is
 * clicked.
 */
package app.ui;

import android.view.View;

public class ClearTextClickListener implements View.OnClickListener {

	public final AddressSearchFragment owner;
	
	public ClearTextClickListener(AddressSearchFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.addressEntry.setText(null);
	}

}
