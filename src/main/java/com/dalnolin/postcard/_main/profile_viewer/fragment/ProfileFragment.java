/*
 * Displays one user's profile inside ProfileViewerActivity and lets the viewer like, stamp or send
 * a postcard to that user. The profile is fetched with loadProfile, rendered by bindProfile, and
 * re-fetched after each like or stamp; updateActionButtons then animates only the button that
 * changed. The mIsLoading flag is shared by sendAction and loadProfile, so only one of those
 * requests is in flight at a time. The first load starts when the fragment first becomes visible,
 * and onResume and some activity results load it again. A MediaPlayer plays the profile's voice
 * clip, and stopVoice releases it on pause and destroy.
 */
package com.dalnolin.postcard._main.profile_viewer.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.Fragment;

import app.ads.KeywordListAdapter;
import app.ads.ProfileResources;
import app.network.BaseResponseCallback;
import app.network.ImageUploader;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util.DisplayUtils;
import app.util.LocaleUtils;
import app.util.ViewAnimations;
import app.util2.KeyboardUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.previous.PreviousActivity;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard._main.report.ReportWriteActivity;
import com.dalnolin.postcard._main.special_bird.SpecialBirdActivity;
import com.dalnolin.postcard._main.tutorial.TutorialActivity;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard._main.viewer.object.ProfileData;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Gets its CID from the arguments set by newInstance, and its host activity must be a
 * ProfileViewerActivity because onCreateView casts it.
 */
public class ProfileFragment extends Fragment {

    /**
     * sendAction sends the ordinal of this enum as the action code, so LIKE is sent as "0" and
     * STAMP as "1". Reordering the constants changes what the server receives.
     */
    enum ActionType { LIKE, STAMP }

    /**
     * sendAction sends ACTION_SET when the viewer has not yet acted and ACTION_UNSET when they
     * already have, so each tap toggles the state.
     */
    static final String ACTION_SET		= "1";
    static final String ACTION_UNSET	= "0";

    /**
     * Becomes true the first time setUserVisibleHint reports the fragment as visible. initLayout,
     * onResume and onActivityResult reload the profile only once this is set.
     */
    boolean mIsCreated;
    /**
     * True while a setNoteAction or getProfileView call is pending. Both sendAction and
     * loadProfile return at once when it is set, so double taps and overlapping reloads are
     * dropped.
     */
    boolean mIsLoading;
    /**
     * Copied from the profile on each bind. When true, the action buttons and divider are hidden
     * and the tutorial is skipped.
     */
    boolean mIsMy;

    View mLayout;

    ProfileViewerActivity mContext;
    ProfileData mProfileData;

    /**
     * The profile id read from the "cid" argument and sent with every request this fragment makes.
     */
    String mCID;

    @CustomAnnontationInterface.FindView View view_line;
    @CustomAnnontationInterface.FindView View layout_profile;
    @CustomAnnontationInterface.FindView ImageView iv_cover;
    @CustomAnnontationInterface.FindView(textsize = 20) TextView tv_nick;
    @CustomAnnontationInterface.FindView(textsize = 14) TextView tv_desc;
    @CustomAnnontationInterface.FindView(textsize = 12) TextView tv_status;
    @CustomAnnontationInterface.FindView(textsize = 14) TextView tv_country;
    @CustomAnnontationInterface.FindView View btn_close;
    @CustomAnnontationInterface.FindView ImageView iv_flag;
    @CustomAnnontationInterface.FindView ImageView iv_age;
    @CustomAnnontationInterface.FindView ImageView iv_gender;
    @CustomAnnontationInterface.FindView(textsize = 13) TextView tv_lang;
    @CustomAnnontationInterface.FindView View iv_lang;
    @CustomAnnontationInterface.FindView View iv_f_lang;
    @CustomAnnontationInterface.FindView ImageView iv_voice;
    @CustomAnnontationInterface.FindView ImageView iv_image;
    @CustomAnnontationInterface.FindView ImageView iv_medal;
    @CustomAnnontationInterface.FindView(textsize = 10) TextView tv_like_count;
    @CustomAnnontationInterface.FindView View layout_like_count;
    @CustomAnnontationInterface.FindView HorizontalScrollView layout_keyword;
    @CustomAnnontationInterface.FindView LinearLayout layout_list_keyword;
    @CustomAnnontationInterface.FindView View layout_buttons;
    @CustomAnnontationInterface.FindView View layout_like;
    @CustomAnnontationInterface.FindView View layout_like_iv;
    @CustomAnnontationInterface.FindView View layout_stamp;
    @CustomAnnontationInterface.FindView View layout_stamp_iv;
    @CustomAnnontationInterface.FindView View layout_postcard;
    @CustomAnnontationInterface.FindView View layout_postcard_iv;

    @CustomAnnontationInterface.FindView(textsize = 14) TextView btn_like;
    @CustomAnnontationInterface.FindView(textsize = 14) TextView btn_stamp;
    @CustomAnnontationInterface.FindView(textsize = 14) TextView btn_postcard;

    @CustomAnnontationInterface.FindView ImageView iv_like;
    @CustomAnnontationInterface.FindView ImageView iv_stamp;
    @CustomAnnontationInterface.FindView ImageView iv_postcard;
    @CustomAnnontationInterface.FindView ImageView iv_like_me;
    @CustomAnnontationInterface.FindView ImageView iv_like_you;
    @CustomAnnontationInterface.FindView ImageView iv_stamp_me;
    @CustomAnnontationInterface.FindView ImageView iv_stamp_you;
    @CustomAnnontationInterface.FindView ImageView iv_postcard_me;
    @CustomAnnontationInterface.FindView ImageView iv_postcard_you;

    /**
     * Set to true by bindProfile when the profile has a voice clip. stopVoice uses it to pick
     * between the playable and the off icon.
     */
    boolean mIsVoice;

    KeywordListAdapter mKeywordManager;

    /**
     * Glide options for the main profile image. bindProfile rebuilds them on each bind, sized to
     * the screen, and loadProfileImage reads them later.
     */
    RequestOptions options;
    RequestManager mRequestManager;
    /**
     * Non-null only between toggleVoice creating a player and stopVoice releasing it.
     */
    private MediaPlayer mPlayer;
    /**
     * The pulsing scale animation shown on iv_voice while a clip loads or plays. It is cancelled
     * and cleared in stopVoice.
     */
    ObjectAnimator mAnimationVoice;

    public void openMatchedInterest() {
    }

    /**
     * Use this factory rather than the constructor, because onCreateView reads the "cid" argument
     * and assumes it is present.
     */
    public static ProfileFragment newInstance(String cid) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("cid", cid);
        fragment.setArguments(args);

        return (fragment);
    }

    private void onLikeClick(View v) {
        // Passes whether the viewer has already liked the profile, so sendAction can send unset
        // instead of set.
        sendAction(ActionType.LIKE, mProfileData.isLike_you());
    }

    private void onStampClick(View v) {
        sendAction(ActionType.STAMP, mProfileData.isStamp_you());
    }

    private void onPostcardClick(View v) {
        openSpecialOrPrevious();
    }

    private void onLikeCountClick(View v) {
        NoteHistoryActivity.open(mContext, NoteHistoryActivity.HISTORY_LIKES, mCID);
    }

    private void onFlagClick(Locale locale, View v) {
        ViewAnimations.makeClickAnim(v, () -> {
            showCountry(locale);
        });
    }

    private void onAgeClick(View v) {
        ViewAnimations.makeClickAnim(v, () -> {
            showAge();
        });
    }

    private void onGenderClick(View v) {
        ViewAnimations.makeClickAnim(v, () -> {
            showGender();
        });
    }

    private void onLanguageClicked(Locale locale, View v) {
        // The click animation runs on iv_lang, not on the tapped view v, and then shows the
        // language name in a toast.
        ViewAnimations.makeClickAnim(iv_lang, () -> {
            showLanguage(locale);
        });
    }

    private void showCountry(Locale locale) {
        String msg = mContext.getString(R.string.country) + " : " + locale.getDisplayCountry();
        ToastHelper.show(mContext, msg);
    }

    private void showAge() {
        String agestr = "";
        // Ages 0 to 4 map to labels. Any other value leaves the label empty, so the toast shows
        // only the prefix.
        switch ( mProfileData.getAge() ) {
            case 0 : agestr = "ALL";				break;
            case 1 : agestr = mContext.getString(R.string.s10);	break;
            case 2 : agestr = mContext.getString(R.string.s20);	break;
            case 3 : agestr = mContext.getString(R.string.s30);	break;
            case 4 : agestr = mContext.getString(R.string.s40);	break;
        }

        String msg = mContext.getString(R.string.age) + " : " + agestr;
        ToastHelper.show(mContext, msg);
    }

    private void showGender() {
        String genderstr = "";
        // Gender 1 is male and 2 is female. Every other value, 0 included, is shown as non-binary.
        if( mProfileData.getGender() == 1 ) {
            genderstr = mContext.getString(R.string.male);
        } else if( mProfileData.getGender() == 2 ) {
            genderstr = mContext.getString(R.string.female);
        } else {
            genderstr = mContext.getString(R.string.non_binary);
        }

        String msg = mContext.getString(R.string.gender) + " : " + genderstr;
        ToastHelper.show(mContext, msg);
    }

    private void showLanguage(Locale locale) {
        String msg = mContext.getString(R.string.lang) + " : " + locale.getDisplayLanguage();
        ToastHelper.show(mContext, msg);
    }

    /**
     * Runs when prepareAsync finishes. It hides the loading dialog that toggleVoice opened, then
     * starts playback.
     */
    private void onVoicePrepared(MediaPlayer player) {
        LoadingDialog.show(mContext, false);
        player.start();
    }

    /**
     * Runs when playback reaches the end. stopVoice then releases the player and restores the icon
     * and scale.
     */
    private void onVoiceCompleted(MediaPlayer mp) {
        LoadingDialog.show(mContext, false);
        stopVoice();
    }

    /**
     * Acts as a play/stop toggle. A tap while playing only stops playback. Any other tap first
     * clears leftover state and then starts a new load.
     */
    private void toggleVoice() {
        if( mPlayer != null && mPlayer.isPlaying() ) {
            stopVoice();
        } else {
            // Releases any player that is still preparing and any earlier animation before a new
            // one is created, so two players never exist at once.
            stopVoice();

            // The hardware volume keys then adjust the music stream, which is the stream the
            // player uses.
            mContext.setVolumeControlStream( AudioManager.STREAM_MUSIC );
            LoadingDialog.show(mContext, true, 0);

            iv_voice.setImageResource(R.drawable.img_voice_play);

            // Scales the icon from its current size up by 0.1. For example, it goes from 1.0 to
            // 1.1 and back every 300 ms. It keeps going until stopVoice cancels it and resets the
            // scale to 1.0.
            mAnimationVoice = ObjectAnimator.ofPropertyValuesHolder(ProfileFragment.this.iv_voice,
                    PropertyValuesHolder.ofFloat("scaleX", iv_voice.getScaleX(), iv_voice.getScaleX() + 0.1f),
                    PropertyValuesHolder.ofFloat("scaleY", iv_voice.getScaleY(), iv_voice.getScaleY() + 0.1f));
            mAnimationVoice.setRepeatCount(ValueAnimator.INFINITE);
            mAnimationVoice.setRepeatMode(ValueAnimator.REVERSE);
            mAnimationVoice.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimationVoice.setDuration(300);
            mAnimationVoice.start();


            String uri = ImageUploader.StorageUrls.FS_PROFILE_VOICE + mProfileData.getVid() + "?alt=media";

            // A fresh player is built on each play, because stopVoice always releases and discards
            // the previous one.
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                    mPlayer.setDataSource(uri);
                    mPlayer.setOnPreparedListener(player -> {
                        ProfileFragment.this.onVoicePrepared(player);
                    });

                    mPlayer.setOnCompletionListener(mp -> {
                        ProfileFragment.this.onVoiceCompleted(mp);
                    });

                    // Preparation runs in the background, and the dialog stays up until
                    // onVoicePrepared. Only IOException from setDataSource is caught below. In
                    // that case everything is torn down and a load-failed toast is shown.
                    mPlayer.prepareAsync();

            } catch (IOException e) {
                stopVoice();
                LoadingDialog.show(mContext, false);
                ToastHelper.show(mContext, mContext.getString(R.string.error_load_failed));
                e.printStackTrace();
            }
        }
    }

    private void stopVoice() {
        if (iv_voice != null) {
            // The icon falls back to the off image when mIsVoice is false. That happens when no
            // profile with a voice clip has been bound yet.
            iv_voice.setImageResource(mIsVoice? R.drawable.img_voice : R.drawable.img_voice_off);
            iv_voice.setScaleX(1.0f);
            iv_voice.setScaleY(1.0f);
        }

        if( mPlayer != null ) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                // The player may still be preparing or in its error state; release below still applies.
            }
            mPlayer.release();
            mPlayer = null;
        }

        // Stops the pulse, and the scale was already reset to 1.0 above, so the next pulse starts
        // from the base size.
        if( mAnimationVoice != null ) {
            mAnimationVoice.cancel();
            mAnimationVoice = null;
        }
    }

    private void openSpecialOrPrevious() {
        // The previous-postcards screen opens if either side has a previous postcard. Otherwise
        // the special-bird screen opens with the whole profile.
        if( mProfileData.isPrev_me() || mProfileData.isPrev_you() ) {
            PreviousActivity.open(mContext, mCID);
        } else {
            SpecialBirdActivity.open(mContext, mProfileData);
        }
    }

    private void updateActionButtons(ActionType action_type) {
        // The postcard state is refreshed without animation on every call, whatever the action
        // type. The combined "on" image shows only when both sides have a postcard. Otherwise each
        // side's badge shows on its own.
        if( mProfileData.isPrev_me() && mProfileData.isPrev_you() ) {
            iv_postcard_me.setVisibility(View.GONE);
            iv_postcard_you.setVisibility(View.GONE);
            iv_postcard.setImageResource(R.drawable.btn_postcard_on);
        } else {
            iv_postcard.setImageResource(R.drawable.btn_postcard_off);
            iv_postcard_me.setVisibility(mProfileData.isPrev_me() ? View.VISIBLE : View.GONE);
            iv_postcard_you.setVisibility(mProfileData.isPrev_you() ? View.VISIBLE : View.GONE);
        }

        // A null action type means a full load. Both like and stamp are then set straight from the
        // data with no animation.
        if( action_type == null ) {
            if( mProfileData.isStamp_me() && mProfileData.isStamp_you() ) {
                iv_stamp.setImageResource(R.drawable.btn_stamp_on);
                iv_stamp_me.setVisibility(View.GONE);
                iv_stamp_you.setVisibility(View.GONE);
            } else {
                iv_stamp.setImageResource(R.drawable.btn_stamp_off);
                iv_stamp_me.setVisibility(mProfileData.isStamp_me() ? View.VISIBLE : View.GONE);
                iv_stamp_you.setVisibility(mProfileData.isStamp_you() ? View.VISIBLE : View.GONE);
            }

            if( mProfileData.isLike_me() && mProfileData.isLike_you() ) {
                iv_like.setImageResource(R.drawable.btn_like_on);
                iv_like_me.setVisibility(View.GONE);
                iv_like_you.setVisibility(View.GONE);
            } else {
                iv_like.setImageResource(R.drawable.btn_like_off);
                iv_like_me.setVisibility(mProfileData.isLike_me() ? View.VISIBLE : View.GONE);
                iv_like_you.setVisibility(mProfileData.isLike_you() ? View.VISIBLE : View.GONE);
            }
        } else {
            // These locals reuse the field names btn_like, iv_like_me and iv_like_you. Inside this
            // branch they refer to whichever like or stamp views were chosen below, not to the
            // fields.
            View view = null;
            View scale_view = null;
            ImageView btn_like = null;
            View iv_like_me = null;
            View iv_like_you = null;
            boolean like_me = false;
            boolean like_you = false;

            // LIKE pulses the like-count badge and flips the like button. STAMP pulses the profile
            // image and flips the stamp button.
            if( ActionType.LIKE == action_type ) {
                scale_view = layout_like_count;
                view = layout_like_iv;
                iv_like_me = this.iv_like_me;
                iv_like_you = this.iv_like_you;
                btn_like = this.iv_like;
                like_me = mProfileData.isLike_me();
                like_you = mProfileData.isLike_you();
            } else {
                scale_view = iv_image;
                view = layout_stamp_iv;
                iv_like_me = iv_stamp_me;
                iv_like_you = iv_stamp_you;
                btn_like = iv_stamp;
                like_me = mProfileData.isStamp_me();
                like_you = mProfileData.isStamp_you();
            }

            // These effectively final copies let the end-action lambda capture the values chosen
            // above.
            View f_view = view;
            ImageView f_btn_like = btn_like;
            View f_iv_like_me = iv_like_me;
            View f_iv_like_you = iv_like_you;
            boolean f_like_me = like_me;
            boolean f_like_you = like_you;

            // flip the button halfway, swap its state, then flip it back
            ViewPropertyAnimatorCompat animatorCompat = ViewCompat.animate(view)
                    .rotationY(90f).setDuration(100);

            // At 90 degrees the button is edge-on, so the image and badges are swapped there. It
            // then turns back to 0 over another 100 ms, for 200 ms in all.
            animatorCompat.withEndAction(() -> {
                if( f_like_me && f_like_you ) {
                    f_btn_like.setImageResource((ActionType.LIKE == action_type)? R.drawable.btn_like_on : R.drawable.btn_stamp_on);
                    f_iv_like_me.setVisibility(View.GONE);
                    f_iv_like_you.setVisibility(View.GONE);
                } else {
                    f_btn_like.setImageResource((ActionType.LIKE == action_type)? R.drawable.btn_like_off : R.drawable.btn_stamp_off);
                    f_iv_like_me.setVisibility(f_like_me ? View.VISIBLE : View.GONE);
                    f_iv_like_you.setVisibility(f_like_you ? View.VISIBLE : View.GONE);
                }
                ViewCompat.animate(f_view).rotationY(0f).setDuration(100).start();
            }).start();

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(scale_view,
                    PropertyValuesHolder.ofFloat("scaleX", scale_view.getScaleX(), scale_view.getScaleX() + 0.2f),
                    PropertyValuesHolder.ofFloat("scaleY", scale_view.getScaleY(), scale_view.getScaleY() + 0.2f));
            // One repeat in reverse mode means the view grows by 0.2 over 200 ms and shrinks back
            // over 200 ms, so it ends where it started.
            animator.setRepeatCount(1);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(200);
            animator.start();
        }
    }

    private void sendAction(ActionType type_action, boolean is_action) {
        if( mIsLoading )
            return;

        mIsLoading = true;

        LoadingDialog.show(mContext, true);
        // is_action true sends ACTION_UNSET and false sends ACTION_SET. For example, liking a
        // profile not yet liked sends type "0" and action "1".
        ServiceFactory.call().setNoteAction(Keys.getAKey(mContext), mCID,
                String.valueOf(type_action.ordinal()), is_action ? ACTION_UNSET : ACTION_SET).enqueue(new BaseResponseCallback(mContext, true) {

            @Override
            public void onResponse(boolean success, String code, String msg) {
                // The flag is cleared before loadProfile is called, otherwise that call would see
                // it set and return without loading.
                mIsLoading = false;
                if( success ) {
                    // On success the loading dialog stays open. loadProfile's callback closes it
                    // once the refreshed profile arrives, and the action type is passed along so
                    // only this button animates.
                    loadProfile(type_action);
                } else {
                    LoadingDialog.show(mContext, false);
                }
            }
        });
    }

    private void loadProfile(final ActionType action_type) {
        if( mIsLoading )
            return;

        mIsLoading = true;

        // The dialog is not opened here. Callers either opened it already (sendAction,
        // setUserVisibleHint) or reload quietly, and the callback closes it in every case.
        ServiceFactory.call().getProfileView(Keys.getAKey(mContext), mCID).enqueue(new ResponseCallback<ProfileData>(mContext, true) {
            @Override
            public void onResponse(boolean isOK, Call<ProfileData> call, Response<ProfileData> response, String message) {
                super.onResponse(isOK, call, response, message);
                mIsLoading = false;
                LoadingDialog.show(mContext, false);

                if( isOK ) {
                    // The profile is replaced only when isOK is true. On failure the old data and
                    // views stay as they are.
                    mProfileData = response.body();
                    // Binding is posted to the UI thread because it changes views.
                    mContext.runOnUiThread(()->{
                        onProfileLoaded(action_type);
                    });
                }
            }
        });
    }

    private void onProfileLoaded(final ActionType action_type) {
        bindProfile(action_type);
    }

    private void onImageClick(String uri, View v) {
        ViewerActivity.open(mContext, uri);
    }

    private void loadProfileImage(String uri) {
        // Skips the load once the host activity is finishing.
        if( !mContext.isFinishing() ) {
            mRequestManager
                    .load(uri)
                    .apply(options).transition(new DrawableTransitionOptions().crossFade(300))
                    .into(iv_image);
        }
    };

    private void bindProfile(ActionType action_type) {
        // Does nothing until both the host and the data are present, so an early call before the
        // first load leaves the views untouched.
        if( mContext != null && mProfileData != null ) {
            // Tab indices 1 and 2 on the host receive the feed and stamp counts.
            mContext.setTabCount(1, mProfileData.getFeed_count());
            mContext.setTabCount(2, mProfileData.getStamp_count()); // 도장 수

            int screen_width = DisplayUtils.getScreenSize(mContext).x;
            int screen_height = DisplayUtils.getScreenSize(mContext).y;
            boolean use_cover_bg = false;
            String timestr = "";

            mIsMy = mProfileData.isMy();

            // Set first from mIsMy. The inactive-status branch below may hide the buttons again
            // for another user's profile.
            layout_buttons.setVisibility(mIsMy? View.GONE : View.VISIBLE);
            view_line.setVisibility(mIsMy? View.GONE : View.VISIBLE);

            // likes
            int likes = mProfileData.getLikes();
            // Counts above 999 are capped in the text. For example, 1234 is shown as "999+".
            String like_count_str = (likes > 999)? "999+" : (likes + "");

            tv_like_count.setText(like_count_str);

            // Medal tiers: 100 to 499 likes get img_3medal, 500 to 999 get img_2medal, and 1000 or
            // more get img_1medal. Fewer than 100 gets no medal.
            if( likes >= 100 && likes < 500 )
                iv_medal.setImageResource(R.drawable.img_3medal);
            else if( likes >= 500 && likes < 1000 )
                iv_medal.setImageResource(R.drawable.img_2medal);
            else if( likes >= 1000 )
                iv_medal.setImageResource(R.drawable.img_1medal);
            else
                iv_medal.setImageResource(R.drawable.img_nomedal);

            // local time in the user's time zone
            timestr = LocaleUtils.TimeZoneTime(mContext, mProfileData.getTz(), "%s %02d:%02d");

            // The separator is added only when a time string came back, so the country line never
            // ends with a bare " / ".
            if( StringUtils.isNotEmpty(timestr) )
                timestr = " / " + timestr;

            // Status is checked first, with 2 showing the block label and 3 the inactive label.
            // The ghost flag is shown only when neither status applies.
            if (mProfileData.getStatus() == 2) {
                String blockstr = mContext.getString(R.string.block);
                tv_status.setVisibility(View.VISIBLE);
                tv_status.setText(blockstr);
            } else if (mProfileData.getStatus() == 3) {    // inactive user
                String inactivestr = mContext.getString(R.string.inactive);
                tv_status.setVisibility(View.VISIBLE);
                tv_status.setText(inactivestr);
                layout_buttons.setVisibility(View.GONE);
            } else if (mProfileData.isGhost() == true) {
                String ghoststr = mContext.getString(R.string.ghost);
                tv_status.setVisibility(View.VISIBLE);
                tv_status.setText(ghoststr);
            } else {
                tv_status.setVisibility(View.GONE);
            }

            // Language and country codes are wrapped in Locale objects so their display names come
            // out in the device's language. The same objects feed the flag and language toasts.
            Locale lang = new Locale(mProfileData.getLang());
            Locale country = new Locale("", mProfileData.getCountry());

            tv_nick.setText(mProfileData.getNick());
            tv_country.setText( country.getDisplayCountry() + " / " + lang.getDisplayLanguage() + timestr);

            iv_flag.setImageResource(LocaleUtils.getFlag(mContext, mProfileData.getCountry()));
            // Age and gender are used directly as indices into the resource arrays, so they must
            // lie within those arrays' bounds.
            iv_age.setImageResource(ProfileResources.RES_AGE[ mProfileData.getAge() ]);
            iv_gender.setImageResource(ProfileResources.RES_GENDER[ mProfileData.getGender() ]);
            tv_lang.setText(mProfileData.getLang().toUpperCase());

            // voice
            if (StringUtils.isEmpty(mProfileData.getVid()) || mProfileData.getVid().equals("000000000000000000000000")) {
                // With no usable clip id the icon stays off, and a tap only shows a toast.
                iv_voice.setImageResource(R.drawable.img_voice_off);
                iv_voice.setOnClickListener(v -> {
                    onVoiceEmpty(v);
                });
            } else {
                mIsVoice = true;
                iv_voice.setImageResource(R.drawable.img_voice);
                iv_voice.setOnClickListener(v -> {
                    onVoiceClick(v);
                });
            }

            // cover
            if( StringUtils.isEmpty(mProfileData.getCover()) || mProfileData.getCover().equals("000000000000000000000000") ) {
                // With no usable cover, the cover image and the text backgrounds are cleared,
                // which undoes a previous bind that had a cover.
                iv_cover.setImageResource(0);
                tv_nick.setBackgroundResource(0);
                tv_country.setBackgroundResource(0);
                tv_status.setBackgroundResource(0);
            } else {
                // Records that a cover exists. This decides the keyword item layout the first time
                // the adapter is built.
                use_cover_bg = true;
                final String URI = mProfileData.getProfileCoverImageUri();
                final RequestOptions options = new RequestOptions().fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // The load is posted to the view's queue and checked against the activity
                // finishing when it runs.
                iv_cover.post(new Runnable() {
                    @Override
                    public void run() {
                        if( !mContext.isFinishing() ) {
                            mRequestManager
                                    .load(URI)
                                    .apply(options)
                                    .transition(new DrawableTransitionOptions()
                                            .crossFade(300))
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            // A failed cover load reverts to the no-cover look by
                                            // clearing the image and the three text backgrounds.
                                            // Returning false lets Glide go on with its own
                                            // failure handling.
                                            iv_cover.setImageResource(0);
                                            tv_nick.setBackgroundResource(0);
                                            tv_country.setBackgroundResource(0);
                                            tv_status.setBackgroundResource(0);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(iv_cover);
                        }
                    }
                });

                // These backgrounds are set at once, before the cover image arrives. onLoadFailed
                // removes them again if the load fails.
                tv_nick.setBackgroundResource(R.drawable.shape_round_white_fill_color);
                tv_country.setBackgroundResource(R.drawable.shape_round_white_fill_color);
                tv_status.setBackgroundResource(R.drawable.shape_round_white_fill_color);
            }

            // Padding of 10 dp horizontally and 3 dp vertically is converted to pixels for the
            // current screen density.
            int h_pad = DisplayUtils.DPToPixel(mContext, 10);
            int v_pad = DisplayUtils.DPToPixel(mContext, 3);

            tv_nick.setPadding(h_pad, 0, h_pad, 0);
            tv_country.setPadding(h_pad, v_pad, h_pad, v_pad);
            tv_status.setPadding(h_pad, v_pad, h_pad, v_pad);

            iv_flag.setOnClickListener(v -> {
                onFlagClick(country, v);
            });

            iv_age.setOnClickListener(v -> {
                onAgeClick(v);
            });

            iv_gender.setOnClickListener(v -> {
                onGenderClick(v);
            });

            tv_lang.setOnClickListener(v -> {
                onLanguageClicked(lang, v);
            });

            // The image is sized to at most the screen dimensions. img_profile_none is shown if
            // the load fails.
            options = new RequestOptions().fitCenter().override(screen_width, screen_height)
                    .error(R.drawable.img_profile_none)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // The same URI is used for the posted load and for the full-screen viewer opened on
            // tap.
            final String f_URI = mProfileData.getProfileImageUri();

            iv_image.post(() -> {
                loadProfileImage(f_URI);
            });

            iv_image.setOnClickListener(v -> {
                onImageClick(f_URI, v);
            });

            // A long press opens a photo report for this profile's id and consumes the event.
            iv_image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ReportWriteActivity.open(mContext, mProfileData.get_id(), ReportWriteActivity.ReportType.PHOTO);
                    return (true);
                }
            });

            layout_like.setOnClickListener(v -> {
                onLikeClick(v);
            });

            layout_stamp.setOnClickListener(v -> {
                onStampClick(v);
            });

            layout_postcard.setOnClickListener(v -> {
                onPostcardClick(v);
            });

            layout_like_count.setOnClickListener(v -> {
                onLikeCountClick(v);
            });

            // The adapter is created only once, so its item layout is fixed by whether the first
            // bind had a cover. Later binds only replace its keyword lists.
            if(mKeywordManager == null) {
                mKeywordManager = new KeywordListAdapter(
                        mContext, layout_list_keyword, use_cover_bg? R.layout.item_list_keyword_bg : R.layout.item_list_keyword, false, 13
                );
            }

            // Passes both the profile's keywords and the viewer's own keywords to the adapter.
            mKeywordManager.setContainSortKeywordList(mProfileData.getKws(), mProfileData.getMy_kws());

            // Runs last so the button animation starts only after every other view has been
            // updated from the new data.
            updateActionButtons(action_type);

            // The profile tutorial is offered only on another user's profile.
            if ( !mIsMy ) {
                TutorialActivity.openOnce(mContext, TutorialActivity.TutorialType.PROFILE);
            }
        }
    }

    private void onVoiceEmpty(View v) {
        ToastHelper.show(mContext, mContext.getString(R.string.msg_voice_empty));
    }

    private void onVoiceClick(View v) {
        toggleVoice();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only on the first visible hint. mIsCreated is set even when the view is not yet
        // shown, and in that case the load happens later in initLayout.
        if( isVisibleToUser && mIsCreated == false ) {
            mIsCreated = true;
            // If the hint arrives before onCreateView, isVisible() is false and nothing loads
            // here. initLayout then sees mIsCreated and starts the load.
            if( isVisible() ) {
                LoadingDialog.show(mContext, true);
                loadProfile(null);
            }
        }
    }

    public void initLayout(Bundle savedInstanceState) {
        // Loads only when the visible hint came before the view was created. Otherwise
        // setUserVisibleHint starts the first load.
        if( mIsCreated ) {
            loadProfile(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive before the first load are ignored.
        if( !mIsCreated )
            return;

        switch( resultCode ) {
            // Result codes 25 and 35 reload the profile, but only when the result carries an
            // intent.
            case 25 : case 35 :
                if( data != null ) {
                    loadProfile(null);
                }
                break;

            // Result code 26 is passed up to the host activity with the same code and the returned
            // "_id" extra.
            case 26 :
                if( data != null ) {
                    String _id = data.getStringExtra("_id");
                    Intent intent = new Intent();
                    intent.putExtra("_id", _id);
                    mContext.setResult(26, intent);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails if the fragment is attached to any other activity type.
        mContext = (ProfileViewerActivity) getActivity();

        mLayout = inflater.inflate(R.layout.fragment_profile_viewer, container, false);

        // It receives this fragment and the inflated layout. The fields marked FindView are read
        // only after this call.
        new CustomAnnontation(mContext, this, mLayout);

        KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);

        mCID = getArguments().getString("cid");
        // The Glide manager is tied to this fragment, and onDestroy pauses and clears its
        // requests.
        mRequestManager = Glide.with(this);

        // Runs after mCID and mRequestManager are set, because loading needs both.
        initLayout(savedInstanceState);

        return (mLayout);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Pauses pending loads and clears both image views before the fragment is torn down.
        if( mRequestManager != null ) {
            mRequestManager.pauseAllRequests();
            mRequestManager.clear(iv_cover);
            mRequestManager.clear(iv_image);
        }

        // Releases the player and cancels the pulse so nothing keeps playing after the fragment is
        // destroyed.
        stopVoice();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any playback whenever the fragment leaves the foreground.
        stopVoice();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the profile on each return to the foreground after the first load. The
        // mIsLoading guard drops the call if a load is still pending.
        if( mIsCreated ) {
            loadProfile(null);
        }
    }

}
