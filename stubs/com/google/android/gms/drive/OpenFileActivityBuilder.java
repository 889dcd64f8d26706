// Stand-in for Google Play services (no Play services app can run here): starts
// DrivePickerActivity to pick a file of the stand-in drive.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {

    public IntentSender build(GoogleApiClient client) {
        return DrivePickerActivity.getIntentSender(client.getContext(), null);
    }
}
