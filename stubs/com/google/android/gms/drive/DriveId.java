// Stand-in for Google Play services (no Play services app can run here): names a file or folder
// by its path in the stand-in drive folder; the root folder has the empty path.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    final String mPath;

    DriveId(String path) {
        mPath = path;
    }

    DriveId child(String name) {
        return new DriveId(mPath.length() == 0 ? name : mPath + "/" + name);
    }

    public String encodeToString() {
        return PREFIX + mPath;
    }

    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
