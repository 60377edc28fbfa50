/*
 * Checks or sets the current device's gearbox, depending on the config's "mode" entry. In "check"
 * mode an "A" gearbox runs the "AT" sub-config and reports 0, an "M" gearbox asks for
 * confirmation, and any other value shows an alert. The three handlers then run a sub-config or
 * report to the slot saved in _slot. In "set" mode the map's "gearbox" value is copied onto the
 * device and saved.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDeviceGearbox implements IAction,IAction.Delegate{
	TreeNode _cfg;
	int _slot;
	int _vid;

	@Override
	public String type(){
		return "";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		// ret starts at -1 and changes to 0 only once a current device exists. That includes a
		// mode matching neither "check" nor "set", where no slot message is sent.
		int ret=-1;
		String mode=cfg.get("mode");
		_cfg=cfg;
		_slot=slot;
		TreeNode dev=UtilsField.curdev();
		// With no current device the slot gets -1 and execute returns -1.
		if (dev==null){
			CmdHelper.sendMessage(_slot,-1,null);
		}else{
			if (mode.equals("check")){
				String greabox=dev.get("gearbox");
				if (greabox.equals("A")){
					CmdHelper.execute(_cfg.node("AT"),-1,null,false);
					CmdHelper.sendMessage(_slot,0,null);
				}else if (greabox.equals("M")){
					UtilsDialog.showConfirmConfig(cfg,button0Handler, button1Handler);
				}else{
					UtilsDialog.showAlert(cfg.node("alert"),alertHandler);
				}
			}else if (mode.equals("set")){
				dev=UtilsField.curdev();
				if (dev!=null){
					dev.set("gearbox",map.get("gearbox"));
				}
				CmdHelper.sendMessage(_slot,0,null);
				UtilsField.save();
			}
			ret=0;
		}
		return ret;
	}
	/**
	 * Each button runs its own sub-config ("button0" or "button1") when _cfg has that key. Without
	 * the key it reports 0 to the slot instead.
	 */
	Handler button0Handler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			String key="button0";
			if (_cfg.has(key)) {
				CmdHelper.execute(_cfg.node(key), -1, null, false);
			}else{
				CmdHelper.sendMessage(_slot,0,null);
			}
		}
	};
	Handler button1Handler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			String key="button1";
			if (_cfg.has(key)) {
				CmdHelper.execute(_cfg.node(key), -1, null, false);
			}else{
				CmdHelper.sendMessage(_slot,0,null);
			}
		}
	};
	Handler alertHandler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			// The slot gets -1 before the "alert" sub-config runs, so the check ends as failed
			// whatever that sub-config then does.
			CmdHelper.sendMessage(_slot,-1,null);
			CmdHelper.execute(_cfg.node("alert"),-1,null,false);
		}
	};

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
