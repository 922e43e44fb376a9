// Stand-in for the Play services UserRecoverableAuthException: a token request the user could fix (the stand-in never throws it).
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
