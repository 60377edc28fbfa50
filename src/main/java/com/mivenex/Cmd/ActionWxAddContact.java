/*
 * Placeholder action: type returns an empty string, execute returns 0 without using its arguments,
 * and every other method is empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public class ActionWxAddContact implements IAction, IAction.Delegate {
	int		_slot;
	int		_vid;
    TreeNode	_cfg;
	
	public String type() {
		return "";
	}

	/**
	 * Never reports to the slot, since no method here sends anything.
	 */
	public int execute(final TreeNode cfg, TreeNode ast, int slot, int vid) {
		return 0;
	}

    public void finish(TreeNode cfg, TreeNode ast) {
	}

	public void beginExecute(int vid, TreeNode ast) {
	}

	public void finishExecute(int vid, TreeNode ast) {

	}

	public void exceptinExecute(int vid, TreeNode ast) {

	}

	public void endExecute(int vid, TreeNode ast) {

	}
}
