/*
 * Opens the controller described by the config through ControllerHelper.startControler with
 * animation on, and reports code 0 to the slot immediately. Its Delegate callbacks and
 * alertCallback have empty bodies.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

public class ActionControler implements IAction,IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;
	
	@Override
	public String type(){
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		// For a "FormWebController" whose config has a non-empty "field" entry, the map's
		// "name_en" value is stored under "web.loadurl" in gsSwap. This happens before
		// startControler, so the value is already set when the controller starts.
		if (cfg.get("controller").equals("FormWebController") && !cfg.get("field").isEmpty()){
			MyApplication.gsSwap().set("web.loadurl", map.get("name_en"));
		}

		ControllerHelper.startControler(cfg,true);
		CmdHelper.sendMessage(slot,0,null);
		return 0;
	}
	@Override
	public void finish(TreeNode cfg, TreeNode msg) {}

	static Callback.Alert alertCallback=new Callback.Alert() {
		@Override
		public void execute(int btn) {}
	};

	@Override
	public void beginExecute(int code,TreeNode msg){}
	@Override
	public void finishExecute(int code,TreeNode msg){}
	@Override
	public void exceptinExecute(int code,TreeNode msg){}
	@Override
	public void endExecute(int code,TreeNode msg){}
}
