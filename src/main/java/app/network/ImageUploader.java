/*
 * Stores user media in Firebase Storage and builds read URLs for stored postcard images. Each
 * public PUT_ method fixes a folder and MIME type and delegates to one upload routine. That
 * routine writes the bytes under the folder and reports the outcome straight to
 * BaseResponseCallback's three-argument onResponse, bypassing its toast and message translation.
 * The constructor also prepares an OkHttp client with fixed timeouts and an OAuth consumer built
 * from Keys values.
 */
package app.network;

import android.content.Context;

import app.util2.StringUtils;

import com.dalnolin.postcard.application.Keys;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import okhttp3.OkHttpClient;
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

import java.util.concurrent.TimeUnit;

public class ImageUploader {

    private Context mContext;

    private OkHttpOAuthConsumer mConsumer;

    /**
     * These values are applied once in the constructor; changing them later has no effect on the
     * already built client.
     */
    private int OKHTTP_CONNETION_TIMEOUT = 30;  // 시간 초 단위
    private int OKHTTP_READ_TIMEOUT = 60;       // 시간 초 단위
    private int OKHTTP_WRITE_TIMEOUT = 60;      // 시간 초 단위

    private OkHttpClient mClient;

    public ImageUploader(Context context) {
        mContext = context;
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(OKHTTP_CONNETION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(OKHTTP_READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(OKHTTP_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .build();

        mConsumer = new OkHttpOAuthConsumer(Keys.getNa(), Keys.getNs());
    }

    /**
     * The object lands at "path/name", e.g. "profile/abc.jpg", and uploading the same name again
     * replaces it. The json argument passed to the callback is always "". On failure the
     * exception's localized message is passed as the error; a cancelled upload fails with "canceled".
     */
    private void upload(String name, String path, String contentType, byte[] bytes, BaseResponseCallback responseCallback) {

        // The bucket comes from Keys rather than the app default, so every upload here targets
        // that configured instance.
        FirebaseStorage storage = FirebaseStorage.getInstance(Keys.getStorage());

        StorageReference storageRef = storage.getReference();

        // Only the content type is set; the PUT_ methods send "image/jpg" for pictures and
        // "audio/mp4" for the voice clip.
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType(contentType)
                .build();

        StorageReference uploadRef = storageRef.child(path + "/" + name);

        uploadRef.putBytes(bytes, metadata)
                .addOnFailureListener(e -> responseCallback.onResponse(false, "", e.getLocalizedMessage()))
                .addOnSuccessListener(taskSnapshot -> responseCallback.onResponse(true, "", null))
                .addOnCanceledListener(() -> responseCallback.onResponse(false, "", "canceled"));

    }

    public void PUT_PROFILE(String name, byte[] bytes, BaseResponseCallback responseCallback) {
        upload(name, "profile", "image/jpg", bytes, responseCallback);
    }

    public void PUT_PROFILE_COVER(String name, byte[] bytes, BaseResponseCallback responseCallback) {
        upload(name, "profile_cover", "image/jpg", bytes, responseCallback);
    }

    public void PUT_PROFILE_VOICE(String name, byte[] bytes, BaseResponseCallback responseCallback) {
        upload(name, "profile_voice", "audio/mp4", bytes, responseCallback);
    }

    public void PUT_POSTCARD(String name, byte[] bytes, BaseResponseCallback responseCallback) {
        upload(name, "img", "image/jpg", bytes, responseCallback);
    }

    public void PUT_TALK(String name, byte[] bytes, BaseResponseCallback responseCallback) {
        upload(name, "talk", "image/jpg", bytes, responseCallback);
    }

    public void PUT_FEED(String name, byte[] bytes, BaseResponseCallback responseCallback) {
        upload(name, "feed", "image/jpg", bytes, responseCallback);
    }

    /**
     * 메인 스토리지 경로
     */
    public static class StorageUrls {
        /**
         * Each base URL is resolved once, when StorageUrls is first loaded, from Keys by its field
         * name.
         */
        public static final String FS_MAIN = Keys.getFSURL("FS_MAIN");
        public static final String FS_PROFILE = Keys.getFSURL("FS_PROFILE");
        public static final String FS_PROFILE_COVER = Keys.getFSURL("FS_PROFILE_COVER");
        public static final String FS_PROFILE_VOICE = Keys.getFSURL("FS_PROFILE_VOICE");
        public static final String FS_IMG = Keys.getFSURL("FS_IMG");

        public static final String FS_TUTORIAL = Keys.getFSURL("FS_TUTORIAL");
        public static final String FS_FEED = Keys.getFSURL("FS_FEED");
        public static final String FS_TALK = Keys.getFSURL("FS_TALK");

    }


    /**
     * No separator is added between base and name: "a.jpg" gives FS_IMG + "a.jpg?alt=media", where
     * alt=media asks Firebase Storage for the file content rather than its metadata. Empty names
     * return "" so callers can skip loading.
     */
    public static String getPostCardImageURL(String name) {
        if (StringUtils.isEmpty(name))
            return "";

        return StorageUrls.FS_IMG + name + "?alt=media";
    }



}
