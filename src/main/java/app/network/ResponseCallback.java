/*
 * Retrofit Callback that folds both delivery paths, a network or conversion failure and an HTTP
 * response, into one four-argument onResponse hook. The hook carries a success flag and an error
 * string, and subclasses override it. The base version only shows a translated toast, and only
 * when constructed with a Context and the show flag.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;

import app.util2.StringUtils;

import com.dalnolin.postcard.common.custom.ToastHelper;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResponseCallback<T> implements Callback<T> {

    private boolean mIsShowFailedMsg;
    private int mGravity;
    private Context mContext;

    public ResponseCallback() {
        // nop
    }

    public ResponseCallback(Context context, boolean isShowFailedMsg) {
        mContext = context;
        mIsShowFailedMsg = isShowFailedMsg;
        mGravity = Gravity.CENTER;
    }

    public ResponseCallback(Context context, boolean isShowFailedMsg, int gravity) {
        mContext = context;
        mIsShowFailedMsg = isShowFailedMsg;
        mGravity = gravity;
    }

    private void showToast(String message) {
        ToastHelper.show(mContext, message, mGravity);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        // "error" stays as the text when there is no throwable or it has no message.
        String error = "error";
        if (t != null && t.getMessage() != null) {
            error = t.getMessage() == null ? "" : t.getMessage();

        }

        onResponse(false, call, null, error);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        int code = response.code();
        T body = response.body();
        ResponseBody errorBody = response.errorBody();

        // Only status 200 with a non-null body counts as success; other 2xx codes such as 201 or
        // 204 go to the failure branch.
        if (code == 200 && body != null) {
            onResponse(true, call, response, null);
        } else {
            String errorMsg = "";
            if (errorBody != null) {
                try {
                    // The error body is read once here; if reading fails the error stays "" and no
                    // toast follows.
                    errorMsg = errorBody.string();
                } catch (IOException e) {
                    // nop
                }
            }
            onResponse(false, call, response, errorMsg);
        }

    }

    public void onResponse(boolean isSuccess, Call<T> call, Response<T> response, String error) {
        if (mIsShowFailedMsg && !isSuccess && mContext != null && StringUtils.isNotEmpty(error)) {
            String msg = ErrorMessages.get(mContext, error);
            if (StringUtils.isNotEmpty(msg)) {
                try {
                    // new Handler() binds to the current thread's Looper and throws on a thread
                    // without one; the catch then drops the toast instead of failing the callback.
                    new Handler().post(() -> showToast(msg));
                } catch (Exception e) {
                    // nop
                }
            }
        }
    }
}
