package io.dcloud.common.core.permission;

import android.app.Activity;

/**
 * Stand-in for the uni-app permission helper: asks the Activity; the host later hands the answer
 * to the component's onRequestPermissionsResult.
 */
public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
