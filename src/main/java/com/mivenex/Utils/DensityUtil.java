package com.mivenex.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * dp/px scaling, hex colour strings and the background drawables built from a "layer" node.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * "RRGGBB" (a leading '#' is allowed), always opaque.
     */
    public static int getRgb(String rgb) {
        return 0xFF000000 | parseHex(rgb);
    }

    /**
     * "AARRGGBB" (a leading '#' is allowed). Six digits carry no alpha and give an opaque colour.
     */
    public static int getArgb(String argb) {
        String s = argb.startsWith("#") ? argb.substring(1) : argb;
        return s.length() <= 6 ? 0xFF000000 | parseHex(s) : parseHex(s);
    }

    private static int parseHex(String hex) {
        return (int) Long.parseLong(hex.startsWith("#") ? hex.substring(1) : hex, 16);
    }

    /**
     * Layer node keys: mode ("oval", otherwise a rectangle), color (fill), radius (dp),
     * border.color, border.width (dp), press.color (fill while pressed, default color).
     */
    public static Drawable getLayer(TreeNode layer) {
        return makeLayer(layer, layer.get("color"));
    }

    public static Drawable getLayerPress(TreeNode layer) {
        return makeLayer(layer, layer.get("press.color", layer.get("color")));
    }

    /**
     * Pressed state shows getLayerPress, every other state getLayer.
     */
    public static Drawable getLayerStatus(TreeNode layer) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, getLayerPress(layer));
        sd.addState(new int[]{}, getLayer(layer));
        return sd;
    }

    private static Drawable makeLayer(TreeNode layer, String color) {
        Context context = MyApplication.getInstance();
        GradientDrawable gd = new GradientDrawable();

        gd.setShape(layer.get("mode").equals("oval") ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        if (!color.isEmpty())
            gd.setColor(getArgb(color));
        if (layer.has("radius"))
            gd.setCornerRadius(dip2px(context, layer.getFloat("radius")));
        if (!layer.get("border.color").isEmpty())
            gd.setStroke(dip2px(context, layer.getFloat("border.width")), getArgb(layer.get("border.color")));
        return gd;
    }

    /**
     * Height of the navigation bar: real display height minus the usable height.
     */
    public static int getBottomStatusHeight(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int height = dm.heightPixels;
        display.getRealMetrics(dm);
        return dm.heightPixels - height;
    }

    /**
     * "3.000" gives "3" and "1.500" gives "1.5"; text without a '.' is left alone.
     */
    public static String subZeroAndDot(String s) {
        if (s.indexOf('.') > 0) {
            s = s.replaceAll("0+$", "");
            s = s.replaceAll("\\.$", "");
        }
        return s;
    }
}
