package com.dalnolin.postcard.common.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.StringUtils;

import com.dalnolin.postcard.R;

import java.util.Locale;

/**
 * 프로그램 기본 토스트바를 표시하는 유틸
 */
public class ToastHelper {
    /**
     * One toast is shared by every method. Each new call cancels the previous toast, so only one
     * shows at a time.
     */
    static Toast toast;

    /**
     * 기본 바탕을 가진 Toast
     *
     * @param context  Context
     * @param resId    레이아웃 리소스
     * @param gravity  표시 위치
     * @param text     문자열
     * @param duration 표시 시간
     * @return 표시된 Toast, 문자열이 비어있으면 null
     */
    private static Toast createToast(Context context, int resId, int gravity, String text, int duration) {
        if(toast != null) {
            toast.cancel();
            toast= null;
        }

        // With empty text, the previous toast is cancelled, nothing is shown, and null is
        // returned.
        if(!StringUtils.isNotEmpty(text)) {
            return toast;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(resId, null);

        TextView txtToastContent = (TextView) layout.findViewById(R.id.tv_text);
        txtToastContent.setGravity(Gravity.CENTER);
        txtToastContent.setText(text);

        toast = new Toast(context);
        toast.setGravity(gravity, 0, 0);
        // 0 is Toast.LENGTH_SHORT.
        toast.setDuration(duration);

        // 커스텀뷰 끼워넣기
        toast.setView(layout);
        toast.show();

        // A touch cancels whichever toast is currently stored in the static field. Returning false
        // leaves the event unconsumed.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toast.cancel();
                return false;
            }
        });
        return toast;
    }

    /**
     * * PUSH 용 기본모양 Toast를 생성한다.
     *
     * @param context Context
     * @param text    문자열
     * @return 표시된 Toast
     */
    public static Toast push(Context context, String text) {
        // Push-style toasts appear at the top, centred horizontally.
        return createToast(context, R.layout.layout_push_dafault, Gravity.TOP | Gravity.CENTER_HORIZONTAL, text, 0);
    }

    /**
     * 기본모양 Toast를 생성한다.
     *
     * @param context Context
     * @param text    문자열
     * @return 표시된 Toast
     */
    public static Toast show(Context context, String text) {
        return createToast(context, R.layout.layout_toast_dafault, Gravity.CENTER, text, 0);
    }

    /**
     * 기본모양 Toast를 생성한다.
     *
     * @param context Context
     * @param text    문자열
     * @param gravity 표시 위치
     * @return 표시된 Toast
     */
    public static Toast show(Context context, String text, int gravity) {
        return createToast(context, R.layout.layout_toast_dafault, gravity, text, 0);
    }

    /**
     * 기본모양과 아이템 아이콘을 표시하는 Toast
     *
     * @param context  Context
     * @param resId    icon 리소스
     * @param itemName 구입된 아이템 이름
     * @return 표시된 Toast
     */
    public static Toast showBuyItemCustom(Context context, int resId, String itemName) {
        // itemName is inserted into msg_buy_item using the default locale.
        String msg = String.format(Locale.getDefault(), context.getString(R.string.msg_buy_item), itemName);
        return showWithImage(context, resId, msg);
    }

    /**
     * 기본 모양에 아이콘을 표시하는 Toast
     *
     * @param context Context
     * @param resId   icon 리소스
     * @param text    문자열
     * @return 표시된 Toast
     */
    public static Toast showWithImage(Context context, int resId, String text) {
        // Unlike createToast, there is no empty-text check here, so the toast shows even with
        // empty text.
        if(toast != null) {
            toast.cancel();
            toast= null;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_toast_buy_item, null);

        TextView txtToastContent = (TextView) layout.findViewById(R.id.tv_text);
        txtToastContent.setGravity(Gravity.CENTER);
        txtToastContent.setText(text);

        ImageView imgToastIcon = (ImageView) layout.findViewById(R.id.iv_hat);
        // The icon goes into the view with id iv_hat.
        imgToastIcon.setImageResource(resId);

        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(0);

        // 커스텀뷰 끼워넣기
        toast.setView(layout);
        toast.show();

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toast.cancel();
                return false;
            }
        });
        return toast;
    }
}
