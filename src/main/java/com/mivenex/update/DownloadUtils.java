/*
 * Starts UpdataService from the activity returned by ConfigActivity.topActivity(), but only if
 * storage write permission is already granted. Otherwise it requests that permission and returns
 * without starting the service.
 */
package com.mivenex.update;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;

/**
 * 下载
 */

public class DownloadUtils {

    private static int REQUESTPERMISSION = 110;
    private static Intent updataService;

    public static void downPacket(Context context){
        updataService = new Intent(ConfigActivity.topActivity(), UpdataService.class);
        if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED ) {
            // Android passes request code 110 back to the activity's onRequestPermissionsResult
            // callback.
            ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTPERMISSION);
        }else {
            ConfigActivity.topActivity().startService(updataService);
        }

    }
}
