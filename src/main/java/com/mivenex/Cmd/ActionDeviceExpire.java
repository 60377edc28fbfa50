/*
 * Reads the "body" node of the last received transaction from MyApplication.gsTxnRecv and applies
 * its "rows" to the device data. A "module" value of "1" updates modules. Any other value updates
 * expiry data and then runs PayUtils.checkExpire. Afterwards it reports code 0 to the slot and
 * records today's date, formatted "Ymd", as the expiry query date.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.PayUtils;

public class ActionDeviceExpire implements IAction,IAction.Delegate{
	TreeNode _cfg;
	int _slot;
	int _vid;

	@Override
	public String type(){
		return "";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode msg,int slot,int vid){
		TreeNode recv=MyApplication.gsTxnRecv();
		TreeNode body=recv.node("body");
		TreeNode devs=body.node("rows");
		if (body.get("module").equals("1")) {
			UtilsField.updateModules(devs);
		}else {
			UtilsField.updateExpire(devs);
			PayUtils.checkExpire();
		}
		CmdHelper.sendMessage(slot,0,null);
		UtilsVar.setExpireQry(DateTime.format("Ymd"));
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
