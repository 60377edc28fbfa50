/*
 * Vibrates for the length given by UtilsField.virbate() when that value is positive, then reports
 * 0 on the slot at once. There is no reply or callback handling.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceVibrate implements IAction, IAction.Delegate {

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
		String prd = cfg.get("file");
		// A zero or negative setting skips the vibration, but code 0 is still reported.
		if (UtilsField.virbate() > 0) {
			MediaUtil.vibrate(UtilsField.virbate());
		}
		CmdHelper.sendMessage(slot, 0, null);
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
	}
}
