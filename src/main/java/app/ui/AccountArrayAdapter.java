/*
 * Binds an array of accounts to list rows and shows each account's name. The inherited adapter
 * inflates or reuses the row from textViewResourceId, and then getView overwrites that row's text1
 * label.
 */
package app.ui;

import android.accounts.Account;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albetia.smarttruckroute.ActivityReactivateSubscription;

public class AccountArrayAdapter extends ArrayAdapter<Account> {

    public AccountArrayAdapter(
        final ActivityReactivateSubscription activityReactivateSubscription,
        final Context context,
        final int textViewResourceId,
        final Account[] objects
    ) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // super.getView has already filled the row with the item's toString(), so replacing text1
        // afterwards shows only the name. The row layout must contain android.R.id.text1, or
        // setText is called on null.
        final View v = super.getView(position, convertView, parent);
        final TextView label = (TextView)v.findViewById(android.R.id.text1);
        label.setText(getItem(position).name);
        return v;
    }
}
