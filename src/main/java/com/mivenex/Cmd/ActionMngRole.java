package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Takes the user's role from the last reply (body.role, sent with the login reply) into the
 * runtime "role" node and applies its role_mark, the app settings in the layout
 * UtilsField.getAppSetting writes (sent back as role_mark by 100071). Reports 0 at once.
 */
public class ActionMngRole implements IAction {

	@Override
	public String type()
	{
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		TreeNode role = UtilsField.role();
		role.clear();
		role.copy(MyApplication.gsTxnRecv().node("body").node("role"));

		// An empty role_mark leaves the settings as they are.
		UtilsField.setAppSetting(role.get("role_mark"));
		UtilsField.saveConfig();

		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode map) {}
}
