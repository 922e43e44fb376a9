/*
 * Long-press handler for address search results. It packs the chosen Address into an Intent as a
 * display label, a joined plain label, a latitude and a longitude. It then shows a dialog whose
 * menu decides how the owning search fragment finishes. A second label from the activity's launch
 * intent is carried over when that intent's first label matches the search box text. Each menu row
 * maps to a result code passed to AddressSearchFragment.finishWithResult, except that the first
 * row with a label starting with a number runs a destination search task with the same intent.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class ResultLongClickListener implements AdapterView.OnItemLongClickListener {
	public final AddressSearchFragment	owner;
	
	public ResultLongClickListener(AddressSearchFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Address addr = (Address)parent.getItemAtPosition(position);
		final Intent intent = new Intent();
		
		intent.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", SearchTask.formatAddress(addr));
		intent.putExtra("com.albetia.smarttruckroute.extra.DESTCLEANLABEL", SearchTask.joinAddressLines(addr));
		intent.putExtra("com.albetia.smarttruckroute.extra.DESTLAT", addr.getLatitude());
		intent.putExtra("com.albetia.smarttruckroute.extra.DESTLON", addr.getLongitude());
		
		final Intent ownerIntent = owner.getActivity().getIntent();
		// DESTLABEL2 is copied only when the launch intent has both labels and its first label
		// equals the search field text, ignoring case.
		if (ownerIntent.hasExtra("com.albetia.smarttruckroute.extra.DESTLABEL") 
				&& ownerIntent.hasExtra("com.albetia.smarttruckroute.extra.DESTLABEL2") 
				&& ownerIntent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL").equalsIgnoreCase(owner.addressEntry.getText().toString())
		) {
			intent.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", ownerIntent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"));
		}
	
		final AlertDialog.Builder builder = ApplicationSmartRoute.createAlertDialogBuilder(owner.getActivity(), true)
				.setItems(RouteManager.getInstance().hasSteps() ? R.array.routevia_menucommon : R.array.routenew_menucommon, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case 0:
							// A label that starts with a number goes through a
							// DestinationSearchTask, which is stored on the owner and started with
							// code 1. Any other label finishes straight away with code 1.
							if (SearchTask.startsWithNumber(intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"))) {
								owner.destinationTask = owner.new DestinationSearchTask(ApplicationSmartRoute.appContext, 1, intent);
								owner.destinationTask.execute();
							}
							else {
								AddressSearchFragment.finishWithResult(owner, 1, intent);
							}
							break;
							
						case 1:
							// Row 1 gives code 4 when the route has steps and code 2 otherwise.
							if (RouteManager.getInstance().hasSteps()) {
								AddressSearchFragment.finishWithResult(owner, 4, intent);
							}
							else {
								AddressSearchFragment.finishWithResult(owner, 2, intent);
							}
							break;
							
						case 2:
							// With steps, row 2 gives code 2. Without steps it falls through to
							// code 3, the same as row 3. Any other row finishes with -1.
							if (RouteManager.getInstance().hasSteps()) {
								AddressSearchFragment.finishWithResult(owner, 2, intent);
								break;
							}
							// Fall through
							
						case 3:
							AddressSearchFragment.finishWithResult(owner, 3, intent);
							break;
							
						default:
							AddressSearchFragment.finishWithResult(owner, -1, intent);
						}
					}
				});
		String title = intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL");
		String title2 = intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2");
		// A non-empty second label goes above the first in the title, so "Home" and "1 Main St"
		// give "Home\n1 Main St".
		if (title2 != null && title2.length() > 0) {
			if (title == null) {
				title = title2;
			}
			else {
				title = String.format("%s\n%s", title2, title);
			}
		}
		builder
			.setTitle(title)
			.show();
		
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}

}
