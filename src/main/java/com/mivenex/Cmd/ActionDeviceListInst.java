/*
 * Sends the command named by the config's "code" over TCP, and when the reply comes back in
 * finish, it refreshes the stored location subtree of each known device listed in that reply.
 * execute only records slot and vid and forwards the request with the mode that
 * UtilsField.getCmdMode derives from cfg. finish walks body.rows and replaces each matching stored
 * device's "lloc" with the row's own "lloc". When a row's tid equals UtilsField.tid(), that device
 * is also passed to UtilsField.updateSelDev.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.Set;

public class ActionDeviceListInst implements IAction, IAction.Delegate {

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

	@Override
	public void finish(TreeNode cfg, TreeNode map) {
		// A null reply only writes a log line, and no stored device changes.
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
			// Rows without a tid cannot be matched to a stored device, so they are skipped.
			if (!tid.isEmpty()) {
				TreeNode old = UtilsField.getDevice(tid);
				if (old!=null) {
					old.node("lloc").clear();
					old.node("lloc").copy(dev.node("lloc"));
				}
				if (cur.equals(tid)) {
					UtilsField.updateSelDev(old);
				}
			}
		}
	}
}
