// Stand-in for firebase-storage's StorageReference (not served here): a path under the bucket's
// base URL. putBytes uploads by HTTP PUT to base URL + path on a background thread; the returned
// task calls its listeners on the main thread.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final Executor UPLOADS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "storage-upload");
        t.setDaemon(true);
        return t;
    });

    private final String mBaseUrl;
    private final String mPath;

    StorageReference(String baseUrl, String path) {
        mBaseUrl = baseUrl;
        mPath = path;
    }

    /** "profile/a.jpg" under the root gives the object at base URL + "profile/a.jpg". */
    public StorageReference child(String pathString) {
        // Only a single leading slash is dropped. The library also removes trailing and doubled
        // slashes.
        String child = pathString.startsWith("/") ? pathString.substring(1) : pathString;
        return new StorageReference(mBaseUrl, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    /** Fails with an IOException when the server answers other than 2xx. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        final String url = mBaseUrl + mPath;
        return new UploadTask(Tasks.call(UPLOADS, () -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                if (metadata != null && metadata.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", metadata.getContentType());
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                int code = conn.getResponseCode();
                InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (body != null) body.close();
                // A status other than 2xx fails the task with a plain IOException, where the
                // library fails with a StorageException that carries an error code.
                if (code / 100 != 2) {
                    throw new IOException("Upload of " + mPath + " failed: HTTP " + code);
                }
                return new UploadTask.TaskSnapshot();
            } finally {
                conn.disconnect();
            }
        }));
    }
}
