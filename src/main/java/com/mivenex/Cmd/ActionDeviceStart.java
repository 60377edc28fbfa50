/*
 * Handles a device start request in one of two ways. For action "set", it records the wanted state
 * as "eng" in the current device's "lloc", pushes it, and reports 0 at once. For any other action,
 * it starts ConnTcpStatus.waitStart for state "mode" and shows loading texts. exceptinExecute then
 * checks whether UtilsField.getStAcc of the device matches. A match reports 0. The first mismatch
 * opens a confirm dialog: h1 retries the wait and h2 reports -1. A later mismatch reports -1.
 * _wait records whether the retry has been used.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDeviceStart implements IAction, IAction.Delegate {

	int _slot;
	int _vid;
	int _wait;
	TreeNode _cfg;
	
	@Override
	public String type()
	{
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		String act = cfg.get("action");
		int st = cfg.getInt("mode");
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		TreeNode dev = UtilsField.curdev();
		if (act.equals("set")) {
			if (dev!=null) {
				TreeNode lloc = dev.node("lloc");
				// Both branches push the update; "eng" is rewritten only when it differs from the
				// requested mode.
				if (lloc.get("eng").equals(""+st)) {
					UtilsField.sendUpdate(0, dev);
				} else {
					lloc.set("eng", ""+st);
					UtilsField.sendUpdate(0, dev);
				}
			}
			CmdHelper.sendMessage(slot, 0, null);
		} else {
			if (dev!=null && dev.has("lloc")) {
			}
			// 0 marks the first attempt, so the first failed wait offers a retry dialog instead of
			// failing.
			_wait = 0;
			ConnTcpStatus.waitStart(this, st);
			ControllerHelper.addLoadingText("lang.tips.share_hand");
			ControllerHelper.addLoadingText("lang.tips.wait_start");
		}
		return 0;
	}

	@Override
	public void beginExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void finishExecute(int code, TreeNode msg)
	{
		CmdHelper.sendMessage(_slot, 0, null);
	}

	/**
	 * This is the retry handler for the dialog. If the device reached the state in the meantime,
	 * it succeeds at once. Otherwise it sets _wait to 1 before waiting again, so the next failure
	 * ends with -1.
	 */
	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int st = _cfg.getInt("mode");
			TreeNode dev = UtilsField.curdev();
			if (dev!=null && UtilsField.getStAcc(dev.node("lloc")) == st) {
				CmdHelper.sendMessage(_slot, 0, null);
			} else {
				_wait = 1;
				ConnTcpStatus.waitStart(ActionDeviceStart.this, st);
				ControllerHelper.addLoadingText("lang.tips.share_hand");
				ControllerHelper.addLoadingText("lang.tips.wait_start");
			}
		}
	};
	
	/**
	 * This is the decline handler; it reports -1 on the slot.
	 */
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	@Override
	public void exceptinExecute(int code, TreeNode msg)
	{
		// Does nothing once CmdHelper no longer holds the slot.
		if (!CmdHelper.hasSlot(_slot))
			return;
		
		TreeNode dev = UtilsField.curdev();
		int st = _cfg.getInt("mode");
		if (dev != null && UtilsField.getStAcc(dev.node("lloc")) == st) {
			CmdHelper.sendMessage(_slot, 0, null);
		} else {
			// Trace: on the first mismatch, _wait is 0, so it becomes 1 and the dialog is shown.
			// On a mismatch after h1's retry, _wait is 1 and -1 is reported.
			if (_wait == 0) {
				_wait = 1;
				// The dialog is posted to the top activity's UI thread.
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UtilsDialog.showConfirm("lang.alert.device.303120_wait", h1, h2);
					}
				});
			} else {
				CmdHelper.sendMessage(_slot, -1, null);
			}
		}
	}

	@Override
	public void endExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void finish(TreeNode cfg, TreeNode map) {
	}
}
