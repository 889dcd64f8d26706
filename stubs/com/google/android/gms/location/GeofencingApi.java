// Stand-in for Google Play services (no Play services app can run here): keeps the fences with
// their PendingIntent and, while any is set, follows the platform LocationManager's updates. A
// fix that crosses a fence's circle sends the PendingIntent with the extras GeofencingEvent
// reads. Fences start outside, so a first fix inside counts as an enter.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingApi {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.REQUEST_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.LOCATION";
    private static final long UPDATE_INTERVAL = 60 * 1000;

    private static class Fence {
        final Geofence mGeofence;
        final PendingIntent mPendingIntent;
        boolean mInside;

        Fence(Geofence geofence, PendingIntent pendingIntent) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
        }
    }

    private final List<Fence> mFences = new ArrayList<Fence>();
    /** Set while location updates are requested; a client of another (new) application requests them anew. */
    private Context mContext;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkFences(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    /** A fence with the request id of an existing one replaces it. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
            PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            for (Iterator<Fence> it = mFences.iterator(); it.hasNext(); ) {
                if (it.next().mGeofence.mRequestId.equals(geofence.mRequestId)) {
                    it.remove();
                }
            }
            mFences.add(new Fence(geofence, pendingIntent));
        }
        updateRequests(client.getContext());
        return new PendingResult<Status>(new Status(0));
    }

    /** Removes every fence added with this PendingIntent. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        for (Iterator<Fence> it = mFences.iterator(); it.hasNext(); ) {
            if (it.next().mPendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        updateRequests(client.getContext());
        return new PendingResult<Status>(new Status(0));
    }

    private void updateRequests(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mFences.isEmpty() && mContext != null) {
            manager.removeUpdates(mListener);
            mContext = null;
        }
        else if (!mFences.isEmpty() && mContext != context) {
            mContext = context;
            for (String provider : manager.getAllProviders()) {
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, mListener,
                        Looper.getMainLooper());
            }
        }
    }

    /** Each fence a fix crosses gets its own intent. */
    private void checkFences(Location location) {
        float[] distance = new float[1];
        for (Fence fence : mFences) {
            Geofence g = fence.mGeofence;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    g.mLatitude, g.mLongitude, distance);
            boolean inside = distance[0] <= g.mRadius;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (inside != fence.mInside && (g.mTransitionTypes & transition) != 0) {
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(g.mRequestId);
                Intent extras = new Intent()
                        .putExtra(EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(EXTRA_REQUEST_IDS, ids)
                        .putExtra(EXTRA_LOCATION, location);
                try {
                    fence.mPendingIntent.send(mContext, 0, extras);
                } catch (PendingIntent.CanceledException e) {
                    // The receiver's PendingIntent was cancelled; the fence stays until removed.
                }
            }
            fence.mInside = inside;
        }
    }
}
