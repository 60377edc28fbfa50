/*
 * Writes the config's "field"/"value" pair onto the current device, pushes the change with
 * UtilsField.sendUpdate, and reports 0 on the slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceSetStatus implements IAction, IAction.Delegate {

	int _slot;
	int _vid;
	int _wait;
	TreeNode _cfg;
	
	@Override
	public String type()
	{
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		TreeNode dev = UtilsField.curdev();
		
		String act = cfg.get("field");
		String val = cfg.get("value");
		_slot = slot;
		// When there is no current device or the field name is empty, nothing is written. Code 0
		// is still reported either way.
		if (dev!=null && !act.isEmpty()) {
			dev.set(cfg.get("field"), cfg.get("value"));
			UtilsField.sendUpdate(0, null);
		}
		CmdHelper.sendMessage(_slot, 0, null);
		return 0;
	}

	@Override
	public void beginExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void finishExecute(int code, TreeNode msg)
	{
		// A finish callback reports 0 on the same slot again.
		CmdHelper.sendMessage(_slot, 0, null);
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
	}
}
