/*
 * Foreground command sender: send copies the server settings into a CmdRequest, keeps it in _req
 * and routes it over Bluetooth LE through BLESend or over TCP through ConnTcp. hBt moves a BLE
 * attempt onto TCP, and hBs clears the check.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

public class SendTcp extends SendJson {

	@Override
	public String type() {
		return "cmdtcp";
	}

	@Override
	public int send(String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
		CmdRequest req = new CmdRequest();
		_mode = mode;
		_cfg = node;
		_slot = slot;
		if (_call != null)
			_call.beginExecute(0, keys);
		req._keys = new TreeNode();
		req._keys.copy(keys);
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();

		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();
		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = slot;
		req._mode = mode;
		req._trcd = trcd;
		req._h = hCall;
		req._hb = hBt;
		req._hbs = hBs;
		_req = req;
		// In Bluetooth offline mode, no TCP payload is built and the skip and starttime steps
		// below do not run.
		if(UtilsField.btOffline()){
			BLESend.sendCmd(_req);
			_blesend = true;
		}else{
			req._req = CmdBuilder.getTcp(trcd, keys);
			// Codes of six or more characters starting with 3031, such as 303120, go over BLE
			// while BLESend is valid.
			if(trcd.length() >= 6 && trcd.substring(0,4).equals("3031") && BLESend.isValid()){
				BLESend.sendCmd(_req);
				_blesend = true;
			}else{
				setCheck();
				ConnTcp.putRequest(_req);
			}

			// A positive skip in the config reports success to the slot at once, without waiting
			// for the reply.
			if (_cfg.getInt("skip") > 0) {
				Log.i("dbgtcpsend", "_cfg.getInt(skip)");
				CmdHelper.sendMessage(slot, 0, null);
			}
			// Start codes stamp the current device with the send time, and stop codes reset it to
			// 0, saving each change.
			if (_req._trcd.equals("303120") || _req._trcd.equals("303121")|| _req._trcd.equals("303122")) {
				if (UtilsField.curdev() != null) {
					UtilsField.curdev().set("starttime", System.currentTimeMillis() + "");
					UtilsField.save();
				}
			} else if (_req._trcd.equals("303125") || _req._trcd.equals("303126")|| _req._trcd.equals("303127")) {
				if(UtilsField.curdev() != null){
					UtilsField.curdev().set("starttime", "0");
					UtilsField.save();
				}
			}
			Log.e("dbgsend tcp command" , "send tcp command");
		}

		return 0;
	}
	Handler hBt = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			setCheck();
			ConnTcp.putRequest(_req);
		}
	};
	Handler hBs = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			clearCheck();
		}
	};

}
