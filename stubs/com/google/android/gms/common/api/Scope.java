// Stand-in for the Play services Scope: an OAuth scope added to the sign-in stand-in.
package com.google.android.gms.common.api;

public final class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
