package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;

/**
 * Stores the 18gps account entered in the form (fields "lname" and "paswd") and starts the
 * 18gps login with it. Reports 0 at once; the login and the device list follow in the background.
 */
public class ActionMngLogin18gps implements IAction {

	@Override
	public String type()
	{
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		UtilsBt.setThName(map.get("lname"));
		UtilsBt.setThPaswd(map.get("paswd"));
		// login18 sends nothing while either value is empty.
		Third18GPS.login18();

		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode map) {}
}
