/*
 * Binds the postcard messages between the user and one other party into a RecyclerView, picking a
 * "me" or "you" row layout from each message's isMy flag. Binding shows either a bundled image
 * resource or a remote postcard photo, and for the other party's rows also fills in profile
 * details and wires a translate button. Translation state lives on each PostboxMessage
 * (translated, translated_text), so it survives rebinding. A tap goes through toggleTranslation to
 * TranslateHelper or to the server call in requestTranslation, with onTranslateResult choosing
 * fallbacks. The loading dialog opened at the start is hidden by whichever exit path runs.
 */
package com.dalnolin.postcard._main.previous.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.ads.NativeResources;
import app.ads.ProfileImageLoader;
import app.ads.TranslateHelper;
import app.recycler.RecyclerItemAdapter;
import app.network.BaseResponseCallback;
import app.network.ImageUploader;
import app.network.ServiceFactory;
import app.util.DateTimeUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.font.FontUtil;
import app.json.JsonUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomLineText;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

/**
 * Items are always cast to PostboxMessage when read back, so any other T fails with a
 * ClassCastException at bind time.
 */
public class PreviousAdapter<T> extends RecyclerItemAdapter<T> {

    View empty;
    /**
     * View-type codes returned by getItemViewType and read by onCreateViewHolder; the user's own
     * messages are TYPE_ME.
     */
    final int TYPE_ME = 0;
    final int TYPE_YOU = 1;

    /**
     * Target translation language, read from settings in the constructor; if it is empty,
     * toggleTranslation fills it from the device locale.
     */
    String mLang;

    /**
     * Glide manager tied to the adapter's context and reused for every image load during binding.
     */
    RequestManager mRequestManager;
    private TranslateHelper mTranslation;

    /**
     * Read once here, so every view holder created later uses this value even if the setting
     * changes afterwards.
     */
    private int mFontSize;

    public PreviousAdapter(Context context, int layoutId, View empty, ItemClickListener itemListener) {
        super(context, layoutId, itemListener);
        this.empty = empty;
        this.mRequestManager = Glide.with(context);
        this.mLang = PreferenceUtil.readString(mContext, "SETTING_LANGUAGE");
        this.mTranslation = new TranslateHelper(mContext);

        this.mFontSize = PreferenceUtil.readInteger(context, "SETTING_POSTCARD_FONT_SIZE");
    }

    /**
     * Failure exit of the translation flow: it hides the loading dialog opened by
     * toggleTranslation and reports the error.
     */
    private void showLoadError() {
        LoadingDialog.show(mContext, false);
        ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
    }

    /**
     * Success exit for the TranslateHelper path: it hides the loader, warns when the translation
     * equals the original text, and shows the translated text in the row.
     */
    private void showTranslation(PostboxMessage item, PreviousViewHolder holder) {
        LoadingDialog.show(mContext, false);

        if (item.translated_text.equals(item.text)) {
            ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_same));
        } else {
            holder.btn_translate.setImageResource(R.mipmap.icon_trasfer_grey);
        }
        holder.tv_text.setText(item.translated_text);
    }


    /**
     * Passes the remote URL and, for placeholder postcards whose res index is in range, the
     * bundled resource id; in every other case it passes 0 as the resource.
     */
    private void openImage(PostboxMessage item, boolean hasNoPic, View v) {
        ViewerActivity.open((Activity) mContext,
                ImageUploader.getPostCardImageURL(item.pic),
                hasNoPic && item.res < NativeResources.NATIVE_RES.length ? NativeResources.NATIVE_RES[item.res] : 0);
    }

    /**
     * Copies whatever tv_text shows at that moment, so a row that shows a translation copies the
     * translation.
     */
    private void copyText(PreviousViewHolder holder, View v) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.msg_clipboard_copied), holder.tv_text.getText());
        // Without a clipboard service, both the copy and the toast are skipped.
        if (clipboard != null) {
            ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_copied));
            clipboard.setPrimaryClip(clip);
        }
    }

    private void openProfile(PostboxMessage item, View v) {
        ProfileViewerActivity.open(((Activity) mContext), item.from);
    }

    private void onTranslateClick(PostboxMessage item, PreviousViewHolder holder, View v) {
        toggleTranslation(item, holder);
    }

    /**
     * Callback of TranslateHelper.translate. A failure or an empty result falls back to the server
     * request only when the message has text and the retry setting is on; otherwise the error is
     * shown. On success the result is parsed, and view updates are posted with runOnUiThread.
     */
    private void onTranslateResult(PostboxMessage item, PreviousViewHolder holder, boolean succ, final String rst, final String text) {
        if (StringUtils.isEmpty(rst) || !succ) {
            if (StringUtils.isNotEmpty(item.text)) {
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY")) {
                    requestTranslation(item, holder);
                } else {
                    ((Activity) mContext).runOnUiThread(() -> showLoadError());
                }
            } else {
                ((Activity)mContext).runOnUiThread(() -> showLoadError());
            }
        } else {
            item.translated = true;
            item.translated_text = TranslateHelper.getParsingText(rst);

            // An empty parse is handled like a failure and routed to the server request.
            if (StringUtils.isEmpty(item.translated_text)) {
                requestTranslation(item, holder);
            } else {
                ((Activity) mContext).runOnUiThread(() -> {
                    showTranslation(item, holder);
                });
            }
        }
    }

    /**
     * There are three cases. A translated row goes back to the original text. A row with a cached
     * translation shows it without a network call. Otherwise a translation is fetched, and the
     * loading dialog opened here is closed by the result handlers.
     */
    private void toggleTranslation(PostboxMessage item, PreviousViewHolder holder) {
        if (item.translated) {
            item.translated = false;
            holder.btn_translate.setImageResource(R.mipmap.icon_trasfer_grey);
            holder.tv_text.setText(item.text);
        } else {
            if (StringUtils.isEmpty(item.translated_text)) {

                LoadingDialog.show(mContext, true);

                // Resolved once and then kept in mLang for later requests.
                if (StringUtils.isEmpty(mLang)) mLang = LocaleUtils.get(mContext).getLanguage();

                final String tmp = item.text;
                // This setting sends the request straight to the server; otherwise TranslateHelper
                // gets the text with line breaks removed, e.g. "Hi\nthere" is sent as "Hithere".
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {
                    requestTranslation(item, holder);
                } else {
                    mTranslation.translate(tmp.replace("\n", ""), mLang, (succ, translatedText, originText) -> onTranslateResult(item, holder, succ, translatedText, originText));
                }
            } else {
                item.translated = true;
                holder.btn_translate.setImageResource(R.mipmap.icon_trasfer_grey);
                holder.tv_text.setText(item.translated_text);
            }
        }
    }

    /**
     * Server translation, used both by the direct path and by the fallbacks. The response always
     * hides the loader. On success the translation is cached on the item and shown with the active
     * translate icon. On a false result the row and the item stay unchanged.
     */
    private void requestTranslation(final PostboxMessage item, PreviousViewHolder holder) {
        ServiceFactory.call().getTranslate(Keys.getAKey(mContext), item.text, mLang).enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean result, String data, String reason) {
                LoadingDialog.show(PreviousAdapter.this.mContext, false);
                if (result) {
                    item.translated = true;
                    item.translated_text = JsonUtil.read(data, "data");
                    if (item.translated_text.equals(item.text)) {
                        ToastHelper.show(PreviousAdapter.this.mContext, PreviousAdapter.this.mContext.getString(R.string.msg_clipboard_same));
                    }
                    holder.btn_translate.setImageResource(R.mipmap.icon_trasfer2);
                    holder.tv_text.setText(item.translated_text);
                }
            }
        });
    }

    /**
     * Messages with isMy true map to TYPE_ME (0) and all others to TYPE_YOU (1);
     * onBindNormalItemView calls this again to choose its branch.
     */
    @Override
    public int getItemViewType(int position) {
        PostboxMessage item = (PostboxMessage) this.getItem(position);
        boolean my = item.isMy;
        return my ? TYPE_ME : TYPE_YOU;
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {
        super.onBindNormalItemView(holder, position);

        PostboxMessage item = (PostboxMessage) this.getItem(position);
        PreviousViewHolder baseHolder = (PreviousViewHolder) holder;

        // This placeholder id means the postcard uses a bundled image resource
        boolean hasNoPic = item.pic.equals("000000000000000000000000");
        // Placeholder postcards use the bundled drawable at index res when that index exists; an
        // out-of-range res falls back to loading the URL like a normal postcard.
        if (hasNoPic) {
            if(item.res < NativeResources.NATIVE_RES.length) {
                baseHolder.iv_img.setScaleType(ImageView.ScaleType.FIT_XY);
                // Both src and background are reset on each bind because holders are recycled and
                // may still carry the previous row's image.
                baseHolder.iv_img.setImageResource(0);
                baseHolder.iv_img.setBackgroundResource(NativeResources.NATIVE_RES[item.res]);
            } else {
                // Removes any bundled background left on a recycled holder before the remote photo
                // loads.
                baseHolder.iv_img.setBackgroundResource(0);
                String path = ImageUploader.getPostCardImageURL(item.pic);
                ProfileImageLoader.setPostcardPhoto(mRequestManager, baseHolder.iv_img, path, true, true);
            }
        } else {
            baseHolder.iv_img.setBackgroundResource(0);
            String path = ImageUploader.getPostCardImageURL(item.pic);
            ProfileImageLoader.setPostcardPhoto(mRequestManager, baseHolder.iv_img, path, true, true);
        }
        // Listeners are attached again on every bind so they capture this position's item rather
        // than the one from the holder's previous use.
        baseHolder.iv_img.setOnClickListener(v -> openImage(item, hasNoPic, v));
        baseHolder.iv_special.setVisibility(item.sb ? View.VISIBLE : View.GONE);
        baseHolder.btn_copy.setOnClickListener(v -> copyText(baseHolder, v));


        // Suffix appended to the date line; it stays empty except on the user's own messages that
        // have been read.
        String read = "";
        // Profile click, gender colour, flag, nickname and translation are handled only for the
        // other party's rows.
        if (getItemViewType(position) == TYPE_YOU) {
            baseHolder.layout_you.setOnClickListener(v -> openProfile(item, v));

            // from_gender is compared with GenderFilter ordinals; any value other than MALE or
            // FEMALE gets the neutral colour.
            if (item.from_gender == PostboxMessage.GenderFilter.MALE.ordinal()) {
                baseHolder.layout_info.setBackgroundColor(LayoutUtils.getColor(mContext, R.color.gender_male));
            } else if (item.from_gender == PostboxMessage.GenderFilter.FEMALE.ordinal()) {
                baseHolder.layout_info.setBackgroundColor(LayoutUtils.getColor(mContext, R.color.gender_female));
            } else {
                baseHolder.layout_info.setBackgroundColor(LayoutUtils.getColor(mContext, R.color.gender_non));
            }

            baseHolder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, item.from_country));
            baseHolder.tv_nick.setText(item.from_nick);

            // Same URL form as UserProfile.getProfileImageUri: storage prefix, picture id, then
            // "?alt=media".
            String thumb = ImageUploader.StorageUrls.FS_PROFILE + item.from_pic + "?alt=media";
            ProfileImageLoader.profileThumnail(mRequestManager, thumb, baseHolder.iv_profile, true);

            // Restores the translation state from the item, so a rebound row shows whichever text
            // the user last chose.
            baseHolder.tv_text.setText(item.translated ? item.translated_text : item.text);
            baseHolder.btn_translate.setOnClickListener(view -> onTranslateClick(item, baseHolder, view));
        } else {
            if (item.read) {
                read = " / " + this.getString(R.string.read);
            }
            baseHolder.tv_text.setText(item.text);
        }

        baseHolder.tv_adate.setText(DateTimeUtils.getDayWeekTimeString(mContext, item.adate) + read);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_YOU inflates the "me" layout.
        int res = viewType == TYPE_YOU ? R.layout.item_list_previous_you : R.layout.item_list_previous_me;

        return new PreviousViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(res, parent, false));
    }

    /**
     * Inner class so it can read the adapter's context and font size.
     */
    public class PreviousViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
        @CustomAnnontationInterface.FindView
        ImageView iv_profile;
        @CustomAnnontationInterface.FindView
        ImageView iv_flag;
        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_nick;
        @CustomAnnontationInterface.FindView(textsize = 11)
        TextView tv_adate;
        @CustomAnnontationInterface.FindView
        View layout_you;
        @CustomAnnontationInterface.FindView
        View layout_info;
        @CustomAnnontationInterface.FindView
        ImageView btn_translate;
        @CustomAnnontationInterface.FindView
        CustomLineText tv_text;
        @CustomAnnontationInterface.FindView
        ImageView iv_img;
        @CustomAnnontationInterface.FindView
        ImageView iv_special;
        @CustomAnnontationInterface.FindView
        ImageView btn_copy;


        public PreviousViewHolder(View itemView) {
            super(itemView);
            // The annotation binder fills the FindView fields from itemView; it must run before
            // setFontSize, which reads tv_text.
            CustomAnnontation annontation = new CustomAnnontation(PreviousAdapter.this.mContext, this, itemView, false);
            FontUtil.setFontSize(tv_text, PreviousAdapter.this.mFontSize);
        }
    }

}
