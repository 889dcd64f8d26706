// Stand-in for Google Play services (no Play services app can run here): the metadata fields a
// query of the stand-in drive can filter on.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final String TITLE = "title";
    public static final String MIME_TYPE = "mimeType";

    private SearchableField() { }
}
