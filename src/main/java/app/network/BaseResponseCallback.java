/*
 * Adapts the Retrofit callback for raw ResponseBody responses: each outcome becomes a success
 * flag, the body text and an error string translated by ErrorMessages. These are handed to the
 * abstract three-argument onResponse that subclasses implement. When enabled, a failure toast is
 * posted through a Handler.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;

import app.json.JsonUtil;

import com.dalnolin.postcard.common.custom.ToastHelper;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class BaseResponseCallback extends ResponseCallback<ResponseBody> {

    Context mContext;
    boolean mIsShowFailedMsg;
    int mGravity;

    public BaseResponseCallback() {
        // nop
    }

    public BaseResponseCallback(Context context, boolean isShowFailedMsg) {
        mContext = context;
        mIsShowFailedMsg = isShowFailedMsg;
        mGravity = Gravity.CENTER;
    }

    public BaseResponseCallback(Context context, boolean isShowFailedMsg, int gravity) {
        mContext = context;
        mIsShowFailedMsg = isShowFailedMsg;
        mGravity = gravity;
    }

    private void showToast(String message) {
        ToastHelper.show(mContext, message, mGravity);
    }

    /**
     * Receives the success flag, the body text on success and the resolved error message.
     */
    public abstract void onResponse(boolean isSuccess, String json, String errorMsg);

    @Override
    public void onResponse(boolean isSuccess, Call<ResponseBody> call, Response<ResponseBody> response, String error) {
        // These constructors call the no-argument super constructor, so the superclass's own toast
        // flag stays false and this call never shows a second toast.
        super.onResponse(isSuccess, call, response, error);

        if (mIsShowFailedMsg && !isSuccess && mContext != null) {
            String msg = ErrorMessages.get(mContext, error);

            try {
                new Handler().post(() -> showToast(msg));
            } catch (Exception e) {
                // nop
            }
        }

        // Narrows the raw error text to its JSON "Message" field, which ErrorMessages then maps to
        // a localized string.
        String message = JsonUtil.read(error, "Message");

        try {
            // Reading the body consumes it, so it is taken only once here; on failure the body
            // argument is "" rather than null.
            onResponse(isSuccess, isSuccess ? response.body().string() : "", ErrorMessages.get(mContext, message));
        } catch (IOException e) {
            e.printStackTrace();
            onResponse(false, null, ErrorMessages.get(mContext, message));
        }
    }


}
