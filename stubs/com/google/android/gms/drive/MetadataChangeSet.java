// Stand-in for Google Play services (no Play services app can run here): title and MIME type for
// a new file or folder of the stand-in drive.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    private final String mTitle;
    private final String mMimeType;

    private MetadataChangeSet(Builder builder) {
        mTitle = builder.mTitle;
        mMimeType = builder.mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public static class Builder {
        private String mTitle;
        private String mMimeType;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
