/*
 * Base for senders that receive JSON replies and turn them into slot results. Subclasses set _req,
 * _cfg and _slot and make hCall the request's handler. hCall parses the reply into the shared
 * gsTxnRecv tree and branches on sys_head.ret_code. Some codes force a login, and some open
 * confirm dialogs whose buttons post to h1, h2, b1 or l1. On success it may hold the answer back
 * while setCheck's one-second poll on hDelay waits for the current device's configured field to
 * show the expected value, or fails once _req._expire passes.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public abstract class SendJson implements ICommand {
	int _slot;
	int _mode;
	TreeNode _cfg;
	CmdRequest _req;
	/**
	 * When true, a "TE0001" reply is dropped without answering the slot.
	 */
	boolean _blesend = false;
	protected IAction.Delegate _call;
	Runnable checkRunnable;
	Handler hDelay;
	/**
	 * The current device's lloc.sdt when polling starts; only a status time newer than this counts
	 * as confirmation.
	 */
	long _tcheck;
	int		_vid;
	/**
	 * Poll deadline in epoch milliseconds, or -1 when the poll must not act.
	 */
	long	_wait;

	@Override
	public String type() {
		return "cmdjson";
	}

	public void delayQueryStatus() {
		// Forces a device status query 3000 ms later on the main thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				SendAction.queryDevStForce();
			}
		}, 3000);
	}

	public void clearWaitStatus() {
		// Only configs with a non-empty "flowchar" entry clear the status wait.
		if (!_cfg.get("flowchar").isEmpty())
			ConnTcpStatus.clearWait();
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

	/**
	 * Confirm action of the account-lock dialog shown for "SC0014".
	 */
	public static Handler l1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			SendAction.resetLoignPhone();
		}
	};

	public Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				// When the current request's _bleparm is "suc" the reply is ignored; this return
				// also skips the poll cleanup at the end.
				if(_req._bleparm != null && _req._bleparm.equals("suc")) {
					return;
				}
				if (msg.arg1 == 0) {
					// msg.obj carries the finished request, which replaces the stored one so the
					// retry handler h1 reuses it.
					CmdRequest _req = (CmdRequest) msg.obj;
					SendJson.this._req=_req;
					if (_req._rsp.length() > 0) {
						MyApplication.gsTxnRecv().clear();
						if (TreeJson.parse(MyApplication.gsTxnRecv(), _req._rsp)) {
							String code = MyApplication.gsTxnRecv().get("sys_head.ret_code");
							Log.i("xyzgsTxnRecv()",code);
							// These five codes release the slot. A locked top activity triggers a
							// direct login, an online session with a user id gets a re-login
							// alert, and otherwise the slot gets no reply.
							if (code.compareTo("SE1001") == 0 || code.compareTo("SE1002") == 0
									|| code.compareTo("SE2251") == 0 || code.compareTo("SE0002") == 0
									|| code.compareTo("SE0003") == 0) {
								CmdHelper.delSlot(_slot);
								if(ConfigActivity.topActivity() != null && ConfigActivity.topActivity().isLocked()) {
									hLogin.sendEmptyMessage(0);
								} else {
									if (UtilsField.btOffline() || UtilsField.uid().isEmpty()) {
										// 离线或未登录
									} else {
										UtilsField.runtime().clear();
										UtilsDialog.showAlert("lang.alert.user.relogin", hLogin);
									}
								}
							}
							else if(code.equals("SE0011") ){
								// Marks devices for reload and copies a non-empty body.expire_date
								// onto the current device before answering.
								UtilsVar.setDevReload("1");
								String e = MyApplication.gsTxnRecv().get("body.expire_date");
								if(!e.isEmpty()){
									UtilsField.curdev().set("expire_date", e);
								}
								CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
							}
							else if(code.startsWith("CR")) {
								// Codes starting with "CR" ask whether to force a retry: h1
								// resends with force_retry, h2 drops the slot.
								TreeNode alert = Lang.node("lang.alert.retry_force");
								String smsg = UtilsField.getRetMsg(MyApplication.gsTxnRecv());
								UtilsDialog.showConfirm(alert,code,smsg,alert.get("button1"), alert.get("button2"), h1, h2);
							}
							else if(code.equals("TE0001") ){
								if (_blesend) {
									return;
								}
								if(UtilsField.supportBtBle()) {
									// Only a global code of at least six characters that starts
									// with "3031" and is not "303854" can prompt for Bluetooth.
									// For example, "303125" qualifies, but "303854" and "303200"
									// are answered directly.
									if((Command._trcd.length() >= 6 && Command._trcd.substring(0, 4).equals("3031") && !Command._trcd.equals("303854")) ) {
										if(BLESend.needOpenBLE(MyApplication.getInstance())) {
											TreeNode aplt = Lang.node("lang.alert.retry_btalert");
											String smsg = UtilsField.getRetMsg(MyApplication.gsTxnRecv())+"!\n"
													+ aplt.get("message");
											UtilsDialog.showConfirm(aplt, code, smsg, aplt.get("button1"), aplt.get("button2"), b1, h2);
										} else {
											CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
										}
									} else {
										CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
									}
								} else {
									CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
								}
							}
							else if(code.equalsIgnoreCase("TH0001")) {
								UtilsDialog.hideWaiting();
								// Binding starts only for the "qq" or "wx" channel stored in
								// gsSwap; other channels just get the reply.
								if(MyApplication.gsSwap().get("third.chnl").equals("qq")){
									CmdHelper.delSlot(_req._slot);
									SendAction.bindqq();
								}
								else if(MyApplication.gsSwap().get("third.chnl").equals("wx") ){
									CmdHelper.delSlot(_req._slot);
									SendAction.bindwx();
								}
								else {
									CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
								}
							}
							else if(code.equalsIgnoreCase("SC0014")){
								UtilsDialog.hideWaiting();
								TreeNode alert = Lang.node("lang.alert.user_lock");
								String smsg = MyApplication.gsTxnRecv().get("sys_head.ret_msg");
								UtilsField.getRetMsg(MyApplication.gsTxnRecv());
								// Confirming runs l1, which resets the login phone; cancelling
								// runs h2, which drops the slot.
								UtilsDialog.showConfirm(alert,code,smsg,alert.get("button1"), alert.get("button2"), l1, h2);
							}

							else if(code.equals("000000") || MyApplication.gsTxnRecv().get("sys_head.status").equals("S")) {
								CmdTransfer.checkResp(MyApplication.gsTxnRecv());
								ControllerHelper.onNotify(_cfg, MyApplication.gsTxnRecv());

								// "303125" resets Command._sttime, and any "3031" code of at least
								// six characters schedules a forced status query after 3 seconds.
								if(SendJson.this._req._trcd.equals("303125"))
									Command._sttime=0;
							   	if(_req._trcd != null && _req._trcd.length() >= 6 && _req._trcd.substring(0, 4).equals("3031"))
									delayQueryStatus();
								// A positive "skip" value suppresses the slot reply.
								if(_cfg.getInt("skip") <= 0) {
									if(_cfg.getInt("waitstatus") > 0) {
										// With "weak" set, the answer goes out now, and _wait = -1
										// makes the poll stop at its next tick.
										if(_cfg.getInt("weak") > 0) {
											_wait = -1;
											CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
											return;
										}
										// While a poll runs, the reply is held back. _tcheck = 0
										// lets any status time above zero count as new, and
										// returning skips the cleanup below, so the poller answers
										// the slot later.
										if(hDelay != null) {
											String txt = MyApplication.gsAppCfg().get("widget.loading.text");
											_tcheck = 0;
											if (!txt.equals("hide"))
												ToastUtil.makeText(Lang.get("lang.tips.wait_execute"), Gravity.CENTER);
											return;
										} else
											CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
									} else {
										CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
									}
								}
							}
							else {
								if(_cfg.getInt("skip") <= 0) {
									CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
								}
							}
						} else {
							// A reply that fails to parse answers the slot with "EC0150".
							MyApplication.gsTxnRecv().clear();
							UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC0150");
							CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
						}
					}
					else {
						// An empty reply shows an alert whose dismissal, through hAlert, fails the
						// slot with -1.
						UtilsDialog.showAlert("lang.alert.invalidResponse",hAlert);
					}
				} else if(msg.arg1 > 0) {
					MyApplication.gsTxnRecv().clear();
					String code=(String)msg.obj;
					// With BLE support, "EC0120" on a "303" code is answered at once if BLESend is
					// valid, and otherwise offers to enable Bluetooth. These answers carry the
					// just-cleared tree, so no code is set.
					if(code.equals("EC0120")) {
						if(UtilsField.supportBtBle()) {
							if(Command._trcd.length() >= 6 && Command._trcd.substring(0, 3).equals("303")) {
								if(BLESend.isValid()) {
									CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
								} else {
									TreeNode aplt = Lang.node("lang.alert.retry_btalert");
									String smsg = UtilsField.getRetMsg(MyApplication.gsTxnRecv())+"!\n"
											+ aplt.get("message");
									UtilsDialog.showConfirm(aplt, code, smsg, aplt.get("button1"), aplt.get("button2"), b1, h2);
								}
							}  else {
								CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
							}
						} else {
							UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
							CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
						}
					}  else {
						// Here only an absent "skip" entry allows a reply, whereas the success
						// path tests its numeric value.
						if(_cfg.get("skip").isEmpty()) {
							UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
							CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
						}
					}
				} else {
					if(_cfg.get("skip").isEmpty()) {

					}
					MyApplication.gsTxnRecv().clear();
					UtilsField.setRetCode(MyApplication.gsTxnRecv(), (String) msg.obj);
					CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
				}
	        }
			catch(Exception e) {
				e.printStackTrace();
				CmdHelper.sendMessage(_slot, -1, null);
			}
			// Normal exits cancel the pending poll tick and mark no wait; the early returns above
			// bypass this.
			if(hDelay != null && checkRunnable != null) {
				hDelay.removeCallbacks(checkRunnable);
				checkRunnable=null;
			}
			_wait = -1;
		}
	};

	public Handler hLogin = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			SendAction.login();
		}
	};

	public Handler hAlert = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	public Handler h1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int	 flag=msg.arg1;
			// arg1 -1 means the retry dialog was cancelled; otherwise the keys are copied with
			// force_retry set to "1". The TCP body is then rebuilt and the same request is
			// requeued on ConnTcp, with hCall still its handler.
			if(flag == -1){
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				TreeNode keys = new TreeNode();
				keys.copy(_req._keys);
				keys.set("force_retry", "1");
				_req._req = CmdBuilder.getTcp(_req._trcd, keys);
				ConnTcp.putRequest(_req);
			}
		}
	};

	public Handler h2 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Releases the slot and hides the waiting indicator without sending a result.
			CmdHelper.delSlot(_slot);
			UtilsDialog.hideWaiting();
		}
	};

	public Handler b1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int	 flag=msg.arg1;
			// arg1 -1 fails the slot; confirming asks for BLE permission and enabling, then hides
			// the waiting indicator without answering the slot.
			if(flag == -1){
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				BluetoothControl.checkBlePermission();
				BluetoothControl.enableBLE(MyApplication.getInstance());
				UtilsDialog.hideWaiting();

			}
		}
	};

	void clearCheck() {
		// setCheck creates checkRunnable and hDelay together, so hDelay is set whenever a runnable
		// exists.
		if(checkRunnable != null) {
			hDelay.removeCallbacks(checkRunnable);
			checkRunnable=null;
		}
	}

	void setCheck() {
		// Only a positive "waitstatus" starts a poll, and _wait takes _req._expire, so _req must
		// already hold its deadline.
		if(_cfg != null && _cfg.getInt("waitstatus") > 0) {
			_wait = _req._expire;
			hDelay=new Handler(Looper.getMainLooper());
			checkRunnable=new Runnable() {
				@Override
				public void run() {
					// With _wait at -1 or no current device, the runnable ends without reposting,
					// so polling stops.
					if(_wait >= 0) {
						TreeNode dev = UtilsField.curdev();
						if(dev != null) {
							long t = dev.getLong("lloc.sdt");
							// Confirmation needs a status time above _tcheck, non-empty "field"
							// and "value" entries, and the device's field equal to the value. For
							// example, with _tcheck 100 and lloc.sdt 105, a matching field
							// succeeds, while lloc.sdt 100 keeps waiting.
							if (t > _tcheck && !_cfg.get("value").isEmpty() && !_cfg.get("field").isEmpty() &&
									dev.get(_cfg.get("field")).equals(_cfg.get("value"))) {
								Log.i("xyzcheck",dev.get(_cfg.get("field"))+" "+_cfg.get("value") );
								_wait = -1;
								// Success is reported with null data, then the slot is released.
								CmdHelper.sendMessage(_req._slot, 0, null);
								CmdHelper.delSlot(_req._slot);
								UtilsDialog.hideWaiting();
							} else if (System.currentTimeMillis() > _wait) {
								// Past the deadline, a toast reports an unknown result and the
								// slot fails with -1; nothing is reposted.
								ToastUtil.makeText(Lang.get("lang.tips.res_unknown"), Gravity.CENTER);
								CmdHelper.sendMessage(_req._slot, -1, null);

							} else {
								// Otherwise it checks again after 1000 ms.
								hDelay.postDelayed(checkRunnable, 1000);
							}
						}
					}
				}
			};
			TreeNode dev = UtilsField.curdev();
			if(dev != null && hDelay != null) {
				// The status snapshot is taken before the first tick; without a current device
				// nothing is posted.
				_tcheck = dev.getLong("lloc.sdt");
				hDelay.postDelayed(checkRunnable, 1000);
			}
		}
	}
}
