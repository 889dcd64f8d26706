// Stand-in for Google Play services (no Play services app can run here): a file or folder of the
// stand-in drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveResource {

    public static class MetadataResult {
        private final Metadata mMetadata;

        MetadataResult(Metadata metadata) {
            mMetadata = metadata;
        }

        public Metadata getMetadata() {
            return mMetadata;
        }
    }

    final DriveId mDriveId;
    final File mFile;

    DriveResource(DriveId driveId, File file) {
        mDriveId = driveId;
        mFile = file;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return new PendingResult<MetadataResult>(new MetadataResult(new Metadata(mDriveId, mFile)));
    }
}
