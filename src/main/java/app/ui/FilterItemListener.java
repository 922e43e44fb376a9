/*
 * Accepts multi-choice clicks in the POI filter dialog but ignores them and does not keep the
 * owner.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * POI Filter item click listener.
 */
public class FilterItemListener implements android.content.DialogInterface.OnMultiChoiceClickListener {
	public FilterItemListener(PoiSearchFragment owner) { }
	public void onClick(DialogInterface dialog, int which, boolean isChecked) { }
}
