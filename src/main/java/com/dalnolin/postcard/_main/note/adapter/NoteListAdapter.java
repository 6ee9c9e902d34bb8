/*
 * Binds a list of NoteTopic entries to recycler rows, where entries flagged as ads get an ad
 * layout filled from one UnifiedNativeAd and other entries show a vote count, date, title and
 * translate button. getItemViewType returns 1 for ad entries, onCreateViewHolder picks the layout
 * from that type, and onBindNormalItemView fills whichever holder it gets. Tapping a row opens
 * VoteActivity for the topic's id; tapping translate runs toggleTranslation, which caches the
 * translated text and a translated flag on the NoteTopic itself, so later binds reuse it without
 * another request. Translation goes through TranslateHelper first, or straight to the server
 * translator when the stored v2 setting is on, with the server also used as a fallback.
 */
package com.dalnolin.postcard._main.note.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.NativeAdLoader;
import app.ads.TranslateHelper;
import app.callback.ItemClickListener;
import app.json.JsonUtil;
import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.recycler.RecyclerItemAdapter;
import app.util.DateTimeUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.note.model.NoteTopic;
import com.dalnolin.postcard._main.vote.VoteActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class NoteListAdapter<T> extends RecyclerItemAdapter<T>{

    @SuppressWarnings("unused")
    View empty;

    private TranslateHelper mTranslation;
    /**
     * Target language, read once from the stored "SETTING_LANGUAGE" preference; when empty,
     * toggleTranslation fills it from the device locale on first use and keeps it for later
     * requests.
     */
    String mLang;

    /**
     * One ad shared by every ad row; it stays null until setNativeView is called, and until then
     * ad rows keep their inflated layout untouched.
     */
    UnifiedNativeAd mNativeAd;

    boolean mIsLoading;

    public NoteListAdapter(Context context, int res, View empty, ItemClickListener itemClickListener){
        super(context, res, itemClickListener);
        this.empty = empty;

        mTranslation = new TranslateHelper(mContext);
        mLang = PreferenceUtil.readString(mContext, "SETTING_LANGUAGE");
    }

    // view type 1 is a native ad row
    @Override
    public int getItemViewType(int position) {
        // The cast assumes every item is a NoteTopic, whatever T is.
        NoteTopic topic = (NoteTopic) getItem(position);
        int result = 0;
        if (topic.isAD()) {
            result = 1;
        }
        return result;
    }

    @Override
    public void onBindNormalItemView(final RecyclerView.ViewHolder holder, final int position) {
        super.onBindNormalItemView(holder, position);

        // A position outside the current data leaves the row as it was last bound.
        if(mArrayData == null || position >= mArrayData.size()){
            return;
        }

        final NoteTopic obj = (NoteTopic) getItem(position);

        final NoteViewHolder item = (NoteViewHolder) holder;

        if (obj.isAD()) {

            // If no ad has been set yet, or the holder has no ad view, the ad row is not changed.
            if (mNativeAd != null && item.adView != null) {
                NativeAdLoader.populateNativeAdView(mNativeAd, item.adView);
                item.layout_frame.setVisibility(View.VISIBLE);
            }

        } else {

            // Resource 0 clears the background, which matters because a recycled holder may still
            // carry the admin outline from another topic.
            item.layout_frame.setBackgroundResource(obj.isAdmin() ? R.drawable.shape_outline_vote_admin_color : 0);
            if (obj.isJoin()) {
                item.iv_vote_join.setImageResource(R.mipmap.icon_vote_join_purple);
                item.tv_vote_count.setTextColor(LayoutUtils.getColor(mContext, R.color.colorPrimary));
            } else {
                item.iv_vote_join.setImageResource(R.mipmap.icon_vote_join_grey);
                item.tv_vote_count.setTextColor(LayoutUtils.getColor(mContext, R.color.defaultTextColorGrey));
            }
            // Concatenating with "" turns the count into a String, so the text overload of setText
            // is used.
            item.tv_vote_count.setText("" + obj.getJsize());
            item.tv_adate.setText(DateTimeUtils.getDate2(obj.getAdate()));

            // Both click listeners are set again on every bind so they capture this row's topic
            // rather than one left over from a recycled holder.
            item.layout_frame.setOnClickListener(view -> openVote(obj, view));

            // The translated flag chooses between the cached translated_title and the original
            // title, so a rebind keeps whichever the user last chose.
            if (obj.translated) {
                item.tv_title.setText(obj.translated_title);
                item.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);
            } else {
                item.tv_title.setText(obj.getTitle());
                item.btn_translate.setImageResource(R.drawable.img_talk_icon_1);
            }
            item.btn_translate.setOnClickListener(v -> onTranslateClick(obj, item, v));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates the ad layout; every other type uses the row layout passed to the
        // constructor.
        int res = viewType == 1 ? R.layout.item_list_vote_ad : this.mRes;
        return new NoteViewHolder(LayoutInflater.from(parent.getContext()).inflate(res, parent, false), viewType);
    }

    public void setNativeView(UnifiedNativeAd view) {
        mNativeAd = view;
        // Rebinding all rows lets ad rows that are already on screen pick up the new ad.
        notifyDataSetChanged();
    }

    private void openVote(NoteTopic obj, View v) {
        // The cast requires the adapter's context to be an Activity; the runOnUiThread calls below
        // rely on the same thing.
        VoteActivity.open((Activity) mContext, obj.get_id());
    }

    private void onTranslateClick(NoteTopic obj, NoteViewHolder item, View v) {
        toggleTranslation(obj, item);
    }

    public class NoteViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem{

        UnifiedNativeAdView adView;

        public NoteViewHolder(View itemView,int viewType) {
            super(itemView);
            new CustomAnnontation(NoteListAdapter.this.mContext, this, itemView, false);
            if(viewType == 1) {
                // Only ad rows look up the ad view, so adView stays null in normal rows and the
                // bind check skips them.
                adView = itemView.findViewById(R.id.ad_view);
            }
        }

        @CustomAnnontationInterface.FindView
        View layout_frame;
        @CustomAnnontationInterface.FindView(textsize = 13)
        TextView tv_vote_count;
        @CustomAnnontationInterface.FindView
        ImageView iv_vote_join;
        @CustomAnnontationInterface.FindView(textsize = 16)
        TextView tv_title;
        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_adate;
        @CustomAnnontationInterface.FindView
        ImageView btn_translate;
    }

    private void toggleTranslation(NoteTopic topic, NoteViewHolder holder) {
        // With no cached translation, a request starts and the method returns early; with a cached
        // one, only the flag flips and the views update at once without any request.
        if (!topic.translated) {

            if (StringUtils.isEmpty(topic.translated_title)) {
                // The dialog shown here is dismissed by whichever result handler runs:
                // showTranslatedTitle, showLoadError or the server callback.
                LoadingDialog.show(mContext, true);

                if (StringUtils.isEmpty(mLang)) {
                    mLang = LocaleUtils.get(mContext).getLanguage();
                }

                String title = topic.getTitle();

                // When the "SETTING_TRANSLATE_V2" preference is on, TranslateHelper is skipped and
                // the server translator is asked directly.
                if(PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")){
                    requestTranslation(topic, holder);
                }else {
                    // Newlines are stripped only for TranslateHelper; the server path sends
                    // getTitle() unchanged.
                    String str = title.replace("\n", "");
                    mTranslation.translate(str, mLang, (success, result, error) -> {

                        // Success needs both the flag and a non-empty result; if parsing the
                        // result still yields empty text, the server translator is tried instead.
                        if (!StringUtils.isEmpty(result) && success) {
                            topic.translated = true;
                            topic.translated_title = TranslateHelper.getParsingText(result);

                            if(StringUtils.isEmpty(topic.translated_title)){
                                requestTranslation(topic,holder);
                            }else {
                                ((Activity) mContext).runOnUiThread(() -> showTranslatedTitle(topic, holder));
                            }

                        } else {
                            // An empty original title never goes to the fallback and shows the
                            // load error instead.
                            if (StringUtils.isNotEmpty(topic.getTitle())) {
                                // fall back to the v2 translator when retry is enabled
                                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY")) {
                                    requestTranslation(topic, holder);
                                } else {
                                    ((Activity) mContext).runOnUiThread(() -> showLoadError());
                                }

                            } else {
                                ((Activity) mContext).runOnUiThread(() -> showLoadError());
                            }
                        }
                    });
                }
                // Returning here keeps the view updates below from running before the asynchronous
                // result, whose handlers update the holder directly.
                return;
            } else {
                topic.translated = true;
            }

        } else {
            topic.translated = false;
        }

        holder.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);
        holder.tv_title.setText(topic.translated_title);

        // The full rebind redraws each row from its topic's translated flag.
        notifyDataSetChanged();
    }

    private void showTranslatedTitle(NoteTopic topic, NoteViewHolder holder) {
        LoadingDialog.show(mContext, false);

        // When the translation equals the original, a toast says so and the translate button keeps
        // its untranslated icon.
        if (topic.translated_title.equals(topic.getTitle())) {
            ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_same));
        } else {
            holder.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);
        }

        holder.tv_title.setText(topic.translated_title);
    }

    private void showLoadError() {
        LoadingDialog.show(mContext, false);
        ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
    }


    /**
     * 번역기 2.0
     */
    private void requestTranslation(NoteTopic obj, NoteViewHolder holder) {
        // The request runs asynchronously; onResponse dismisses the dialog on every outcome, but
        // only on success does it store the "data" field of the response as the cached translation
        // and set the flag.
        ServiceFactory.call().getTranslate(Keys.getAKey(mContext), obj.getTitle(), mLang).enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean success, String data, String msg) {
                LoadingDialog.show(NoteListAdapter.this.mContext, false);
                if (success) {
                    obj.translated = true;
                    obj.translated_title = JsonUtil.read(data, "data");

                    if (obj.translated_title.equals(obj.getTitle())) {
                        ToastHelper.show(NoteListAdapter.this.mContext, NoteListAdapter.this.mContext.getString(R.string.msg_clipboard_same));
                    } else {
                        // The server path uses a different icon from the TranslateHelper path, but
                        // a later bind resets it to img_talk_icon_1_on.
                        holder.btn_translate.setImageResource(R.mipmap.icon_trasfer2);
                    }

                    holder.tv_title.setText(obj.translated_title);
                }
            }
        });
    }
}
