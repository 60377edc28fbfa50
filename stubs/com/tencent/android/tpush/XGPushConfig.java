// Stand-in for XG push's XGPushConfig, which Maven Central does not serve; only the members this
// app calls.
package com.tencent.android.tpush;

import android.content.Context;

/**
 * Push settings. The vendor-channel settings are only kept; the stand-in has no vendor channels.
 */
public class XGPushConfig {
    static boolean sOtherPush;
    static String sMzPushAppId;
    static String sMzPushAppKey;
    static String sMiPushAppId;
    static String sMiPushAppKey;

    /** The token of a registered install, or null before registration finished. */
    public static String getToken(Context context) {
        return XGPushManager.token();
    }

    public static void enableOtherPush(Context context, boolean enable) {
        sOtherPush = enable;
    }

    public static void setMzPushAppId(Context context, String appId) {
        sMzPushAppId = appId;
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        sMzPushAppKey = appKey;
    }

    public static void setMiPushAppId(Context context, String appId) {
        sMiPushAppId = appId;
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        sMiPushAppKey = appKey;
    }
}
