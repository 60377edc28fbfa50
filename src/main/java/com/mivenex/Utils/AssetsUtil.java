/*
 * Loads images from the app's assets and caches them in static maps, so repeated calls return the
 * same Bitmap or Drawable. Map marker images are sized from the widget.map.config.size settings,
 * converted from dp to pixels and scaled through scaleBitmap. Car icons and track markers are
 * picked by the vehicle color that UtilsField derives from a device node. Most methods ignore
 * their Context argument and use the application instance. clear drops the drawable and bitmap
 * caches but keeps the scaled map images.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class AssetsUtil {
    /**
     * Drawables keyed by asset name or "car_<color>". A cached instance is handed to every caller.
     */
    public static Map<String, Drawable> _draw = new TreeMap<>();
    /**
     * Unscaled bitmaps keyed by asset name. A failed decode stores null, which later lookups treat
     * as a miss, so the asset is retried.
     */
    public static Map<String, Bitmap> _bitmap = new TreeMap<>();
    /**
     * Scaled markers keyed "history", "map_<color>" or "trip_<name>". clear never empties this
     * map.
     */
    public static Map<String, Bitmap> _maps = new TreeMap<>();
    static final int map_sacl = 10;
    /**
     * Fallback marker width in dp, used when the configured size is zero.
     */
    static final int width_def = 20;

    public static void clear(){
        _draw.clear();
        _bitmap.clear();
    }

    /**
     * Returns the cached history marker if there is one. Otherwise it decodes the asset named by
     * widget.map.config.trip.image and scales it.
     */
    public static Bitmap getMapHistory(){
        Bitmap image = null;
        Context context = MyApplication.getInstance();

        String fileName = MyApplication.gsAppCfg().get("widget.map.config.trip.image");
        int width = MyApplication.gsAppCfg().getInt("widget.map.config.size.width");
        int height = MyApplication.gsAppCfg().getInt("widget.map.config.size.height");
        if (_maps.get("history") != null)
            return _maps.get("history");
        // The configured height only detects a missing size. Height is always derived from width
        // at 58:128, so 29 px wide gives 29*128/58 = 64 px tall.
        if (width == 0 || height == 0){
            width = DensityUtil.dip2px(context, width_def);
            height = width * 128 / 58;
        }else{
            width = DensityUtil.dip2px(context, width);
            height = width * 128 / 58;
        }

        AssetManager am = context.getResources().getAssets();
        // A missing asset is logged and image stays null. scaleBitmap then returns null and
        // nothing is cached, so the next call retries.
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }
        image = scaleBitmap(image, width, height);
        if (image != null)
            _maps.put("history", image);

        return image;
    }

    /**
     * Uses the same sizing as getMapHistory, but the asset and cache key come from the device's
     * vehicle color, giving one cached image per color.
     */
    public static Bitmap getMapTrack(TreeNode dev){
        Bitmap image = null;
        Context context = MyApplication.getInstance();

        String color = UtilsField.getVeclColor(dev);
        String fileName = MyApplication.gsAppCfg().get("widget.map.config.car."+color);
        int width = MyApplication.gsAppCfg().getInt("widget.map.config.size.width");
        int height = MyApplication.gsAppCfg().getInt("widget.map.config.size.height");
        // The prefix keeps color keys apart from the "history" and "trip_" keys in the shared map.
        color = "map_" + color;
        if (_maps.get(color) != null)
            return _maps.get(color);

        if (width == 0 || height == 0){
            width = DensityUtil.dip2px(context, width_def);
            height = width * 128 / 58;
        }else{
            width = DensityUtil.dip2px(context, width);
            height = width * 128 / 58;
        }

        AssetManager am = context.getResources().getAssets();
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }
        image = scaleBitmap(image, width, height);
        if (image != null)
            _maps.put(color, image);

        return image;
    }

    /**
     * Builds a square marker cached as "trip_<img>" from the asset at
     * widget.map.config.trip.<img>.
     */
    public static Bitmap getMapTrip(String img){
        Bitmap image = null;
        Context context = MyApplication.getInstance();

        String fileName = MyApplication.gsAppCfg().get("widget.map.config.trip."+img);
        int width = MyApplication.gsAppCfg().getInt("widget.map.config.size.width");
        int height = width;
        String s = "trip_" + img;
        if (_maps.get(s) != null)
            return _maps.get(s);
        if (width == 0){
            width = DensityUtil.dip2px(context, width_def);
            height = width;
        }else{
            // A configured width is converted to px and enlarged by 1.5, truncated to int, so 25
            // px becomes 37x37. The fallback width is not enlarged.
            width = DensityUtil.dip2px(context, width);
            width *= 1.5F;
            height = width;
        }

        AssetManager am = context.getResources().getAssets();
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }
        image = scaleBitmap(image, width, height);
        if (image != null)
            _maps.put(s, image);

        return image;
    }


    /**
     * Returns an unscaled car icon per vehicle color, cached as "car_<color>". A failed decode
     * returns null and caches nothing.
     */
    public static Drawable getIconCar(TreeNode dev){
        Bitmap image = null;
        Drawable draw=null;
        Context context = MyApplication.getInstance();

        String color = UtilsField.getVeclColor(dev);
        String fileName = MyApplication.gsAppCfg().get("widget.root.caricon."+color);
        color = "car_" + color;
        if (_draw.get(color) != null)
            return _draw.get(color);

        AssetManager am = context.getResources().getAssets();
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }
        if (image != null){
            draw = new BitmapDrawable(image);
        }
        if (draw != null)
            _draw.put(color, draw);

        return draw;
    }

    /**
     * Returns an open stream only when available() reports bytes, and the caller must close it.
     * Empty or unreadable assets give null.
     */
    public static InputStream getFile(Context context, String fileName){
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            int read = is.available();
            if (read > 0) return is;
            is.close();
        } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }
        return null;
    }

    public static Bitmap getImageFromAssetsFile(Context context, String fileName){
        // An empty name maps to the transparent placeholder.
        if (fileName.isEmpty())
            fileName = "images/transparent.png";

        Bitmap image = _bitmap.get(fileName);
        Context mainContext = MyApplication.getInstance();

        if (image != null)  return image;

        AssetManager am = mainContext.getResources().getAssets();
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }

        // The unscaled bitmap is cached by name and shared, so recycling it would affect every
        // later caller.
        _bitmap.put(fileName, image);
        return image;
    }

    /**
     * Decodes without caching or scaling, so each call gives a fresh bitmap owned by the caller.
     */
    public static Bitmap getImageOriFromAssetsFile(Context context, String fileName){
        Bitmap image = null;
        Context mainContext = MyApplication.getInstance();

        AssetManager am = mainContext.getResources().getAssets();
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }

        return image;
    }

    /**
     * Decodes and scales to exactly width by height without caching. It returns null when the
     * asset can't be read.
     */
    public static Bitmap getImageFromAssets(Context context, String fileName, int width, int height){
        Bitmap image = null;
        MyApplication mainContext = MyApplication.getInstance();

        AssetManager am = mainContext.getResources().getAssets();
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }

        return scaleBitmap(image, width, height);
    }

    /**
     * A non-empty value under the empty key is used as an asset name. Otherwise a node with
     * layer.mode builds a layered drawable from its "layer" child, and anything else gives null.
     */
    public static Drawable getImageDrawableFromAssetsFile(Context context, TreeNode node){
        MyApplication mainContext = MyApplication.getInstance();

        if (!node.get("").isEmpty())
            return getImageDrawableFromAssetsFile(mainContext, node.get(""));
        else if (!node.get("layer.mode").isEmpty())
            return DensityUtil.getLayer(node.node("layer"));

        return null;
    }

    /**
     * Checks the drawable cache first. On a miss, '@' names are resolved through ResUtil, then the
     * asset is decoded, with the transparent placeholder used when the asset can't be opened.
     */
    public static Drawable getImageDrawableFromAssetsFile(Context context, String fileName){
        Drawable draw = _draw.get(fileName);
        Bitmap image = null;
        Context mainContext = MyApplication.getInstance();

        try {
            if (draw == null) {
                if (fileName.isEmpty())
                    return null;
                // names starting with '@' refer to app resources
                if (fileName.charAt(0) == '@') {
                    int id = ResUtil.getDraw(fileName);
                    // An id of 0 or less means no resource matched, so loading falls through to
                    // the asset path.
                    if (id > 0)
                        draw = mainContext.getResources().getDrawable(id);
                }
                if (draw == null){
                    AssetManager am = mainContext.getResources().getAssets();
                    try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace();
                        try { InputStream is = am.open("images/transparent.png"); image = BitmapFactory.decodeStream(is); is.close(); }
                        catch (IOException ee) { ee.printStackTrace(); }
                    }
                    // If even the placeholder fails, image is null, yet a BitmapDrawable is still
                    // made from it and cached.
                    draw = new BitmapDrawable(image);
                }

                _draw.put(fileName, draw);
            }
        }
        catch(OutOfMemoryError e){
            // Running out of memory while decoding is logged, and nothing is cached for this name.
            Log.e("lzhAssetsUtil", fileName);
            e.printStackTrace();
        }

        return draw;
    }

    /**
     * Decodes without caching and rotates about the image center. With 0 degrees the decoded
     * bitmap is returned as is.
     */
    public static Bitmap getRotateBitmap(Context context, String fileName, int degrees){
        Bitmap image = null;
        Context mainContext = MyApplication.getInstance();

        AssetManager am = mainContext.getResources().getAssets();
        try { InputStream is = am.open(fileName); image = BitmapFactory.decodeStream(is); is.close(); } catch (IOException e) { Log.e("lzhAssetsUtil", fileName); e.printStackTrace(); }
        if (image != null)
            image = rotateBitmap(image, degrees);

        return image;
    }

    /**
     * Makes a rotated copy and recycles the input, so the passed bitmap is unusable afterwards.
     * For 90 or 270 degrees the width and height swap.
     */
    public static Bitmap 	rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = bitmap1;
        }
        return bitmap;
    }

    /**
     * Scales each axis independently and recycles origin when a new bitmap is made, so the
     * caller's bitmap is unusable afterwards.
     */
    private static Bitmap scaleBitmap(Bitmap origin,
                                      int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        // The factors are target over source size, so a 58x128 source scaled to 29x64 gives 0.5 on
        // both axes.
        float scaleWidth = ((float)newWidth)/width;
        float scaleHeight = ((float)newHeight)/height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // createBitmap may return origin itself when nothing changes, and this check keeps that
        // bitmap from being recycled while it is returned.
        if (newBM != origin && !origin.isRecycled()) {
            origin.recycle ();
        }
        return newBM;
    }
}
