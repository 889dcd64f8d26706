// Stand-in for Google Play services (no Play services app can run here): finds files and folders
// of the stand-in drive and makes new contents and the file pickers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.List;

public class DriveApi {

    public static class DriveContentsResult {
        private final DriveContents mDriveContents;

        DriveContentsResult(DriveContents driveContents) {
            mDriveContents = driveContents;
        }

        public DriveContents getDriveContents() {
            return mDriveContents;
        }
    }

    public static class MetadataBufferResult {
        private final List<Metadata> mMetadataBuffer;

        MetadataBufferResult(List<Metadata> metadataBuffer) {
            mMetadataBuffer = metadataBuffer;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public List<Metadata> getMetadataBuffer() {
            return mMetadataBuffer;
        }
    }

    /** New contents belong to no file until they are passed to DriveFolder.createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(new DriveContents(null)));
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id, new File(Drive.root(client.getContext()), id.mPath));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id, new File(Drive.root(client.getContext()), id.mPath));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(""), Drive.root(client.getContext()));
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
