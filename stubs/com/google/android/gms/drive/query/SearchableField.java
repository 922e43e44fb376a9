// Stand-in for the Drive SearchableField: the metadata fields a Drive stand-in query can filter on.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final String TITLE = "title";
    public static final String MIME_TYPE = "mimeType";
    public static final String TRASHED = "trashed";

    private SearchableField() {
    }
}
