/*
 * Sets the control mode from the config's "mode" entry. The same number goes to both UtilsField
 * and Command, so the two hold matching values. It then sends UtilsField an update and reports
 * code 0 to the slot. exceptinExecute forwards to _slot2.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmdMode implements IAction,IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;
	
	@Override
	public String type(){
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		// "bt" maps to 1, "sms" to 2, and any other value, such as "wifi" or an empty string, to
		// 0.
		String mode=cfg.get("mode");
		
		if (mode.equals("bt")) {
			UtilsField.setCtrlMode(1);
			Command.setCtrlMode(1);
		}else if (mode.equals("sms")){
			UtilsField.setCtrlMode(2);
			Command.setCtrlMode(2);
		}else {
			UtilsField.setCtrlMode(0);
			Command.setCtrlMode(0);
		}
		UtilsField.sendUpdate(1,null);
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
	public void exceptinExecute(int code,TreeNode msg){
		CmdHelper.sendMessage(_slot2,code,msg);
	}
	@Override
	public void endExecute(int code,TreeNode msg){}
}
