/*
 * Sends a command through the classic Bluetooth path and reports the outcome to a slot. send
 * builds a CmdRequest with the keys, timeout and a fresh transaction id, releases the slot with
 * CmdHelper.delSlot, then hands the request to ConnBluetooth.checkEnv. Results come back on the
 * main thread through hCall, which replaces the shared gsTxnRecv tree's contents with a single
 * return code and passes it to CmdHelper.sendMessage.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class SendBluebooth implements ICommand {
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
		_req=new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);

		// Unlike the BLE sender, no _expire deadline is set here.
		_req._timeout=Server.getTimeout();
		_req._slot=slot;
		_req._mode=mode;
		_req._keys=keys;
		_req._trcd=trcd;
		_req._tid = UtilsField.tid();
		_mode = mode;
		_cfg = cfg;
		_slot=slot;
		_req._h=hCall;
		// The slot is released before the request is handed on.
		CmdHelper.delSlot(slot);
		ConnBluetooth.checkEnv(_req);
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

	Handler hCall=new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 0 reports "000000"; a positive or negative arg1 reports the code string carried
			// in msg.obj.
			if (msg.arg1 == 0) {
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
