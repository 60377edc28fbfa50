package com.mivenex.Utils;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {

    /**
     * Asks for one permission with requestId. finishActivity is taken but not acted on: no
     * caller handles the refusal that would close the activity.
     */
    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
