package com.mivenex.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.export.UtilsVar;

import java.util.List;

/**
 * Measures screen and window areas of an Activity and stores them in static fields, both here and
 * in ConfigActivity and UtilsVar. It also checks whether the app's process is in the foreground.
 * initAppSize sets the ConfigActivity widths and heights, then saves width and height through
 * UtilsVar.save. getAreaApplication and getAreaView fill the static fields below, which keep the
 * values from their most recent call.
 */
public class Device {
    static final String TAG = "Device";
    public static int statusHeight = 0;         // 状態欄高さ
    public static int applicationHeight = 0;	// アプリ高さ
    public static int viewHeight = 0;		    // 画面高さ（有効エリア）

    // スクリーンサイズを取得
    public static Point getAreaScreen(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        final Point outP = new Point();
        display.getSize(outP);
        Log.d(TAG, "AreaScreen: width=" + outP.x + " height=" + outP.y);
        return outP;
    }
    public static void initAppSize(Activity act) {
        final Point outP2 = new Point();
        final Point outP = new Point();
        Display display = act.getWindowManager().getDefaultDisplay();
        // getRealSize includes system decorations while getSize below excludes them, so _aheight2
        // is the full display height and _bheight2 the app's usable height.
        display.getRealSize(outP);
        Log.d(TAG, "AreaScreen: width=" + outP.x + " height=" + outP.y);
        ConfigActivity._awidth = outP.x;
        ConfigActivity._width = outP.x;
        ConfigActivity._twidth = outP.x;
        ConfigActivity._bwidth = outP.x;
        ConfigActivity._aheight2 = outP.y;
        display.getSize(outP2);
        Log.d(TAG, "AreaScreen: width=" + outP2.x + " height=" + outP2.y);
        ConfigActivity._bheight2 = outP2.y;
        ConfigActivity._theight = (int)(UtilsField.mainTabHeight(act));
        // Usable height minus the tab height, e.g. 2160 usable and a 150 tab gives 1950.
        ConfigActivity._height2 = ConfigActivity._bheight2-ConfigActivity._theight;
        UtilsVar.setWidth(ConfigActivity._bwidth);
        UtilsVar.setHeight(ConfigActivity._aheight2);
        UtilsVar.save();
    }

    // アプリ領域を取得
    public static void getAreaApplication(Activity act) {
        // アプリ領域 - 状態領域高さ
        Rect outRect = new Rect();
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        // The top of the visible display frame is recorded as the status bar height; the frame's
        // height is what remains for the app.
        statusHeight = outRect.top;
        applicationHeight = outRect.height();
        Log.d(TAG, "AreaApplication: width=" + outRect.width() + " height=" + outRect.height()
                + " top=" + outRect.top + " bottom=" + outRect.bottom);
    }

    // コンテンツ領域を取得
    public static void getAreaView(Activity act) {
        //コンテンツ領域
        Rect outRect = new Rect();
        // Reads the drawing rect of the window's content view, the area below the status and title
        // bars.
        act.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect);
        viewHeight = outRect.height();
        Log.d(TAG, "AreaView: width=" + outRect.width() + " height=" + outRect.height());
    }


    // ビューのパディングを設定
    public static void  setPadding(View v, int left, int top, int right, int bottom)
    {
        v.setPadding(left, top, right, bottom);
        v.requestLayout ();
    }

    /**
     * APPが前端かバックエンドか はどうかを判断する
     *
     * @return true APPが前端ので
     */
    public static boolean isTopActivity(Activity act) {
        boolean isTop = false;
        ActivityManager activityManager = (ActivityManager) act
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // Only the entry whose process name equals the package name is checked. Any importance
        // other than background counts as foreground, and if no entry matches, the method returns
        // false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(act.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("lzh后台", appProcess.processName);
                    break;
                } else {
                    Log.i("lzh前台", appProcess.processName);
                    isTop = true;
                    break;
                }
            }
        }
        return isTop;
    }
}
