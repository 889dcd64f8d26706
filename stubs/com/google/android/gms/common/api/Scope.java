// Stand-in for Google Play services (no Play services app can run here): an OAuth scope asked for
// by a GoogleApiClient. The stand-in drive is local and needs no account, so it carries nothing.
package com.google.android.gms.common.api;

public final class Scope {
}
