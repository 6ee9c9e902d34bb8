/*
 * Fetches the user's coconut count from the server, with a loading dialog shown during the
 * request. checkUse shows the count in a yes/no dialog and, on yes, calls the listener only when
 * the count meets the required amount. getCoconutCount simply hands the fetched AdInfo to its
 * listener. Both hide the loading dialog before acting on the response.
 */
package app.ads;

import android.content.Context;

import app.dialog.MessageBox;
import app.model.AdInfo;
import app.network.ResponseCallback;
import app.network.ServiceFactory;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;

import retrofit2.Call;
import retrofit2.Response;

public class CoconutChecker {

    public interface CoconutAvailableListener {
        void OnAvailable();
    }

    public interface CoconutCountListener {
        void OnResult(AdInfo adInfo);
    }

    public static void checkUse(Context context, int message, int needCoconutCount, CoconutAvailableListener listener) {
        LoadingDialog.show(context, true, 0);

        ServiceFactory.call()
                .getCoconut(Keys.getAKey(context))
                .enqueue(new ResponseCallback<AdInfo>(context, false) {
                    @Override
                    public void onResponse(boolean success, Call<AdInfo> call, Response<AdInfo> response, String errorString) {
                        super.onResponse(success, call, response, errorString);

                        // Hidden on success and failure alike, before any dialog or toast appears.
                        LoadingDialog.show(context, false);

                        if (success) {
                            AdInfo adInfo = response.body();
                            // A successful response with no body opens no dialog, so the call ends
                            // without any feedback.
                            if (adInfo != null) {
                                int nCoconut = adInfo.coco;
                                // The message is the string resource with the count appended
                                // directly, for example the resource text followed by 12 when the
                                // count is 12.
                                MessageBox.open(context, context.getString(message) + nCoconut,
                                        context.getString(R.string.yes), context.getString(R.string.no),
                                        R.drawable.img_coupon_coconut_fill, new MessageBox.YesNoListener() {
                                            @Override
                                            public void OnNo() {
                                            }

                                            @Override
                                            public void OnYes() {
                                                // Compares the count fetched before the dialog
                                                // opened. With 3 coconuts and needCoconutCount 5, an
                                                // error dialog opens; with 5, the listener runs.
                                                if (nCoconut < needCoconutCount) {
                                                    MessageBox.openSingle(context, context.getString(R.string.error_coconut_min), R.drawable.img_coconut_help, null);
                                                } else {
                                                    // With a null listener, choosing Yes with enough
                                                    // coconuts does nothing.
                                                    if (listener != null) {
                                                        listener.OnAvailable();
                                                    }
                                                }
                                            }
                                        });
                            }
                        } else {
                            // The error text comes from the errorString that ResponseCallback
                            // supplies.
                            ToastHelper.showWithImage(context, R.drawable.img_coupon_coconut_fill, errorString);
                        }
                    }
                });
    }

    /**
     * The listener is called without a null check and only on success, possibly with a null body.
     * On failure it is never called.
     */
    public static void getCoconutCount(Context context, CoconutCountListener listener) {
        LoadingDialog.show(context, true);

        ServiceFactory.call()
                .getCoconut(Keys.getAKey(context))
                .enqueue(new ResponseCallback<AdInfo>(context, true) {
                    @Override
                    public void onResponse(boolean success, Call<AdInfo> call, Response<AdInfo> response, String errorString) {
                        super.onResponse(success, call, response, errorString);
                        LoadingDialog.show(context, false);

                        if (success) {
                            listener.OnResult(response.body());
                        }
                    }
                });
    }
}
