/*
 * Marks the user as logged in with UtilsField.setLogin(1), shows the main screen through
 * ControllerHelper and reports 0 to the caller's slot, all before execute returns 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionShowMain implements IAction, IAction.Delegate {
	protected int _slot;
	protected int _slot2;
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot,
			final int vid) {
		// Kept so exceptinExecute can forward an error code to the same caller.
		_slot2 = slot;
		UtilsField.setLogin(1);
		ControllerHelper.showMain();
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}
	
	static Callback.Alert alertCallback = new Callback.Alert() {
		@Override
		public void execute(int m) {
		}
	};

	@Override
	public void beginExecute(int code, TreeNode msg) {
	}

	@Override
	public void finishExecute(int code, TreeNode msg) {
	}

	@Override
	public void exceptinExecute(int code, TreeNode msg) {
		// Forwards the error code and message unchanged.
		CmdHelper.sendMessage(_slot2, code, msg);
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode msg) {
	}
}
