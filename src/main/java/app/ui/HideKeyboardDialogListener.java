/*
 * A dialog button handler that hides the soft keyboard for the given input field and then cancels
 * the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class HideKeyboardDialogListener implements DialogInterface.OnClickListener {

    public final PoiSearchFragment fragment;
    public final EditText input;

    public HideKeyboardDialogListener(PoiSearchFragment fragment, EditText input) {

        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any failure while hiding the keyboard is only logged, so the cancel below still runs;
        // one example is getActivity() returning null once the fragment is detached.
        try {
            InputMethodManager inputManager = (InputMethodManager) fragment.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            IBinder windowToken = input.getWindowToken();
            inputManager.hideSoftInputFromWindow(windowToken, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancelling, unlike dismissing, also fires any cancel listener set on the dialog.
        dialogInterface.cancel();
    }
}
