/*
 * Sends the configured command over HTTP through Command.sendHttp, using the config's "code" entry
 * and the mode from UtilsField.getCmdMode, and keeps the slot. Only exceptinExecute reports back,
 * passing the failure code and message to that slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmdHttps implements IAction,IAction.Delegate{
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
		Command.sendHttp(trcd,cfg,map,mode,slot);
		return 0;
	}
	@Override
	public void finish(TreeNode cfg, TreeNode map) {}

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
