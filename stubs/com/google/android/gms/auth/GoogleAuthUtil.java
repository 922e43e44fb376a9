// Stand-in for the Play services GoogleAuthUtil: hands out one made-up access token per account and scope until it is cleared.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        tokens.values().remove(token);
    }
}
