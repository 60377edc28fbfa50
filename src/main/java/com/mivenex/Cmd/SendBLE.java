/*
 * Sends a command over Bluetooth Low Energy and reports its outcome to a numbered slot. send fills
 * a CmdRequest and passes it to BLESend when a connection exists; otherwise it answers the slot at
 * once with "EC0175". The hCheck handler, stored in the request, gets the result on the main
 * thread, replaces the shared gsTxnRecv tree's contents with one return code and forwards it
 * through CmdHelper.sendMessage.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

public class SendBLE implements ICommand {
	int _slot;
	int _mode;
	TreeNode _cfg;
	CmdRequest _req;
	protected IAction.Delegate _call;

	@Override
	public String type() {
		return "cmdtcp";
	}

	@Override
	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode,int slot) {
		// A delegate set with setDelegate before send is told here that execution began.
		_req=new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);

		_req._timeout=Server.getTimeout();
		// The deadline is half the timeout: with a 30000 ms timeout the request expires 15000 ms
		// after this call.
		_req._expire=System.currentTimeMillis() + _req._timeout/2;
		_req._slot=slot;
		_req._mode=mode;
		_req._keys=keys;
		_req._trcd=trcd;
		_req._tid = UtilsField.tid();
		_mode = mode;
		_cfg = cfg;
		_slot=slot;
		_req._h=hCheck;
		Log.i("xyzSend BLE","checkBLE");
		if(BluetoothControl.isConnected()){
			// No result is delivered here; it arrives later through hCheck via _req._h.
			BLESend.sendCmd(_req);
		} else {
			UtilsMsg.response(_slot,_mode,"EC0175");
		}
		return 0;
	}

	/**
	 * Resends an already built request as it is, without touching the slot, mode or handler
	 * fields.
	 */
	public int send(CmdRequest req) {
		BLESend.sendCmd(req);
		return 0;
	}

	@Override
	public void setDelegate(IAction.Delegate lsn) {
		_call = lsn;
	}

	@Override
	public void onRequestCompleted(int result, String data) {
		if (_call != null)
			_call.finishExecute(result, MyApplication.gsTxnRecv());
	}

	Handler hCheck=new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 0 is success, which resets the retry counter and reports "000000"; any other
			// arg1 reports the code string carried in msg.obj.
			if (msg.arg1 == 0) {
				CmdBuilder.resetRetry();
				MyApplication.gsTxnRecv().clear();
				UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
				CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
			} else if (msg.arg1 > 0) {
				MyApplication.gsTxnRecv().clear();
				UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
				CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());

			} else {
				MyApplication.gsTxnRecv().clear();
				UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
				CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
			}
		}
	};

}
