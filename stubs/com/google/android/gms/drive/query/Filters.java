// Stand-in for the Drive query Filters: makes equality filters.
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    public static Filter eq(String field, Object value) {
        return new Filter(field, value);
    }
}
