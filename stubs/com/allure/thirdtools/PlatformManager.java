// Stand-in for ThirdTools' PlatformManager, which Maven Central does not serve; only the members
// this app calls.
package com.allure.thirdtools;

import android.content.Context;

import com.allure.thirdtools.platform.PlatformConfig;

/**
 * Keeps the platform config and which platforms were initialised. The QQ and WeChat SDKs are not
 * there, so initialising connects to nothing.
 */
public class PlatformManager {
    private static final PlatformManager INSTANCE = new PlatformManager();

    PlatformConfig platformConfig;
    boolean qqInited;
    boolean wxInited;

    public static PlatformManager getInstance() {
        return INSTANCE;
    }

    public PlatformManager setPlatformConfig(PlatformConfig platformConfig) {
        this.platformConfig = platformConfig;
        return this;
    }

    public PlatformManager initQQ(Context context) {
        qqInited = true;
        return this;
    }

    public PlatformManager initWx(Context context) {
        wxInited = true;
        return this;
    }
}
