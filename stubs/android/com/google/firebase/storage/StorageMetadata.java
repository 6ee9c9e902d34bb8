// Stand-in for firebase-storage's StorageMetadata (not served here): only the content type, which
// the upload sends as the Content-Type header.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String mContentType;

    private StorageMetadata(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }

    public static class Builder {
        private String mContentType;

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(mContentType);
        }
    }
}
