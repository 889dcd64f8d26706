// Stand-in for Google Play services (no Play services app can run here): what the stand-in drive
// knows of a file or folder; the title is its name and nothing is ever trashed.
package com.google.android.gms.drive;

import android.webkit.MimeTypeMap;

import java.io.File;

public class Metadata {
    private final DriveId mDriveId;
    private final File mFile;

    Metadata(DriveId driveId, File file) {
        mDriveId = driveId;
        mFile = file;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public boolean isTrashed() {
        return false;
    }

    public String getTitle() {
        return mFile.getName();
    }

    /** Folders have DriveFolder.MIME_TYPE, files the type of their extension. */
    public String getMimeType() {
        return mFile.isDirectory() ? DriveFolder.MIME_TYPE
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension());
    }

    /** The text after the title's last dot, or "" for a title without one. */
    public String getFileExtension() {
        String title = getTitle();
        int dot = title.lastIndexOf('.');
        return dot < 0 ? "" : title.substring(dot + 1);
    }
}
