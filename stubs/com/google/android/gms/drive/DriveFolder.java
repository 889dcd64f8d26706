// Stand-in for Google Play services (no Play services app can run here): a folder of the
// stand-in drive. Titles are file names, so a new file replaces one of the same title.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DriveFolder extends DriveResource {
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    public static class DriveFolderResult {
        private final DriveFolder mDriveFolder;

        DriveFolderResult(DriveFolder driveFolder) {
            mDriveFolder = driveFolder;
        }

        public DriveFolder getDriveFolder() {
            return mDriveFolder;
        }
    }

    public static class DriveFileResult {
        private final DriveFile mDriveFile;

        DriveFileResult(DriveFile driveFile) {
            mDriveFile = driveFile;
        }

        public DriveFile getDriveFile() {
            return mDriveFile;
        }
    }

    DriveFolder(DriveId driveId, File file) {
        super(driveId, file);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> children = new ArrayList<Metadata>();
        File[] files = mFile.listFiles();
        if (files != null) {
            for (File file : files) {
                Metadata metadata = new Metadata(mDriveId.child(file.getName()), file);
                if (query.matches(metadata)) {
                    children.add(metadata);
                }
            }
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(children));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File folder = new File(mFile, changeSet.getTitle());
        // mkdirs reuses a folder that already has this title, while Drive would create a second
        // folder with the same title.
        folder.mkdirs();
        return new PendingResult<DriveFolderResult>(new DriveFolderResult(
                new DriveFolder(mDriveId.child(changeSet.getTitle()), folder)));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents) {
        File file = new File(mFile, changeSet.getTitle());
        // Any earlier file of this title is overwritten and a failed save is ignored here, while
        // Drive keeps files of equal titles side by side.
        contents.save(file);
        return new PendingResult<DriveFileResult>(new DriveFileResult(
                new DriveFile(mDriveId.child(changeSet.getTitle()), file)));
    }
}
