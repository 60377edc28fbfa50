package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Login step: sends the step's "code" transaction (the form fields go in the body) and takes the
 * session from the reply into runtime, where the rest of the code reads it.
 *
 * Reply body keys read here (the back end answers the login code with them):
 *   ssk     session key        -> runtime.ssk    (app_head.ssk of every later request)
 *   uid     user id            -> runtime.uid
 *   txnkey  MAC key            -> runtime.txnkey (signs every later request)
 *   lname   login name         -> runtime.lname
 *   phone   masked phone       -> runtime.phone
 *   iid     installer id       -> runtime.iid
 *   rid     role id            -> runtime.rid
 *   rows[]  the user's devices, one row per device as in the device list reply (tid, dev_name,
 *           dtype, btkey, btmac, ...); they replace the device store and the first becomes the
 *           current device
 *   role{}  read by the "role" step that follows (role.role_mark: the app settings)
 */
public class ActionMngLogin implements IAction, IAction.Delegate {

	int _slot;
	int _vid;
	TreeNode _cfg;

	@Override
	public String type()
	{
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;

		int mode = UtilsField.getCmdMode(cfg);
		String trcd = cfg.get("code");
		Command.sendTcp(trcd, cfg, map, mode, slot);
		return 0;
	}

	@Override
	public void beginExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void finishExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void exceptinExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void endExecute(int code, TreeNode msg)
	{
	}

	/**
	 * Runs only for a successful reply (CmdIvoker calls it before the next step starts).
	 */
	@Override
	public void finish(TreeNode cfg, TreeNode map) {
		if (map == null) {
			Log.i("lzhActionMngLogin", "null");
			return;
		}

		TreeNode body = map.node("body");
		TreeNode runtime = UtilsField.runtime();
		runtime.set("ssk", body.get("ssk"));
		runtime.set("uid", body.get("uid"));
		runtime.set("txnkey", body.get("txnkey"));
		runtime.set("lname", body.get("lname"));
		runtime.set("phone", body.get("phone"));
		runtime.set("iid", body.get("iid"));
		runtime.set("rid", body.get("rid"));

		UtilsField.updateDevs(body.node("rows"));
		UtilsField.saveDevs();
		// Picks the stored (or first) device and saves runtime.
		UtilsField.setDefaultTid();
		UtilsField.setLogin(1);
	}
}
