/*
 * Handles a two-item choice of how to give a search location. Index 0 asks the fragment for the
 * device location, and index 1 opens a dialog with a text field where the user types one. Any
 * other index does nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class LocationChoiceListener implements DialogInterface.OnClickListener{
	public final PoiSearchFragment fragment;
	
	public LocationChoiceListener(PoiSearchFragment fragment){
		this.fragment = fragment;
	}
	
	private void showEnterLocation(){
	    EditText editText = new EditText(fragment.getActivity());
	    editText.setHint(R.string.search_location_enter_hint);
		AlertDialog.Builder builder = ApplicationSmartRoute.createAlertDialogBuilder(fragment.getActivity(), true);
        // The same EditText goes to both button listeners. A back press goes to
        // CancelDialogListener2 instead, because the cancel listener is not called for button
        // clicks.
        AlertDialog dialog = builder
                .setPositiveButton(android.R.string.ok, new SearchConfirmListener(fragment, editText))
                .setNegativeButton(android.R.string.cancel, new HideKeyboardDialogListener(fragment, editText))
                .setOnCancelListener(new CancelDialogListener2(fragment))
        		.setTitle(R.string.search_location_enter)
        		.setView(editText)
        		.create();
        Window window = dialog.getWindow();
        // The keyboard opens with the dialog. It is set on the window before show().
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Touching outside does not close the dialog, so it ends only through a button or back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
			case 0:
                fragment.requestLocation();
                break;
			case 1:
                showEnterLocation();
                break;
			default:
                break;
		}
	}
}
