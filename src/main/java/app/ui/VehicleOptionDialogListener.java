/*
 * Switches the POI search to the chosen category only when that category's result type differs
 * from the current one. which must be a valid index into resultsType.
 */
package app.ui;

import android.content.DialogInterface;

public class VehicleOptionDialogListener implements DialogInterface.OnClickListener {

    public final PoiSearchFragment fragment;

    public VehicleOptionDialogListener(PoiSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.poiSearchType != fragment.resultsType[which]) {
            fragment.selectCategory(which);
        }
    }
}
