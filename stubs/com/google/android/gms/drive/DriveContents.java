// Stand-in for Google Play services (no Play services app can run here): the contents of a file
// of the stand-in drive. Written bytes are kept in memory and reach the file only on commit.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    /** Null for new contents that belong to no file yet. */
    private final File mFile;
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private InputStream mInput;

    DriveContents(File file) {
        mFile = file;
    }

    public InputStream getInputStream() {
        if (mInput == null) {
            try {
                mInput = new FileInputStream(mFile);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return mInput;
    }

    public OutputStream getOutputStream() {
        return mOutput;
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        return new PendingResult<Status>(new Status(save(mFile) ? 0 : 8));
    }

    public void discard(GoogleApiClient client) {
        try {
            if (mInput != null) {
                mInput.close();
            }
        } catch (IOException e) {
            // Nothing was written, so there is nothing to lose.
        }
    }

    boolean save(File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            mOutput.writeTo(out);
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
