/*
 * Sends the configured command over TCP through Command.sendTcp and records the config, slot and
 * vid for the callbacks. Only exceptinExecute reports back, passing the failure code and message
 * to the saved slot. finishExecute and the other callbacks have empty bodies.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmdTcp implements IAction,IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	long _wait;
	int _vid;
	
	@Override
	public String type(){
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		_cfg=cfg;
		_slot=slot;
		_vid=vid;
		String trcd=cfg.get("code");
		int mode=UtilsField.getCmdMode(cfg);
		Command.sendTcp(trcd,cfg,map,mode,slot);

		return 0;
	}
	Handler handler;
	Runnable runnable;

	@Override
	public void finish(TreeNode cfg, TreeNode map) {}

	static Callback.Alert alertCallback=new Callback.Alert() {
		@Override
		public void execute(int btn) {}
	};

	@Override
	public void beginExecute(int code,TreeNode msg){}
	@Override
	public void finishExecute(int code,TreeNode msg){
	}
	@Override
	public void exceptinExecute(int code,TreeNode msg){
		CmdHelper.sendMessage(_slot,code,msg);
	}
	@Override
	public void endExecute(int code,TreeNode msg){}
}
