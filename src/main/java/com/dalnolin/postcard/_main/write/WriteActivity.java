/*
 * Screen for writing and sending a postcard. initLayout picks one of three modes: a reply to a
 * postbox message, a one-to-one special letter to a profile, or a new postcard sent at random with
 * recipient filters. One PostTarget (mSendOption) holds the sending options: it is restored from
 * preferences, changed by the filter menus and the front photo and back skin pickers, copied into
 * a PostDraft on send, and written back to preferences once sending completes. Sending runs
 * confirmSend, then sendPostcard2, then an optional image upload keyed by the id the server
 * returns, then onSendComplete, which sets the activity result and then either plays the folding
 * and flying card animation or finishes at once. Item views are built only after layout_text has
 * been laid out, because their widths come from it, and the saved selection is restored after
 * that.
 */
package com.dalnolin.postcard._main.write;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.AnimatorEndListener;
import app.ads.CardConstants;
import app.ads.NativeResources;
import app.ads.NativeSkinResources;
import app.ads.ProfileImageLoader;
import app.ads.ProfileResources;
import app.dialog.MessageBox;
import app.font.FontUtil;
import app.json.JsonUtil;
import app.log.Logger;
import app.network.BaseResponseCallback;
import app.network.ImageUploader;
import app.network.ServiceFactory;
import app.permissionui.PermissionActivity;
import app.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.util2.FileUtil;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.postcard_images.PostcardImagesActivity;
import com.dalnolin.postcard._main.viewer.object.ProfileData;
import com.dalnolin.postcard._main.write.k0.PostDraft;
import com.dalnolin.postcard._main.write.k0.PostTarget;
import com.dalnolin.postcard._main.write.view.CustomCallbackEditText;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Results go back to the caller through setResult with numeric codes. onActivityResult handles the
 * codes that arrive with request code 1000, which is also the request code every open overload
 * uses to start this screen.
 */
public class WriteActivity extends PermissionActivity {
    /**
     * Set to this in onCreate before initLayout runs, and used as the Context for dialogs, toasts,
     * preferences and Glide throughout the class.
     */
    Activity mContext;
    /**
     * Created only when the ad-removal preference is false, so it can be null; onPause and
     * onResume check for that before pausing or resuming it.
     */
    AdBase mADBanner;
    /**
     * Read from the SETTING_AD_REMOVAL preference in initLayout.
     */
    boolean mAdRemoval;

    /**
     * The front photo items are added here by addPhotoItem, the natives first and the add-photo
     * item last.
     */
    @CustomAnnontationInterface.FindView(id = R.id.list)
    private LinearLayout mList; // 앞면 thumbnail
    /**
     * The back skin items are added here by addSkinItem, in the same order as
     * NativeSkinResources.NATIVE_RES.
     */
    @CustomAnnontationInterface.FindView(id = R.id.list_back)
    private LinearLayout mListBack; // 뒷면 thumbnail

    @CustomAnnontationInterface.FindView
    ImageView iv_from_flag;
    @CustomAnnontationInterface.FindView
    View iv_lang;
    @CustomAnnontationInterface.FindView(textsize = 9)
    TextView tv_lang;
    /**
     * Its icon comes from mArrayMenuItemCountryRes, indexed by the stored country option.
     */
    @CustomAnnontationInterface.FindView
    ImageView iv_country;
    @CustomAnnontationInterface.FindView
    ImageView iv_gender;
    @CustomAnnontationInterface.FindView
    ImageView iv_age;
    @CustomAnnontationInterface.FindView
    ImageView iv_target;
    /**
     * Hidden in initLayout and given no click listener, so the interest option stays at whatever
     * loadVipAndOption left it.
     */
    @CustomAnnontationInterface.FindView
    ImageView iv_interest;
    @CustomAnnontationInterface.FindView
    ImageView iv_to_flag;   // 받는 사람 국기
    @CustomAnnontationInterface.FindView
    ImageView iv_to_img;    // 받는 사람 사진
    /**
     * For a special letter this image is swapped for the special bird drawable and the hat overlay
     * is hidden.
     */
    @CustomAnnontationInterface.FindView
    ImageView iv_bird_fly;
    /**
     * Its drawable is CardConstants.FLY_RES indexed by the HAT_NO preference.
     */
    @CustomAnnontationInterface.FindView
    ImageView iv_bird_fly_hat;

    /**
     * The two cover halves slide together in the first stage of playCloseAnimation: the top half
     * starts half a cover height above its place and the bottom half starts one full height below.
     */
    @CustomAnnontationInterface.FindView
    ImageView iv_cover_top;
    @CustomAnnontationInterface.FindView
    ImageView iv_cover_bottom;

    @CustomAnnontationInterface.FindView
    View btn_send;
    @CustomAnnontationInterface.FindView
    View btn_cancel;
    /**
     * Visible only in reply mode, where it opens a dialog with the message being answered.
     */
    @CustomAnnontationInterface.FindView
    View btn_postcard_viewer;

    /**
     * Spun a full turn on each flip; the face visibility is settled only when this spin ends.
     */
    @CustomAnnontationInterface.FindView
    View btn_flip;

    @CustomAnnontationInterface.FindView
    View layout_frame;
    @CustomAnnontationInterface.FindView
    View layout_menu;
    /**
     * Emptied and refilled by showMenu on every opening, and emptied again by clearMenu.
     */
    @CustomAnnontationInterface.FindView
    LinearLayout layout_menu_list;
    /**
     * The large banner is placed in this container when ads are not removed.
     */
    @CustomAnnontationInterface.FindView
    LinearLayout layout_inner_frame;
    /**
     * Stays GONE until afterScale, in the close animation, shows it at half scale.
     */
    @CustomAnnontationInterface.FindView
    View layout_bird;
    /**
     * Stays INVISIBLE until the close animation starts, then serves as the folded card that
     * shrinks and flies off.
     */
    @CustomAnnontationInterface.FindView
    View layout_cover;

    /**
     * The front face. Its scrollX is animated to bring the selected photo into view, and it gets a
     * large camera distance so its 3D flip is drawn with less perspective distortion.
     */
    @CustomAnnontationInterface.FindView
    HorizontalScrollView layout_photo;
    /**
     * The back face, holding the skin list; it is scrolled and flipped the same way as
     * layout_photo.
     */
    @CustomAnnontationInterface.FindView
    HorizontalScrollView layout_back;

    /**
     * Hidden when the first stage of the close animation ends, leaving only the cover visible.
     */
    @CustomAnnontationInterface.FindView
    ScrollView layout_top_scroll;

    /**
     * Its width is the start offset from which each menu item slides in, in toggleMenu.
     */
    @CustomAnnontationInterface.FindView
    View layout_root;
    @CustomAnnontationInterface.FindView
    View layout_to_random; // 무작위 프레임
    @CustomAnnontationInterface.FindView
    View layout_to_target; // 프로필 카드 본문 상단
    /**
     * Its measured width becomes the width of every photo and skin item, which is why
     * initItemViews is posted on this view.
     */
    @CustomAnnontationInterface.FindView
    View layout_text; // 글 내용 프레임 레이아웃

    @CustomAnnontationInterface.FindView(textsize = 14)
    TextView tv_from_nick;
    @CustomAnnontationInterface.FindView(textsize = 14)
    TextView tv_to_nick;
    @CustomAnnontationInterface.FindView(textsize = 14)
    TextView tv_to_time;

    /**
     * Limited to 25 lines in initLayout. Its font size comes from the SETTING_POSTCARD_FONT_SIZE
     * preference.
     */
    @CustomAnnontationInterface.FindView
    CustomCallbackEditText ed_text; // 내용

    /**
     * The message being answered. In reply mode it must be non-null with a non-empty to field, or
     * the screen closes with result 11.
     */
    PostboxMessage mTo;
    /**
     * Indexes chosen in the menus and pickers. country, gender, age and target index the arrays
     * their menus show; photo_index equal to NativeResources.NATIVE_RES.length means the attached
     * photo, and lower values mean a built-in image.
     */
    PostTarget mSendOption;

    /**
     * True until restoreSelection first calls updateFlipVisibility. After that, true means the
     * back face is showing and false means the front.
     */
    boolean mFlip = true;
    boolean mIsReply;
    /**
     * Set only for a non-reply opening with a special profile whose id is non-empty.
     */
    boolean mIsSpecial;
    /**
     * The ordinal of MessageType NEW or REPLY. It is copied into the draft and also decides which
     * animation branch plays after sending.
     */
    int mType;

    // menu
    int mMyVIPLevel; // VIP 레벨
    /**
     * Read from SETTING_COUNTRY. Its flag fills the third slot of the country menu.
     */
    String mMyCountry;
    
    // 보낼 사람 지정 메뉴
    ArrayList<View> mArrayMenuView; // 메뉴 메뉴항목
    /**
     * Receives the position of the tapped menu item; the select methods are passed in as method
     * references.
     */
    private interface MenuItemListener {
        void onClick(int i);
    }
    ProfileData mToSpecial; // 보낼 사람의 정보
    /**
     * Copied into the draft's special flag for replies. In onSendComplete, together with
     * mIsSpecial, it stops the new-postcard broadcast and turns the result into 35.
     */
    boolean mIsSpecialReply;
    /**
     * The third entry is overwritten in initLayout with the flag of the user's own country, so
     * country option 2 shows that flag.
     */
    int[] mArrayMenuItemCountryRes = {R.drawable.img_country_all, R.drawable.img_global, 0};
    /**
     * The positions map to recipient counts in sendPostcard2: index 0 sends to 1 person, 1 to 5
     * and 2 to 10.
     */
    int[] mArrayMenuItemTargetRes = {R.drawable.img_message1, R.drawable.img_message3, R.drawable.img_message5};
    /**
     * Minimum VIP levels handed to showMenu. Below the level, only the first item of a menu can be
     * chosen. A level-2 menu additionally unlocks item 1 only above level 1 and item 2 only above
     * level 2.
     */
    private final int TYPE_LEVEL_COUNTRY = 1;
    private final int TYPE_LEVEL_GENDER = 1;
    private final int TYPE_LEVEL_AGE = 1;
    private final int TYPE_LEVEL_LANGUAGE = 1;
    private final int TYPE_LEVEL_INTEREST = 2;
    private final int TYPE_LEVEL_TARGET = 2;
    
    // 텍스트 옵션
    int mFontSize = 14; // 폰트 사이즈
    
    // 포스트 설정을 추가한 리스트
    ArrayList<View> mArrayFrontCheck; // 포스트 카드 앞면의 선택 항목 표시
    /**
     * Both check lists follow the option indexes. Front position j marks native photo j, and
     * loadCachedPhoto appends the attached photo's mark last, at NATIVE_RES.length. Back position
     * j marks skin j.
     */
    ArrayList<View> mArrayBackCheck; // 포스트 카드 뒷면의 선택 항목표시
    /**
     * The front item views in the same order as the photo indexes, ending with the add-photo item;
     * restoreSelection looks the selected one up here to scroll to it.
     */
    ArrayList<View> mItemView;
    /**
     * The back skin item views, indexed like skin_index.
     */
    ArrayList<View> mItemView2;

    /**
     * The add-photo item. loadCachedPhoto puts the attached image, delete button and check mark on
     * it.
     */
    View mLastAddLayout;
    /**
     * A Glide manager bound to this activity, used for the profile thumbnails.
     */
    private RequestManager mRequestManager;
    /**
     * The path of a locally picked image, delivered with result code 34. removePhoto deletes the
     * file when the attachment is not a server-cached one.
     */
    private String mLocalImagePath;
    /**
     * The most recent attached bitmap delivered by Glide. It is compressed for upload and then
     * recycled and cleared.
     */
    private Bitmap mTempBitmap;
    String mTempText; // 임시 저장 글

    /**
     * Set once validation passes, so repeated taps while a send is in flight do nothing. It is
     * cleared only when the request reports failure.
     */
    boolean mIsSending;

    /**
     * Takes a View so it can be used directly as the send button's click listener. Only the Yes
     * answer goes on to sendPostcard2.
     */
    private void confirmSend(final View v) { // 전송 버튼 클릭, 확인창 표시
        MessageBox.open(mContext, getString(R.string.msg_send_question), getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {
            @Override
            public void OnNo() {}

            @Override
            public void OnYes() {
                sendPostcard2();
            }
        });
    }

    /**
     * The target (recipient count) menu requires level 2, so showMenu applies the per-item level
     * rules to it.
     */
    private void showTargetMenu(final View v) { // 몇명 설정
        showMenu(mArrayMenuItemTargetRes, TYPE_LEVEL_TARGET, this::selectTarget);
    }

    /**
     * Both faces are made visible; the face being left gets the out animation and the other gets
     * the in animation. The final visibility and the mFlip toggle wait for the 500 ms spin of
     * btn_flip to end, so a tap before then still sees the old mFlip.
     */
    private void flipCard(final View v) { // 앞뒤면 돌리기
        AnimatorSet from = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.out_animation_x);
        AnimatorSet to = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.in_animation_x);
        layout_back.setVisibility(View.VISIBLE);
        layout_photo.setVisibility(View.VISIBLE);
        if(mFlip) {
            from.setTarget(layout_back);
            to.setTarget(layout_photo);
        } else {
            from.setTarget(layout_photo);
            to.setTarget(layout_back);
        }
        from.start();
        to.start();

        WriteActivity activity = this;
        // Adding 360 to the current rotation makes every tap spin a full extra turn, even if an
        // earlier spin has already left the rotation at 360 or 720.
        ViewCompat.animate(btn_flip).rotation(btn_flip.getRotation()+360).setDuration(500).withEndAction(() -> {
            activity.updateFlipVisibility();
        });
    }

    /**
     * Goes through onBackPressed so the keep-the-draft prompt also applies to the cancel button.
     */
    private void cancelWrite(final View v) {
        onBackPressed();
    }

    /**
     * Language filtering needs VIP level 1 or more. The chosen language comes back through
     * onActivityResult with result code 32.
     */
    private void openLanguageSelect(final View view) {
        if(mMyVIPLevel < 1) {
            ToastHelper.show(mContext, getString(R.string.error_option_select_failed), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        } else {
            CountyActivity.open(mContext, "7"); // 언어 선택
        }
    }

    private void showCountryMenu(final View v) { // 국가/국적 선택
        showMenu(mArrayMenuItemCountryRes, TYPE_LEVEL_COUNTRY, this::selectCountry);
    }

    private void showGenderMenu(final View v) { // 성별 선택
        // The gender menu is a level-1 menu, so any VIP level of 1 or more unlocks every item.
        showMenu(ProfileResources.RES_GENDER,TYPE_LEVEL_GENDER, this::selectGender);
    }

    private void showAgeMenu(final View v) { // 나이대 선택
        showMenu(ProfileResources.RES_AGE, TYPE_LEVEL_AGE, this::selectAge);
    }

    /**
     * Shown for a locked item in a level-2 menu when the user's level is at least 2 but too low
     * for that particular item.
     */
    private void showVipLevelError(View v) {
        ToastHelper.show(mContext, getString(R.string.error_option_select_failed), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Shown for any item after the first when the user's VIP level is below the menu's level.
     */
    private void showVipLevelRequired(View v) {
        ToastHelper.show(mContext, getString(R.string.error_option_select_failed), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    // 이미지 첨부 후 첨부된 이미지 아이템에 x표시를 눌러 삭제하고자 할 시
    // 이미지를 삭제한다.
    private void removePhoto(boolean hasCache, ImageView iv_delete, ImageView iv_img, View revertView) {
        // A local file is deleted from disk. A server-cached attachment is forgotten by clearing
        // the cache id and the WRITE_LAST_SEND_PHOTO preference.
        if(!hasCache) FileUtil.deleteFile(mLocalImagePath);
        else {
            mSendOption.setCache_id(null);
            PreferenceUtil.remove(mContext, "WRITE_LAST_SEND_PHOTO");
        }
        iv_delete.setVisibility(View.GONE);
        iv_img.setImageResource(R.mipmap.icon_photo_add);
        mLocalImagePath=null;
        mTempBitmap=null;
        // If the attached photo was selected, the selection first moves back to photo 0; the loop
        // in selectPhoto still sees the attached check and hides it, so this call must come before
        // the removal below.
        if(NativeResources.NATIVE_RES.length == mSendOption.getPhoto_index()) {
            selectPhoto(0, null);
        }
        // This relies on the attached photo's check having been appended last by loadCachedPhoto,
        // after all the native checks.
        mArrayFrontCheck.remove(mArrayFrontCheck.size()-1);
    }

    /**
     * As with the other select methods: update the icon, store the index in mSendOption, then
     * close the menu with its shrink animation.
     */
    private void selectTarget(int index) {
        iv_target.setImageResource(mArrayMenuItemTargetRes[index]);
        mSendOption.setTarget(index);
        toggleMenu(false);
    }

    private void selectCountry(int index){
        iv_country.setImageResource(mArrayMenuItemCountryRes[index]);
        mSendOption.setCountry(index);
        toggleMenu(false);
    }

    private void selectGender(int index) {
        iv_gender.setImageResource(ProfileResources.RES_GENDER[index]);
        mSendOption.setGender(index);
        toggleMenu(false);
    }

    /**
     * Does the same as addPhotoItem, but for the back list. With a positive margin the pattern
     * image is shown and its check is registered in mArrayBackCheck; with zero margin the plain
     * image is shown and no check is registered.
     */
    private View addSkinItem(int res_id, int margin) {

        // The child is inflated without a parent, so mListBack.addView gives it default
        // LinearLayout params; that is what makes the cast below valid.
        View child = LayoutInflater.from(mContext).inflate(R.layout.item_list_postcard_skin, null);
        mListBack.addView(child);
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) child.getLayoutParams();
        // This needs layout_text to have been measured already; otherwise the width would be 0.
        layoutParam.width = layout_text.getWidth();
        layoutParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParam.rightMargin = margin;
        child.setLayoutParams(layoutParam);
        ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
        ImageView iv_img_pattern = (ImageView) child.findViewById(R.id.iv_img_pattern);
        if(margin>0) {
            iv_img_pattern.setVisibility(View.VISIBLE);
            iv_img_pattern.setImageResource(res_id);
            View iv_check = child.findViewById(R.id.iv_check);
            mArrayBackCheck.add(iv_check);
        }
        else {
            iv_img.setVisibility(View.VISIBLE);
            iv_img.setImageResource(res_id);
        }
        return child;
    }

    /**
     * A positive margin marks a selectable native image whose check is appended to
     * mArrayFrontCheck, making its check index equal its photo index. The zero-margin call is the
     * add-photo item, whose check is added later by loadCachedPhoto.
     */
    private View addPhotoItem(int res_id, int margin) { // 첨부 이미지 목록 추가
        // 아이템 View를 생성
        final View child = LayoutInflater.from(mContext).inflate(R.layout.item_list_postcard_photo, null);
        // 첨부 이미지 리스트에 아이템 View를 추가
        mList.addView(child);
        // 아이템 View의 레이아웃 관련 처리
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) child.getLayoutParams();
        // layout_text must already be laid out, which initItemViews guarantees by running from
        // layout_text.post.
        layoutParam.width = layout_text.getWidth();
        layoutParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParam.rightMargin = margin;
        child.setLayoutParams(layoutParam);
        // 아이템 View 안의 이미지 ID값 저장
        ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
        ImageView iv_img_pattern = (ImageView) child.findViewById(R.id.iv_img_pattern);
        // 아이템 View에 맞춤 설정
        if(margin>0) {
            iv_img_pattern.setVisibility(View.VISIBLE);
            iv_img_pattern.setImageResource(res_id);
            View iv_check = child.findViewById(R.id.iv_check);
            mArrayFrontCheck.add(iv_check);
        }
        else {
            iv_img.setVisibility(View.VISIBLE);
            iv_img.setImageResource(res_id);
        }
        return child;
    }

    private void selectAge(int index) { // 나이대 선택
        iv_age.setImageResource(ProfileResources.RES_AGE[index]);
        mSendOption.setAge(index);
        toggleMenu(false);
    }

    /**
     * Order matters here. Mode fields come from the saved state or the intent, the mode decides
     * the header, and loadVipAndOption must run before any icon reads mSendOption. The item lists
     * are built later, on the next layout pass, through layout_text.post.
     */
    private void initLayout(final Bundle savedInstanceState) {
        mRequestManager = Glide.with(this);
        mType = PostboxMessage.MessageType.NEW.ordinal();

        Intent intent = null;
        // Saved state wins on recreation; the intent is read only on a fresh start.
        if(savedInstanceState!=null) {
            this.mTo = (PostboxMessage) savedInstanceState.getSerializable("to");
            this.mToSpecial = (ProfileData) savedInstanceState.getSerializable("special");
            this.mIsReply = savedInstanceState.getBoolean("reply");
            this.mIsSpecialReply = savedInstanceState.getBoolean("special_reply");
            this.mTempText = savedInstanceState.getString("text");
        } else {
            intent = getIntent();
            if(intent!=null) {
                this.mTo = (PostboxMessage) intent.getSerializableExtra("to");
                // A missing reply extra counts as a reply, but every open overload sets it
                // explicitly.
                this.mIsReply = intent.getBooleanExtra("reply", true);
                this.mToSpecial = (ProfileData) intent.getSerializableExtra("special");
                this.mIsSpecialReply= intent.getBooleanExtra("special_reply", false);
                this.mTempText = intent.getStringExtra("text");
            }
        }
        
        mIsSpecial=false;
        // Reply mode needs a message with a non-empty recipient; otherwise the screen finishes
        // with result 11, and the return skips the rest of the setup.
        if(this.mIsReply) { // -------------------------------------------------------------------------------
            if(this.mTo==null || StringUtils.isEmpty(this.mTo.to)) {
                ToastHelper.show(mContext, getString(R.string.error_invalid_data));
                setResult(11);
                finish();
                return;
            }
            if(StringUtils.isNotEmpty(this.mTo.from_tz)) {
                // Shows the sender's local time in the given pattern, worked out from the sender's
                // time zone.
                String _tz = LocaleUtils.TimeZoneTime(mContext, this.mTo.from_tz, "(%s %02d:%02d)");
                this.tv_to_time.setText(_tz);
            }
            mType = PostboxMessage.MessageType.REPLY.ordinal();
            this.layout_to_target.setVisibility(View.VISIBLE);
            this.layout_to_random.setVisibility(View.GONE);
            this.tv_to_nick.setText(this.mTo.from_nick);
            this.iv_to_flag.setImageResource(LocaleUtils.getFlag(mContext, this.mTo.from_country));
            // The thumbnail URL is the profile storage base plus the sender's picture name plus
            // the ?alt=media query.
            ProfileImageLoader.profileThumnail(mRequestManager, ImageUploader.StorageUrls.FS_PROFILE + this.mTo.from_pic + "?alt=media", iv_to_img, true);
            this.btn_postcard_viewer.setVisibility(View.VISIBLE);
            this.btn_postcard_viewer.setOnClickListener(this::onViewerClick);
        } else { // --------------------------------------------------------------------------------
            this.btn_postcard_viewer.setVisibility(View.GONE);
            // A special letter is recognized by a profile with a non-empty id; otherwise the
            // random-send frame is shown.
            if(this.mToSpecial!=null && !StringUtils.isEmpty(this.mToSpecial.get_id())) { // 특별 편지
                this.iv_bird_fly.setImageResource(R.drawable.img_speacialbird_fly);
                this.iv_bird_fly_hat.setVisibility(View.GONE);
                mIsSpecial=true;
                String tz = LocaleUtils.TimeZoneTime(mContext, this.mToSpecial.getTz(), "(%s %02d:%02d)");
                mType = PostboxMessage.MessageType.NEW.ordinal();
                this.layout_to_target.setVisibility(View.VISIBLE);
                this.layout_to_random.setVisibility(View.GONE);
                this.tv_to_nick.setText(this.mToSpecial.getNick());
                this.tv_to_time.setText(tz);
                this.iv_to_flag.setImageResource(LocaleUtils.getFlag(mContext, this.mToSpecial.getCountry()));
                ProfileImageLoader.profileThumnail(mRequestManager, this.mToSpecial.getProfileImageUri(), iv_to_img, true);
            } else { // 랜덤 발송
                this.layout_to_target.setVisibility(View.GONE);
                this.layout_to_random.setVisibility(View.VISIBLE);
            }
        } // 3 ways ----------------------------------------------------------------------------------

        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        if(!mAdRemoval){
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.LARGE, layout_inner_frame);
        }
        
        mMyCountry = PreferenceUtil.readString(mContext, "SETTING_COUNTRY");
        
        mFontSize = PreferenceUtil.readInteger(mContext, "SETTING_POSTCARD_FONT_SIZE");
        FontUtil.setFontSize(this.ed_text, mFontSize);
        this.ed_text.setMaxLine(25);

        this.layout_cover.setVisibility(View.INVISIBLE);
        this.layout_bird.setVisibility(View.GONE);

        this.btn_send.setOnClickListener(this::confirmSend);
        this.btn_cancel.setOnClickListener(this::cancelWrite);

        this.layout_menu.setVisibility(View.GONE);
        // Read here but used only further down, as the index of the bird hat drawable in
        // CardConstants.FLY_RES.
        int hat = PreferenceUtil.readInteger(mContext, "HAT_NO");

        // Also creates or resets mSendOption, which the following lines read.
        loadVipAndOption(); // mMyVIPLevel 설정
        mArrayMenuItemCountryRes[2] = LocaleUtils.getFlag(mContext, mMyCountry); // 국가와 국적 설정
        String language = mSendOption.getLang();
        // An empty language is shown as ALL; onActivityResult maps ALL back to an empty string, so
        // the stored value stays empty.
        if(StringUtils.isEmpty(language)) language = "ALL";
        this.tv_lang.setText(language);
        this.iv_lang.setOnClickListener(this::openLanguageSelect);
        // Each stored index picks its icon from the same array its menu was built from, so the
        // icons match what was last chosen.
        this.iv_country.setImageResource(mArrayMenuItemCountryRes[mSendOption.getCountry()]);
        this.iv_gender.setImageResource(ProfileResources.RES_GENDER[mSendOption.getGender()]);
        this.iv_target.setImageResource(mArrayMenuItemTargetRes[mSendOption.getTarget()]);
        this.iv_age.setImageResource(ProfileResources.RES_AGE[mSendOption.getAge()]);
        this.iv_country.setOnClickListener(this::showCountryMenu);
        this.iv_gender.setOnClickListener(this::showGenderMenu);
        this.iv_age.setOnClickListener(this::showAgeMenu);
        this.iv_interest.setVisibility(View.GONE);
        this.iv_target.setOnClickListener(this::showTargetMenu);

        String nick = PreferenceUtil.readString(mContext, "SETTING_NICK");
        String contry = PreferenceUtil.readString(mContext, "SETTING_COUNTRY");
        this.tv_from_nick.setText(nick);
        int flag = LocaleUtils.getFlag(mContext, contry);
        this.iv_from_flag.setImageResource(flag);
        this.iv_bird_fly_hat.setImageResource(CardConstants.FLY_RES[hat]);

        // Posting this waits for a layout pass, so layout_text has its real width when the item
        // views are sized.
        layout_text.post(this::initItemViews);
        // Text passed in at launch takes priority over a draft kept from an earlier close.
        if (StringUtils.isNotEmpty(mTempText)) {
            this.ed_text.setText(mTempText);
        }
        else {
            String _text = PreferenceUtil.readString(mContext, "TEMP_POSTCARD_CONTENTS");
            this.ed_text.setText(_text);
        }
        showKeyboard();
        this.ed_text.requestFocus();
        this.btn_flip.setOnClickListener(this::flipCard);

        // A camera distance of 8000 dp, converted to pixels, lessens perspective distortion while
        // the faces rotate.
        float scale = mContext.getResources().getDisplayMetrics().density;
        this.layout_photo.setCameraDistance(8000 * scale);
        this.layout_back.setCameraDistance(8000 * scale);
    }

    /**
     * The stored draft text is dropped, the loading dialog is hidden, and the options are saved
     * together with the current VIP level. On the next opening loadVipAndOption compares that
     * level and resets the filters if it changed.
     */
    private void onSendComplete() { // 전송 완료 후 처리
        PreferenceUtil.remove(mContext, "TEMP_POSTCARD_CONTENTS"); // 글 내용 삭제

        LoadingDialog.show(mContext, false, 0);
        mSendOption.setVip(mMyVIPLevel);
        String serialized = new Gson().toJson(mSendOption);
        PreferenceUtil.write(mContext, "WRITE_OPTION", serialized); // 포스트카드 발송 설정 내용을 저장

        // A reply reports 26 with the answered message id. A new postcard reports 25, and a plain
        // random one also broadcasts the new-postcard event.
        if(mTo != null) {
            Intent intent = new Intent();
            intent.putExtra("_id", mTo._id);
            setResult(26, intent); // 결과 전달
        } else {
            setResult(25); // to 객체가 없는 경우 새 포스트를 작성한 것으로 판단
            if(!mIsSpecial && !mIsSpecialReply) {
                PreferenceUtil.write(mContext, "BIRD_IS_BACK", false);
                Intent intent = new Intent("com.dalnolin.postcard.send.postcard.new"); // 새 포스트카드 발송에 대해서 리스너에 알림
                intent.putExtra("type", "99");
                mContext.sendBroadcast(intent);
            } else {
                // A later setResult replaces the earlier one, so special letters and special
                // replies end with 35 instead of 25.
                setResult(35);
            }
        }

        // In low-system mode the animation is skipped; a toast confirms the send and the screen
        // closes at once.
        if(!PreferenceUtil.readBoolean(mContext, "SETTING_LOW_SYSTEM")) {
            playCloseAnimation(); // 애니메이션 이후 finishAcivity 호출
        } else {
            ToastHelper.show(mContext, getString(R.string.send_complete));
            finishAcitivty();
        }
    }

    /**
     * With mFlip true the front is shown, otherwise the back, and then the flag is inverted.
     * Called once from restoreSelection and once after each flip.
     */
    private void updateFlipVisibility() {
        if(this.mFlip) {
            this.layout_back.setVisibility(View.GONE);
            this.layout_photo.setVisibility(View.VISIBLE);
        }
        else {
            this.layout_back.setVisibility(View.VISIBLE);
            this.layout_photo.setVisibility(View.GONE);
        }
        mFlip=!mFlip;
    }

    /**
     * Runs when the close animation of toggleMenu ends, dropping the item views so the next
     * showMenu starts from an empty list.
     */
    private void clearMenu() {
        layout_menu.setVisibility(View.GONE);
        if(mArrayMenuView!=null) {
            mArrayMenuView.clear();
            mArrayMenuView = null;
        }
        layout_menu_list.removeAllViews();
    }

    /**
     * Front indexes 0 to N-1 are the native images, where N is NativeResources.NATIVE_RES.length,
     * and index N is the add-photo item. Only the natives get checks here. The attached photo's
     * check is added by loadCachedPhoto, and restoreSelection runs after one more layout pass, so
     * item positions are known when it scrolls.
     */
    private void initItemViews() {
        mItemView = new ArrayList<>();
        mItemView2 = new ArrayList<>();
        // 아래부터 기본 포스트카드 설정에 쓰는 설정값에 속한다.
        mArrayFrontCheck = new ArrayList<>();
        mArrayBackCheck = new ArrayList<>();
        int margin = (int) getResources().getDimension(R.dimen.size_write_box_padding);
        for(int i=0; i<NativeResources.NATIVE_RES.length; i++) { // 앞면에 적용된 이미지 추가
            final int num = i;
            final View child = addPhotoItem(NativeResources.NATIVE_RES[i], margin); // View 추가
            // num is copied into a final local so each listener keeps its own index.
            child.setOnClickListener(v -> onPhotoItemClick(num, child, v));
            mItemView.add(child);
        }
        for(int i=0; i<NativeSkinResources.NATIVE_RES.length; i++) { // 뒷면에 적용된 배경 이미지 추가
            final int num = i;
            final View child = addSkinItem(NativeSkinResources.NATIVE_RES[i], margin);
            child.setOnClickListener(v -> onSkinItemClick(num, child, v));
            mItemView2.add(child);
        }
        // A zero margin keeps this item out of mArrayFrontCheck until a photo is actually
        // attached.
        View child = addPhotoItem(R.mipmap.icon_photo_add, 0); // 마지막은 Photo add 버튼
        mItemView.add(child);
        mLastAddLayout = child;

        String cache_id = mSendOption.getCache_id();
        // With a cache id that is non-empty and differs from the literal compared here, the
        // attachment is reloaded from the server. Otherwise an index still pointing at the
        // attached photo falls back to photo 0.
        if(StringUtils.isNotEmpty(cache_id) && !cache_id.equals("000000000000000000000000")) {
            loadCachedPhoto();
        } else {
            if(NativeResources.NATIVE_RES.length == mSendOption.getPhoto_index()) { // 첨부 이미지가 선택되어 있던 경우
                mSendOption.setPhoto_index(0);
            }
        }
        mLastAddLayout.setOnClickListener(v -> onAddPhotoClick(v));


        // Posted on layout_photo so that the item views have their left positions before
        // scrollToView reads them.
        layout_photo.post(this::restoreSelection); // 선택 복원
    }

    /**
     * Reads the VIP level and the last saved options. If the saved options carry a different VIP
     * level, or the user is below level 1, every filter resets to 0, the language to empty and the
     * stored VIP to 0, while the photo, skin and cache id are kept. For example, options saved at
     * level 2 and read at level 1 lose their filters. When nothing usable was saved, all-zero
     * defaults are created.
     */
    private int loadVipAndOption() { //Load latest selection
        mMyVIPLevel = PreferenceUtil.readInteger(mContext, "VIP_NO");
        String serialized = PreferenceUtil.readString(mContext, "WRITE_OPTION");
        Logger.e(serialized);
        if(StringUtils.isNotEmpty(serialized)) {
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<PostTarget>(){}.getType();
            this.mSendOption = gson.fromJson(serialized, type);
            if((this.mSendOption!=null && this.mSendOption.getVip()!=mMyVIPLevel)||mMyVIPLevel<1) {
                mSendOption.setAge(0);
                mSendOption.setCountry(0);
                mSendOption.setGender(0);
                mSendOption.setTarget(0);
                mSendOption.setInterest(0);
                mSendOption.setLang("");
                mSendOption.setVip(0);
            }
        }
        // Reached when there is no saved JSON or Gson produced null.
        if(this.mSendOption==null) { // new
            this.mSendOption = new PostTarget();
            this.mSendOption.setPhoto_index(0);
            this.mSendOption.setSkin_index(0);
            this.mSendOption.setAge(0);
            this.mSendOption.setCountry(0);
            this.mSendOption.setGender(0);
            this.mSendOption.setTarget(0);
            this.mSendOption.setInterest(0);
            this.mSendOption.setLang("");
            this.mSendOption.setVip(0);
        }
        return mMyVIPLevel;
    }

    /**
     * Only reachable in reply mode, because the viewer button is shown only there and mTo is
     * guaranteed non-null in that mode. It shows the sender's nickname and either the original or
     * the translated text.
     */
    private void showPostcardViewer() {
        KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
        DialogHelper.showDialog(mContext, R.layout.dialog_center_base, "POSTCARD_VIEWER", new DialogHelper.DialogListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onCreatedView(Dialog dialog, String tag) {
                View layoutFrame = dialog.findViewById(R.id.layout_frame);
                KeyboardUtil.setOutsideHideKeyboard(mContext, layoutFrame);
                FrameLayout layout_contents = (FrameLayout) dialog.findViewById(R.id.layout_contents);
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_postcard_text_view, null);
                layout_contents.addView(view);
                TextView tv_text = (TextView) layout_contents.findViewById(R.id.tv_text);
                FontUtil.setFontSize(tv_text, mFontSize);
                // When translated is set, translated_text is shown instead of the original text.
                if(!mTo.translated) { // 번역 여부에 따라서 다르게 노출
                    tv_text.setText("from."+mTo.from_nick+"\n"+mTo.text);
                }
                else {
                    tv_text.setText("from."+mTo.from_nick+"\n"+mTo.translated_text);
                }
                ImageView iv_img = (ImageView) layout_contents.findViewById(R.id.iv_pic);
                iv_img.setVisibility(View.GONE);
                Button btn_cancel = (Button) layoutFrame.findViewById(R.id.btn_cancel);
                Button btn_ok = (Button) layoutFrame.findViewById(R.id.btn_ok);
                btn_ok.setVisibility(View.GONE);
                btn_cancel.setText(getString(R.string.close));
                btn_cancel.setOnClickListener(v -> dialog.cancel());
            }

            @Override
            public void onDestroyedView(Dialog dialog, String tag) {
                ed_text.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                Objects.requireNonNull(inputManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
    }

    /**
     * Rebuilds the menu list and locks items by VIP level. For a level-2 menu, level 0 or 1 allows
     * only item 0, level 2 allows items 0 and 1, and level 3 or more allows all three. For a
     * level-1 menu, level 1 or more allows every item and level 0 only the first. A locked item's
     * lock icon shows a toast instead of selecting.
     */
    private void showMenu(int[] res_id, int menu_level, MenuItemListener listener) {

        mArrayMenuView = new ArrayList<>();
        layout_menu_list.removeAllViews();
        int res_id_lenght = res_id.length;
        int padding = (int)DisplayUtils.DPToPixel(mContext, res_id_lenght>4?5:10);
        int padding2 = (int)DisplayUtils.DPToPixel(mContext, (float)5);
        LayoutInflater inflater = LayoutInflater.from(mContext);

        for (int i = 0; i < res_id_lenght; i++) {
            final int index = i;
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.item_list_write_menu, null);

            ImageView iv_menu = (ImageView) layout.findViewById(R.id.iv_menu);
            View item_layout = (View) layout.findViewById(R.id.layout_menu);
            View iv_lock = (View) layout.findViewById(R.id.iv_menu_lock);
            layout_menu_list.addView(layout);
            mArrayMenuView.add(layout);

            // When the level is too low, the first item gets its listener on the inner layout_menu
            // view rather than on the outer frame.
            if(mMyVIPLevel>=menu_level) {
                if(menu_level==2) { // 레벨 2 메뉴
                    if(i==0) {
                        layout.setOnClickListener(v -> listener.onClick(index));
                        iv_lock.setVisibility(View.GONE);
                    } else if(mMyVIPLevel>1 && i==1) {
                        layout.setOnClickListener(v -> listener.onClick(index));
                        iv_lock.setVisibility(View.GONE);
                    } else if(mMyVIPLevel>2 && i==2) {
                        layout.setOnClickListener(v -> listener.onClick(index));
                        iv_lock.setVisibility(View.GONE);
                    } else {
                        iv_lock.setVisibility(View.VISIBLE);
                        iv_lock.setOnClickListener(v -> showVipLevelError(v));
                    }
                } else { // 레벨 1 메뉴
                    layout.setOnClickListener(v -> listener.onClick(index));
                    iv_lock.setVisibility(View.GONE);
                }
            } else { // VIP 레벨이 부족한 경우 첫 항목 외에는 잠금을 표시한다.
                if(i>0) {
                    iv_lock.setVisibility(View.VISIBLE);
                    iv_lock.setOnClickListener(v -> showVipLevelRequired(v));
                } else {
                    item_layout.setOnClickListener(v -> listener.onClick(index));
                }
            }
            iv_menu.setImageResource(res_id[i]);
        }
        // Called after every item has been added to mArrayMenuView, because toggleMenu animates
        // each entry in it.
        toggleMenu(true);
    }

    /**
     * Checks the recipient and the text, then copies mSendOption into a PostDraft and posts it as
     * JSON. For a new postcard, trimmed text under 10 characters is refused; a reply only needs
     * non-empty text, so a 5-character reply passes while a 5-character new postcard does not.
     */
    private void sendPostcard2() {
        if(mIsSending) return;
        String text;
        if(mIsReply) {
            if(this.mTo==null || StringUtils.isEmpty(this.mTo.to)) {
                ToastHelper.show(mContext, getString(R.string.error_save_failed));
                setResult(11);
                finish();
                return;
            }
        }

        text = ed_text.getText().toString().trim();
        if(StringUtils.isEmpty(text)) {
            ToastHelper.show(mContext, getString(R.string.error_post_short));
            return; // 게시물이 없으면 패스한다.
        }
        if(!mIsReply && text.length() < 10) { // 새 포스트의 경우
            ToastHelper.show(mContext, String.format(getString(R.string.error_post_new_short), 10));
            return; // 새 포스트의 경우 최소 10자를 넘지 않으면 패스한다.
        }

        // Set only after validation, so a rejected attempt can be retried straight away.
        mIsSending=true;
        KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
        LoadingDialog.show(mContext, true, 0);
        boolean hasImage;
        PostDraft draft = new PostDraft();
        draft.setType(mType);
        // A special letter is addressed to the profile id. A reply is addressed to the original
        // sender and carries the message id. A random postcard has no recipient.
        if(mIsSpecial) {
            draft.setTo(mToSpecial.get_id()); // 1:1 특별편지
            draft.setSpecial(true);
        }
        else if(mType==PostboxMessage.MessageType.REPLY.ordinal()) {
            if(mTo!=null) {
                draft.setTo(mTo.from); // 즉 받는 사람이다
                draft.set_id(mTo._id); // postbox Post 의 _id
                draft.setSpecial(mIsSpecialReply);
            }
        }
        draft.setText(text);
        draft.setSkin(mSendOption.getSkin_index());
        draft.setRes(mSendOption.getPhoto_index());
        draft.setGender(mSendOption.getGender());
        draft.setGlobal(mSendOption.getCountry());
        draft.setLang(mSendOption.getLang());
        // Target 0 and any other value map to 1 recipient, 1 maps to 5 and 2 maps to 10.
        int tcount=1;
        switch (mSendOption.getTarget()) {
            case 2:
                tcount=10;
                break;
            case 1:
                tcount=5;
                break;
        }
        draft.setTcount(tcount);
        draft.setAge(mSendOption.getAge());
        draft.setInter(mSendOption.getInterest());
        // The attached photo is the index just past the natives; a cache id, if present, lets the
        // server reuse an earlier upload.
        hasImage = NativeResources.NATIVE_RES.length == mSendOption.getPhoto_index();
        draft.setImg(hasImage);
        if(hasImage) {
            if(StringUtils.isNotEmpty(mSendOption.getCache_id())) {
                draft.setCache(mSendOption.getCache_id());
            }
        }
        String json = new Gson().toJson(draft);
        if(StringUtils.isEmpty(json)) {
            ToastHelper.show(mContext, getString(R.string.error_save_failed));
            return;
        }
        boolean isImg = hasImage;
        ServiceFactory.call().sendPostcard(Keys.getAKey(mContext), json).enqueue(new BaseResponseCallback(this, true){
            @Override
            public void onResponse(boolean isSuccessful, String json, String error) {
                // On success, the s_bird count from the reply is stored. An attachment with no
                // cache id is then uploaded under the _id the server returned. Every path ends in
                // onSendComplete on the UI thread, and a successful upload keeps that _id as the
                // cache id for later sends.
                if(isSuccessful) {
                    String s_bird = JsonUtil.read(json, "s_bird");
                    if(StringUtils.isNotEmpty(s_bird)) {
                        PreferenceUtil.write(mContext, "S_BIRD_COUNT", Integer.parseInt(s_bird));
                    }
                    if(isImg && StringUtils.isEmpty(mSendOption.getCache_id())) {
                        String _id = JsonUtil.read(json, "_id");
                        if(StringUtils.isNotEmpty(_id) && !_id.equals("000000000000000000000000")) {
                            // Without a loaded bitmap there is nothing to upload, so the photo
                            // selection falls back to 0 and the send still completes.
                            if(mTempBitmap==null || mTempBitmap.getWidth()<1) {
                                ToastHelper.show(mContext, getString(R.string.error_save_failed));
                                mSendOption.setCache_id(null);
                                mSendOption.setPhoto_index(0);
                                mContext.runOnUiThread(WriteActivity.this::onSendComplete);
                                return;
                            }
                            // The image is compressed to JPEG at quality 80 before the bitmap is
                            // recycled; the bytes stay valid after recycling.
                            byte[] bytes = BitmapUtils.getByteImage(mTempBitmap, Bitmap.CompressFormat.JPEG, 80);
                            if(mTempBitmap!=null) {
                                if(!mTempBitmap .isRecycled()) {
                                    mTempBitmap.recycle();
                                    mTempBitmap = null;
                                }
                            }
                            if (_id.equals("000000000000000000000000")) {
                                mSendOption.setCache_id(null);
                                mSendOption.setPhoto_index(0);
                                mContext.runOnUiThread(WriteActivity.this::onSendComplete);
                                return;
                            }
                            // else upload image file
                            new ImageUploader(mContext).PUT_POSTCARD(_id, bytes, new BaseResponseCallback(){
                                @Override
                                public void onResponse(boolean isSuccessful, String json, String error) {
                                    // A failed upload drops the attachment, so the saved options
                                    // do not point at a missing image.
                                    if(isSuccessful) {
                                        mSendOption.setCache_id(_id);
                                    } else {
                                        mSendOption.setCache_id(null);
                                        mSendOption.setPhoto_index(0);
                                    }
                                    mContext.runOnUiThread(WriteActivity.this::onSendComplete);
                                }
                            });
                        } else {
                            mSendOption.setCache_id(null);
                            mSendOption.setPhoto_index(0);
                            mContext.runOnUiThread(WriteActivity.this::onSendComplete);
                        }
                    } else {
                        // No upload is needed here: either there was no attachment, or a cache id
                        // was already sent in the draft.
                        onSendComplete();
                    }
                }
                else {
                    // On failure the loading dialog is hidden and sending is allowed again.
                    LoadingDialog.show(mContext, false, 0);
                    mIsSending=false;
                }
            }
        });
    }

    /**
     * Opens a new random postcard. All three overloads use request code 1000 and CLEAR_TOP, and
     * fade in unless low-system mode is on.
     */
    public static void open(final Activity activity) {
        Intent intent = new Intent(activity, WriteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("reply", false);
        activity.startActivityForResult(intent, 1000);
        if(!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Opens a reply to the given postbox message.
     */
    public static void open(final Activity activity, PostboxMessage to) {
        Intent intent = new Intent(activity, WriteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("to", to);
        intent.putExtra("reply", true);
        activity.startActivityForResult(intent, 1000);
        if(!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Opens a special letter to a profile; isSpecialReply is carried into the draft and the result
     * code.
     */
    public static void open(final Activity activity, ProfileData toSpecial, boolean isSpecialReply) {
        Intent intent = new Intent(activity, WriteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("special", toSpecial);
        intent.putExtra("reply", false);
        intent.putExtra("special_reply", isSpecialReply);
        activity.startActivityForResult(intent, 1000);
        if(!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Does nothing if the skin is already selected. Otherwise it shows only the tapped skin's
     * check, scrolls the back list to it and stores the index.
     */
    private void selectSkin(int i, View child) {
        KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
        if(mSendOption.getSkin_index()==i) return; // 그대로 변동 없음!
        for(int j=0; j<mArrayBackCheck.size(); j++) {
            View img = mArrayBackCheck.get(j);
            if(i!=j && child != null) scrollToView(layout_back, child,300);
            img.setVisibility(i==j?View.VISIBLE:View.GONE);
        }
        mSendOption.setSkin_index(i);
    }

    /**
     * Index NativeResources.NATIVE_RES.length selects the attached photo, whose check is the last
     * entry. A null child, as removePhoto passes, updates the checks without scrolling.
     */
    private void selectPhoto(int i, View child) { // 선택된 이미지 아이템에 체크표시를 하고, 그 아이템위치로 스크롤 이동하는 동작을 한다.
        KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
        if(mSendOption.getPhoto_index()==i) return; // 그대로 변동 없음!
        for(int j=0; j<mArrayFrontCheck.size(); j++) {
            View img = mArrayFrontCheck.get(j);
            if(i!=j && child != null) scrollToView(layout_photo, child, 300);
            img.setVisibility(i==j?View.VISIBLE:View.GONE);
        }
        mSendOption.setPhoto_index(i);
    }

    private void onPhotoItemClick(int i, View child, View v) {
        selectPhoto(i, child);
    }

    /**
     * Animates the scroll view's scrollX to the item's left edge over 300 ms, easing in and out.
     */
    private void scrollToView(View target, View dest, int sleep) {
        ObjectAnimator scroll = ObjectAnimator.ofInt(target, "scrollX", dest.getLeft());
        scroll.setDuration(300);
        scroll.setInterpolator(new AccelerateDecelerateInterpolator());
        scroll.start();
    }

    /**
     * Opening resets scaleY, which the last close left at 0, and slides each item in from one root
     * width to the left. Durations fall by 100 ms per item, so with three items they take 600, 500
     * and 400 ms. Closing shrinks the menu vertically over 300 ms and then clears it.
     */
    private void toggleMenu(boolean on) {
        if(on) {
            layout_menu.setScaleY(1);
            layout_menu.setVisibility(View.VISIBLE);
            for(int j=0; j<mArrayMenuView.size(); j++) {
                PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("translationX", -layout_root.getWidth(), 0);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mArrayMenuView.get(j), scaleY);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(600-(j*100));
                animator.start();
            }

        } else {
            // Closing an already hidden menu does nothing, so taps outside a closed menu start no
            // animation.
            if(layout_menu.getVisibility()==View.VISIBLE) {
                PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("ScaleY", 1, 0);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(layout_menu, scaleY);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(300);
                animator.addListener(new AnimatorEndListener(this::clearMenu));
                animator.start();
            }
        }
    }

    private void onSkinItemClick(int i, View child,  View v) {
        selectSkin(i, child);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so the user can type as soon as the screen opens.
        if(imm!=null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * With no attachment yet, the image picker opens. Once a local or cached image is attached,
     * the tap only selects it.
     */
    private void onAddPhotoClick(View child) { // 포스트 앞면의 + 클릭
        KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
        if(StringUtils.isEmpty(mLocalImagePath) && StringUtils.isEmpty(mSendOption.getCache_id())) { // 이미지를 첨부하지 않은 경우
            PostcardImagesActivity.open(mContext);
        }
        else {
            selectPhoto(NativeResources.NATIVE_RES.length, child);
        }
    }

    /**
     * An index past the end of the check lists is reset to 0. For example, a saved photo_index of
     * N with no attachment loaded finds only N checks and falls back to photo 0. The call at the
     * end then shows the front face.
     */
    private void restoreSelection() {
        if(mArrayFrontCheck.size() <= mSendOption.getPhoto_index()) mSendOption.setPhoto_index(0);
        View child = mItemView.get(mSendOption.getPhoto_index());
        mArrayFrontCheck.get(mSendOption.getPhoto_index()).setVisibility(View.VISIBLE);
        scrollToView(layout_photo, child, 300);
        if(mArrayBackCheck.size() <= mSendOption.getSkin_index()) mSendOption.setSkin_index(0);
        child = mItemView2.get(mSendOption.getSkin_index());
        mArrayBackCheck.get(mSendOption.getSkin_index()).setVisibility(View.VISIBLE);
        scrollToView(layout_back, child, 0);
        updateFlipVisibility();
    }

    private void onViewerClick(View v) {
        showPostcardViewer();
    }

    /**
     * A touch-down outside the visible menu closes it. The event is still passed on normally, so
     * the touch also reaches the view underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(layout_menu.getVisibility() == View.VISIBLE) {
                    Rect outRect = new Rect();
                    layout_menu.getGlobalVisibleRect(outRect);
                    if(!outRect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY()))
                        toggleMenu(false);
                }
            default:
                break;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Finishes with a fade transition; every path that closes this screen goes through here,
     * except the invalid-data exits.
     */
    public void finishAcitivty() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 33 carries a server image id, 34 a local file path and 32 a language code. The
        // image cases load the attachment and then select it through mLastAddLayout.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1000) {
            if(resultCode==33) {
                // 서버에 저장된 이미지를 적용한다.
                String _id = data.getStringExtra("data");
                // The cache id must be set before loadCachedPhoto, which uses it to choose the
                // server URL over a local path.
                mSendOption.setCache_id(_id);
                loadCachedPhoto();
                selectPhoto(NativeResources.NATIVE_RES.length, mLastAddLayout);
            } else if(resultCode==34) {
                // 로컬 이미지를 적용한다.
                mLocalImagePath = data.getStringExtra("data");
                if(StringUtils.isNotEmpty(mLocalImagePath)) {
                    loadCachedPhoto();
                    selectPhoto(NativeResources.NATIVE_RES.length, mLastAddLayout);
                } else {
                    ToastHelper.show(mContext, getString(R.string.error_load_failed));
                }
            } else if(resultCode==32) {
                // 언어 선택 결과
                String result = data.getStringExtra("data");
                if(StringUtils.isNotEmpty(result)) {
                    // ALL is stored as an empty language, matching the empty-means-ALL display
                    // rule in initLayout.
                    if(result.equals("ALL")) mSendOption.setLang("");
                    else mSendOption.setLang(result);
                    String language = mSendOption.getLang();
                    if (StringUtils.isEmpty(language)) language = "ALL";
                    this.tv_lang.setText(language);
                }
            }
        }
    }


    /**
     * With text present, Yes keeps the trimmed text as a draft for the next opening and No
     * discards any kept draft. Empty text closes without touching a stored draft.
     */
    @Override
    public void onBackPressed() {

        if(ed_text.getText().toString().length()>0) {
            MessageBox.open(mContext, getString(R.string.msg_write_close), getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {
                @Override
                public void OnNo() {
                    PreferenceUtil.remove(mContext, "TEMP_POSTCARD_CONTENTS");
                    finishAcitivty();
                }

                @Override
                public void OnYes() {
                    String text = ed_text.getText().toString().trim();
                    PreferenceUtil.write(mContext, "TEMP_POSTCARD_CONTENTS", text);
                    finishAcitivty();
                }
            });
        } else {
            finishAcitivty();
        }
    }

    /**
     * The content view must be set before setup and initLayout, since both work on the inflated
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);
        mContext = this;
        setContentView(R.layout.activity_write);
        setup(this, true, false);
        initLayout(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pausing also hides the keyboard so that it does not stay up over other screens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mADBanner != null) {
            mADBanner.pause();
        }
        KeyboardUtil.hideKeyboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mADBanner != null) {
            mADBanner.resume();
        }
    }

    /**
     * Saves the mode fields and mTempText, the text passed in at launch; initLayout reads them
     * back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("to", mTo);
        outState.putBoolean("reply", mIsReply);
        outState.putSerializable("special", mToSpecial);
        outState.putBoolean("special_reply", mIsSpecialReply);
        outState.putString("text", mTempText);
    }

    /**
     * Needs the add-photo item from initItemViews. It decides the source once, the server URL when
     * a cache id exists and the local path otherwise, and binds the delete button with that
     * choice. It appends the item's check so the attached photo gets index N, then loads a bitmap
     * of at most 500 px through Glide.
     */
    private void loadCachedPhoto() {
        if(this.mLastAddLayout==null) return;
        boolean isCached = StringUtils.isNotEmpty(mSendOption.getCache_id());
        ImageView iv_img = (ImageView) mLastAddLayout.findViewById(R.id.iv_img);
        View iv_check = mLastAddLayout.findViewById(R.id.iv_check);
        ImageView iv_delete = (ImageView) mLastAddLayout.findViewById(R.id.iv_delete);
        iv_delete.setVisibility(View.VISIBLE);
        // isCached is captured now, so the delete button keeps the kind of attachment that was
        // loaded here.
        iv_delete.setOnClickListener(v -> removePhoto(isCached, iv_delete, iv_img, v));

        mArrayFrontCheck.add(iv_check);
        RequestOptions options = new RequestOptions()
                .override(500)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                ;
        // submit loads the image without a target, so the bitmap is applied by hand in
        // onResourceReady, switched to the UI thread.
        Glide.with(mContext)
                .asBitmap()
                .load(isCached? ImageUploader.getPostCardImageURL(mSendOption.getCache_id()):mLocalImagePath)
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Bitmap> target, boolean isFirstResource) {
                        // A failed load clears the cache id, so the send will not reference that
                        // image.
                        mSendOption.setCache_id(null);
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap resource, @NonNull Object model, Target<Bitmap> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        mTempBitmap = resource;
                        runOnUiThread(() -> iv_img.setImageBitmap(resource));
                        return false;
                    }
                }).submit();

    }

    /**
     * Three stages. The cover halves close over 500 ms. Then the cover shrinks from 3x while
     * turning about the X axis for 600 ms. A reply then finishes; otherwise the bird, at half
     * scale, flies in from one frame width to the left to a quarter width left, and the card and
     * bird fly off to the right before the screen closes.
     */
    private void playCloseAnimation() {
        int layoutHeight = layout_cover.getHeight();
        int layoutWidth = layout_cover.getWidth();
        // 카드를 접는 애니메이션 설정
        layout_cover.setScaleX(3);
        layout_cover.setScaleY(3);
        // Integer division happens first, so a height of 801 starts the top half at -400.
        PropertyValuesHolder topOut = PropertyValuesHolder.ofFloat("translationY", -layoutHeight/2, 0);
        PropertyValuesHolder bottomOut = PropertyValuesHolder.ofFloat("translationY", layoutHeight, 0);
        ObjectAnimator top = ObjectAnimator.ofPropertyValuesHolder(iv_cover_top, topOut);
        ObjectAnimator bottom = ObjectAnimator.ofPropertyValuesHolder(iv_cover_bottom, bottomOut);
        AnimatorSet closeSet = new AnimatorSet();
        closeSet.playTogether(top, bottom);
        closeSet.setDuration(500);
        closeSet.setInterpolator(new DecelerateInterpolator());
        closeSet.addListener(new Animator.AnimatorListener() {
            private void finishAfterAnimation() { // 마무리 작업
                finishAcitivty();
            }

            private void slideOut(int poswidth, int left_out_width) {
                // 접은 카드가 날아가는 애니메이션
                ObjectAnimator out_posted = ObjectAnimator.ofPropertyValuesHolder(layout_cover, PropertyValuesHolder.ofFloat("translationX", 0, poswidth));
                out_posted.setInterpolator(new LinearInterpolator());
                out_posted.setDuration(300);
                out_posted.start();
                // 새가 날아가는 애니메이션
                ObjectAnimator out_bird = ObjectAnimator.ofPropertyValuesHolder(layout_bird, PropertyValuesHolder.ofFloat("translationX", -left_out_width / 4, left_out_width));
                out_bird.setInterpolator(new LinearInterpolator());
                out_bird.setDuration(300);
                out_bird.start();
                out_bird.addListener(new AnimatorEndListener(this::finishAfterAnimation));
            }

            private void afterScale(boolean send_special, int poswidth) {
                // send_special is true for replies, which close right after shrinking with no bird
                // flight.
                if(send_special) { // 답장인 경우
                    WriteActivity.this.finishAcitivty();
                } else { // 답장이 아닌 경우 - 날아가는 애니메이션을 실행함
                    int left_out_width = layout_frame.getWidth();
                    layout_bird.setScaleX(0.5f);
                    layout_bird.setScaleY(0.5f);
                    layout_bird.setVisibility(View.VISIBLE);
                    ObjectAnimator out_bird = ObjectAnimator.ofPropertyValuesHolder(layout_bird,
                            PropertyValuesHolder.ofFloat("translationX", -left_out_width, -left_out_width / 4));
                    out_bird.setInterpolator(new LinearInterpolator());
                    out_bird.setDuration(200);
                    out_bird.start();
                    out_bird.addListener(new AnimatorEndListener(() -> {
                        slideOut(poswidth, left_out_width);
                    }));
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // 애니메이션 시작하면 layout_cover 레이아웃을 보여준다.
                layout_cover.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // True only for a reply with a message; it picks the final cover scale, 0.2
                // instead of 0.15, and skips the bird flight.
                boolean send_special =(mType == PostboxMessage.MessageType.REPLY.ordinal() && mTo != null);
                int poswidth = layoutWidth;
                // 전송이 완료되면 layout_top_scroll 레이아웃을 숨기고 접기 작업을 수행함
                WriteActivity.this.layout_top_scroll.setVisibility(View.GONE);
                PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 3, send_special ? 0.2f : 0.15f);
                PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 3, send_special ? 0.2f : 0.15f);
                // The rotation passes through these keyframes in order, ending at a full turn, so
                // the card ends facing forward.
                PropertyValuesHolder rotateY = PropertyValuesHolder.ofFloat("rotationX", 1, 10, 90, 180, 360);
                ObjectAnimator close_posted = ObjectAnimator.ofPropertyValuesHolder(
                        WriteActivity.this.layout_cover, scaleX, scaleY, rotateY);
                close_posted.setInterpolator(new DecelerateInterpolator());
                close_posted.setDuration(600);
                close_posted.setStartDelay(100);
                close_posted.start();
                close_posted.addListener(new AnimatorEndListener(() -> {
                    afterScale(send_special, poswidth);
                }));
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

        });
        // The first stage starts here; each later stage is started from the end callback of the
        // stage before it.
        closeSet.start();
    }

}
