package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * Handler for the POI Filter Ok button.
 * Reruns the POI search if the selected filters changed.
 */
public class FilterOkListener implements android.content.DialogInterface.OnClickListener {
	public final PoiSearchFragment owner;
	public final boolean[] checkedItems;
	
	/**
	 * The array holds the checked state from when the dialog opened and is compared on Ok.
	 */
	public FilterOkListener(PoiSearchFragment owner, boolean[] checkedItems) {
		this.owner = owner;
		this.checkedItems = checkedItems;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ListView list = ((AlertDialog) dialog).getListView();
		// The search reruns only if at least one item changed, and only once however many changed.
		for (int pos = 0; pos < checkedItems.length; ++pos) {
			if (checkedItems[pos] != list.isItemChecked(pos)) {
				owner.searchNearby(null, null, owner.poiSearchType);
				return;
			}
		}
	}
}
