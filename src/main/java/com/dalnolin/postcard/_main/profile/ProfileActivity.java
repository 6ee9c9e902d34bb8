/*
 * Shows and edits the signed-in user's profile: nickname, profile photo, cover image, age,
 * interests, country, language and voice clip. Each edit goes to the server through ServiceFactory
 * calls, and most successful edits end in loadProfile, which fetches the profile again and passes
 * it to bindProfile. bindProfile fills the views, writes the values into preferences and
 * re-attaches click listeners that capture the newest UserProfile. Image edits pass through
 * ImagePicker, then CropActivity, then onActivityResult, then the upload methods, then a server
 * update, and the mIsTypeProfileCover flag decides at each step whether the image is the cover or
 * the photo. Successful edits call setResult(11) so that the activity which opened this screen can
 * react to the change.
 */
package com.dalnolin.postcard._main.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;
import androidx.core.view.ViewCompat;

import app.voice.VoiceRecorder;
import app.network.BaseResponseCallback;
import app.network.ErrorMessages;
import app.network.ImageUploader;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.CoconutChecker;
import app.ads.ProfileImageLoader;
import app.ads.ProfileResources;
import app.dialog.MessageBox;
import app.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.LocaleUtils;
import app.util.LayoutUtils;
import app.json.JsonUtil;
import app.permission.PermissionUtil;
import app.permissionui.PermissionActivity;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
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
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.crop.CropActivity;
import com.dalnolin.postcard._main.history.NoteHistoryActivity;
import com.dalnolin.postcard._main.interest.InterestActivity;
import com.dalnolin.postcard._main.profile.model.UserProfile;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard.application.FileUtil;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen built on PermissionActivity, so the permission callbacks below and setup() come from that
 * base class. Views are bound by the FindView annotations, whose textsize and visible values set
 * the initial look.
 */
public class ProfileActivity extends PermissionActivity {
    @CustomAnnontationInterface.FindView View layout_root;

    /**
     * Starts INVISIBLE and is shown only after the first successful loadProfile, so a profile that
     * has not been filled in yet is never displayed.
     */
    @CustomAnnontationInterface.FindView(visible = View.INVISIBLE) View layout_contents;
    @CustomAnnontationInterface.FindView(textsize = 18) TextView tv_nick;
    @CustomAnnontationInterface.FindView(textsize = 14) TextView tv_uid;
    @CustomAnnontationInterface.FindView(textsize = 14) View btn_close;

    @CustomAnnontationInterface.FindView ImageView iv_profile;
    @CustomAnnontationInterface.FindView View btn_edit_cover;
    @CustomAnnontationInterface.FindView View btn_edit_photo;
    @CustomAnnontationInterface.FindView View btn_edit_nick;
    @CustomAnnontationInterface.FindView ImageView iv_cover;

    @CustomAnnontationInterface.FindView ImageView iv_flag;
    @CustomAnnontationInterface.FindView View iv_lang;
    @CustomAnnontationInterface.FindView ImageView iv_gender;
    @CustomAnnontationInterface.FindView ImageView iv_age;
    @CustomAnnontationInterface.FindView(textsize = 13) TextView tv_lang;
    @CustomAnnontationInterface.FindView ImageView iv_voice;

    @CustomAnnontationInterface.FindView(textsize = 16) TextView tv_interest;
    @CustomAnnontationInterface.FindView(textsize = 16) TextView tv_like;
    @CustomAnnontationInterface.FindView(textsize = 16) TextView tv_stamp;

    @CustomAnnontationInterface.FindView(textsize = 16) TextView tv_interest_count;
    @CustomAnnontationInterface.FindView(textsize = 16) TextView tv_like_count;
    @CustomAnnontationInterface.FindView(textsize = 16) TextView tv_stamp_count;

    @CustomAnnontationInterface.FindView ImageView iv_interest;
    @CustomAnnontationInterface.FindView View layout_interest;
    @CustomAnnontationInterface.FindView View layout_like;
    @CustomAnnontationInterface.FindView View layout_stamp;

    /**
     * Holds this activity itself, set in onCreate, so anonymous callbacks can use it as a Context
     * and call setResult on it.
     */
    Activity mContext;
    /**
     * Glide manager tied to this activity's lifecycle; used for the cover, the thumbnail and the
     * cropped bitmaps, and paused in onDestroy.
     */
    RequestManager mRequestManager;

    private RewardedVideoAd mAd;
    AdBase mADBanner;
    /**
     * Set while a nickname change request is in flight, so a second Yes on the confirm box cannot
     * send a duplicate request.
     */
    boolean bIsRunning = false;
    /**
     * Read once in initAds; when true no banner is created and mADBanner stays null.
     */
    boolean mAdRemoval;
    /**
     * True when the current pick or crop is for the cover image and false when it is for the
     * profile photo. It survives recreation through onSaveInstanceState.
     */
    boolean mIsTypeProfileCover;
    /**
     * Picture id from the last bound profile; forms the full-size image URL for the viewer.
     */
    String mOldRID;
    /**
     * Temp key from the last bound profile. It is used as the upload key, as the key sent to the
     * server update after an upload, and as a voice recorder argument.
     */
    String mTempKey;
    /**
     * Voice id from the last bound profile, passed to the voice recorder.
     */
    String mVid;

    /**
     * Cover menu with two entries. Entry 0 uploads a new cover after the coconut check, and entry
     * 1 resets the cover to the default.
     */
    private void chooseCoverImage(View v)
    {
        String[] menu = { getString(R.string.upload_cover), getString(R.string.default_cover) };
        int[] res = { R.mipmap.icon_bg_register, R.mipmap.icon_bg_reset };
        SnackbarMenus.showSelectMenu(mContext, menu, res, layout_root, new SnackbarMenus.MenuSelectListener() {
            @Override
            public void OnClose() {
            }

            @Override
            public void OnSelected(int pos) {
                switch(pos)
                {
                    case 0:
                        // Does not open the picker directly: CoconutChecker runs first, and only
                        // its callback reaches startCoverPick.
                        checkCoverCoconutUse();
                        break;
                    case 1:
                        LoadingDialog.show(mContext, true, 0);
                        // A null image key asks the server for the default cover; on success
                        // loadProfile rebinds the profile and hides the loading dialog.
                        ServiceFactory.call().updateCoverImage(Keys.getAKey(mContext), null).enqueue(new BaseResponseCallback(mContext, true) {
                            @Override
                            public void onResponse(boolean bResult, String resData, String errMSG) {
                                if (bResult) {
                                    loadProfile();
                                } else {
                                    LoadingDialog.show(mContext, false);
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    private void openProfileViewer(View v)
    {
        // Builds the storage URL from the storage base, then the picture id, then the alt=media
        // query, so the viewer receives the file's contents.
        ViewerActivity.open(mContext, ImageUploader.StorageUrls.FS_PROFILE + mOldRID + "?alt=media");
    }

    private void editNickname(View v)
    {
        checkNicknameCoconutUse();
    }

    private void onAgeClick(UserProfile profile, View v)
    {
        // Type 1 opens the age choices, and the current age marks which row is checked.
        showSelectDialog(1, profile.getAge());
    }

    private void openInterest(View v)
    {
        InterestActivity.open(mContext, true);
    }

    private void openLikesHistory(View v)
    {
        NoteHistoryActivity.open(mContext, NoteHistoryActivity.HISTORY_LIKES, null);
    }

    private void openStampHistory(View v)
    {
        NoteHistoryActivity.open(mContext, NoteHistoryActivity.HISTORY_STAMP, null);
    }

    private void onVoiceClick(View v)
    {
        checkRecordPermission();
    }

    /**
     * Once the profile reports that the country has changed, only a toast is shown. Otherwise the
     * country picker opens with "2", the same code that saveProfileField uses for nationality.
     */
    private void onCountryClick(UserProfile profile, View v)
    {
                if(profile.isChanged()){
                    ToastHelper.show(mContext, getString(R.string.msg_country_dont_change));
                }
                else{
                    CountyActivity.open(mContext, "2");
                }
    }

    private void onLanguageClick(View v)
    {
        // Opens the same picker with "1", the code saveProfileField uses for language.
        CountyActivity.open(mContext, "1");
    }

    private void onGenderClick(View v)
    {
        // Gender is not editable here; a tap only explains that.
        ToastHelper.show(mContext, getString(R.string.msg_gender_dont_change));
    }

    /**
     * End action of the fade started in onPause. It resets alpha to 1 while hiding the view, so
     * making it VISIBLE again later shows it fully opaque.
     */
    private void hideRootLayout()
    {
            layout_root.setAlpha(1);
            layout_root.setVisibility(View.INVISIBLE);
    }
    /**
     * Single-image picker with camera and folder views. Its result returns through
     * onActivityResult, where ImagePicker.shouldHandle catches it before any other request code.
     */
    private void openImagePicker()
    {
        ImagePicker.create(this)
                .returnMode(ReturnMode.ALL)
                .folderMode(true)
                .toolbarFolderTitle(getString(R.string.title_choose_folder))
                .toolbarImageTitle(getString(R.string.title_choose_photo))
                .toolbarArrowColor(Color.WHITE)
                .theme(R.style.AppTheme)
                .single()
                .showCamera(true)
                .start();
    }

    /**
     * Picker dialog with five choices. nType 2 shows the interest layout and saves field "4"; any
     * other nType shows the age layout and saves field "3". nSelected is the index of the row to
     * mark as checked, and -1 or a value above 4 marks none.
     */
    private void showSelectDialog(int nType, int nSelected)
    {
        DialogHelper.showDialog(mContext, R.layout.dialog_base, "SELECT_DIALOG", new DialogHelper.DialogListener() {
            // Field code for saveProfileField. It is set in onCreatedView before any row can be
            // tapped.
            private String mType = "";

            private void onItemSelected(int idx, Dialog dlg, View view)
            {
                // The row index itself is the stored value. Example: in the age dialog, tapping
                // the third row calls saveProfileField("3", "2").
                saveProfileField(mType, String.valueOf(idx));
                dlg.cancel();
            }

            @Override
            public void onCreatedView(Dialog dlg, String resData) {

                LinearLayout layoutFrame = (LinearLayout) dlg.findViewById(R.id.layout_frame);
                KeyboardUtil.setOutsideHideKeyboard(mContext, layoutFrame);

                FrameLayout layoutContents = (FrameLayout) dlg.findViewById(R.id.layout_contents);
                int nViewID = 0;

                // Set before the switch so the default branch keeps "3"; only case 2 changes it to
                // "4".
                mType = "3";
                switch (nType)
                {
                    default: nViewID = R.layout.fragment_join_2; break;
                    case 2:
                        nViewID = R.layout.fragment_join_3;
                        mType = "4";
                        break;
                }

                LayoutInflater inflater = LayoutInflater.from(mContext);
                View v = inflater.inflate(nViewID, null);
                layoutContents.addView(v);

                int[] frames = new int[] {
                        R.id.layout_item_0, R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3, R.id.layout_item_4
                };

                int[] checks = new int[] {
                        R.id.layout_check_0, R.id.layout_check_1, R.id.layout_check_2, R.id.layout_check_3, R.id.layout_check_4
                };

                // All five rows are made visible and clickable, and key copies i so each lambda
                // keeps its own index rather than the loop variable.
                for (int i = 0; i < frames.length; i++) {
                    if(nSelected == i)
                        layoutFrame.findViewById(checks[i]).setVisibility(View.VISIBLE);

                    v = layoutFrame.findViewById(frames[i]);
                    v.setVisibility(View.VISIBLE);
                    final int key = i;
                    // Here v is the row view, and it replaces the inflated layout that v held
                    // before; the lambda uses its own iv parameter.
                    v.setOnClickListener(iv -> onItemSelected(key, dlg, iv));
                }

                // There are no earlier steps inside this dialog, so the back button is hidden.
                v = layoutFrame.findViewById(R.id.btn_prev);
                v.setVisibility(View.GONE);

                Button btnCancel = (Button) layoutFrame.findViewById(R.id.btn_cancel);
                Button btnOK = (Button) layoutFrame.findViewById(R.id.btn_ok);

                // Picking a row saves at once, so no OK button is needed; Cancel is relabelled to
                // Close.
                btnOK.setVisibility(View.GONE);
                btnCancel.setText(getString(R.string.close));

                btnCancel.setOnClickListener(view -> {
                    dlg.cancel();
                });
            }

            @Override
            public void onDestroyedView(Dialog dlg, String resData) {
            }
        });
    }

    /**
     * Opens the voice recorder, showing an explanation dialog first when the record-audio
     * permission still needs to be requested.
     */
    private void checkRecordPermission()
    {
        // Despite its name, this flag is true when permission is lacking. On SDK 23 and below it
        // is true when checkSelfPermission is not PERMISSION_GRANTED. On newer SDKs it is true
        // when PermissionUtil.checkPermissions returns a non-empty array.
        boolean hasPermission = (Build.VERSION.SDK_INT > 23) ?
                PermissionUtil.checkPermissions(mContext, Manifest.permission.RECORD_AUDIO).length > 0 :
                (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED);

        if(hasPermission) {
            DialogHelper.showDialog(ProfileActivity.this, R.layout.dialog_center_base, "PERMISSION_CHECK", new DialogHelper.DialogListener() {
                @Override
                public void onCreatedView(Dialog dlg, String resData) {

                    // Not cancelable, so the only way out is OK, and OK leads to onDestroyedView
                    // where the permission request is made.
                    dlg.setCancelable(false);

                    LinearLayout rootFrame = (LinearLayout) dlg.findViewById(R.id.layout_root);
                    FrameLayout layoutContents = (FrameLayout) dlg.findViewById(R.id.layout_contents);

                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    View v = inflater.inflate(R.layout.layout_dialog_permission_2, null);
                    layoutContents.addView(v);

                    Button btnOK = (Button) rootFrame.findViewById(R.id.btn_ok);
                    Button btnCancel = (Button) rootFrame.findViewById(R.id.btn_cancel);

                    btnCancel.setVisibility(View.GONE);
                    btnOK.setOnClickListener(view -> {
                        dlg.cancel();
                    });
                }

                @Override
                public void onDestroyedView(Dialog dlg, String resData) {
                    // Opens the recorder at once only if grantPermissions returns true; otherwise
                    // the grant arrives later through OnPermissionGrant, which runs this check
                    // again.
                    if (PermissionUtil.grantPermissions(mContext, Manifest.permission.RECORD_AUDIO)) {
                        openVoiceRecorder(mVid, mTempKey);
                    }
                }
            });

            // Returns early so the recorder does not open before the permission is settled.
            return;
        }

        openVoiceRecorder(mVid, mTempKey);
    }

    /**
     * Sends one profile field to the server. fieldType chooses which argument carries the value:
     * "1" language, "2" nationality, "3" age, "4" interest. The other three arguments go as empty
     * strings, and an unknown type sends all four empty.
     */
    private void saveProfileField(String fieldType, String selected)
    {
        LoadingDialog.show(mContext, true, 1000);

        String nat = "";
        String lang = "";
        String age = "";
        String inter = "";
        switch(fieldType)
        {
            case "1": lang = selected; break;
            case "2": nat = selected; break;
            case "3": age = selected; break;
            case "4": inter = selected; break;
        }

        ServiceFactory.call().setProfile(Keys.getAKey(mContext), nat, lang, age, inter).enqueue(new ResponseCallback<UserProfile>() {
            @Override
            public void onResponse(boolean bResult, Call call, Response resObj, String errMSG) {
                super.onResponse(bResult, call, resObj, errMSG);

                LoadingDialog.show(mContext, false);

                // On success the returned profile is bound at once, without a second fetch. On
                // failure the screen closes after the toast.
                if(bResult) {
                    UserProfile profile = (UserProfile) resObj.body();
                    bindProfile(profile);

                    // Tells the caller that the profile changed.
                    mContext.setResult(11);
                }
                else{
                    ToastHelper.show(mContext, getString(R.string.error_profile_get));
                    ProfileActivity.this.finish();
                }
            }
        });
    }

    private void openVoiceRecorder(String vid, String tempKey)
    {
        // The callback fetches and rebinds the profile, so the voice icon and mVid pick up the new
        // recording.
        new VoiceRecorder(mContext).open(vid, tempKey, new VoiceRecorder.OnOkListener() {
            @Override
            public void OnOK() {
                loadProfile();
            }
        });
    }

    /**
     * Compresses the cropped cover to JPEG at quality 90, uploads it under mTempKey, then tells
     * the server to use that key as the cover. Empty input or failed compression stops early,
     * hides the loading dialog and shows a save error.
     */
    private void uploadCoverImage(Bitmap bitmap)
    {
        if(bitmap == null || bitmap.getWidth() <= 0){
            LoadingDialog.show(mContext, false);
            ToastHelper.show(mContext, getString(R.string.error_save_failed));
            return;
        }

        byte[] pArrImage = BitmapUtils.getByteImage(bitmap, Bitmap.CompressFormat.JPEG, 90);
        if(pArrImage.length < 1){
            LoadingDialog.show(mContext, false);
            ToastHelper.show(mContext, getString(R.string.error_save_failed));
            return;
        }

        // The upload callback may arrive off the main thread, so the follow-up server call and the
        // error toast are moved onto the UI thread with runOnUiThread.
        new ImageUploader(this).PUT_PROFILE_COVER(mTempKey, pArrImage, new BaseResponseCallback() {
            @Override
            public void onResponse(boolean bResult, String resData, String errMSG) {
                if(bResult){
                    // The result is set as soon as the file upload succeeds, before the server
                    // update confirms it.
                    ProfileActivity.this.setResult(11);
                    ProfileActivity.this.runOnUiThread(() -> updateServerImage());
                }
                else{
                    LoadingDialog.show(mContext, false);
                    ProfileActivity.this.runOnUiThread(() -> showUploadError(errMSG));
                }
            }

            private void updateServerImage()
            {
                // Second step: registers the uploaded key as the cover. Success reloads the
                // profile, which also hides the loading dialog; failure closes the screen.
                ServiceFactory.call().updateCoverImage(Keys.getAKey(mContext), mTempKey).enqueue(new BaseResponseCallback(){
                    @Override
                    public void onResponse(boolean bResult, String resData, String errMSG) {
                        if(bResult){
                            loadProfile();
                        }
                        else{
                            LoadingDialog.show(mContext, false);
                            ToastHelper.show(mContext, errMSG);
                            ProfileActivity.this.finish();
                        }
                    }
                });
            }

            private void showUploadError(String errMSG)
            {
                // Turns the server's error string into a user-facing message through
                // ErrorMessages.
                ToastHelper.show(mContext, ErrorMessages.get(mContext, errMSG));
            }
        });
    }

    /**
     * Same two-step flow as uploadCoverImage, but uses PUT_PROFILE and updateProfileImageV2, so
     * the same temp key ends up as the profile photo.
     */
    private void uploadProfileImage(Bitmap bitmap)
    {
        if(bitmap == null || bitmap.getWidth() <= 0){
            LoadingDialog.show(mContext, false);
            ToastHelper.show(mContext, getString(R.string.error_save_failed));
            return;
        }

        byte[] pArrImage = BitmapUtils.getByteImage(bitmap, Bitmap.CompressFormat.JPEG, 90);
        if(pArrImage.length < 1){
            LoadingDialog.show(mContext, false);
            ToastHelper.show(mContext, getString(R.string.error_save_failed));
            return;
        }

        new ImageUploader(this).PUT_PROFILE(mTempKey, pArrImage, new BaseResponseCallback() {
            @Override
            public void onResponse(boolean bResult, String resData, String errMSG) {
                if(bResult){
                    ProfileActivity.this.setResult(11);
                    ProfileActivity.this.runOnUiThread(() -> updateServerImage());
                }
                else{
                    LoadingDialog.show(mContext, false);
                    ProfileActivity.this.runOnUiThread(() -> showUploadError(errMSG));
                }
            }

            private void updateServerImage()
            {
                ServiceFactory.call().updateProfileImageV2(Keys.getAKey(mContext), mTempKey).enqueue(new BaseResponseCallback(){
                    @Override
                    public void onResponse(boolean bResult, String resData, String errMSG) {
                        if(bResult){
                            loadProfile();
                        }
                        else{
                            LoadingDialog.show(mContext, false);
                            ToastHelper.show(mContext, errMSG);
                            ProfileActivity.this.finish();
                        }
                    }
                });
            }

            private void showUploadError(String errMSG)
            {
                ToastHelper.show(mContext, ErrorMessages.get(mContext, errMSG));
            }
        });
    }

    /**
     * Runs once, deferred from onCreate. It sets up ads and static text, wires the listeners that
     * do not depend on profile data, and starts the first profile load.
     */
    private void initLayout(Bundle savedIntanceState)
    {
        initAds();

        tv_uid.setText(getString(R.string.title_uid) + " : " + Keys.getUID(this));

        // Listeners that need profile values are attached later, in bindProfile.
        btn_close.setOnClickListener(v -> onCloseClick(v));
        btn_edit_photo.setOnClickListener(v -> onEditPhotoClick(v));
        btn_edit_cover.setOnClickListener(v -> chooseCoverImage(v));
        iv_profile.setOnClickListener(v -> openProfileViewer(v));
        btn_edit_nick.setOnClickListener(v -> editNickname(v));

        loadProfile();
    }

    private void checkCoverCoconutUse()
    {
        // The lambda runs only if CoconutChecker approves, and it marks the pick as a cover before
        // the picker opens.
        CoconutChecker.checkUse(mContext, R.string.msg_cover_coconut_use, 1, () -> startCoverPick() );
    }

    /**
     * Nickname dialog that is prefilled with the cached nickname. OK checks the input, asks for
     * confirmation, then sends the change.
     */
    private void showNicknameDialog()
    {
        DialogHelper.showDialog(ProfileActivity.this, R.layout.dialog_base, "CHANGE_NICK", new DialogHelper.DialogListener() {
            @Override
            public void onCreatedView(Dialog dlg, String resData) {

                LinearLayout layoutFrame = (LinearLayout) dlg.findViewById(R.id.layout_frame);
                KeyboardUtil.setOutsideHideKeyboard(mContext, layoutFrame);

                LinearLayout rootFrame = (LinearLayout) dlg.findViewById(R.id.layout_root);
                FrameLayout layoutContents = (FrameLayout) dlg.findViewById(R.id.layout_contents);

                LayoutInflater inflater = LayoutInflater.from(mContext);
                View v = inflater.inflate(R.layout.layout_dialog_nickname, null);
                layoutContents.addView(v);

                Button btnOK = (Button) rootFrame.findViewById(R.id.btn_ok);
                Button btnCancel = (Button) rootFrame.findViewById(R.id.btn_cancel);

                EditText ed_nick = (EditText) rootFrame.findViewById(R.id.ed_nick);

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Opens the keyboard as the dialog appears, so the user can type straight away.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);  // Always show regardless of the state




                // Prefilled from the value that bindProfile last cached, so it matches the last
                // profile fetched.
                String savedNick = PreferenceUtil.readString(mContext, "SETTING_NICK");
                if(StringUtils.isNotEmpty(savedNick))
                    ed_nick.setText(savedNick);

                ed_nick.setOnEditorActionListener((textView, i, keyEvent) -> {
                    KeyboardUtil.hideSoftKeyboard(mContext, ed_nick);
                    return true;
                });

                btnOK.setOnClickListener(view -> {
                    String nick = ed_nick.getText().toString().trim();
                    // Length is checked after trimming. Example: " a " becomes "a", length 1,
                    // which is rejected and the toast shows the minimum of 2.
                    if(StringUtils.isEmpty(nick)
                    || nick.length() < 2){
                        ToastHelper.show(mContext, String.format(getString(R.string.error_nick_short), 2));
                        return;
                    }

                    MessageBox.open(mContext, String.format(getString(R.string.msg_set_nickname), nick), new MessageBox.YesNoListener() {
                        @Override
                        public void OnNo() {
                        }

                        @Override
                        public void OnYes() {
                            // Guards against sending twice while a request is pending; the flag is
                            // cleared when the response arrives, whether it succeeded or failed.
                            if(bIsRunning) return;

                            bIsRunning = true;
                            LoadingDialog.show(mContext, true, 0);
                            ServiceFactory.call().changeNick(Keys.getAKey(mContext), nick).enqueue(new BaseResponseCallback(mContext, true) {
                                @Override
                                public void onResponse(boolean bResult, String resData, String errMSG) {
                                    LoadingDialog.show(mContext, false);
                                    bIsRunning = false;

                                    if (bResult) {
                                        // Uses the nickname returned by the server, not the typed
                                        // one, for the label and the cache.
                                        String nick = JsonUtil.read(resData, "nick");

                                        tv_nick.setText(nick);
                                        PreferenceUtil.write(mContext, "SETTING_NICK", nick);
                                        ProfileActivity.this.setResult(11);
                                        // The dialog closes only on success; on failure it stays
                                        // open so the user can try again.
                                        dlg.cancel();
                                    }
                                }
                            });
                        }
                    });


                });

                btnCancel.setOnClickListener(view -> {
                    KeyboardUtil.hideSoftKeyboard(mContext, ed_nick);
                    dlg.cancel();
                });
            }

            @Override
            public void onDestroyedView(Dialog dlg, String resData) {
            }
        });
    }

    private void checkNicknameCoconutUse()
    {
        // Same gate as the cover pick, with its own message and number; approval opens the
        // nickname dialog.
        CoconutChecker.checkUse(mContext, R.string.msg_nickname_coconut_use, 20, () -> openNicknameDialog() );
    }

    /**
     * Launches with request code 1000 and CLEAR_TOP. It sets no "type" extra, so onCreate starts
     * with mIsTypeProfileCover false. The fade transition is skipped when the low-system setting
     * is on.
     */
    public static void open(final Activity activity)
    {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Fetches the full profile with the account key. This is the shared refresh step after most
     * edits, and it hides any loading dialog left open by them.
     */
    private void loadProfile()
    {

        ServiceFactory.call().getProfile(Keys.getAKey(mContext)).enqueue(new ResponseCallback<UserProfile>() {
            @Override
            public void onResponse(boolean bResult, Call call, Response resObj, String errMSG) {
                super.onResponse(bResult, call, resObj, errMSG);

                LoadingDialog.show(mContext, false);
                if(bResult){
                    UserProfile profile = (UserProfile) resObj.body();
                    bindProfile(profile);

                    // The first successful load reveals the content area, which starts INVISIBLE.
                    if(layout_contents.getVisibility() != View.VISIBLE) {
                        layout_contents.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    ToastHelper.show(mContext, getString(R.string.error_profile_get));
                    // Any failed fetch closes the screen, including a refresh after an edit.
                    ProfileActivity.this.finish();
                }
            }
        });
    }

    /**
     * Prepares the rewarded-video instance and, unless ads were removed, a large banner inside
     * layout_contents keyed by this class's simple name.
     */
    private void initAds()
    {
        MobileAds.initialize(this);
        mAd = MobileAds.getRewardedVideoAdInstance(this);

        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        if(!mAdRemoval) {
            mADBanner = AdSwitcher.initBanner(this, getClass().getSimpleName(), AdSwitcher.BannerSizeType.LARGE, (ViewGroup) layout_contents);
        }
        String adUnitId = AdBase.getKeyReward(this, getClass().getSimpleName())[0];
    }

    /**
     * Copies a fetched profile into the views, the preference cache and the fields used by later
     * actions. It also re-attaches the profile-dependent listeners, so they always capture the
     * latest UserProfile.
     */
    private void bindProfile(final UserProfile profile)
    {
        // A cover is loaded only when the cover id is non-empty and differs from the fixed
        // all-zero string; otherwise the cover and the white pill backgrounds are cleared.
        if(!StringUtils.isEmpty(profile.getCover()) && !profile.getCover().equals("000000000000000000000000")) {
            String coverUrl = profile.getProfileCoverImageUri();
            RequestOptions options = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL);
            // Skipped while the activity is finishing, because the Glide request is tied to this
            // activity.
            if (!mContext.isFinishing())
                mRequestManager.load(coverUrl).apply(options).transition(new DrawableTransitionOptions().crossFade(300)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        iv_cover.setImageResource(0);
                        btn_edit_nick.setBackgroundResource(0);
                        tv_uid.setBackgroundResource(0);
                        // Returning false lets Glide finish its own failure handling on the target
                        // after the views are reset.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(iv_cover);

            // Set right after the load starts, because the load is asynchronous; if it fails
            // later, onLoadFailed removes these backgrounds again.
            btn_edit_nick.setBackgroundResource(R.drawable.shape_round_white_fill_color);
            tv_uid.setBackgroundResource(R.drawable.shape_round_white_fill_color);

        }
        else{
            iv_cover.setImageResource(0);
            btn_edit_nick.setBackgroundResource(0);
            tv_uid.setBackgroundResource(0);
        }

        // 10dp on the sides and 3dp at the bottom. The nickname button gets no top padding, while
        // the uid label is padded at both top and bottom.
        int lrPadding = DisplayUtils.DPToPixel(mContext, 10);
        int bPadding = DisplayUtils.DPToPixel(mContext, 3);

        btn_edit_nick.setPadding(lrPadding, 0, lrPadding, bPadding);

        tv_uid.setPadding(lrPadding, bPadding, lrPadding, bPadding);

        tv_interest_count.setText(String.valueOf(profile.getKws_count()));
        iv_flag.setImageResource(LocaleUtils.getFlag(mContext, profile.getCountry()));
        // Gender and age are used directly as array indexes, so the server must send values inside
        // the bounds of RES_GENDER and RES_AGE, or this line throws.
        iv_gender.setImageResource(ProfileResources.RES_GENDER[profile.getGender()]);
        iv_age.setImageResource(ProfileResources.RES_AGE[profile.getAge()]);
        // toUpperCase needs a non-null language.
        tv_lang.setText(profile.getLang().toUpperCase());

        tv_nick.setText(profile.getNick());
        mOldRID = profile.getPic();

        ProfileImageLoader.profileThumnail(mRequestManager, profile.getProfileImageUri(), iv_profile);

        // Caches the profile in preferences, under the same keys that other code here reads, such
        // as SETTING_NICK in the nickname dialog.
        PreferenceUtil.write(mContext, "SETTING_COUNTRY", profile.getCountry());
        PreferenceUtil.write(mContext, "SETTING_LANGUAGE", profile.getLang());
        PreferenceUtil.write(mContext, "SETTING_PROFILE_IMG", profile.getPic());
        PreferenceUtil.write(mContext, "SETTING_NICK", profile.getNick());
        PreferenceUtil.write(mContext, "SETTING_COUNTRY_CHANGED", profile.isChanged());

        PreferenceUtil.write(mContext, "SETTING_AGE", profile.getAge());
        PreferenceUtil.write(mContext, "SETTING_INTEREST", profile.getInter());

        PreferenceUtil.write(mContext, "HAT_NO", profile.getHat());
        PreferenceUtil.write(mContext, "VIP_NO", profile.getVIP());
        PreferenceUtil.write(mContext, "SETTING_BG", profile.getBg());
        PreferenceUtil.write(mContext, "S_BIRD_COUNT", profile.getS_bird());
        PreferenceUtil.write(mContext, "SETTING_STAMP_MAX", profile.getStamp_max());

        // Re-registered on every bind, so the country check sees the newest isChanged value.
        iv_flag.setOnClickListener(v -> onCountryClick(profile, v));
        iv_lang.setOnClickListener(v -> onLanguageClick(v));
        iv_gender.setOnClickListener(v -> onGenderClick(v));
        iv_age.setOnClickListener(v -> onAgeClick(profile, v));
        layout_interest.setOnClickListener(v -> openInterest(v));

        int nLikeCount = profile.getLikes();
        tv_like_count.setText(String.valueOf(nLikeCount));

        int nStampCount = profile.getStamp();
        tv_stamp_count.setText(String.valueOf(nStampCount));

        layout_like.setOnClickListener(v -> openLikesHistory(v));
        layout_stamp.setOnClickListener(v -> openStampHistory(v));

        // The voice icon is "on" only for a non-empty voice id that differs from the same all-zero
        // string used for the cover.
        iv_voice.setImageResource(!StringUtils.isEmpty(profile.getVid()) && !profile.getVid().equals("000000000000000000000000") ?
                R.drawable.img_voice : R.drawable.img_voice_off);

        setPermissionCloseMesssage(getString(R.string.close));
        iv_voice.setOnClickListener(v -> onVoiceClick(v));

        // Stored last. Until the first bind both stay null, and uploads and the recorder read
        // them.
        mTempKey = profile.getTempkey();
        mVid = profile.getVid();
    }

    /**
     * The flag must be set before the picker opens, because onActivityResult and the saved state
     * both read it to choose the cover path.
     */
    private void startCoverPick()
    {
        mIsTypeProfileCover = true;
        openImagePicker();
    }

    private void openNicknameDialog()
    {
        showNicknameDialog();
    }

    private void onCloseClick(View v)
    {
        // Routes the close button through onBackPressed, so it follows the same snackbar rule.
        onBackPressed();
    }

    /**
     * Photo menu. Entry 0 opens the picker in profile-photo mode with no coconut check. Entry 1
     * resets the photo to the default.
     */
    private void onEditPhotoClick(View v)
    {
        String[] menu = { getString(R.string.upload_profile), getString(R.string.default_profile) };
        int[] res = { R.mipmap.icon_bg_register, R.mipmap.icon_bg_reset };
        SnackbarMenus.showSelectMenu(mContext, menu, res, layout_root, new SnackbarMenus.MenuSelectListener() {
            @Override
            public void OnClose() {
            }

            @Override
            public void OnSelected(int pos) {
                switch(pos)
                {
                    case 0:
                        mIsTypeProfileCover = false;
                        openImagePicker();
                        break;
                    case 1:
                        LoadingDialog.show(mContext, true, 0);
                        ServiceFactory.call().updateProfileImageV2(Keys.getAKey(mContext), null).enqueue(new BaseResponseCallback(mContext, true) {
                            @Override
                            public void onResponse(boolean bResult, String resData, String errMSG) {
                                // The loading dialog is hidden before the result is checked, so a
                                // failure leaves no spinner and shows no toast here.
                                LoadingDialog.show(mContext, false);
                                if(bResult){
                                    loadProfile();
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    @Override
    public void OnPermissionDenied() {

    }

    /**
     * Called after a grant; running the check again now finds the permission present and opens the
     * recorder.
     */
    @Override
    public void OnPermissionGrant() {
        checkRecordPermission();
    }

    /**
     * Handles three kinds of return: picker results, then the base class, then results for request
     * code 1000 coming back from crop, the pickers and other screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Picker results are handled first and return early, so they never reach the request-code
        // switch below.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image image = ImagePicker.getFirstImageOrNull(data);
            if (image != null) {

                // it will delete the temp files for profile
                File file = new File(FileUtil.getImagesPath(mContext), mIsTypeProfileCover ? "profile_cover" : "profile_temp");
                // Uses the name for the current mode, so only the matching temp file is removed
                // before cropping.
                if(file.exists())
                    file.delete();

                // Crop mode 4 is used for the cover and 0 for the photo; the crop result comes
                // back here under request code 1000.
                CropActivity.open(mContext, image.getPath(), mIsTypeProfileCover ? 4 : 0);
            }
            else{
                LoadingDialog.show(mContext, false);
                ToastHelper.show(mContext, getResources().getString(R.string.error_load_failed));
            }
            return;
        }

        LoadingDialog.show(mContext, false);
        super.onActivityResult(requestCode, resultCode, data);

        // Shows the root again, because onPause may have faded it out while the other screen was
        // in front.
        layout_root.setVisibility(View.VISIBLE);
        switch (requestCode){
            case 1000:

                switch (resultCode){
                    // Result 51 opens the picker again with the current mIsTypeProfileCover.
                    case 51: openImagePicker(); break;
                    case 15:
                        // Expects a non-null Intent holding the cropped file path in the "data"
                        // extra.
                        String path = data.getStringExtra("data");
                        if(StringUtils.isEmpty(path)){
                            ToastHelper.show(mContext, getString(R.string.error_save_failed));
                            return;
                        }

                        LoadingDialog.show(mContext, true);

                        // Caps the decode at 500 px for a cover and 250 px for a photo. It skips
                        // the disk cache, so each pick decodes the file again.
                        RequestOptions options = new RequestOptions()
                                .override(mIsTypeProfileCover ? 500 : 250)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        if (!mContext.isFinishing()){
                            mRequestManager.asBitmap().load(path).apply(options).listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    LoadingDialog.show(mContext, false);
                                    ToastHelper.show(mContext, getString(R.string.error_save_failed));
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // Chooses the upload from the saved mode; the upload methods
                                    // handle the loading dialog from this point on.
                                    if(mIsTypeProfileCover)
                                        uploadCoverImage(resource);
                                    else
                                        uploadProfileImage(resource);
                                    return false;
                                }
                            }).submit();
                        }

                        // Set right away, without waiting for the upload to finish.
                        mContext.setResult(11);
                        break;
                    case 52:
                        loadProfile();
                        break;
                    case 11:
                        loadProfile();
                        break;
                    case 24:
                        // Result 24 returns a field code under "type" and a value under "data",
                        // both of which go straight to saveProfileField.
                        String value = data.getStringExtra("data");
                        String type = data.getStringExtra("type");
                        saveProfileField(type, value);
                        break;
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The screen finishes only when SnackbarMenus.closeSnackBar returns true; otherwise this
        // press is consumed by the snackbar.
        if(SnackbarMenus.closeSnackBar()){
            ProfileActivity.this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Binds the views with setup() right after setContentView, then shows loading until the
        // first profile fetch finishes.
        LayoutUtils.setStatusBarTranslucent(this, true);

        this.mContext = this;
        this.mRequestManager = Glide.with(this);

        setContentView(R.layout.activity_profile);
        setup(this, true, false);

        LoadingDialog.show(mContext, true);

        // Restores the cover/photo mode after recreation; on a fresh start it comes from the
        // "type" extra, which defaults to false.
        mIsTypeProfileCover = savedInstanceState == null ? getIntent().getBooleanExtra("type", false) : savedInstanceState.getBoolean("type", false);

        // A 1 ms timer observed on the main thread, so initLayout runs in a later main-thread pass
        // instead of inside onCreate.
        Completable.timer(1, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {
                initLayout(savedInstanceState);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops pending Glide loads before the activity is torn down.
        if(mRequestManager != null) {
            mRequestManager.pauseAllRequests();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mADBanner != null)
            mADBanner.pause();

        // Fades the root out when leaving and hides it when the fade ends; onResume cancels this
        // animation if the user comes back first.
        if(layout_root != null
        && layout_root.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(layout_root).alpha(0).withEndAction(() -> hideRootLayout()).start();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Cancels a fade that may still be running and restores full opacity, so the root is not
        // left half-transparent.
        if (layout_root != null)
        {
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if(layout_root != null
        && layout_root.getVisibility() != View.VISIBLE)
        {
            layout_root.setVisibility(View.VISIBLE);
        }

        // mADBanner is null when ads are removed, hence the check.
        if (mADBanner != null)
            mADBanner.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads, so a crop result that arrives after
        // recreation still goes to the right upload.
        outState.putBoolean("type", mIsTypeProfileCover);
    }
}
