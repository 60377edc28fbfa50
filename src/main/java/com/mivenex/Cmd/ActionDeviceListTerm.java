/*
 * Queries the device list over TCP at most once every 20 seconds, and only while UtilsField.ssk()
 * is non-empty. In every other case the slot is released at once and no request goes out. The
 * throttle timestamp is static, so all instances share one window. In finish, each reply row that
 * matches a stored device is run through UtilsField.parseVstStatus and then copied whole into that
 * device's "lloc".
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.Set;

public class ActionDeviceListTerm implements IAction, IAction.Delegate {

	int _slot;
	int _vid;
	TreeNode _cfg;
	
	@Override
	public String type()
	{
		return "";
	}
	
	/**
	 * The value starts at 0, so the first call in a process always passes the 20-second check.
	 */
	static long _lastqry = 0;

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_slot = slot;
		_vid = vid;
		
		if (!UtilsField.ssk().isEmpty()) {
			// Example: if the last query went out at 100000 ms, a call at 115000 gives 15000,
			// which is not over 20000, so the slot is deleted. A call at 121000 gives 21000, so
			// the query is sent. Mode 1 is always passed to sendTcp.
			if (System.currentTimeMillis() - _lastqry > 20 * 1000) {
				int mode = UtilsField.getCmdMode(cfg);
				String trcd = cfg.get("code");
				_lastqry = System.currentTimeMillis();
				Command.sendTcp(trcd, cfg, map, 1, slot);
			} else {
				CmdHelper.delSlot(slot);
			}
		} else {
			CmdHelper.delSlot(slot);
		}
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

	@Override
	public void finish(TreeNode cfg, TreeNode map) {
		if (map == null) {
			Log.i("lzhActionMngLogin", "null");
			return;
		}

		String cur = UtilsField.tid();
				
		TreeNode devs = map.node("body").node("rows");
		Set<String> lst = devs.enumerator(-1);
		for (String row: lst) {
			TreeNode dev = devs.node(row);
			String tid = dev.get("tid");
			if (!tid.isEmpty()) {
				TreeNode old = UtilsField.getDevice(tid);
				if (old!=null) {
					old.node("lloc").clear();
					// Unlike the instance list, the whole row is copied here, not only its "lloc"
					// child, and it is parsed first.
					UtilsField.parseVstStatus(dev);
					old.node("lloc").copy(dev);

					// The selected device is refreshed only when a stored entry exists for this
					// tid.
					if (cur.equals(tid)) {
						UtilsField.updateSelDev(old);
					}
				}
			}
		}
	}
}
