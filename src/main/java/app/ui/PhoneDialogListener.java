/*
 * Keeps a phone-number dialog open until a number is typed. Once the dialog is shown, it replaces
 * the positive button's click handler. With a filled field, the handler starts the activity's
 * PhoneRegistrationTask with the device id hash and the number, cancels the dialog and clears the
 * activity's pending flag. With an empty field, it only shows a warning toast.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivityRouteNew;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

/**
 * Replaces the positive button handler so the dialog only closes once a phone number was entered.
 */
public class PhoneDialogListener implements DialogInterface.OnShowListener {

    public final ActivityRouteNew routeActivity;
    public final AlertDialog dialog;
    public final EditText phoneField;

    public PhoneDialogListener(ActivityRouteNew routeActivity, AlertDialog dialog, EditText phoneField) {

        this.routeActivity = routeActivity;

        this.dialog = dialog;
        this.phoneField = phoneField;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The button exists only once the dialog is shown, so the swap happens here; a listener
        // set directly on the button skips the builder's automatic dismiss.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                String phoneNumber = phoneField.getText().toString();
                // Only a zero-length entry is rejected; a number of spaces passes this check.
                if (TextUtils.isEmpty(phoneNumber)) {
                    Toast.makeText(context, R.string.warning_registration_phone_missing, Toast.LENGTH_SHORT).show();
                } else {
                    routeActivity.new PhoneRegistrationTask(ApplicationSmartRoute.deviceIdHashHex, phoneNumber).execute();
                    dialog.cancel();
                    routeActivity.phoneDialogPending = false;
                }

            }
        });
    }

}
