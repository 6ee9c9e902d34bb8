package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtil {
    /**
     * PermissionActivity.onRequestPermissionsResult handles only this request code.
     */
    public static final int PERMISSION_REQUEST = 101;


    /**
     * 주어진 권한 중 허용되지 않은 권한을 찾는다.
     *
     * @param context  Activity
     * @param permissions 필요한 권한 배열
     *
     * @return 없는 권한 배열 (마쉬멜로 아래 버전에서는 null)
     */
    public static String[] checkPermissions(Context context, String... permissions) {
        //안드로이드 마쉬멜로 버전 아래에서는 권한 체크 할 필요가 없음.
        if(Build.VERSION.SDK_INT < 23) return null;

        // 없는 권한을 추가할 배열 생성
        ArrayList<String> needPermissions = new ArrayList<String>();

        // Input order and duplicates are kept. On API 23+, the result is an empty array, never
        // null, when everything is granted.
        for(String permission : permissions) {
            // 권한 허용 여부를 확인한다.
            int permissionResult = ContextCompat.checkSelfPermission(context, permission);

            // 권한이 없을경우
            if(permissionResult != PackageManager.PERMISSION_GRANTED) {
                // 배열에 권한을 추가합니다.
                needPermissions.add(permission);
            }
        }

        return needPermissions.toArray(new String[needPermissions.size()]);
    }

    /**
     * true means nothing needs asking. false means a request was started, and the answer arrives
     * later in the activity's onRequestPermissionsResult. context must be an Activity.
     */
    public static boolean grantPermissions(Context context, String... permissions) {
        //안드로이드 마쉬멜로 버전 아래에서는 권한 체크 할 필요가 없음.
        if(Build.VERSION.SDK_INT < 23)
            return true;

        //필요한 권한들
        String [] checkPermissions =
                PermissionUtil.checkPermissions(context, permissions);

        //리스트가 없다면 아무 작업없이 넘어감.
        if(checkPermissions != null && checkPermissions.length > 0){
            //권한이 없는 권한들을 요청함.
            ActivityCompat.requestPermissions((Activity) context,
                    checkPermissions,
                    PermissionUtil.PERMISSION_REQUEST
            );

            return false;
        }

        return true;
    }
}
