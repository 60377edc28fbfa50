/*
 * Sends the command named by the config's "code" entry through Command.send, with the mode from
 * UtilsField.getCmdMode, and keeps the slot so a later failure can be passed back. Only
 * exceptinExecute forwards anything: it sends the failure code and message to the saved slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmd implements IAction,IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	
	@Override
	public String type(){
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		_cfg=cfg;
		_slot=slot;
		String trcd=cfg.get("code");
		int mode=UtilsField.getCmdMode(cfg);
		_cfg=cfg;
		Command.send(trcd,cfg,map,mode,slot);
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
	public void exceptinExecute(int code,TreeNode msg){
		CmdHelper.sendMessage(_slot,code,msg);
	}
	@Override
	public void endExecute(int code,TreeNode msg){}
}
