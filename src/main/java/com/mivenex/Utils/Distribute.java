/*
 * Derives distribution-specific values from a single distribution name: asset paths, download and
 * update URLs, and a consumer ID. It also reads the app name, version and language from the
 * platform or from Lang.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class Distribute {
    public static String getDistribute() {
        // The application's own value is used first; the app_distribute meta-data is read only
        // when it is empty.
        String dis=MyApplication.getInstance().distribute();
        if(dis.isEmpty())
            dis=Utils.getMetaValue(MyApplication.getInstance(), "app_distribute");
        return dis;
    }

    public static String getLogoFile() {
        return "images/logo.png";

    }

    public static String getLoadingFile() {
        return getDistribute() + "/loading.png";
    }

    public static String getAppCfg() {
        return getDistribute() + "/app";
    }

    public static String getDownloadUrl() {
        // The distribution name appears twice, as a folder and as the apk base name, e.g. abc
        // gives app/abc/android/abc.apk after the host.
        return "http://apps.example/app/" + getDistribute() + "/android/" + getDistribute() + ".apk";
    }
    public static String getImageUrl() {
        return "http://" + Server.getDomain();
    }

    public static String getUpdateUrl() {
        return Server.getUpdate() + "app/" + getDistribute() + "/android/update.json";
    }

    public static String getConsumerID() {
        String cid;
        // Compares the name against fixed distribution names in order; the first match picks the
        // code, and any other name gets the last default code.
        cid = getDistribute().equals("htsmart")?"270010"
            :getDistribute().equals("zzzk")?"270020"
            :getDistribute().equals("extx")?"270030"
            :getDistribute().equals("tsl")?"270050"
            :getDistribute().equals("gzvt")?"270060"
            :getDistribute().equals("abs")?"270070"
            :getDistribute().equals("zzzk")?"270080"
            :getDistribute().equals("zksmart")?"270090":"270000";

        return cid;
    }

    public static String getAppName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = MyApplication.getInstance().getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(MyApplication.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    /**
     * 根据系统语言返回语言代码，
     * 参数：Context上下文
     * 中文返回 cn，其他返回 en
     */
    public static String getLanguage(final Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        // Only a language code ending in zh maps to cn; every other language maps to en.
        return  locale.getLanguage().endsWith("zh")?"cn":"en";
    }

    public static String getLanguage() {
        String lang=Lang.get("lang.language.code");
        // Falls back to cn when Lang returns an empty value for the code key.
        if(lang.isEmpty()) lang = "cn";
        return  lang;
    }

    /**
     * 返回版本名字
     */
    public static String getAppVersion(){
        String versionName = "";
        try {
            PackageInfo info = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            // Stays an empty string when the package lookup fails.
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
