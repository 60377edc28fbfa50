/*
 * Starts a controller through ControllerHelper.startAlphaControler, deciding from the config
 * whether to animate, then reports code 0 to the slot at once without waiting for the controller.
 * Its Delegate callbacks and alertCallback have empty bodies.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;

public class ActionAlphaControler implements IAction,IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;
	
	@Override
	public String type(){
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		// Animation defaults to on. Only a non-empty "animated" entry whose integer value is 0 or
		// below turns it off, so "1" keeps it on and "0" or "-2" turns it off.
		boolean animated=true;
		if (!cfg.get("animated").isEmpty()){
			if (cfg.getInt("animated")>0){
				animated=true;
			}else{
				animated=false;
			}
		}

		ControllerHelper.startAlphaControler(cfg,animated);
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
