/*
 * Fills the activity's order email field from an account-picker dialog. The last row of the
 * adapter empties the field, focuses it and, after 200 ms, asks the input method service to show
 * the soft keyboard. Any other row puts the chosen Account's name into the field.
 */
package app.ui;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;

import com.albetia.smarttruckroute.ActivityReactivateSubscription;

public class AccountPickDialogListener implements DialogInterface.OnClickListener {

	public final ActivityReactivateSubscription activity;
	public final ListAdapter adapter;
	
	public AccountPickDialogListener(ActivityReactivateSubscription activity, ListAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The last row is never cast to Account, so it need not hold one. With an empty adapter
		// this compares against -1, which no tapped index equals.
		if(which == adapter.getCount() - 1) {
			activity.orderEmailField.setText(null);
			activity.orderEmailField.requestFocus();
			
			activity.orderEmailField.postDelayed(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activity.orderEmailField, 0);
				}
			}, 200);
			
		} else {
			activity.orderEmailField.setText(((Account)adapter.getItem(which)).name);
		}


	}

}
