// Stand-in for Google Play services (no Play services app can run here): a file of the stand-in
// drive, opened for reading or for writing new contents.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    public static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

    /** Files are local, so no download progress is reported. */
    public interface DownloadProgressListener {
    }

    DriveFile(DriveId driveId, File file) {
        super(driveId, file);
    }

    /**
     * Contents read the file as it is; written contents replace it on commit, so the mode needs
     * no other handling.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        return new PendingResult<DriveApi.DriveContentsResult>(
                new DriveApi.DriveContentsResult(new DriveContents(mFile)));
    }
}
