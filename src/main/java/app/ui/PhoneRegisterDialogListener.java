/*
 * Runs when the registration dialog is shown and replaces the positive button's click handling, so
 * a press no longer closes the dialog by itself. If the phone number is empty, a short warning
 * toast appears and the dialog stays open. Otherwise a registration task starts with the device
 * hash and the typed number, the dialog is cancelled and the settings screen's registering flag is
 * cleared.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class PhoneRegisterDialogListener implements DialogInterface.OnShowListener {

    public final ActivitySettings settings;
    public final AlertDialog dialog;
    public final EditText phoneInput;

    public PhoneRegisterDialogListener(ActivitySettings settings, AlertDialog dialog, EditText phoneInput) {
        this.settings = settings;
        this.dialog = dialog;
        this.phoneInput = phoneInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // This must happen in onShow because getButton returns the button only once the dialog is
        // shown. Setting the click listener directly also skips AlertDialog's automatic dismiss,
        // which is what keeps the dialog open on bad input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        EditText phoneInput = PhoneRegisterDialogListener.this.phoneInput;
                        String number = phoneInput.getText().toString();

                        if (TextUtils.isEmpty(number)) {
                            Toast.makeText(context, R.string.warning_registration_phone_missing,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // RegisterWithPhoneTask is an inner class of ActivitySettings, so it
                            // is created with this settings instance as its outer object.
                            settings.new RegisterWithPhoneTask(ApplicationSmartRoute.deviceIdHashHex,
                                    number).execute();

                            dialog.cancel();
                            settings.registering = false;
                        }
                    }
                });
    }
}
