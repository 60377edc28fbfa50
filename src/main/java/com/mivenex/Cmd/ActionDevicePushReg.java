/*
 * Registers this client's push token for the logged-in user. It does this by sending command
 * 102101 with the user id, push channel, token and time zone. One shared instance comes from
 * instance(). execute ignores the slot it is given and takes its own slot from CmdHelper.getSlot.
 * That slot is released in finishExecute or exceptinExecute, or right away when no user is logged
 * in.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionDevicePushReg implements IAction, IAction.Delegate {
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static ActionDevicePushReg instance() {
		if (gsActionPushReg == null) {
			gsActionPushReg = new ActionDevicePushReg();
		}
		return gsActionPushReg;
	}

	public static ActionDevicePushReg gsActionPushReg;

	int		_slot;
	int		_vid;
	TreeNode	_cfg;

	@Override
	public String type() {
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		String uid = UtilsField.getPushReg();
		_cfg = cfg;
		// A fresh slot tied to this object is allocated so the delegate callbacks below can
		// release it.
		_slot = CmdHelper.getSlot(this, false);
		_vid = vid;
		
		UtilsField.getPushInfo();
		try {
			// Registration is sent only for a logged-in user. Otherwise a log line is
			// written and the slot is released.
			if (UtilsField.uid().isEmpty()){
				Log.e("lzhAction", "ActionPushReg not login"+UtilsVar.pushToken());
				CmdHelper.delSlot(_slot);
			} else {
				Log.e("lzhAction", "ActionPushReg login"+UtilsVar.pushToken());
				// A null map, or one with an empty pushid, is replaced by a new node. Otherwise
				// the caller's map is filled in place and sent.
				if (map == null || map.get("pushid").isEmpty()) {
					map = new TreeNode();
				}
				map.set("luid", UtilsField.uid());
				map.set("pushchnl", "qqxg");
				map.set("pushid", UtilsVar.pushToken());
				map.set("timezone", ""+DateTime.timezone());
	
				Log.e("lzhuid : %s", uid);
				Command.sendTcp("102101", cfg, map, 1, _slot);
			}
		} catch (NullPointerException npe) {
		}
		return 0;
	}

	@Override
	public void beginExecute(int code, TreeNode msg) {
	}

	@Override
	public void finishExecute(int code, TreeNode msg) {
		CmdHelper.delSlot(_slot);
	}

	@Override
	public void exceptinExecute(int code, TreeNode msg) {
		CmdHelper.delSlot(_slot);
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode map) {
	}
}
