package com.mivenex.Utils;

import android.content.Context;

/**
 * Key/value store. The values live in DbUtil's store (app.db), the same one UtilsField keeps its
 * "sys_cfg.*" keys in; getConfig/setConfig hold CfgLoader's encrypted config under one key.
 */
public class SpUtil {
    private static SpUtil instance;
    static final String KEY_CONFIG = "sys_cfg.app.cfg";

    public static SpUtil getInstance() {
        if (null == instance) {
            instance = new SpUtil();
        }
        return instance;
    }

    public void init(Context context) {
        DbUtil.getInstance();
    }

    public String getString(String key) {
        return DbUtil.getInstance().getString(key);
    }

    public void setString(String key, String val) {
        DbUtil.getInstance().setString(key, val);
    }

    public String getConfig() {
        return getString(KEY_CONFIG);
    }

    public void setConfig(String val) {
        setString(KEY_CONFIG, val);
    }
}
