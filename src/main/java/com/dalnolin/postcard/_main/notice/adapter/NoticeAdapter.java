/*
 * Binds Notice items into rows that show the notice text, its date and a translate button, and
 * switches each row between the source text and a translation. A tap goes to toggleTranslation. A
 * stored translation is shown at once; otherwise a loading dialog opens and the text goes either
 * to the server getTranslate call (when SETTING_TRANSLATE_V2 is on) or to the client
 * TranslateHelper, whose result passes through onTranslateResult. The translation state lives on
 * the Notice itself through isTranslated and getTranslated_text, so rebinding a row brings back
 * the chosen text and icon. mLang comes from the SETTING_LANGUAGE preference and falls back to the
 * locale language on first use.
 */
package com.dalnolin.postcard._main.notice.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.ads.TranslateHelper;
import app.callback.ItemClickListener;
import app.recycler.RecyclerItemAdapter;
import app.util.DateTimeUtils;
import app.util.LocaleUtils;
import app.json.JsonUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.notice.model.Notice;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomLineText;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

public class NoticeAdapter<T> extends RecyclerItemAdapter<T> {

    RequestManager mRequestManager;
    /**
     * Read once in the constructor. If it is empty, the first translation request replaces it with
     * LocaleUtils' language, and later requests reuse that value.
     */
    String mLang;
    View empty;

    /**
     * icon_trasfer2 marks a row showing translated text, and icon_trasfer a row showing the
     * source.
     */
    Drawable icon_trasfer2;
    Drawable icon_trasfer;

    TranslateHelper mTranslation;

    public NoticeAdapter(Context context, int layoutResID, View empty, ItemClickListener listener) {
        super(context, layoutResID, listener);

        this.empty = empty;
        mRequestManager = Glide.with(context);
        mLang = PreferenceUtil.readString(mContext, "SETTING_LANGUAGE");

        icon_trasfer2 = mContext.getResources().getDrawable(R.mipmap.icon_trasfer2);
        icon_trasfer = mContext.getResources().getDrawable(R.mipmap.icon_trasfer);
        mTranslation = new TranslateHelper(context);
    }

    // region Item

    /**
     * 아이템 뷰 정의
     *
     */
    public class ViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {

        @CustomAnnontationInterface.FindView(textsize = 10)
        Button btn_translation;

        @CustomAnnontationInterface.FindView(textsize = 15)
        TextView tv_adate;

        @CustomAnnontationInterface.FindView(textsize = 13)
        CustomLineText tv_text;

        public ViewHolder(View view) {
            super(view);

            // Binds the FindView-annotated fields of this holder to views inside the inflated row.
            new CustomAnnontation(NoticeAdapter.this.mContext, this, view, false);
        }
    }
    // endregion


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates mRes; viewType plays no part in the choice.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false));
    }



    /**
     * Returns the translated text when the notice is marked translated, otherwise the source text.
     * A null feed gives "".
     */
    private String pickDisplayText(TextView textView, Notice feed) {

        String value = "";

        if (feed == null) {
            return value;
        }

        String source = feed.getText();
        if (feed.isTranslated()) {
            value = feed.getTranslated_text();
        }else {
            value = source;
        }

        return value;
    }


    /**
     * Runs on the UI thread after a client translation fails with no retry. It closes the dialog
     * and shows error_load_failed.
     */
    private void showLoadError() {
        LoadingDialog.show(mContext, false);
        ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
    }



    /**
     * Runs on the UI thread after a client translation, with feed already marked translated. If
     * the result equals the source, for example "Hello" to "Hello", it shows the
     * msg_clipboard_same toast and leaves the icon as icon_trasfer. Otherwise it switches to
     * icon_trasfer2. Either way the translated text is displayed.
     */
    private void showTranslatedText(Notice feed, NoticeAdapter<T>.ViewHolder holder) {
        LoadingDialog.show(mContext, false);

        if (feed.getTranslated_text().equals(feed.getText())) {
            ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_same));
        }else {
            holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer2, null, null);
        }

        holder.tv_text.setText(pickDisplayText(holder.tv_text, feed));
    }

    private void onTranslateClicked(Notice feed, NoticeAdapter<T>.ViewHolder holder, View v) {
        toggleTranslation(feed, holder);
    }

    /**
     * On failure or an empty response, a server request is retried only if the source is non-empty
     * and SETTING_TRANSLATE_V2_RETRY is on. Otherwise the dialog is dismissed and the error shown.
     * UI work is posted with runOnUiThread.
     */
    private void onTranslateResult(Notice feed, NoticeAdapter<T>.ViewHolder holder, boolean success, String response, String error) {
        if (StringUtils.isEmpty(response) || !success) {
            if (StringUtils.isNotEmpty(feed.getText())) {
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY")) {
                    requestTranslation(feed, holder); //한번더 시도하자.
                    return;
                }
            }
            ((Activity) mContext).runOnUiThread(() -> showLoadError());
            return;
        }

        // A non-empty response marks the notice translated before parsing. If
        // TranslateHelper.getParsingText yields an empty string, the server request follows, with
        // translated already true.
        feed.setTranslated(true);
        feed.setTranslated_text(TranslateHelper.getParsingText(response));

        if (StringUtils.isEmpty(feed.getTranslated_text())) {
            requestTranslation(feed, holder);
        } else {
            ((Activity) mContext).runOnUiThread(() -> {
                showTranslatedText(feed, holder);
            });
        }
    }

    private void toggleTranslation(Notice feed, NoticeAdapter<T>.ViewHolder holder) {
        // Three cases. Not translated and nothing stored means a fetch. Not translated with stored
        // text shows it at once without a request. Translated switches back to the source and the
        // plain icon. The stored translation survives toggling back, so a later tap reuses it.
        if (!feed.isTranslated()) {

            if (StringUtils.isEmpty(feed.getTranslated_text())) {
                LoadingDialog.show(mContext, true, 0);

                if (StringUtils.isEmpty(mLang)) {
                    mLang = LocaleUtils.get(mContext).getLanguage();
                }

                String source = feed.getText();

                // With SETTING_TRANSLATE_V2 on, only the server path runs, and the dialog opened
                // above stays up until its callback.
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {
                    requestTranslation(feed, holder); //서버번역요청
                    return;
                }

                // Only the client path strips newlines; the server path sends feed.getText()
                // unchanged. For example, "Hi\nthere" reaches the translator as "Hithere".
                String text = source.replace("\n", "");
                mTranslation.translate(text, mLang, (boolean success, String response, String error) -> {
                    onTranslateResult(feed, holder, success, response, error);
                });
            } else {
                feed.setTranslated(true);
                holder.tv_text.setText(pickDisplayText(holder.tv_text, feed));

                holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer2, null, null);
            }
        } else {
            feed.setTranslated(false);

            holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer, null, null);
            holder.tv_text.setText(pickDisplayText(holder.tv_text, feed));
        }
    }


    private void requestTranslation(Notice feed, NoticeAdapter<T>.ViewHolder holder) {
        // Every response closes the dialog. On success the JSON "data" field becomes the
        // translated text and the row is updated. On failure this callback leaves the notice and
        // the row untouched and shows no toast itself.
        ServiceFactory.call().getTranslate(Keys.getAKey(mContext), feed.getText(), mLang).enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean success, String response, String error) {
                LoadingDialog.show(NoticeAdapter.this.mContext, false);

                if (success) {
                    feed.setTranslated(true);
                    feed.setTranslated_text(JsonUtil.read(response, "data"));

                    if (feed.getTranslated_text().equals(feed.getText())) {
                        ToastHelper.show(NoticeAdapter.this.mContext, NoticeAdapter.this.mContext.getString(R.string.msg_clipboard_same));
                    }else {
                        holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer2, null, null);
                    }

                    holder.tv_text.setText(pickDisplayText(holder.tv_text, feed));
                }
            }
        });
    }





    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, final int position) {
        super.onBindNormalItemView(holder, position);

        // The cast expects every item to be a Notice, although the adapter is generic in T.
        final Notice feed = (Notice) getItem(position);

        final NoticeAdapter<T>.ViewHolder vh = (ViewHolder) holder;
        // Rebuilds the row from the notice's own state, so a recycled view shows the text and icon
        // last chosen for this notice, not for the previous one.
        vh.tv_text.setText(feed.isTranslated() ? feed.getTranslated_text() : feed.getText());
        vh.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, feed.isTranslated() ? icon_trasfer2 : icon_trasfer, null, null);
        // Each bind sets a new listener holding this feed and holder, replacing the one left from
        // the view's previous item.
        vh.btn_translation.setOnClickListener((View v) -> onTranslateClicked(feed, vh, v));
        /**
         * 작성정보 표시
         */
        vh.tv_adate.setText(DateTimeUtils.getDate(feed.getAdate()));
    }
}
