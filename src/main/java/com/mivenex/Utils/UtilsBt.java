/*
 * Keeps the configuration tree returned by MyApplication.gsBt() and stores it as JSON through
 * SpUtil under the key sys_cfg.bt.cfg. setString and the named setters change the tree and save
 * all of it at once. putString changes only memory until flush or save runs. load rebuilds the
 * tree from storage, ignores parse failures, and sets gsLoad to 1.
 */
package com.mivenex.Utils;

public class UtilsBt {
    /**
     * Set to 1 once load has run, whether or not parsing succeeded.
     */
    public static int gsLoad = 0;
    public static boolean gsEnable = false;

    public static void save() {
        String str = MyApplication.gsBt().toJson();
        SpUtil.getInstance().setString("sys_cfg.bt.cfg", str);
    }

    public static void load(TreeNode gsBt) {
        String str = SpUtil.getInstance().getString("sys_cfg.bt.cfg");
        // Cleared before parsing, so keys absent from the stored JSON do not survive from the
        // previous contents; a parse exception is swallowed.
        gsBt.clear();
        try {
            TreeJson.parse(gsBt, str);
        }
        catch (Exception e) {
        }
        gsLoad = 1;
    }

    public final static String gsFile = "bt.cfg";

    public static void setString(String key, String value) {
        MyApplication.gsBt().set(key, value);
        save();
    }
    public static void putString(String key, String value) {
        MyApplication.gsBt().set(key, value);
    }

    public static void flush() {
        save();
    }

    public static String getString(String key) {
        return MyApplication.gsBt().get(key);
    }

    public static int getInt(String key) {
        return MyApplication.gsBt().getInt(key);
    }

    public static long getLong(String key) {
        return MyApplication.gsBt().getLong(key);
    }

    public static void setBTRand(String val) {
        setString("bt.rand", val);
    }

    public static String getBTRand() {
        return getString("bt.rand");
    }

    public static void setBTMac(String mac) {
        setString("bt.mac", mac);
    }

    public static String getBTMac() {
        return getString("bt.mac");
    }

    public static void setBTName(String name) {
        setString("bt.name", name);
    }

    public static String getBTName() {
        return getString("bt.name");
    }
    public static String getBlePaswd() {
        return getString("bt.paswd");
    }

    /**
     * An empty name is stored as is, and "000000" maps to a fixed constant. A 40-character value
     * is cut to its first 28 characters. Anything else is encoded with Password.encode and cut to
     * 28 characters.
     */
    public static void setPaswd(String name) {
        if (!name.isEmpty()) {
            if (name.equals("000000")) {
                name = "3030303030303030303030303030";
            } else if (name.length() == 40) {
                name = name.substring(0, 28);
            } else
                name = Password.encode(name).substring(0, 28);
        }
        setString("bt.paswd", name);
    }

    /**
     * Computes the same value as setPaswd without storing it, except that 40-character input is
     * encoded too instead of cut.
     */
    public static String getPaswd(String name) {
        if (!name.isEmpty()) {
            if (name.equals("000000")) {
                name = "3030303030303030303030303030";
            } else {
                name = Password.encode(name).substring(0, 28);
            }
        }
        return name;
    }

    /**
     * Setting bt and device to "" turns those subtrees into empty string nodes and drops children
     * such as bt.mac and bt.name before saving.
     */
    public static void clear() {
        putString("bt", "");
        putString("device", "");

        save();
    }

    /**
     * Creates devs.curdev if needed and sets tid, dtype and lloc.tid again on each call, without
     * saving. When that node's sys_dev reads "1" and the name is non-empty, the lloc.tid write
     * goes to the runtime state tree instead of a local child.
     */
    public static TreeNode curdev() {
        TreeNode dev = MyApplication.gsBt().node("devs").node("curdev");
        dev.set("tid", getBTName());
        dev.set("dtype", MyApplication.gsAppCfg().get("application.btble.OF.dtype"));
        dev.set("lloc.tid", getBTName());

        return dev;
    }

    public static TreeNode devices() {
        return MyApplication.gsBt().node("devs");
    }

    public static void setThName(String val) {
        setString("th.name", val);
    }
    public static String getThName() {
        return getString("th.name");
    }
    public static void setThPaswd(String val) {
        setString("th.paswd", val);
    }
    public static String getThPaswd() {
        return getString("th.paswd");
    }
}
