package app.ui;

import android.view.View;

/**
 * Handler for the POI location edit button.
 */
public class LocationClickListener implements View.OnClickListener {
	public final PoiSearchFragment owner;
	public LocationClickListener(PoiSearchFragment owner) { this.owner = owner; }
	/**
	 * Opens the location dialog for the owning search fragment.
	 */
	public void onClick(View view) { PoiSearchFragment.showLocationSearchDialog(owner); }
}
