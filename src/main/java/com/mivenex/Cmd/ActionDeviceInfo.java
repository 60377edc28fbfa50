/*
 * Copies icon, plate and name values from the message onto the stored device whose id
 * UtilsField.getTid takes from it, then saves the device list. The slot gets code 0 whether or not
 * a matching device was found.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceInfo implements IAction,IAction.Delegate{
	TreeNode _cfg;
	int _slot;
	int _vid;

	@Override
	public String type(){
		return "";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode msg,int slot,int vid){
		String tid=UtilsField.getTid(msg);
		TreeNode dev=UtilsField.getDevice(tid);
		if (dev!=null){
			String val=msg.get("vel_icon");
			dev.set("dicon",val);
			// "vel_lpn" fills both the plate and the display name, and a non-empty "dev_name" then
			// replaces the name. For example, a vel_lpn of "AB12" with an empty dev_name leaves
			// the name "AB12".
			val=msg.get("vel_lpn");
			dev.set("vel_lpn",val);
			dev.set("dev_name",val);
			val=msg.get("dev_name");
			if (!val.isEmpty()) dev.set("dev_name",val);

			// The selected-device copy is refreshed only when the edited device is the current
			// one.
			if (tid.equals(UtilsField.tid())){
				UtilsField.updateSelDev(dev);
			}
			UtilsField.saveDevs();
		}
		CmdHelper.sendMessage(slot,0,null);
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
