// Stand-in for the Play services ConnectionResult: the outcome of a sign-in stand-in connection (it always succeeds).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INTERNAL_ERROR = 8;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() { return errorCode == SUCCESS; }
    public int getErrorCode() { return errorCode; }

    /** The stand-in has no sign-in screen, so no result carries a resolution. */
    public boolean hasResolution() { return false; }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
