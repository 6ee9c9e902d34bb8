/*
 * Shows the installed version and, only when AppConstants.AppVersion.hasUpdate reports one, the
 * newer version name and an update button. Tapping update hands off to AppStoreLauncher; the close
 * button and the back key both finish with a fade. open starts the screen with request code 1000,
 * and onCreate must set the layout and call setup before updateVersionUi touches the annotated
 * view fields.
 */
package com.dalnolin.postcard._main.setting.version;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.permissionui.PermissionActivity;
import app.util.AppStoreLauncher;
import app.util.LayoutUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.application.AppConstants;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class VersionActivity extends PermissionActivity {

    Activity mContext;
    @CustomAnnontationInterface.FindView
    View btn_close;

    @CustomAnnontationInterface.FindView
    View layout_new_version;

    @CustomAnnontationInterface.FindView
    TextView tv_version_now;

    @CustomAnnontationInterface.FindView
    TextView tv_version_new;

    @CustomAnnontationInterface.FindView
    View btn_update;

    /**
     * Wires both buttons, then sets a single visibility value that drives the update button and
     * the new-version layout together, so the two always show or hide as a pair.
     */
    private void updateVersionUi(){
        btn_close.setOnClickListener(v -> onCloseClick(v));
        btn_update.setOnClickListener(v -> onUpdateClick(v));

        //버전 정보
        tv_version_now.setText("2.75");

        // Stays GONE unless an update exists, so with no update the stale new-version text is
        // never shown.
        int visible = View.GONE;
        if (AppConstants.AppVersion.hasUpdate(mContext)){
            tv_version_new.setText(AppConstants.AppVersion.getName(mContext));
            visible = View.VISIBLE;
        }
        btn_update.setVisibility(visible);
        layout_new_version.setVisibility(visible);
    }

    private void onCloseClick(View v){
        onBackPressed();
    }

    private void onUpdateClick(View v){
        AppStoreLauncher.go(this);
    }

    /************************************************************************************/
    /* OPEN FUNCTION																	*/
    /************************************************************************************/
    public static void open(Activity activity){
        Intent intent = new Intent(activity, VersionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_version);
        setup(this, true, false);

        // mContext has to be set here, before updateVersionUi, because hasUpdate and getName
        // receive it.
        mContext = this;

        updateVersionUi();

    }
}
