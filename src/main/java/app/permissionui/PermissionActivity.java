/*
 * Base activity that reacts to the result of a runtime permission request made through
 * PermissionUtil. When all requested permissions come back granted, it calls OnPermissionGrant. On
 * the first denied one, it shows a non-cancelable dialog that either retries the request or, when
 * the system will no longer ask, sends the user to the app's settings screen. Subclasses override
 * the two hooks and must call setup first, because the dialogs, the retries and the settings
 * launch all use the context stored there.
 */
package app.permissionui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalnolin.sdk.annontation.CustomAnnontation;

import com.dalnolin.postcard.R;
import app.permission.PermissionUtil;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Request code for the app-settings screen; its result comes back through onActivityResult.
     */
    private static final int PERMISSION_CHECK = 9001;
    /**
     * Must be an Activity: it is cast to Activity for the settings launch, and PermissionUtil
     * casts it when a request is retried.
     */
    private Context mMainContext;
    private String mCloseMsg;
    private Class<?> mMainClass;
    private boolean mDebug;

    // 상속 받는 클래스에서 오버라이딩
    public void OnPermissionDenied() {
    }

    // 상속 받는 클래스에서 오버라이딩
    public void OnPermissionGrant() {
    }

    protected void setup(Context context, boolean useAnnotation, boolean debug) {
        mDebug = debug;
        // setPermissionCloseMesssage only takes effect if it is called after setup, because this
        // line overwrites the close label.
        mCloseMsg = getString(R.string.app_exit);
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {

        }
        if(useAnnotation)
            new CustomAnnontation(context, context, null);
        mMainClass = context.getClass();
        mMainContext = context;
    }

    // 뷰페이저에서 i번째 위치의 프래그먼트
    protected Fragment getPagerFragment(ViewPager pager, int i) {
        // FragmentPagerAdapter tags the fragments it adds as android:switcher:<pager
        // id>:<position>, so this returns null for a page that has not been created yet.
        return getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are not read, so any return from the settings screen started with
        // PERMISSION_CHECK calls OnPermissionGrant.
        switch(requestCode) {
            case PERMISSION_CHECK:
                OnPermissionGrant();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any request code other than PermissionUtil.PERMISSION_REQUEST are ignored
        // here.
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST: {
                // 허용되지 않은 권한이 하나라도 있다면
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 다시 묻지 않기를 클릭하지 않았음
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            // 거부 눌렀을 경우
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                final AlertDialog dialog = new AlertDialog.Builder(mMainContext).create();
                                // Not cancelable, so neither back nor an outside tap can dismiss
                                // it; the user must pick close, which calls OnPermissionDenied, or
                                // retry.
                                dialog.setCancelable(false);
                                dialog.setMessage(getString(R.string.permission1));
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mCloseMsg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        OnPermissionDenied();
                                    }
                                });
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                        getString(R.string.reset_permissions), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Passes the full permissions array again, and
                                                // grantPermissions narrows it to the ones still
                                                // missing before it requests them.
                                                PermissionUtil.grantPermissions(mMainContext, permissions);
                                            }
                                        });
                                dialog.show();
                            } else
                                PermissionUtil.grantPermissions(mMainContext, permissions);
                        } else { // "다시 묻지 않음"
                            final AlertDialog dialog = new AlertDialog.Builder(mMainContext).create();
                            dialog.setCancelable(false);
                            dialog.setMessage(getString(R.string.permission1) + "\n\n"
                                    + getString(R.string.permission2));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mCloseMsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OnPermissionDenied();
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.setting_move),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The package: URI opens this app's own details page,
                                            // where permissions can be switched on by hand.
                                            intent.setData(Uri.parse("package:" + mMainContext.getPackageName()));
                                            ((Activity) mMainContext).startActivityForResult(intent, PERMISSION_CHECK);
                                        }
                                    });
                            dialog.show();
                        }
                        return;
                    }
                }

                // Reached only when every entry in grantResults is PERMISSION_GRANTED.
                OnPermissionGrant();
            }
        }
    }

    public void setPermissionCloseMesssage(String msg) {
        mCloseMsg = msg;
    }

}
