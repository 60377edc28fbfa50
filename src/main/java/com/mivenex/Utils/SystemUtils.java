/*
 * Reads the display size in pixels from the context's resources, width first.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class SystemUtils {

    /**
     * [0] width, [1] height of the display in px.
     */
    public static int[] getSystemDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
