/*
 * When the dialog this listener is attached to is cancelled, it reopens the location search dialog
 * of the given fragment through PoiSearchFragment's static helper.
 */
package app.ui;

import android.content.DialogInterface;

public class CancelDialogListener2 implements DialogInterface.OnCancelListener {

    public final PoiSearchFragment fragment;

    public CancelDialogListener2(PoiSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        PoiSearchFragment.showLocationSearchDialog(fragment);
    }
}
