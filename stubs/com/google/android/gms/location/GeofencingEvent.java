// Stand-in for Google Play services (no Play services app can run here): reads the extras that
// GeofencingApi puts into the PendingIntent it sends for a transition.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final Intent mIntent;

    private GeofencingEvent(Intent intent) {
        mIntent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /** The stand-in sends no error events. */
    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return mIntent.getIntExtra(GeofencingApi.EXTRA_TRANSITION, -1);
    }

    /** The fences carry only their request ids. */
    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<Geofence>();
        for (String requestId : mIntent.getStringArrayListExtra(GeofencingApi.EXTRA_REQUEST_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return mIntent.getParcelableExtra(GeofencingApi.EXTRA_LOCATION);
    }
}
