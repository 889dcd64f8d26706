// Stand-in for Google Play services (no Play services app can run here): a condition of a query
// of the stand-in drive.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filter {
    private final String mField;
    private final String mValue;

    Filter(String field, String value) {
        mField = field;
        mValue = value;
    }

    boolean matches(Metadata metadata) {
        return mValue.equals(SearchableField.TITLE.equals(mField)
                ? metadata.getTitle() : metadata.getMimeType());
    }
}
