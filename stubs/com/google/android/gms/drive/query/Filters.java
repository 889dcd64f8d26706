// Stand-in for Google Play services (no Play services app can run here): makes the conditions of
// a query of the stand-in drive.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() { }

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
