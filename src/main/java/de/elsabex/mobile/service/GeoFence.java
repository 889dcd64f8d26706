/*
 * Detects arrival at and departure from the configured workplaces through Google Play services
 * geofences and passes each transition to mLocation. startDetection connects a location client.
 * onConnected runs as its callback, or directly when the client is already connected, and
 * registers one enter/exit fence per workplace, with this object as the broadcast receiver for the
 * fence events. onReceive turns each event into an EventLog entry and an onLocationTransition call
 * for the matching workplace. stopDetection removes the fences and unregisters the receiver, and
 * onResult then disconnects the client.
 */
package de.elsabex.mobile.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.preferences.PreferenceProvider;

import java.util.ArrayList;
import java.util.List;

public class GeoFence extends DetectionBase
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    private static final String LOG_TAG = "ElsaBexService.GeoFence";
    /**
     * The same action is used for the PendingIntent and for the receiver's IntentFilter, so fence
     * events come back to onReceive. With request code 0, the PendingIntent built in stopDetection
     * matches the one used to add the fences, which removeGeofences needs.
     */
    public static final String GEOFENCE_EVENT_ACTION = "de.elsabex.mobile.ACTION_GEOFENCE_EVENT";

    private GoogleApiClient mGoogleApiClient;
    /**
     * True while this object is registered as a receiver; onConnected runs on every startDetection
     * with a connected client, and the flag keeps it from registering twice.
     */
    private boolean mIsRegistered;

    public GeoFence(Context c, Location l) {
        super(c, l);
    }

    @Override
    protected void readWorkplaces() {
        // These workplaces are addressed by list position in onConnected and onReceive, so the
        // list must keep its order while fences built from it are active.
        mWorkplaces = PreferenceProvider.getWorkplaces4LocationDetection();
    }

    @Override
    protected void startDetection() {
        // Detection stays off when the preference is disabled or no workplace is configured, and
        // any running detection is stopped.
        if (PreferenceProvider.getAutomaticWorkplaceDetection() && mWorkplaces.size() > 0)
        {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
            }
            // A connected client is reused, and onConnected is called directly so the fences are
            // added again from the current workplaces.
            if (mGoogleApiClient.isConnected()) {
                onConnected(Bundle.EMPTY);
            }
            else {
                mGoogleApiClient.connect();
            }
        }
        else {
            stopDetection();
        }
    }

    @Override
    protected void stopDetection() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Intent intent = new Intent(GEOFENCE_EVENT_ACTION);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The remove result arrives in onResult, which disconnects the client, so the
            // disconnect waits until removal has finished.
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    pendingIntent
            ).setResultCallback(this);
        }
        // Unregistered even when the client is no longer connected. The flag guards against
        // unregistering a receiver that is not registered, which Android rejects with an exception.
        if (mIsRegistered) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        List<Geofence> list = new ArrayList<Geofence>();
        for (int i = 0; i < mWorkplaces.size(); i++) {
            Workplace w = mWorkplaces.get(i);
            Geofence.Builder builder = new Geofence.Builder();
            builder.setCircularRegion(w.mLatitude, w.mLongitude, w.mRadius);
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                    Geofence.GEOFENCE_TRANSITION_EXIT);
            // The request id is the workplace's list index as text, for example "2" for the third
            // workplace, and onReceive parses it back to find that workplace.
            builder.setRequestId(Integer.toString(i));
            list.add(builder.build());
        }
        if (!mIsRegistered) {
            IntentFilter filter = new IntentFilter(GEOFENCE_EVENT_ACTION);
            // Android 13 added the export flag for receivers registered at runtime; from that
            // version on, this receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                mContext.registerReceiver(this, filter);
            }
            mIsRegistered = true;
        }
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this action, so the same one
        // serves for every add and for the removal.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                0, new Intent(GEOFENCE_EVENT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, list, pendingIntent);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged; no fences are added, and detection is not retried
        // here.
        EventLog.log(mContext.getString(R.string.event_error),
                ConnectionErrorMessages.getErrorString(mContext,
                        connectionResult.getErrorCode()),
                R.drawable.ic_event_error_32);
    }

    @Override
    public void onResult(Status status) {
        // Only removeGeofences sets this callback, so the client is disconnected once removal has
        // completed, whatever the status.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, intent.getAction());
        if (GEOFENCE_EVENT_ACTION.equals(intent.getAction())) {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // An error event is only logged, with its code turned into text by
            // ConnectionErrorMessages, and it reaches no workplace.
            if (geofencingEvent.hasError()) {
                String error = ConnectionErrorMessages.getErrorString(mContext,
                        geofencingEvent.getErrorCode());
                EventLog.log(mContext.getString(R.string.event_error), error, R.drawable.ic_event_error_32);
            }
            else {
                // Any other transition stays -1 and is ignored.
                int transition = -1;
                // Get the transition type.
                switch (geofencingEvent.getGeofenceTransition()) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        Log.d(LOG_TAG, "Geofence.GEOFENCE_TRANSITION_ENTER");
                        transition = Location.LOCATION_TRANSITION_ENTER;
                        // The summary shows the triggering location's latitude and longitude in
                        // decimal degrees.
                        EventLog.log(mContext.getString(R.string.event_location_enter),
                                String.format(mContext.getString(R.string.event_location_enter_summary),
                                        android.location.Location.convert(geofencingEvent.getTriggeringLocation().getLatitude(), android.location.Location.FORMAT_DEGREES),
                                        android.location.Location.convert(geofencingEvent.getTriggeringLocation().getLongitude(), android.location.Location.FORMAT_DEGREES)),
                                R.drawable.ic_event_location_32);
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        Log.d(LOG_TAG, "Geofence.GEOFENCE_TRANSITION_EXIT");
                        transition = Location.LOCATION_TRANSITION_EXIT;
                        EventLog.log(mContext.getString(R.string.event_location_exit),
                                String.format(mContext.getString(R.string.event_location_exit_summary),
                                        android.location.Location.convert(geofencingEvent.getTriggeringLocation().getLatitude(), android.location.Location.FORMAT_DEGREES),
                                        android.location.Location.convert(geofencingEvent.getTriggeringLocation().getLongitude(), android.location.Location.FORMAT_DEGREES)),
                                R.drawable.ic_event_location_32);
                        break;
                }
                if (transition > -1) {
                    // Only the first triggering fence is passed on. Its request id is parsed back
                    // into the workplace index, so id "2" selects mWorkplaces.get(2).
                    Geofence geofence = geofencingEvent.getTriggeringGeofences().get(0);
                    mLocation.onLocationTransition(transition, 0,
                            mWorkplaces.get(Integer.parseInt(geofence.getRequestId())));
                }
            }
        }
    }
}
