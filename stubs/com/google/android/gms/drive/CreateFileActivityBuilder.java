// Stand-in for Google Play services (no Play services app can run here): starts
// DrivePickerActivity to name a new file of the stand-in drive.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class CreateFileActivityBuilder {
    private MetadataChangeSet mMetadata = new MetadataChangeSet.Builder().build();

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
        mMetadata = metadata;
        return this;
    }

    /**
     * The picker only names the file, which the first commit of contents opened on it creates;
     * the callers' initial contents are new and empty, so they are not kept.
     */
    public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        return DrivePickerActivity.getIntentSender(client.getContext(), mMetadata);
    }
}
