// Stand-in for the Play services Api: names an API added to the sign-in stand-in.
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
