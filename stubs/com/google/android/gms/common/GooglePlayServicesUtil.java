// Stand-in for the Play services GooglePlayServicesUtil: the licence-info text and an error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Services unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        // Returns fixed text, not the licence notices that the real Play services library returns.
        return "The map, sign-in and cloud-storage services in this build are local stand-ins; "
                + "they bring no third-party software and no licence notices of their own.";
    }
}
