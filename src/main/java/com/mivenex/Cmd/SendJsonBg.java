/*
 * Base for background JSON commands: subclasses fill the slot, mode, config and request fields in
 * send and point the request at hCall, which runs on the main thread once the connection layer
 * answers. hCall parses the reply into the shared MyApplication.gsTxnRecv() tree and routes it by
 * ret_code: session codes force a relogin, SE0011 updates the current device expiry, CR codes ask
 * the user whether to force a retry, and TE0001 or EC0120 may fall back to Bluetooth LE. The other
 * handlers receive dialog answers and finish, retry or cancel the slot through CmdHelper.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public abstract class SendJsonBg implements ICommand {
	int _slot, _mode, _vid;
	protected IAction.Delegate _call;
	TreeNode _cfg;
	CmdRequest _req;

	@Override
	public String type() {
		return "cmdjson";
	}

	/**
	 * Only commands whose config has a non-empty flowchar value clear the pending wait held by
	 * ConnTcpStatus.
	 */
	public void clearWaitStatus(){
		if(! _cfg.get("flowchar").isEmpty()) ConnTcpStatus.clearWait();
	}

	@Override
	public void setDelegate(IAction.Delegate lsn) {
		_call = lsn;
	}

	@Override
	public void onRequestCompleted(int code, String response) {
		if (_call != null)
			_call.finishExecute(code, MyApplication.gsTxnRecv());
	}
	/**
	 * An arg1 of 0 carries the CmdRequest with its raw reply; a positive or negative arg1 carries
	 * an error code string instead. Every path ends by reporting to the slot, opening a dialog, or
	 * starting a relogin or BLE send.
	 */
	Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				if (msg.arg1 == 0) {
					CmdRequest req = (CmdRequest) msg.obj;
					if (req._rsp.length() > 0) {
						MyApplication.gsTxnRecv().clear();
						boolean status = true;
						// status stays true only when parsing fails, so a reply that is not valid
						// JSON is reported as EC0150 below.
						if (TreeJson.parse(MyApplication.gsTxnRecv(), req._rsp)) {
							status = false;
							String code = MyApplication.gsTxnRecv().get("sys_head.ret_code");
							Log.i("dbggsTxnRecv()", code);
							if(code.compareTo("SE1001") == 0 || code.compareTo("SE1002") == 0
									|| code.compareTo("SE2251") == 0 || code.compareTo("SE0002") == 0 || code.compareTo("SE0003") == 0){
								// These codes drop the slot first; with no top activity or a
								// locked one the login starts at once, otherwise it starts through
								// hLogin from the alert.
								CmdHelper.delSlot(_slot);
								if (ConfigActivity.topActivity() == null || ConfigActivity.topActivity().isLocked())
									hLogin.sendEmptyMessage(0);
								else
									UtilsDialog.showAlert("lang.alert.user.relogin", hLogin);
							}else{
								if (code.equals("SE0011")) {
									UtilsVar.setDevReload("1");
									String e = MyApplication.gsTxnRecv().get("body.expire_date");
									if(!e.isEmpty())UtilsField.curdev().set("expire_date", e);
									CmdHelper.sendMessage(req._slot, 0, MyApplication.gsTxnRecv());
								} else if (code.substring(0, 2).equals("CR")) {
									TreeNode lang = Lang.node("lang.alert.retry_force");
									String smsg = UtilsField.getRetMsg(MyApplication.gsTxnRecv());
									UtilsDialog.showConfirm(lang, code, smsg, lang.get("button1"), lang.get("button2"), hRetry, hCancel);
								}else if(code.equals("TE0001")){
									if(UtilsField.supportBtBle()){

										if(UtilsField.getBtOnline(null) > 0){
											_req = req;
											SendBLE b = new SendBLE();
											b.send(_req);
										}else{
											// Only transaction codes of at least six characters
											// starting with 303 offer the Bluetooth check dialog;
											// for example, 303120 does, while 101001 goes straight
											// to the slot.
											if(Command._trcd.length() >= 6 && Command._trcd.substring(0,3).equals("303")){
												TreeNode lang = Lang.node("lang.alert.retry_btalert");
												String smsg = UtilsField.getRetMsg(MyApplication.gsTxnRecv()) + "!\n" + lang.get("message");
												UtilsDialog.showConfirm(lang, code, smsg, lang.get("button1"), lang.get("button2"), hBtCheck, hCancel);
											}else{
												CmdHelper.sendMessage(req._slot, 0, MyApplication.gsTxnRecv());
											}
										}

									}else{
										CmdHelper.sendMessage(req._slot, 0, MyApplication.gsTxnRecv());
									}

								}else{
									CmdHelper.sendMessage(req._slot, 0, MyApplication.gsTxnRecv());
								}
							}


						}
						if (status) {// response could not be parsed: EC0150
							MyApplication.gsTxnRecv().clear();
							UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC0150");
							CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
						}
					} else
						UtilsDialog.showAlert("lang.alert.invalidResponse", hAlert);
				} else if (msg.arg1 > 0) {
					MyApplication.gsTxnRecv().clear();
					String code = (String) msg.obj;
					// A connection failure reported as EC0120 is resent over BLE when a device is
					// online, using the request stored in _req.
					if (code.equals("EC0120")) {
						if(UtilsField.supportBtBle()){
							if(UtilsField.getBtOnline(null) > 0){
								SendBLE b = new SendBLE();
								b.send(_req);
							}else{
								if(Command._trcd.length() >= 6 && Command._trcd.substring(0,3).equals("303")){
									TreeNode lang = Lang.node("lang.alert.retry_btalert");
									String smsg = UtilsField.getRetMsg(MyApplication.gsTxnRecv()) + "!\n" + lang.get("message");
									UtilsDialog.showConfirm(lang, code, smsg, lang.get("button1"), lang.get("button2"), hBtCheck, hCancel);
								}else{
									CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
								}
							}

						}else{
							UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
							CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
						}

					}else{
						UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
						CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
					}
				} else {
					MyApplication.gsTxnRecv().clear();
					UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
					CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
				}
			}catch (Exception e){
				CmdHelper.sendMessage(_slot, -1, null);
			}
		}
	};
	Handler hLogin = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			SendAction.login();
		}
	};
	Handler hAlert = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};
	/**
	 * For the forced-retry answer, an arg1 of -1 reports failure. Any other choice rebuilds the
	 * TCP payload from a copy of the original keys with force_retry set to 1 and queues it on
	 * ConnTcp again, leaving _req._keys unchanged.
	 */
	Handler hRetry = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int idx = msg.arg1;
			if (idx == -1)
				CmdHelper.sendMessage(_slot, -1, null);
			else {
				TreeNode node = new TreeNode();
				node.copy(_req._keys);
				node.set("force_retry", "1");
				_req._req = CmdBuilder.getTcp(_req._trcd, node);
				ConnTcp.putRequest(_req);
			}
		}
	};
	Handler hCancel = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.delSlot(_slot);
			UtilsDialog.hideWaiting();
		}
	};
	/**
	 * An arg1 of -1 reports failure; otherwise BluetoothControl checks BLE from the top activity
	 * with the stored request.
	 */
	Handler hBtCheck = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int idx = msg.arg1;
			if (idx == -1)
				CmdHelper.sendMessage(_slot, -1, null);
			else {
				BluetoothControl.checkBLE(ConfigActivity.topActivity(), _req);
			}
		}
	};
}
