// Stand-in for Google Play services (no Play services app can run here): entry point of a drive
// that keeps its files and folders in the folder "drive" of the app's own storage.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope();
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() { }

    /** The folder that holds the drive, created on first use. */
    static File root(Context context) {
        File root = new File(context.getFilesDir(), "drive");
        root.mkdirs();
        return root;
    }
}
