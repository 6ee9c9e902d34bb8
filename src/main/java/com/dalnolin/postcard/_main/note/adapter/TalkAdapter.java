/*
 * Binds a list of TalkNote items into chat-bubble rows and wires each row's actions. Every row
 * uses one of two layouts, chosen by whether the note is the user's own. Rows from other users
 * also get like, translate, reply, copy and report actions. Likes and translations run as network
 * callbacks that change the TalkNote and then update the row's holder. Attached pictures are
 * loaded through Glide and kept in an LruCache keyed by adapter position, so removing or clearing
 * items must also adjust or empty that cache.
 */
package com.dalnolin.postcard._main.note.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.ProfileImageLoader;
import app.ads.TranslateHelper;
import app.dialog.MessageBox;
import app.font.FontUtil;
import app.json.JsonUtil;
import app.model.AdInfo;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.recycler.RecyclerItemAdapter;
import app.util.DateTimeUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.volokh.danylo.hashtaghelper.HashTagHelper;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.note.activity.WriteTalkActivity;
import com.dalnolin.postcard._main.note.model.TalkNote;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.report.ReportWriteActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class TalkAdapter<T> extends RecyclerItemAdapter<TalkNote> {
    /**
     * Glide request manager used for every image load in the rows; onViewRecycled clears its
     * requests per view.
     */
    private RequestManager mRequestManager;

    private TranslateHelper mTranslation;
    /**
     * Guard shared across all rows so only one like request runs at a time; toggleLike sets it
     * before sending and its response callback resets it.
     */
    boolean mIsLoading;
    /**
     * Language code for translations, read lazily from the device locale on the first translation
     * and reused afterwards, including by requestTranslation.
     */
    String mLang;

    RequestOptions mOption;

    View empty;
    float mCardViewElevaction;

    /**
     * Bitmaps of attached pictures keyed by adapter position rather than note id, so remove and
     * clear must keep the keys in line with the data.
     */
    private LruCache<Integer, Bitmap> mMemoryCache;

    /**
     * View types returned by getItemViewType and used by onCreateViewHolder to pick a layout.
     */
    final int TYPE_ME = 0;
    final int TYPE_YOU = 1;

    HashTagHelper.OnHashTagClickListener mListener;

    /**
     * The base adapter starts with no data; items are supplied later through the base class.
     */
    public TalkAdapter(Context context, RequestManager requestManager, View empty, HashTagHelper.OnHashTagClickListener listener) {
        super(context, 0, null);
        this.empty = empty;
        mCardViewElevaction = context.getResources().getDimension(R.dimen.size_cardview_elevation);
        mRequestManager = requestManager;
        mTranslation = new TranslateHelper(mContext);

        mListener = listener;

        mOption = new RequestOptions()
                .fitCenter()
                .error(R.drawable.img_crack)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
        ;

        // Heap limit in kilobytes; for example, a 256 MB heap gives 262144 KB and a cacheSize of
        // 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // sizeOf reports kilobytes so it matches the unit of cacheSize; a 1000x1000 ARGB_8888
        // bitmap counts as 3906 KB.
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public class TalkViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
        /**
         * Position this holder was last bound to; the asynchronous picture callback compares it to
         * detect a holder that has since been rebound.
         */
        public int index;

        @CustomAnnontationInterface.FindView(textsize = 13)
        TextView tv_text;
        @CustomAnnontationInterface.FindView(textsize = 13)
        TextView tv_tag;
        @CustomAnnontationInterface.FindView(textsize = 13)
        TextView tv_nick;
        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_adate;
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView tv_like_count;
        @CustomAnnontationInterface.FindView
        View layout_info, layout_chat, layout_like, layout_tag;
        @CustomAnnontationInterface.FindView
        View layout_user;
        @CustomAnnontationInterface.FindView
        ImageView btn_like, iv_img, btn_report, iv_pic, iv_profile, iv_flag, btn_reply, btn_copy;
        @CustomAnnontationInterface.FindView
        View iv_like;
        @CustomAnnontationInterface.FindView
        ImageView btn_translate;

        HashTagHelper mTextHashTagHelper;

        /**
         * Fields tagged FindView are processed by the CustomAnnontation call, which receives this
         * holder and its root view.
         */
        public TalkViewHolder(View v) {
            super(v);
            new CustomAnnontation(mContext, this, v, false);
        }

    }

    /**
     * Replying reuses the coconut-checked write flow, targeting the sender's cid and nick, with no
     * close listener.
     */
    private void replyTalk(TalkNote talk, View view) {
        openWrite(talk.getCid(), talk.getFrom_nick(), null);
    }

    /**
     * Copies whatever tv_text shows, which is the translated text when a translation is displayed;
     * the toast appears before the clip is set, and nothing happens if there is no clipboard
     * service.
     */
    private void copyTalkText(TalkViewHolder holder, View view) {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText(mContext.getString(R.string.msg_clipboard_copied), holder.tv_text.getText());
        if (cm != null) {
            ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_copied));
            cm.setPrimaryClip(data);
        }
    }

    private void reportTalk(TalkNote talk, View view) {
        ReportWriteActivity.open((Activity) mContext, talk.get_id(), ReportWriteActivity.ReportType.TALK);
    }

    /**
     * Opens the full viewer for the note's picture URI.
     */
    private void openTalkPicture(TalkNote talk, View view) {
        ViewerActivity.open((Activity) mContext, talk.getPIDURI());
    }

    /**
     * Opens the list of users who liked this note.
     */
    private void openLikeHistory(TalkNote talk, View view) {
        NoteHistoryActivity.open((Activity) mContext, NoteHistoryActivity.HISTORY_TALK_LIKES, talk.get_id());
    }

    /**
     * Linear scan by note id, returning -1 when the id is absent; talk_id must be non-null because
     * equals is called on it.
     */
    private int findPositionById(String talk_id) {
        for (int i = 0; i < getDataCount(); i++) {
            TalkNote curTalk = getItem(i);
            if (curTalk != null && talk_id.equals(curTalk.get_id())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles three cases: not translated and no cached text starts a fetch and returns early; not
     * translated with cached text just sets the flag; already translated clears the flag. The last
     * two fall through to set the text and rebind all rows, and onBindNormalItemView then picks
     * the original or translated text from the flag.
     */
    private void toggleTranslation(TalkNote talk, TalkViewHolder holder) {
        if (!talk.translated) {
            if (StringUtils.isEmpty(talk.translated_text)) {
                // This dialog is closed later by showTranslation, showTranslateError, the
                // requestTranslation response, or the failure path of onTranslated.
                LoadingDialog.show(mContext, true);

                if (StringUtils.isEmpty(mLang))
                    mLang = LocaleUtils.get(mContext).getLanguage();

                String str = talk.getText();

                // When this preference is set, the server translation endpoint is used directly
                // and TranslateHelper is skipped.
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {
                    requestTranslation(talk, holder);
                    return;
                }

                // Newlines are stripped only for the TranslateHelper path; requestTranslation
                // sends getText() unchanged.
                str = str.replace("\n", "");
                mTranslation.translate(str, mLang, (success, text, errmsg) -> onTranslated(talk, holder, success, text, errmsg));
                return;
            } else {
                talk.translated = true;
            }
        } else {
            talk.translated = false;
        }

        holder.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);

        holder.tv_text.setText(talk.translated_text);
        notifyDataSetChanged();
    }

    /**
     * The result can arrive off the UI thread, so all view work is posted through runOnUiThread. A
     * successful, non-empty result is parsed, its hashtags are tidied, and an empty parse falls
     * back to the server request.
     */
    private void onTranslated(TalkNote talk, TalkViewHolder holder, boolean success, String text, String errmsg) {
        if (!StringUtils.isEmpty(text) && success) {
            talk.translated = true;
            talk.translated_text = TranslateHelper.getParsingText(text);

            // The replace runs only when a '#' appears after the first character; for example, "hi
            // # tag" becomes "hi #tag", so the hashtag helper sees one tag.
            if ((talk.translated_text).indexOf("#") > 0) {
                talk.translated_text = talk.translated_text.replace("# ", "#");
            }

            if (StringUtils.isEmpty(talk.translated_text)) {
                requestTranslation(talk, holder);
                return;
            }

            ((Activity) mContext).runOnUiThread(() -> showTranslation(talk, holder));
        } else {
            // On failure with non-empty note text, the server is retried only if the retry
            // preference is set; otherwise the dialog just closes with no message. The error toast
            // is shown only when the note text itself is empty.
            if (StringUtils.isNotEmpty(talk.getText())) {
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY")) {
                    requestTranslation(talk, holder);
                    return;
                }
                ((Activity) mContext).runOnUiThread(() -> LoadingDialog.show(mContext, false));
                return;
            }

            ((Activity) mContext).runOnUiThread(this::showTranslateError);
        }
    }

    /**
     * Shows the "same text" toast when the translation equals the original; otherwise it switches
     * the translate icon to its active state.
     */
    private void showTranslation(TalkNote talk, TalkViewHolder holder) {
        LoadingDialog.show(mContext, false);
        if (talk.translated_text.equals(talk.getText())) {
            ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_same));
        } else {
            holder.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);
        }

        holder.tv_text.setText(talk.translated_text);
    }

    /**
     * Closes the loading dialog opened by toggleTranslation and reports the failure.
     */
    private void showTranslateError() {
        LoadingDialog.show(mContext, false);
        ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
    }

    /**
     * Asks the server to translate the original text into mLang and reads the result from the
     * response's "data" field. The loading dialog is closed whether or not the call succeeds, and
     * the text is changed only on success.
     */
    private void requestTranslation(TalkNote talk, TalkViewHolder holder) {
        Call<okhttp3.ResponseBody> req = ServiceFactory.call().getTranslate(Keys.getAKey(mContext), talk.getText(), mLang);
        req.enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean success, String response, String returnCode) {
                LoadingDialog.show(mContext, false);
                if (success) {
                    talk.translated = true;
                    // Stored on the note, so later rebinds keep showing the translation while the
                    // translated flag is set.
                    talk.translated_text = JsonUtil.read(response, "data");

                    if (talk.translated_text.equals(talk.getText())) {
                        ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_same));
                    } else {
                        holder.btn_translate.setImageResource(R.mipmap.icon_trasfer2);
                    }

                    // Same hashtag tidy-up as onTranslated, applied only when a '#' appears after
                    // the first character.
                    if ((talk.translated_text).indexOf("#") > 0) {
                        talk.translated_text = talk.translated_text.replace("# ", "#");
                    }

                    holder.tv_text.setText(talk.translated_text);
                }
            }
        });
    }

    /**
     * Opens the profile of the user tagged in the note.
     */
    private void openTagProfile(TalkNote talk, View view) {
        ProfileViewerActivity.open((Activity) mContext, talk.getTag_id());
    }

    /**
     * Opens the profile of the note's author.
     */
    private void openUserProfile(TalkNote talk, View view) {
        ProfileViewerActivity.open((Activity) mContext, talk.getCid());
    }

    private void onTranslateClicked(TalkNote talk, TalkViewHolder holder, View view) {
        toggleTranslation(talk, holder);
    }

    /**
     * Sends "0" to unlike when the note is already liked and "1" to like it otherwise. A
     * successful response flips the local flag, takes the new count from "likes" when present, and
     * plays a flip animation on the heart.
     */
    private void toggleLike(TalkNote talk, TalkViewHolder holder, View view) {
        if (mIsLoading)
            return;
        mIsLoading = true;

        boolean isLike = talk.isIslike();
        LoadingDialog.show(mContext, true);
        Call<okhttp3.ResponseBody> req = ServiceFactory.call().setLikeTalk(Keys.getAKey(mContext), talk.get_id(), isLike ? "0" : "1");
        req.enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean success, String response, String returnCode) {
                mIsLoading = false;
                LoadingDialog.show(mContext, false);
                if (success) {
                    talk.setIslike(!talk.isIslike());

                    // The like count is updated only when the response carries a non-empty "likes"
                    // field; otherwise the previous count stays.
                    String count = JsonUtil.read(response, "likes");
                    if (StringUtils.isNotEmpty(count))
                        talk.setLsize(Integer.parseInt(count));

                    // The heart is rotated to 90 degrees (edge-on) before the icon is swapped, so
                    // the change happens while it is invisible.
                    ViewCompat.animate(holder.btn_like).rotationY(90.0f).setDuration(100).withEndAction(() -> updateLikeIcon(holder, talk)).start();
                }
            }

            // Sets the heart icon from the new like state and rotates it back to face forward,
            // then refreshes the row.
            private void updateLikeIcon(TalkViewHolder holder, TalkNote talk) {
                holder.btn_like.setImageResource(talk.isIslike() ? R.drawable.img_talk_heart_full : R.drawable.img_talk_heart_none);
                ViewCompat.animate(holder.btn_like).rotationY(0.0f).setDuration(100).withEndAction(() -> refreshItem(talk)).start();
            }

            private void refreshItem(TalkNote talk) {
                // The position is looked up by id at this point because the list may have changed
                // during the request and the animations.
                int index = findPositionById(talk.get_id());
                if (index >= 0) {
                    notifyItemChanged(index);
                }
            }
        });
    }

    /**
     * Stores a bitmap only when the position has none, so an existing entry for that position is
     * kept.
     */
    public void addBitmapToMemoryCache(Integer pos, Bitmap bitmap) {
        if (getBitmapFromMemCache(pos) == null) mMemoryCache.put(pos, bitmap);
    }

    /**
     * The cache is emptied first because its position keys would be meaningless once the data is
     * cleared.
     */
    @Override
    public void clear() {
        if (mMemoryCache != null)
            mMemoryCache.evictAll();
        super.clear();
    }

    /**
     * Returns null when there is no cache or no bitmap for the position.
     */
    public Bitmap getBitmapFromMemCache(Integer pos) {
        if (mMemoryCache == null) return null;
        return mMemoryCache.get(pos);
    }

    /**
     * The note at the position must be non-null, since isMy() is called on it directly.
     */
    @Override
    public int getItemViewType(int position) {
        TalkNote talk = getItem(position);
        return talk.isMy() ? TYPE_ME : TYPE_YOU;
    }

    /**
     * Binds the parts shared by both layouts, then adds the other-user actions only for TYPE_YOU
     * rows. Every listener is set again on each bind, so a recycled holder never keeps a previous
     * note's callbacks.
     */
    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder h, int position) {
        super.onBindNormalItemView(h, position);

        // Positions beyond mArrayData are left as the super call bound them.
        if (mArrayData == null) return;

        if (position >= mArrayData.size()) return;

        final TalkNote talk = getItem(position);
        final TalkViewHolder holder = (TalkViewHolder) h;

        // Set for both view types; for TYPE_YOU rows it is set again below depending on the
        // translated flag.
        holder.tv_text.setText(talk.getText());

        // The tag row is shown only when the note names a tagged nick, displayed as an underlined
        // "@nick".
        if (StringUtils.isNotEmpty(talk.getTag_nick())) {
            holder.tv_tag.setText(FontUtil.setUnderlineText("@" + talk.getTag_nick()));
            holder.layout_tag.setVisibility(View.VISIBLE);

            holder.layout_tag.setOnClickListener(view -> openTagProfile(talk, view));
        } else {
            holder.layout_tag.setVisibility(View.GONE);
        }

        // Created once per holder and bound to tv_text. It stays with the holder when recycled,
        // so tv_text keeps a single watcher.
        if (holder.mTextHashTagHelper == null) {
            holder.mTextHashTagHelper = HashTagHelper.Creator.create(mContext.getResources().getColor(R.color.hashtag), mListener);
            holder.mTextHashTagHelper.handle(holder.tv_text);
        }

        // Recorded before any picture load starts, so its callback can check that the holder still
        // shows this position.
        holder.index = position;

        holder.tv_adate.setText(DateTimeUtils.getDayWeekTimeString(mContext, talk.getAdate()));

        // TYPE_ME rows skip this block entirely; only the like count, picture and like-history
        // listener below apply to them.
        int type = getItemViewType(position);
        if (type == TYPE_YOU) {
            holder.btn_like.setImageResource(talk.isIslike() ? R.drawable.img_talk_heart_full : R.drawable.img_talk_heart_none);
            holder.btn_like.setOnClickListener(view -> toggleLike(talk, holder, view));

            // Admin notes hide reply, flag and report, drop the profile click and use a fixed
            // bubble background.
            if (talk.isAdmin()) {
                holder.btn_reply.setVisibility(View.GONE);
                holder.iv_flag.setVisibility(View.GONE);
                holder.btn_report.setVisibility(View.GONE);
                holder.layout_user.setOnClickListener(null);
                holder.layout_chat.setBackgroundResource(R.drawable.img_chat_white2);
            } else {
                holder.btn_reply.setVisibility(View.VISIBLE);
                holder.iv_flag.setVisibility(View.VISIBLE);
                holder.btn_report.setVisibility(View.VISIBLE);

                holder.layout_user.setOnClickListener(view -> openUserProfile(talk, view));

                // The sender's gender value is compared with the GenderFilter ordinals; any other
                // value gets a neutral bubble color.
                if (talk.getFrom_gender() == PostboxMessage.GenderFilter.MALE.ordinal())
                    holder.layout_chat.setBackgroundResource(R.drawable.img_chat_blue);
                else if (talk.getFrom_gender() == PostboxMessage.GenderFilter.FEMALE.ordinal())
                    holder.layout_chat.setBackgroundResource(R.drawable.img_chat_pink);
                else
                    LayoutUtils.setLayoutColor(mContext, holder.layout_chat, R.color.talk_gender_non);
            }

            // Loads the sender's small profile thumbnail into iv_profile.
            ProfileImageLoader.profileThumnailSmall(mRequestManager, talk.getFromPicURI(), holder.iv_profile, true);
            holder.tv_nick.setText(talk.getFrom_nick());

            // The flag is cleared when no country is set, so a recycled holder does not keep the
            // previous sender's flag.
            if (StringUtils.isNotEmpty(talk.getFrom_country()))
                holder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, talk.getFrom_country()));
            else
                holder.iv_flag.setImageDrawable(null);

            // The translated flag lives on the note, so the choice made by toggleTranslation
            // survives rebinding.
            if (talk.translated) {
                holder.tv_text.setText(talk.translated_text);
                holder.btn_translate.setImageResource(R.drawable.img_talk_icon_1_on);
            } else {
                holder.tv_text.setText(talk.getText());
                holder.btn_translate.setImageResource(R.drawable.img_talk_icon_1);
            }

            holder.btn_translate.setOnClickListener(view -> onTranslateClicked(talk, holder, view));

            holder.btn_reply.setOnClickListener(view -> replyTalk(talk, view));
            holder.btn_copy.setOnClickListener(view -> copyTalkText(holder, view));
            holder.btn_report.setOnClickListener(view -> reportTalk(talk, view));
        }

        // Applies to both view types.
        holder.tv_like_count.setText(String.valueOf(talk.getLsize()));
        // an all-zero picture id means no picture is attached
        if (!StringUtils.isEmpty(talk.getPid()) && !talk.getPid().equals("000000000000000000000000")) {
            holder.iv_pic.setVisibility(View.VISIBLE);
            holder.iv_pic.setOnClickListener(view -> openTalkPicture(talk, view));

            // A cached bitmap that has already been recycled is treated as missing and loaded
            // again.
            Bitmap bitmap = getBitmapFromMemCache(position);
            if (bitmap != null && !bitmap.isRecycled()) {
                holder.iv_pic.setImageBitmap(bitmap);
            } else {
                // The load is submitted rather than sent into the view, so the listener sets the
                // bitmap itself on the UI thread. Returning false from both callbacks leaves
                // Glide's normal handling in place.
                mRequestManager.asBitmap().load(talk.getPIDURI()).apply(mOption).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        ((Activity) mContext).runOnUiThread(() -> holder.iv_pic.setVisibility(View.GONE));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Cached even if the holder has moved on, so the next bind of this
                        // position hits the cache.
                        addBitmapToMemoryCache(position, resource);
                        ((Activity) mContext).runOnUiThread(() -> {
                            // For example, a holder bound to position 3 and then rebound to 10
                            // before the load for 3 finishes has index 10, so the bitmap is not
                            // set here but stays cached under 3.
                            if (holder.index == position) {
                                holder.iv_pic.setImageBitmap(resource);
                            }
                            holder.iv_pic.setVisibility(View.VISIBLE);
                        });
                        return false;
                    }
                }).submit();
            }
        } else {
            // Hidden when there is no picture id or it is the all-zero id.
            holder.iv_pic.setVisibility(View.GONE);
        }

        // Opens the like history for both view types.
        holder.layout_like.setOnClickListener(view -> openLikeHistory(talk, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int res;
        // Only TYPE_YOU selects the "you" layout; any other view type, TYPE_ME included, gets the
        // "me" layout.
        if (viewType == TYPE_YOU) res = R.layout.item_list_talk_you;
        else res = R.layout.item_list_talk_me;

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(res, parent, false);

        return new TalkViewHolder(view);
    }

    /**
     * Cancels pending Glide work for this holder's image views so a recycled holder does not
     * receive a stale image.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder h) {
        super.onViewRecycled(h);

        TalkViewHolder holder = (TalkViewHolder) h;

        // Each view is checked for null before clearing; iv_img is also reset to no image.
        if (holder.iv_img != null) {
            mRequestManager.clear(holder.iv_img);
            holder.iv_img.setImageResource(0);
        }

        if (holder.iv_profile != null) {
            mRequestManager.clear(holder.iv_profile);
        }

        if (holder.iv_pic != null) {
            mRequestManager.clear(holder.iv_pic);
        }
    }

    /**
     * Shows a loading dialog, fetches the user's coconut count, then asks for confirmation before
     * opening the writer. The listener's onClose is called on "No", on a count below 1, and on a
     * failed request. With a successful response but a null body, the dialog just closes and
     * nothing else happens.
     */
    public void openWrite(String tag_id, String tag_nick, SearchView.OnCloseListener listener) {
        LoadingDialog.show(mContext, true, 0);
        Call<AdInfo> req = ServiceFactory.call().getCoconut(Keys.getAKey(mContext));
        req.enqueue(new ResponseCallback<AdInfo>(mContext, false) {
            @Override
            public void onResponse(boolean success, Call<AdInfo> call, Response<AdInfo> data, String returnCode) {
                super.onResponse(success, call, data, returnCode);
                LoadingDialog.show(mContext, false);

                if (success) {
                    AdInfo result = data.body();
                    if (result != null) {
                        // The coconut count shown in the prompt and checked when "Yes" is pressed.
                        int nCoconut = result.coco;
                        String message;

                        // With a target, the count and nick are formatted into the message;
                        // without one, the count is appended to the plain prompt.
                        if (StringUtils.isNotEmpty(tag_id))
                            message = String.format(getString(R.string.msg_coconut_use_target), nCoconut, tag_nick);
                        else
                            message = getString(R.string.msg_coconut_use) + nCoconut;

                        MessageBox.open(mContext, message, getString(R.string.yes), getString(R.string.no), R.drawable.img_coupon_coconut_fill, new MessageBox.YesNoListener() {
                            @Override
                            public void OnNo() {
                                if (listener != null) listener.onClose();
                            }

                            @Override
                            public void OnYes() {
                                // A count of zero or less shows the minimum-coconut message
                                // instead of opening the writer.
                                if (nCoconut < 1) {
                                    MessageBox.openSingle(mContext, getString(R.string.error_coconut_min), R.drawable.img_coconut_help, null);
                                    if (listener != null) listener.onClose();
                                } else {
                                    WriteTalkActivity.open((Activity) mContext, tag_id, tag_nick);
                                }
                            }
                        });
                    }
                } else {
                    // Shows the return code from the failed call beside the coconut icon.
                    ToastHelper.showWithImage(mContext, R.drawable.img_coupon_coconut_fill, returnCode);
                    if (listener != null) listener.onClose();
                }
            }
        });
    }

    /**
     * For example, with cached keys 2, 5 and 7, remove(5) leaves key 2, deletes 5 and re-stores
     * the bitmap from 7 under 6.
     */
    @Override
    public void remove(int position) {
        // Drops the entry for the removed position and moves later entries down by one, as the
        // data shifts.
        if (mMemoryCache != null) {
            // Iteration runs over a snapshot because the cache itself is changed inside the loops.
            Map<Integer, Bitmap> entries = mMemoryCache.snapshot();
            mMemoryCache.remove(position);
            for (Map.Entry<Integer, Bitmap> entry : entries.entrySet()) {
                if (entry.getKey() > position) mMemoryCache.remove(entry.getKey());
            }
            // Re-inserting only after every shifted key has been removed keeps a put at key-1 from
            // being deleted later; in one pass, moving 7 to 6 and then removing the old 6 would
            // drop the moved entry.
            for (Map.Entry<Integer, Bitmap> entry : entries.entrySet()) {
                if (entry.getKey() > position) mMemoryCache.put(entry.getKey() - 1, entry.getValue());
            }
        }

        // The data is removed only after the cache keys have been shifted to match.
        super.remove(position);
    }

    /**
     * Removes by object through the base adapter, leaving the position-keyed cache as it is.
     */
    @Override
    public void remove(TalkNote talk) {
        super.remove(talk);
    }
}
