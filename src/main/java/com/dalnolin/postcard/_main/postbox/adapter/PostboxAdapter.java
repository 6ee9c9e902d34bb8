/*
 * Binds a list of postcard messages to RecyclerView rows and handles what the user can do on each
 * card. Each message's type int becomes the row's view type, which picks one of three layouts: a
 * native ad, a notice/inquiry text card, or the default flippable postcard. A postcard shows an
 * image face or a text face. Two per-holder AnimatorSets flip between them. When a flip ends,
 * obj.flip is toggled and the row is rebound, so the face shown always follows the message object.
 * Per-message state (flip, maxline, read, translated, translated_text) lives on the PostboxMessage
 * itself and survives recycling. Each rebind reads it back. Translation first tries a local helper
 * or the server, then caches the result in translated_text so later toggles reuse it without a
 * network call.
 */
package com.dalnolin.postcard._main.postbox.adapter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerItemAdapter;
import app.ads.TranslateHelper;
import app.ads.NativeResources;
import app.ads.NativeSkinResources;
import app.ads.AnimatorEndListener;
import app.ads.NativeAdLoader;
import app.ads.ProfileImageLoader;
import app.callback.ItemClickListener;
import app.model.ApiConfig;
import app.network.ServiceFactory;
import app.network.ImageUploader;
import app.network.BaseResponseCallback;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.util.DateTimeUtils;
import app.util2.StringUtils;
import app.util2.PreferenceUtil;
import app.font.FontUtil;
import app.json.JsonUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.previous.PreviousActivity;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.report.ReportWriteActivity;
import com.dalnolin.postcard._main.special_bird.SpecialBirdReplyActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard._main.write.WriteActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomLineText;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.dalnolin.sdk.widget.list.recyclerview._BaseRecyclerViewAdapter;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter over PostboxMessage items. It uses the inherited mContext, mRes and mArrayData, and
 * casts mContext to Activity whenever it opens a screen or posts to the UI thread.
 */
public class PostboxAdapter<T> extends RecyclerItemAdapter<PostboxMessage> {

    boolean mADVisible;
    float mCardViewElevaction;

    /**
     * Glide manager tied to the adapter's context. It loads the card photo and profile thumbnail,
     * and clears them again in onViewRecycled.
     */
    private RequestManager mRequestManager;
    private TranslateHelper mTranslation;

    /**
     * Font size read once from preferences in the constructor and applied to tv_text when each
     * non-ad holder is created.
     */
    private int mFontSize;
    /**
     * Target language for translation. If the stored preference is empty, toggleTranslation fills
     * it from the device locale on first use.
     */
    String mLang;

    View empty;

    /**
     * Reply button icons, picked by obj.reply: the done icon once a reply exists, the plain icon
     * otherwise.
     */
    Drawable top_reply_done, top_reply;
    /**
     * Translation button icons: icon_trasfer2 marks the translated state and icon_trasfer the
     * original text.
     */
    Drawable icon_trasfer2, icon_trasfer;

    /**
     * Loaded native ad. It stays null until setNativeGoogleView, and ad rows are only filled while
     * it is non-null.
     */
    private UnifiedNativeAd mNativeAdGoogle;

    /**
     * Preferences and drawables are read once here, so a font, language or icon change needs a new
     * adapter to take effect. The context must be an Activity because the click handlers cast it.
     */
    public PostboxAdapter(Context context, int res, View empty, ApiConfig config, ItemClickListener itemClickListener) {
        super(context, res, itemClickListener);

        this.empty = empty;

        mCardViewElevaction = context.getResources().getDimension(R.dimen.size_cardview_elevation);
        mRequestManager = Glide.with(context);

        mFontSize = PreferenceUtil.readInteger(context, "SETTING_POSTCARD_FONT_SIZE");
        mLang = PreferenceUtil.readString(context, "SETTING_LANGUAGE");

        top_reply_done = context.getResources().getDrawable(R.mipmap.icon_reply_done);
        top_reply = context.getResources().getDrawable(R.mipmap.icon_reply);
        icon_trasfer2 = context.getResources().getDrawable(R.mipmap.icon_trasfer2);
        icon_trasfer = context.getResources().getDrawable(R.mipmap.icon_trasfer);

        mTranslation = new TranslateHelper(context);
    }

    /**
     * Opens the reply editor with the whole message as input.
     */
    private void openWriteReply(PostboxMessage obj, View v) {
        WriteActivity.open((Activity) mContext, obj);
    }

    /**
     * Used instead of openWriteReply once the message is marked as replied. It passes only the
     * sender.
     */
    private void openSpecialBirdReply(PostboxMessage obj, View v) {
        SpecialBirdReplyActivity.open((Activity) mContext, obj.from);
    }

    /**
     * Opens the sender's profile, wired to the profile thumbnail.
     */
    private void openProfile(PostboxMessage obj, View v) {
        ProfileViewerActivity.open((Activity) mContext, obj.from);
    }

    /**
     * Returns true in every case so the long press is consumed and no click follows. While the
     * text face is showing (flip), it does nothing. Otherwise it opens the viewer on the remote
     * image URL. It also passes the bundled resource as a fallback, but only when the picture is
     * the placeholder and res indexes NativeResources.NATIVE_RES; in every other case it passes 0.
     */
    private boolean onImageLongClick(PostboxMessage obj, boolean is_default, View v) {
        if (obj.flip) return true;
        ViewerActivity.open((Activity) mContext, ImageUploader.getPostCardImageURL(obj.pic), is_default && obj.res < NativeResources.NATIVE_RES.length ? NativeResources.NATIVE_RES[obj.res] : 0);
        return true;
    }

    /**
     * Callback for the local TranslateHelper path. View updates are posted with runOnUiThread. On
     * a non-empty successful result, the text is parsed and cached. If parsing leaves nothing, it
     * falls back to the server translation. On failure, it retries on the server only when the
     * retry preference is set; otherwise it just closes the loading dialog. An empty original text
     * ends in the load-error toast.
     */
    private void onTranslateResult(PostboxMessage obj, PostboxViewHolder holder, boolean result, String text, String langFrom) {

        if (!StringUtils.isEmpty(text) && result) {
            obj.translated = true;
            obj.translated_text = TranslateHelper.getParsingText(text);

            if (StringUtils.isEmpty(obj.translated_text)) {
                requestTranslation(obj, holder);
            } else {
                ((Activity) mContext).runOnUiThread(() -> showTranslatedText(obj, holder));
            }

        } else {
            if (StringUtils.isNotEmpty(obj.text)) {
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY")) {
                    requestTranslation(obj, holder);
                } else {
                    ((Activity) mContext).runOnUiThread(() -> LoadingDialog.show(mContext, false));
                }
            } else {
                ((Activity) mContext).runOnUiThread(() -> showLoadError());
            }
        }
    }

    /**
     * The first call marks the message read locally and reports "read". Every later call (every
     * flip after the first) reports "flip". Both callbacks are empty, so server failures are
     * ignored and the local read flag stays true.
     */
    private void markRead(PostboxMessage obj) {
        if (!obj.read) {
            obj.read = true;
            ServiceFactory.call().changePostcardStatus(Keys.getAKey(mContext), obj._id, "read").enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        } else {
            ServiceFactory.call().changePostcardStatus(Keys.getAKey(mContext), obj._id, "flip").enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Linear scan for the row holding the given id. It returns -1 when none matches. The id must
     * be non-null because equals is called on it.
     */
    private int findPositionById(String id) {
        int index = -1;
        for (int i = 0; i < getDataCount(); i++) {
            PostboxMessage obj = getItem(i);
            if (obj != null && id.equals(obj._id)) {
                index = i;
                break;
            }
        }

        return index;
    }

    // 전체 번역
    private void toggleTranslation(PostboxMessage obj, PostboxViewHolder holder) {
        if (!obj.translated) {
            if (StringUtils.isEmpty(obj.translated_text)) {
                LoadingDialog.show(mContext, true);

                // The language is resolved lazily and then kept in mLang for the adapter's
                // lifetime.
                if (StringUtils.isEmpty(mLang)) mLang = LocaleUtils.get(mContext).getLanguage();

                String text = obj.text;
                // The preference picks the server path. There the dialog is closed inside
                // requestTranslation, and the text is sent with its line breaks.
                if (PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2")) {

                    requestTranslation(obj, holder);
                } else {
                    // Newlines are stripped only for the local helper path.
                    text = text.replace("\n", "");
                    mTranslation.translate(text, mLang, (result, text1, langFrom) -> onTranslateResult(obj, holder, result, text1, langFrom));
                }

            } else {
                obj.translated = true;

                holder.tv_text.setText(buildText(holder.tv_text, obj));
                holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer2, null, null);
            }

        } else {
            obj.translated = false;
            holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer, null, null);
            holder.tv_text.setText(buildText(holder.tv_text, obj));
        }
    }

    /**
     * Server translation of the original text into mLang. The dialog is closed on every response.
     * On success, the message is flagged translated even when the result equals the original. In
     * that case only a toast is shown and the button icon is left as it was. The text is rebuilt
     * in either success case.
     */
    private void requestTranslation(PostboxMessage obj, PostboxViewHolder holder) {

        ServiceFactory.call().getTranslate(Keys.getAKey(mContext), obj.text, mLang).enqueue(new BaseResponseCallback(mContext, true) {

            @Override
            public void onResponse(boolean success, String response, String message) {
                LoadingDialog.show(PostboxAdapter.this.mContext, false);
                if (success) {
                    obj.translated = true;
                    obj.translated_text = JsonUtil.read(response, "data");

                    if (obj.translated_text.equals(obj.text)) {
                        ToastHelper.show(PostboxAdapter.this.mContext, PostboxAdapter.this.mContext.getString(R.string.msg_clipboard_same));
                    } else {
                        holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer2, null, null);
                    }

                    holder.tv_text.setText(buildText(holder.tv_text, obj));
                }
            }
        });
    }

    // 번역 버튼 클릭
    private void onTranslationClick(PostboxMessage obj, PostboxViewHolder holder, View v) {
        // Click entry point for the translation button, bound in bindText.
        toggleTranslation(obj, holder);
    }

    /**
     * Ignores taps while the out animation is running, so a second tap cannot start an overlapping
     * flip.
     */
    private void onPostcardClick(PostboxViewHolder holder, PostboxMessage obj, int position, View v) {
        if (holder.mSetRightOut.isRunning()) return;

        // An image alpha of 0 means the text face is showing. If its "more" button is visible, the
        // tap expands the text to 40 lines over 200 ms instead of flipping. The stored maxline
        // makes the expansion survive rebinds.
        if (holder.btn_more.getVisibility() == View.VISIBLE && holder.layout_image.getAlpha() == 0f) {
            holder.btn_more.setVisibility(View.GONE);
            obj.maxline = 40;

            ObjectAnimator hideAni = ObjectAnimator.ofInt(holder.tv_text, "maxLines", 40);
            hideAni.setDuration(200).start();
            return;
        }

        // A new listener is built on every tap and kept in the holder so that onAnimationEnd can
        // remove exactly this one from mSetLeftIn. Without that, listeners would pile up and fire
        // once per earlier tap.
        holder.mListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both faces are made visible at the start, so the outgoing and incoming faces can
                // animate together.
                holder.layout_image.setVisibility(View.VISIBLE);
                holder.layout_text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end, the flip is committed to the message and the row is rebound. The
                // rebind applies the resting alpha and rotation and hides the other face.
                markRead(obj);
                obj.flip = !obj.flip;

                int destPosition;
                // The bind-time position can be stale after items were inserted or removed, so the
                // current position is looked up by id. The captured position is used only when the
                // id is no longer found.
                int pos = findPositionById(obj._id);
                if (pos >= 0) {
                    destPosition = pos;
                } else {
                    destPosition = position;
                }

                holder.mSetLeftIn.removeListener(holder.mListener);
                notifyItemChanged(destPosition);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        holder.mSetLeftIn.addListener(holder.mListener);

        // Text face to image face. If the text was expanded, it first animates back to 4 lines
        // over 100 ms. Only then does it restore the "more" button and start the flip. For
        // example, maxline 40 leads to a collapse and then a flip, while maxline 4 flips at once.
        if (obj.flip) {
            holder.mSetRightOut.setTarget(holder.layout_text);
            holder.mSetLeftIn.setTarget(holder.layout_image);

            if (obj.maxline != 4) {
                obj.maxline = 4;
                ObjectAnimator hideAni = ObjectAnimator.ofInt(holder.tv_text, "maxLines", 4);
                hideAni.setDuration(100).start();

                hideAni.addListener(new AnimatorEndListener(() -> {
                    holder.btn_more.setVisibility(View.VISIBLE);

                    holder.mSetRightOut.start();
                    holder.mSetLeftIn.start();
                }));

                return;
            }
        } else {
            // Image face to text face: the image animates out and the text animates in.
            holder.mSetRightOut.setTarget(holder.layout_image);
            holder.mSetLeftIn.setTarget(holder.layout_text);
        }

        holder.mSetRightOut.start();
        holder.mSetLeftIn.start();
    }

    private void openPrevious(PostboxMessage obj, View v) {
        // Opens the earlier exchanges with this sender. The button label shows their count.
        PreviousActivity.open((Activity) mContext, obj.from);
    }

    private void openReport(PostboxMessage obj, View v) {
        // Opens a report form for this postcard. The sender nick is passed along for display.
        ReportWriteActivity.open((Activity) mContext, obj._id, ReportWriteActivity.ReportType.POSTCARD, obj.from_nick);
    }

    /**
     * UI-thread half of the local translation path. It mirrors the server response handling: a
     * same-text toast, or the translated icon, then a text rebuild.
     */
    private void showTranslatedText(PostboxMessage obj, PostboxViewHolder holder) {
        LoadingDialog.show(mContext, false);
        if (obj.translated_text.equals(obj.text)) {
            ToastHelper.show(mContext, mContext.getString(R.string.msg_clipboard_same));
        } else {
            holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, icon_trasfer2, null, null);
        }

        holder.tv_text.setText(buildText(holder.tv_text, obj));
    }

    /**
     * Shown when there was no original text to translate.
     */
    private void showLoadError() {
        LoadingDialog.show(mContext, false);
        ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
    }

    // 리스트 아이템 고유 ID
    @Override
    public long getItemId(int position) {
        // Stable id taken from the message id's hash code. _id must be non-null, and two different
        // ids can share a hash.
        PostboxMessage obj = getItem(position);
        return obj._id.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The message's type int is used directly as the view type. onCreateViewHolder compares it
        // against MessageType ordinals.
        PostboxMessage obj = getItem(position);
        return obj.type;
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder1, int position) {
        super.onBindNormalItemView(holder1, position);

        // Guards against a position outside the current data, returning before any cast or lookup.
        if (mArrayData == null || position >= mArrayData.size() || position < 0) return;

        final PostboxMessage obj = getItem(position);
        final PostboxViewHolder holder = (PostboxViewHolder) holder1;

        // Ad rows are filled only once an ad is loaded. The holder constructor hid
        // layout_postcard, so an ad row stays hidden until then.
        if (getItemViewType(position) == PostboxMessage.MessageType.AD.ordinal()) {
            if (mNativeAdGoogle != null && holder.adViewGoogle != null) {
                NativeAdLoader.populateNativeAdView(mNativeAdGoogle, holder.adViewGoogle);
                holder.layout_postcard.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Notice and inquiry cards show text only, capped at 25 lines, and never show the "more"
        // button. Nothing below runs for them.
        if (obj.type == PostboxMessage.MessageType.NOTICE.ordinal() || obj.type == PostboxMessage.MessageType.INQUIRY.ordinal()) {
            obj.maxline = 25;
            bindText(obj, holder);
            holder.btn_more.setVisibility(View.GONE);
            return;
        }

        // Admin messages hide report, sender and history controls. The reply button is hidden only
        // if a reply was already sent.
        if (obj.type == PostboxMessage.MessageType.ADMIN.ordinal()) {
            if (obj.reply) holder.btn_reply.setVisibility(View.GONE);
            holder.btn_report.setVisibility(View.GONE);
            holder.layout_from.setVisibility(View.GONE);
            holder.btn_previous.setVisibility(View.GONE);

        } else {
            holder.btn_reply.setVisibility(View.VISIBLE);
            holder.btn_report.setVisibility(View.VISIBLE);
            holder.layout_from.setVisibility(View.VISIBLE);
            holder.btn_previous.setVisibility(View.VISIBLE);
            // The history count is shown as at least 1. For example, size 0 displays "1".
            holder.btn_previous.setText(Math.max(1, obj.size) + "");
        }

        if (obj.sb) {
            holder.layout_text_bg.setBackgroundResource(R.drawable.postcard_line_special);
        } else {
            // A skin index past the table falls back to the first skin instead of failing.
            if (obj.skin < NativeSkinResources.NATIVE_RES.length) {
                holder.layout_text_bg.setBackgroundResource(NativeSkinResources.NATIVE_RES[obj.skin]);
            } else {
                holder.layout_text_bg.setBackgroundResource(NativeSkinResources.NATIVE_RES[0]);
            }
        }
        // setBackgroundResource can replace the view's padding with the drawable's own, so the
        // fixed padding is set again afterwards.
        int pad = mContext.getResources().getDimensionPixelSize(R.dimen.size_postcard_background_padding);
        holder.layout_text_bg.setPadding(pad, pad, pad, pad);

        holder.iv_special.setVisibility(obj.sb ? View.VISIBLE : View.GONE);
        // The unread marker shows until markRead sets read on the first completed flip.
        holder.iv_type.setVisibility(obj.read ? View.GONE : View.VISIBLE);

        // The position captured here is only a fallback. onPostcardClick prefers the id lookup.
        holder.layout_postcard.setOnClickListener(v -> onPostcardClick(holder, obj, position, v));

        bindText(obj, holder);

        // Applies the stored face directly, without animation. The hidden face is left at alpha 0
        // and rotated 180 degrees, and the shown face at alpha 1 and rotation 0. A recycled holder
        // therefore never keeps a half-finished flip.
        if (obj.flip) {
            holder.layout_image.setAlpha(0f);
            holder.layout_image.setRotationY(180f);

            holder.layout_text.setAlpha(1.0f);
            holder.layout_text.setRotationY(0f);

            holder.layout_image.setVisibility(View.GONE);
            holder.layout_text.setVisibility(View.VISIBLE);

        } else {

            holder.layout_image.setAlpha(1f);
            holder.layout_image.setRotationY(0f);

            holder.layout_text.setAlpha(0f);
            holder.layout_text.setRotationY(180f);

            holder.layout_image.setVisibility(View.VISIBLE);
            holder.layout_text.setVisibility(View.GONE);
        }

        holder.iv_voice.setVisibility(obj.from_has_vid ? View.VISIBLE : View.GONE);

        // Bottom bar color by sender gender. Any value other than male or female uses the neutral
        // color.
        if (obj.from_gender == PostboxMessage.GenderFilter.MALE.ordinal()) {
            holder.layout_bottom_info.setBackgroundColor(LayoutUtils.getColor(mContext, R.color.gender_male));

        } else if (obj.from_gender == PostboxMessage.GenderFilter.FEMALE.ordinal()) {
            holder.layout_bottom_info.setBackgroundColor(LayoutUtils.getColor(mContext, R.color.gender_female));
        } else {
            holder.layout_bottom_info.setBackgroundColor(LayoutUtils.getColor(mContext, R.color.gender_non));
        }

        holder.btn_previous.setOnClickListener(v -> openPrevious(obj, v));
        holder.btn_report.setOnClickListener(v -> openReport(obj, v));

        // The click handler and icon are both set on each bind, because a recycled holder may
        // carry the other state.
        if (!obj.reply) {
            holder.btn_reply.setCompoundDrawablesWithIntrinsicBounds(null, top_reply, null, null);
            holder.btn_reply.setOnClickListener(v -> openWriteReply(obj, v));
        } else {
            holder.btn_reply.setOnClickListener(v -> openSpecialBirdReply(obj, v));
            holder.btn_reply.setCompoundDrawablesWithIntrinsicBounds(null, top_reply_done, null, null);
        }

        // These are made visible first because the type branches below only hide them, and the
        // holder may come from a row that hid them.
        holder.iv_profile.setVisibility(View.VISIBLE);
        holder.layout_bottom_info.setVisibility(View.VISIBLE);

        if (obj.type == PostboxMessage.MessageType.NEW.ordinal()) {
            holder.iv_reply.setVisibility(View.GONE);

        } else if (obj.type == PostboxMessage.MessageType.REPLY.ordinal()) {

            holder.iv_reply.setVisibility(View.VISIBLE);

        } else if (obj.type == PostboxMessage.MessageType.INQUIRY.ordinal()) {
            holder.iv_reply.setVisibility(View.VISIBLE);

            holder.iv_profile.setVisibility(View.GONE);
            holder.layout_bottom_info.setVisibility(View.GONE);

        } else if (obj.type == PostboxMessage.MessageType.AD.ordinal()) {
            return;

        } else {
            holder.iv_reply.setVisibility(View.GONE);

            holder.iv_profile.setVisibility(View.GONE);
            holder.layout_bottom_info.setVisibility(View.GONE);
        }

        // The profile URL is the storage prefix, then the sender's picture id, then the
        // "?alt=media" query.
        ProfileImageLoader.profileThumnailSmall(mRequestManager, ImageUploader.StorageUrls.FS_PROFILE + obj.from_pic + "?alt=media", holder.iv_profile);
        holder.iv_profile.setOnClickListener(v -> openProfile(obj, v));

        // 기본 이미지 ID 이면 내장 리소스 사용
        boolean is_default = obj.pic.equals("000000000000000000000000");
        // A placeholder whose res is outside NativeResources.NATIVE_RES is still loaded from the
        // remote URL.
        if (is_default) {
            if (obj.res < NativeResources.NATIVE_RES.length) {
                holder.iv_img.setImageResource(NativeResources.NATIVE_RES[obj.res]);
            } else {
                ProfileImageLoader.setPostcardPhoto(mRequestManager, holder.iv_img, ImageUploader.getPostCardImageURL(obj.pic), true);
            }
        } else {
            ProfileImageLoader.setPostcardPhoto(mRequestManager, holder.iv_img, ImageUploader.getPostCardImageURL(obj.pic), true);
        }

        // Set after is_default is known, so the viewer receives the same fallback choice made for
        // the thumbnail.
        holder.layout_postcard.setOnLongClickListener(v -> onImageLongClick(obj, is_default, v));

        holder.tv_nick.setText(obj.from_nick);

        // The flag is cleared when there is no country, so a recycled row does not show the
        // previous sender's flag.
        if (StringUtils.isNotEmpty(obj.from_country)) {
            holder.iv_flag.setImageResource(LocaleUtils.getFlag(mContext, obj.from_country));
        } else {
            holder.iv_flag.setImageDrawable(null);
        }

        // Arrival time formatted as day, weekday and time.
        holder.tv_adate.setText(DateTimeUtils.getDayWeekTimeString(mContext, obj.adate));
    }

    /**
     * Sets maxLines before the text so the layout is built with the cap. The "more" check runs
     * only for collapsed cards (below 40 lines). The translation icon is refreshed from
     * obj.translated on every bind.
     */
    private void bindText(PostboxMessage obj, PostboxViewHolder holder) {

        holder.tv_text.setMaxLines(obj.maxline);
        Spannable spText = buildText(holder.tv_text, obj);

        holder.tv_text.setText(spText);

        if (obj.maxline < 40) updateMoreButton(holder, obj);
        holder.btn_translation.setOnClickListener(v -> onTranslationClick(obj, holder, v));
        holder.btn_translation.setCompoundDrawablesWithIntrinsicBounds(null, obj.translated ? icon_trasfer2 : icon_trasfer, null, null);
    }

    private void updateMoreButton(PostboxViewHolder holder, PostboxMessage obj) {
        if (obj.maxline < 40) {
            // Posted so it runs after the TextView has been laid out with the new text and cap.
            // Reading the layout right away could return null or stale lines.
            holder.tv_text.post(() -> {

                View btn_more = holder.btn_more;
                int visible = View.GONE;
                Layout l = holder.tv_text.getLayout();
                if (l != null) {
                    int lineCount = l.getLineCount();
                    if (lineCount > 0) {
                        int ellipsisCount = l.getEllipsisCount(lineCount - 1);
                        visible = ellipsisCount > 0 ? View.VISIBLE : View.GONE;
                    }
                }
                btn_more.setVisibility(visible);
            });
        } else {
            holder.btn_more.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the translated string when obj.translated is set, and the original otherwise. A null
     * message yields an empty string.
     */
    private Spannable buildText(TextView v, PostboxMessage obj) {
        String text = "";
        if (obj != null) {
            text = obj.text;
            if (obj.translated) {
                text = obj.translated_text;
            }

            // Types whose ordinal is below INQUIRY's get a "from. nick" first line. For a nick
            // "Mia" the prefix is "from. Mia" (length 9): characters 0 to 9 take the color, and 6
            // to 9 are bold, which is just the nick. The offset 6 is the length of "from. ".
            if (obj.type < PostboxMessage.MessageType.INQUIRY.ordinal()) {
                String from = String.format("%s%s", "from. ", obj.from_nick);
                text = from + "\n" + text;
                Spannable spText = new SpannableStringBuilder(text);

                spText.setSpan(new StyleSpan(Typeface.BOLD), 6, from.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spText.setSpan(new ForegroundColorSpan(Color.parseColor("#4b5f99")), 0, from.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spText;
            }
        }
        return new SpannableStringBuilder(text);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows and notice/inquiry rows get their own layouts. Every other type uses the layout
        // resource given to the constructor.
        int res = mRes;
        if (viewType == PostboxMessage.MessageType.AD.ordinal()) {
            res = R.layout.item_list_postbox_ad;
        } else if (viewType == PostboxMessage.MessageType.NOTICE.ordinal() || viewType == PostboxMessage.MessageType.INQUIRY.ordinal()) {
            res = R.layout.item_list_postbox_notice;
        }
        return new PostboxViewHolder(LayoutInflater.from(parent.getContext()).inflate(res, parent, false), viewType);
    }

    /**
     * Row holder. Fields marked FindView are bound by CustomAnnontation in the constructor. Each
     * holder owns its own pair of flip animators, so flips in different rows never share an
     * AnimatorSet. mListener keeps the current end listener so it can be removed.
     */
    public class PostboxViewHolder extends _BaseRecyclerViewAdapter.BaseRecyclerViewItem {
        View mItemView;

        AnimatorSet mSetRightOut;
        AnimatorSet mSetLeftIn;

        Animator.AnimatorListener mListener;
        UnifiedNativeAdView adViewGoogle;

        @CustomAnnontationInterface.FindView
        View layout_postcard;

        @CustomAnnontationInterface.FindView
        CustomLineText tv_text;

        @CustomAnnontationInterface.FindView
        View btn_more;

        @CustomAnnontationInterface.FindView
        View iv_special;

        @CustomAnnontationInterface.FindView
        ImageView iv_type;

        @CustomAnnontationInterface.FindView
        ImageView iv_img;

        @CustomAnnontationInterface.FindView
        View layout_text;

        @CustomAnnontationInterface.FindView
        View layout_image;

        @CustomAnnontationInterface.FindView
        View layout_text_bg;

        @CustomAnnontationInterface.FindView
        View layout_from;

        @CustomAnnontationInterface.FindView
        View layout_bottom_info;

        @CustomAnnontationInterface.FindView
        View iv_voice;

        @CustomAnnontationInterface.FindView
        View iv_reply;

        @CustomAnnontationInterface.FindView
        ImageView iv_profile;

        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_nick;

        @CustomAnnontationInterface.FindView
        ImageView iv_flag;

        @CustomAnnontationInterface.FindView(textsize = 12)
        TextView tv_adate;

        @CustomAnnontationInterface.FindView(textsize = 10)
        Button btn_previous;

        @CustomAnnontationInterface.FindView(textsize = 10)
        Button btn_reply;

        @CustomAnnontationInterface.FindView(textsize = 10)
        Button btn_translation;

        @CustomAnnontationInterface.FindView(textsize = 10)
        Button btn_report;

        public PostboxViewHolder(View v, int viewType) {
            super(v);
            // The annotation binding must run first, because layout_postcard, tv_text and the face
            // layouts are used just below.
            new CustomAnnontation(PostboxAdapter.this.mContext, this, v, false);

            mItemView = v;
            // Each holder inflates fresh animator sets. onPostcardClick then retargets them at the
            // text or image face per flip.
            mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(PostboxAdapter.this.mContext, R.animator.out_animation);
            mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(PostboxAdapter.this.mContext, R.animator.in_animation);

            // Ad rows only look up the ad view and hide the postcard container until an ad is
            // bound.
            if (viewType == PostboxMessage.MessageType.AD.ordinal()) {
                adViewGoogle = mItemView.findViewById(R.id.ad_view);
                layout_postcard.setVisibility(View.GONE);

            } else {
                FontUtil.setFontSize(tv_text, mFontSize);

                // The camera distance is scaled by screen density so the Y rotation of the flip
                // keeps the same perspective on every density.
                float scale = PostboxAdapter.this.mContext.getResources().getDisplayMetrics().density;
                layout_text.setCameraDistance(8000 * scale);
                layout_image.setCameraDistance(8000 * scale);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels pending Glide loads so an image still in flight cannot land on the reused view.
        // The null checks cover holders where these fields were not bound.
        super.onViewRecycled(holder);
        PostboxViewHolder viewHolder = (PostboxViewHolder) holder;

        if (viewHolder.iv_img != null) mRequestManager.clear(viewHolder.iv_img);
        if (viewHolder.iv_profile != null) mRequestManager.clear(viewHolder.iv_profile);
    }

    /**
     * Stores the loaded ad and rebinds every row, so ad rows already on screen fill it in and
     * become visible.
     */
    public void setNativeGoogleView(UnifiedNativeAd view) {
        mNativeAdGoogle = view;
        notifyDataSetChanged();
    }
}
