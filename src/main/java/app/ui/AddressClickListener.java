/*
 * When the user picks an address from a list, this cancels any pending destination task and packs
 * the address label, cleaned label, latitude and longitude into a result Intent. It then either
 * finishes the fragment's activity with that Intent or first hands it to a DestinationSearchTask.
 * A second label from the launching Intent is carried over only while the typed text still matches
 * the launch label.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class AddressClickListener implements AdapterView.OnItemClickListener {
    public final AddressSearchFragment fragment;

    public AddressClickListener(AddressSearchFragment addressSearchFragment) {
        this.fragment = addressSearchFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // An earlier destination lookup is cancelled and its reference dropped before this click
        // may start its own, so the fragment holds at most one task.
        if (this.fragment.destinationTask != null) {
            this.fragment.destinationTask.cancel(true);
            this.fragment.destinationTask = null;
        }
        Address address = (Address) adapterView.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", SearchTask.formatAddress(address));
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTCLEANLABEL", SearchTask.joinAddressLines(address));
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTLAT", address.getLatitude());
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTLON", address.getLongitude());
        Intent launchIntent = this.fragment.getActivity().getIntent();
        // DESTLABEL2 is copied only when the launch Intent has both labels and its first label
        // equals the current entry text, ignoring case. For example, a launch label "Main St"
        // still matches an entry of "main st", but an edited entry drops the second label.
        if (launchIntent.hasExtra("com.albetia.smarttruckroute.extra.DESTLABEL") && launchIntent.hasExtra("com.albetia.smarttruckroute.extra.DESTLABEL2") && launchIntent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL").equalsIgnoreCase(this.fragment.addressEntry.getText().toString())) {
            intent.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", launchIntent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"));
        }
        // Labels that begin with a number go through a DestinationSearchTask built with RESULT_OK
        // and this Intent instead of finishing at once. The return keeps the immediate finish
        // below from also running.
        if (SearchTask.startsWithNumber(intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"))) {
            this.fragment.destinationTask = this.fragment.new DestinationSearchTask(ApplicationSmartRoute.appContext, Activity.RESULT_OK, intent);
            this.fragment.destinationTask.execute(new Void[0]);
            return;
        }
        AddressSearchFragment.finishWithResult(this.fragment, Activity.RESULT_OK, intent);
    }
}
