/*
 * Loads typefaces from app assets by path and caches each successful load in a static map that all
 * callers share.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;
import java.util.TreeMap;

public class FontUtil {
    private static Map<String, Typeface> _fonts = new TreeMap<>();
    public static Typeface getFont(Context ctx, String name){
        Typeface ret = _fonts.get(name);
        if (ret == null){
            try{
                ret = Typeface.createFromAsset(ctx.getAssets(), name);
                _fonts.put(name, ret);
            }catch (RuntimeException e){
            }
        }

        // Null when the asset failed to load; failures are not cached, so a later call retries.
        return ret;
    }
}
