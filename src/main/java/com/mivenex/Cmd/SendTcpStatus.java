/*
 * Status-port client: send queues a request on ConnTcpStatus, and hCall, under a static lock,
 * parses each non-empty reply into the static shared tree. Only replies with ret_code 000000 reach
 * onStatus. When BLE is valid and the tid matches, onStatus merges the fields into the current
 * device; otherwise it updates device status and may finish the delegate waiting in ConnTcpStatus.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendTcpStatus implements ICommand {
	/**
	 * It is created by the first send and shared by every instance, so replies parse into tree one
	 * at a time.
	 */
	static Lock _lock;
	int _slot, _mode;
	protected IAction.Delegate _call;
	TreeNode _cfg;
	/**
	 * Shared reply tree; each onMsg clears and refills it, and onRequestCompleted hands it to the
	 * delegate.
	 */
	static TreeNode tree = new TreeNode();

	@Override
	public String type() {
		return "cmdtcp";
	}

	@Override
	public void setDelegate(IAction.Delegate lsn) {
	}

	@Override
	public void onRequestCompleted(int code, String response) {
		if (_call != null)
			_call.finishExecute(code, tree);
	}

	@Override
	public int send(String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
		CmdRequest req = new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);
		if(_lock == null){
			_lock = new ReentrantLock();
		}
		req._req = CmdBuilder.getTcp(trcd, keys);
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		// Uses the status port rather than the command port, and sets no expiry.
		req._port = Server.getPortStatus();
		req._timeout = Server.getTimeout();
		req._slot = slot;
		req._mode = mode;
		_mode = mode;
		_cfg = node;
		_slot = slot;
		req._h = hCall;
		ConnTcpStatus.putRequest(req);
		return 0;
	}

	public Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			_lock.lock();
			if (msg.arg1 == 0) {
				CmdRequest req = (CmdRequest) msg.obj;
				if (req._rsp.length() > 0) {
					onMsg(req);
				}
			}
			_lock.unlock();
		}
	};

	public static void onMsg(CmdRequest req) {
		if (req._rsp.length() > 0) {
			Log.e("dbglog", "SendTcpStatus");
			tree.clear();
			if (TreeJson.parse(tree, req._rsp)) {
				if (tree.get("sys_head.ret_code").compareTo("000000") == 0) {
					onStatus(tree);
				}
			}
		}
	}

	/**
	 * Copies the address into the current device only when the reply tid equals UtilsField.tid(),
	 * then publishes the update.
	 */
	public static void onAddr(TreeNode map) {
		if (map.get("body.tid").equals(UtilsField.tid())) {
			TreeNode dev = UtilsField.curdev();
			if (dev != null) {
				dev.set("lloc.addr", map.node("body").get("addr"));
				UtilsField.sendUpdate(0, dev);
			}
		}
	}

	public static void onStatus(TreeNode map) {
		if(BLESend.isValid() && map.get("body.tid").equals(UtilsField.tid())){
			//给当前设备赋值
			TreeNode dev = UtilsField.curdev();
			if (dev != null) {
				String vst = dev.get("lloc.vst");
				TreeNode node = map.node("body");
				// only characters 4-6 of vst are taken from the status
				if(vst.length() == 16 && node.get("vst").length() == 16) {
					// For example, a stored vst of AAAABBCCCCCCCCCC and a reply vst of
					// XXXXYYZZZZZZZZZZ give AAAAYYCCCCCCCCCC.
					vst = vst.substring(0,4) + node.get("vst").substring(4,6) + vst.substring(6);
					dev.set("lloc.vst", vst);
				}
				dev.set("lloc.gsmol", node.get("gsmol"));
				dev.set("lloc.gpsol", node.get("gpsol"));
				dev.set("lloc.sdt", node.get("sdt"));
				dev.set("lloc.tdt", node.get("tdt"));
				dev.set("lloc.lat", node.get("lat"));
				dev.set("lloc.lng", node.get("lng"));
				dev.set("lloc.dir", node.get("dir"));
				dev.set("lloc.speed", node.get("speed"));
				dev.set("lloc.mileage", node.get("mileage"));
				Log.i("dbgskip tid", UtilsField.getTid(node));
				UtilsField.updateDevStatus(node);
			}
		}else{
			// The waiting delegate finishes, and the wait clears, only when the reply acc state
			// equals the flag the wait was started with; otherwise it stays pending.
			IAction.Delegate call;
			TreeNode node = map.node("body");
			call = ConnTcpStatus.getWait();
			UtilsField.parseStatus(node);
			UtilsField.updateDevStatus(node);
			//根据开关请求状态结束等待
			if(call != null && UtilsField.getStAcc(node) == ConnTcpStatus.getWaitFlag()) {
				call.finishExecute(0, null);
				ConnTcpStatus.clearWait();
			}
			Log.i("dbgstatus ", UtilsField.getTid(node));
		}
	}

}
