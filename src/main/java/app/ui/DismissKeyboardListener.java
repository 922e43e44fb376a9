/*
 * A dialog button handler for the vehicle settings screen that hides the soft keyboard for two
 * input fields and then cancels the dialog. The keyboard is hidden through each field's window
 * token, so it closes whichever of the two fields it was opened for.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.albetia.smarttruckroute.ActivityVehicleSettings;

public class DismissKeyboardListener implements DialogInterface.OnClickListener {
    
    public final ActivityVehicleSettings settings;
    public final EditText firstInput;
    public final EditText secondInput;
    

    public DismissKeyboardListener(ActivityVehicleSettings settings, EditText firstInput,
            EditText secondInput) {
        this.settings = settings;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            InputMethodManager imm = (InputMethodManager) settings.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(secondInput.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dialog.cancel();
    }
}
