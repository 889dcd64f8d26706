// Stand-in for Google Play services (no Play services app can run here): names an API added to a
// GoogleApiClient. The stand-in APIs need no setup, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
