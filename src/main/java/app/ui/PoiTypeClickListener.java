/*
 * Copies the first six item flags of the dialog's checked array into the activity's extraSettings
 * whenever the dialog reports a click.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityPoiShow;

public class PoiTypeClickListener implements DialogInterface.OnClickListener {

	public final ActivityPoiShow activity;
	public final boolean[] checkedItems;

	public PoiTypeClickListener(ActivityPoiShow show, boolean[] items) {
		activity = show;
		checkedItems = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both arrays need at least six entries, or arraycopy throws.
		System.arraycopy(checkedItems, 0, activity.extraSettings, 0, 6);
	}

}
