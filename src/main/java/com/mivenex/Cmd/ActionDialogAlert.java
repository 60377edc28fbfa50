/*
 * Shows a configured alert dialog chosen by the config's "mode". Some modes are gated on the
 * Bluetooth flags, and one is gated on battery optimization state. Handler h1 runs the config's
 * "button0" command and then reports 0, while h2 only reports 0. exceptinExecute forwards whatever
 * code and message it receives to _slot2.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.PowerSaver;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDialogAlert implements IAction, IAction.Delegate {

	protected int _slot;
	protected int _slot2;
	protected int _vid;
	protected TreeNode _cfg;
	protected TreeNode _msg;
	
	@Override
	public String type()
	{
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_slot = slot;
		// A separate copy of the slot is kept for exceptinExecute.
		_slot2 = slot;
		_vid = vid;
		_cfg = cfg;
		_msg = map;
		String mode = cfg.get("mode");
		if (mode.equals("blepke")) {
			// For "blepke", "blepower" and "bleautorun", when btpke() and btShake() are both
			// false, no dialog is shown and execute sends nothing on the slot.
			if (UtilsField.btpke() || UtilsField.btShake())
				UtilsDialog.showAlertConfig(cfg, h2);
		} else if (mode.equals("blepower")) {
			if (UtilsField.btpke() || UtilsField.btShake())
				UtilsDialog.showAlertConfig(cfg, h1);
		} else if (mode.equals("bleautorun")) {
			if (UtilsField.btpke() || UtilsField.btShake())
				UtilsDialog.showAlertConfig(cfg, h1);
		} else if (mode.equals("blebgforce")) {
			// "blebgforce" shows its dialog without any check.
			UtilsDialog.showAlertConfig(cfg, h1);
		} else if (mode.equals("bledoze")) {
			// When battery optimizations are not reported, code 0 is reported at once without a
			// dialog.
			if (PowerSaver.isBatteryOptimizations()) {
				UtilsDialog.showAlertConfig(cfg, h1);
			} else {
				CmdHelper.sendMessage(_slot, 0, null);
			}
		} else {
			// Any other mode, including an empty one, shows the dialog with the plain h2 handler.
			UtilsDialog.showAlertConfig(cfg, h2);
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
	}
	
	@Override
	public void exceptinExecute(int code, TreeNode msg)
	{
		CmdHelper.sendMessage(_slot2, code, msg);
	}

	@Override
	public void endExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void finish(TreeNode cfg, TreeNode msg) { }

	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Builds the key "button0".
			String path = "button"+(0);
			// This object is passed as the fourth argument, and it is the same IAction.Delegate
			// that implements exceptinExecute.
			CmdHelper.execute(_cfg.node(path), _vid, ActionDialogAlert.this, false);
			CmdHelper.sendMessage(_slot, 0, null);
		}
	};
	
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, 0, null);
		}
	};
	
}
