// Stand-in for the Drive query Filter: one field that must equal one value.
package com.google.android.gms.drive.query;

public final class Filter {
    public final String field;
    public final Object value;

    Filter(String field, Object value) {
        this.field = field;
        this.value = value;
    }
}
