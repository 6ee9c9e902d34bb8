/*
 * Calls the callbacks' Retrofit onResponse directly with built responses and a null Call, so no
 * server is involved, and checks what the subclass's onResponse receives.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalnolin.postcard.R;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Call;
import retrofit2.Response;

/** ResponseCallback / BaseResponseCallback: what the screens' onResponse receives. */
@RunWith(RobolectricTestRunner.class)
public class ResponseCallbackTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void callbackHandsScreensTheMappedMessage() {
        AtomicReference<Object[]> got = new AtomicReference<>();
        BaseResponseCallback callback = new BaseResponseCallback(context, false) {
            @Override
            public void onResponse(boolean isSuccess, String json, String errorMsg) {
                got.set(new Object[]{isSuccess, json, errorMsg});
            }
        };
        // A 400 with a JSON error body: the screen gets false, an empty json and the text mapped
        // from exist_nick.
        callback.onResponse(null, Response.error(400,
                ResponseBody.create(MediaType.get("application/json"), "{\"Message\":\"exist_nick\"}")));

        assertEquals(false, got.get()[0]);
        assertEquals("", got.get()[1]);
        assertEquals(context.getString(R.string.error_exist_nick), got.get()[2]);
    }

    @Test
    public void onlyOkWithBodyIsSuccess() {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(boolean isSuccess, Call<String> call, Response<String> response, String error) {
                ok.set(isSuccess);
            }
        };
        // A 204 with no body counts as failure even though the status is successful; a 200 with a
        // body counts as success.
        callback.onResponse(null, Response.success(204, (String) null));
        assertEquals(false, ok.get());
        callback.onResponse(null, Response.success(200, "x"));
        assertEquals(true, ok.get());
    }
}
