// Stand-in for XG push's XGPushManager, which Maven Central does not serve; only the members this
// app calls.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

/**
 * Registers this install for push. There is no push service behind the stand-in: registering
 * makes a device token once per process (40 random hex digits) and answers onSuccess(token, 0) on
 * the main thread. From then until unregisterPush, XGPushConfig.getToken returns it.
 */
public class XGPushManager {
    private static String sToken;
    static volatile boolean sRegistered;

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        synchronized (XGPushManager.class) {
            if (sToken == null) {
                byte[] bytes = new byte[20];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b));
                }
                sToken = sb.toString();
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sRegistered = true;
                callback.onSuccess(sToken, 0);
            }
        });
    }

    public static void unregisterPush(Context context) {
        sRegistered = false;
    }

    /** A real service would report a notification that opened the activity; none come here. */
    public static void onActivityStarted(Activity activity) {
    }

    static String token() {
        return sRegistered ? sToken : null;
    }
}
