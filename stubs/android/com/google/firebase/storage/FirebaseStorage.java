// Stand-in for firebase-storage's FirebaseStorage (not served here): a bucket is a plain base URL,
// e.g. Keys.getStorage(), and objects are stored on the stub server by HTTP PUT to base + path.
package com.google.firebase.storage;

public class FirebaseStorage {
    private final String mBaseUrl;

    private FirebaseStorage(String baseUrl) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static FirebaseStorage getInstance(String url) {
        // A new instance is made on each call, whereas the library keeps one instance per bucket.
        return new FirebaseStorage(url);
    }

    /** The bucket's root; child paths are appended to the base URL. */
    public StorageReference getReference() {
        return new StorageReference(mBaseUrl, "");
    }
}
