/*
 * Returns 0 from execute without touching the slot or sending any message. Its type string is
 * empty and every Delegate callback has an empty body.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public class ActionDeviceBtKey implements IAction,IAction.Delegate{
	TreeNode _cfg;
	int _slot;
	int _vid;

	@Override
	public String type(){
		return "";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode msg,int slot,int vid){
		return 0;
	}
	@Override
	public void finish(TreeNode cfg, TreeNode map) {}

	@Override
	public void beginExecute(int code,TreeNode msg){}
	@Override
	public void finishExecute(int code,TreeNode msg){}
	@Override
	public void exceptinExecute(int code,TreeNode msg){
	}
	@Override
	public void endExecute(int code,TreeNode msg){}
}
