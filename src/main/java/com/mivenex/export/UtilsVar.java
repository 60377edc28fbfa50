/*
 * Keeps app-wide key/value settings in the tree returned by MyApplication.gsVar() and stores that
 * whole tree as JSON in SpUtil under "sys_cfg.var.cfg". load reads the stored JSON into a given
 * tree, and save writes the current tree back. setString changes a value and saves at once, while
 * putString only changes memory, so its values persist only after flush or a later save. The
 * remaining methods are typed getters and setters over fixed keys.
 */
package com.mivenex.export;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class UtilsVar {

	/**
	 * Suffix of the SpUtil key; both save and load use "sys_cfg." plus this name, so changing it
	 * orphans earlier stored settings.
	 */
	public static final String gsFile = "var.cfg";
	/**
	 * Stays 0 until a load call gets through parsing; any exception in load leaves it at its
	 * previous value.
	 */
	public static int gsLoad = 0;

	public UtilsVar() {

	}

	/**
	 * Serialises the full tree on every call; exceptions are swallowed, so a failed write leaves
	 * the previously stored JSON in place.
	 */
	static public void save() {
		try {
			String val = MyApplication.gsVar().toJson();
			SpUtil.getInstance().setString("sys_cfg."+gsFile,val);


		} catch (Exception e) {

		}
	}

	/**
	 * cfg is cleared before parsing, so if TreeJson.parse throws, cfg is left empty and gsLoad is
	 * not set.
	 */
	static public void load(TreeNode cfg) {
		try {

			String data  = SpUtil.getInstance().getString("sys_cfg."+gsFile);
			cfg.clear();
			TreeJson.parse(cfg, data);
			gsLoad = 1;
		} catch (Exception e) {

		}
	}

	public static void setString(String key, String val) {
		MyApplication.gsVar().set(key, val);
		save();
	}

	/**
	 * Memory-only write; call flush (or any setString) afterwards to persist it.
	 */
	public static void putString(String key, String val) {
		MyApplication.gsVar().set(key, val);
	}

	public static void flush() {
		save();
	}

	public static String getString(String key) {
		return MyApplication.gsVar().get(key);
	}

	public static int getInt(String key) {
		return MyApplication.gsVar().getInt(key);
	}

	public static long getLong(String key) {
		return MyApplication.gsVar().getLong(key);
	}

	public static void setPushToken(String val) {
		setString("push.token", val);
	}

	public static String pushToken() {
		return getString("push.token");
	}

	public static void setDevReload(String val) {
		setString("device.reload", val);
	}

	/**
	 * True only when the stored value reads as an integer above zero.
	 */
	public static boolean devReload() {
		return getInt("device.reload") > 0;
	}

	public static void setExpireQry(String val) {
		setString("device.expire", val);
	}

	public static String expireQry() {
		return getString("device.expire");
	}

	public static void setPayJump(String val) {
		setString("pay.jump", val);
	}

	public static int payJump() {
		return getInt("pay.jump");
	}

	public static void setPaySsn(String val) {
		setString("pay.ssn", val);
	}

	public static String paySsn() {
		return getString("pay.ssn");
	}

	public static void setPayDate(String val) {
		setString("pay.chargedate", val);
	}

	public static String payDate() {
		return getString("pay.chargedate");
	}

	public static void setPayAlertDate(String val) {
		setString("pay.alertdate", val);
	}

	public static String payAlertDate() {
		return getString("pay.alertdate");
	}

	public static void setBTRand(String val) {
		setString("bt.rand", val);
	}

	public static String getBTRand() {
		return getString("bt.rand");
	}

	/**
	 * Keys are per tid, e.g. tid "A1" is stored under "bt.mac.A1".
	 */
	public static void setBTMac(String tid, String val) {
		setString("bt.mac." + tid, val);
	}

	public static String getBTMac(String tid) {
		return getString("bt.mac." + tid);
	}

	public static String getBTName() {
		return UtilsField.tid();
	}

	public static String getBlePaswd() {
		return null;
	}

	public static void setUpdateCheck(String val) {
		setString("update.alert", val);
	}

	public static String updateCheck() {
		return getString("update.alert");
	}

	public static int getWidth() {
		return getInt("screen.width");
	}

	public static int getHeight() {
		return getInt("screen.height");
	}

	public static int getTop() {
		return getInt("screen.top");
	}

	/**
	 * Screen sizes go through putString, so they are not written to storage by themselves.
	 */
	public static void setWidth(int w) {
		putString("screen.width", w + "");
	}

	public static void setHeight(int h) {
		putString("screen.height", h + "");
	}

	public static void setTop(int h) {
		putString("screen.top", h + "");
	}

	/**
	 * setDevReload and setExpireQry each save already, so together with the final save() this
	 * method writes the tree three times.
	 */
	public static void clear() {
		putString("screen", "");
		putString("bt", "");
		putString("pay", "");
		putString("device", "");
		setDevReload("");
		setExpireQry("");
		save();
	}

	public static void setResetPaswd(int i) {
		setString("resetpaswd", i + "");
	}

	public static int getResetPaswd() {
		return getInt("resetpaswd");
	}

	public static void setAppSave(String appSave) {
		setString("sys.save", appSave);
	}

	public static String appSave() {
		return getString("sys.save");
	}
}
