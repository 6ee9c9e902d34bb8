/*
 * Builds and caches the Retrofit clients for ApiService and offers a helper that fetches an object
 * id. call() lazily creates a client whose interceptor replaces each response body with the output
 * of Decryptor.Decryption, then lets a Gson converter map that text to model classes. download()
 * creates a second client with the same timeouts and base URL but no interceptor and no converter.
 * Both instances are static, created once under the class lock and shared by every caller.
 */
package app.network;

import android.content.Context;

import app.json.JsonUtil;
import app.util.Decryptor;
import app.util2.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory {

    /**
     * All three are seconds, applied through TimeUnit.SECONDS to both clients.
     */
    private static final int CONNECT_TIMEOUT = 30;
    private static final int WRITE_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 30;

    /**
     * Read once when the class loads; Retrofit requires the base URL to end with a slash, so any
     * override must keep it.
     */
    private static final String MAIN_API_SERVER = System.getProperty("postcard.api.server", "http://api.server.example:8088/");

    /**
     * Written only inside the synchronized blocks below, which keep concurrent first callers from
     * building two clients.
     */
    private static ApiService mAPIService;
    private static ApiService mFileService;

    public interface ObjectIdListener {
        void OnResult(String value);
    }

    public static ApiService call() {
        synchronized (ServiceFactory.class) {
            if (mAPIService == null) {
                // The quoted Z matches a literal character and is not parsed as a time zone.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                OkHttpClient.Builder okBuilder = customizeBuilder(builder)
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                        // Decrypts successful response bodies before they reach the converter
                        .addInterceptor(chain -> {
                            Response originalResponse = chain.proceed(chain.request());

                            ResponseBody res_body = originalResponse.body();
                            String body = "";
                            Response.Builder builder1 = null;
                            MediaType type = null;
                            if (res_body != null) {
                                type = res_body.contentType();
                                // string() reads and closes the original stream, so a new
                                // ResponseBody with the same content type must be built from the
                                // text.
                                body = res_body.string();

                                // Only status 200 is decrypted; any other code keeps the server
                                // text as received.
                                if (originalResponse.code() == 200) {
                                    body = Decryptor.Decryption(body);
                                }
                                body = StringUtils.isEmpty(body) ? "" : body;
                                res_body = ResponseBody.create(type, body);
                                builder1 = originalResponse.newBuilder();
                            }

                            else {
                                builder1 = originalResponse.newBuilder();
                            }

                            return builder1.body(res_body).build();
                        });

                mAPIService = new Retrofit.Builder()
                        .client(okBuilder.build())
                        .baseUrl(MAIN_API_SERVER)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build().create(ApiService.class);
            }
        }

        return mAPIService;
    }

    /**
     * With no converter factory, only return types Retrofit handles built in, such as
     * Call<ResponseBody>, work through this instance, and bodies are not decrypted.
     */
    public static ApiService download() {
        synchronized (ServiceFactory.class) {
            if (mFileService == null) {
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                OkHttpClient.Builder okBuilder = customizeBuilder(builder)
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);

                mFileService = new Retrofit.Builder()
                        .client(okBuilder.build())
                        .baseUrl(MAIN_API_SERVER)
                        .build()
                        .create(ApiService.class);
            }
        }
        return mFileService;
    }

    // Hook for extra client configuration; currently returns the builder unchanged
    private static OkHttpClient.Builder customizeBuilder(OkHttpClient.Builder builder) {
        return builder;
    }

    public static void getObjectId(Context context, ObjectIdListener objectIdListener) {
        call().getObjectID().enqueue(new BaseResponseCallback(context, true) {
            @Override
            public void onResponse(boolean success, String json, String message) {
                // On failure objectIdListener is never called, so callers get no result at all.
                if (success) {
                    String result = JsonUtil.read(json, "_id");
                    objectIdListener.OnResult(result);
                }
            }
        });
    }
}
