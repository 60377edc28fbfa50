/*
 * Sends the configured command over Bluetooth through Command.sendBt when BLESend reports a usable
 * link. Otherwise it hides the waiting dialog and, if an activity is on top, shows one of three
 * Bluetooth alerts chosen by BluetoothControl.cmdCheckBLE. On that path execute sends no code to
 * the slot. exceptinExecute forwards a failure code and message to the slot saved during execute.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;

public class ActionCmdBt implements IAction,IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	
	@Override
	public String type(){
		return "cmdbt";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		_cfg=cfg;
		_slot=slot;
		String trcd=cfg.get("code");
		int mode=UtilsField.getCmdMode(cfg);
		_cfg=cfg;
		if (BLESend.isValid()) {
			Command.sendBt(trcd,cfg,map,mode,slot);
		}else{
			// With no top activity there is nothing to pass to cmdCheckBLE, so the method only
			// clears the waiting dialog and returns 0.
			if(ConfigActivity.topActivity() == null){
				UtilsDialog.hideWaiting();
				return 0;
			}
			// Zero raises the "nearcar" alert, a negative result the "notble" alert and any other
			// the "openbt" alert.
			int errno=BluetoothControl.cmdCheckBLE(ConfigActivity.topActivity());
			if (errno == 0) {
				UtilsDialog.showAlert("lang.alert.ble.nearcar", null);
			} else if (errno < 0) {
				UtilsDialog.showAlert("lang.alert.ble.notble", null);
			} else {
				UtilsDialog.showAlert("lang.alert.ble.openbt", null);
			}

			// The waiting dialog is cleared after whichever alert was shown.
			UtilsDialog.hideWaiting();
		}
		return 0;
	}

	Handler emptyHandler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
		}
	};
	@Override
	public void finish(TreeNode cfg, TreeNode map) {}

	static com.mivenex.Utils.Callback.Alert alertCallback=new com.mivenex.Utils.Callback.Alert() {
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
