/*
 * Expects each item in the adapter to hold a title, details that can format an address, a position
 * and a sort key.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/*
 * Returns the chosen POI to the calling activity and closes it.
 */
public class ResultClickListener
implements AdapterView.OnItemClickListener {
	public final PoiSearchFragment listFragment;

	public ResultClickListener(PoiSearchFragment listFragment) {
		super();
		this.listFragment = listFragment;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter items must be MapMarker, or the cast throws ClassCastException.
		final MapMarker item = (MapMarker) parent.getItemAtPosition(position);
		final Intent i = new Intent();
		// The extra keys are strings that the receiving activity must read back with the same
		// names.
		i.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", item.title);
		// Both details and the formatAddress result must be non-null here, or the click throws.
		i.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", item.details.formatAddress());
		i.putExtra("com.albetia.smarttruckroute.extra.DESTLAT", item.latitude);
		i.putExtra("com.albetia.smarttruckroute.extra.DESTLON", item.longitude);
		// longValue() unboxes sortKey, so a marker whose sortKey was never set throws
		// NullPointerException.
		i.putExtra("com.albetia.smarttruckroute.extra.POIID", item.sortKey.longValue());
		// The result is set before finish() so that it is delivered to the caller when the
		// activity closes.
		this.listFragment.getActivity().setResult(Activity.RESULT_OK, i);
		this.listFragment.getActivity().finish();
	}
}
