/*
 * Reads a payment result from the body of the last received transaction. A non-empty pay_flg
 * clears the stored pay serial, flags a device reload, updates the device's expiry date and
 * reports 0. An empty pay_flg reports -1.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionPayCheck implements IAction, IAction.Delegate {
	int _slot;
	int _vid;
	TreeNode _cfg;

	@Override
	public String type() {
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode scheme, final int slot, final int vid) {
		TreeNode body = MyApplication.gsTxnRecv().node("body");
		String pay_flg = body.get("pay_flg");
		if(!pay_flg.isEmpty()){
			UtilsVar.setPaySsn("");
			UtilsVar.setDevReload("1");
			// The expiry is copied only when both tid and expire_date are non-empty and UtilsField
			// finds a device with that tid.
			if(!body.get("tid").isEmpty() && !body.get("expire_date").isEmpty()){
				TreeNode dev = UtilsField.getDevice(body.get("tid"));
				if(dev != null){
					dev.set("expire_date", body.get("expire_date"));
				}
			}
			CmdHelper.sendMessage(slot, 0, null);
		}
		else{
			CmdHelper.sendMessage(slot, -1, null);
		}
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode msg) {
	}

	@Override
	public void beginExecute(int code, TreeNode msg) {
	}

	@Override
	public void finishExecute(int code, TreeNode msg) {
	}

	@Override
	public void exceptinExecute(int code, TreeNode msg) {
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}
}
