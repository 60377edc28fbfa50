/*
 * Shows a confirm dialog that can have up to four buttons, handled by h1 to h4. When the map's
 * "alert_msg" is non-empty and the config's "msg" is "field", the text comes from that message and
 * the labels come from Lang.node of "info"; the message is then cleared. Otherwise the dialog is
 * built from cfg alone. Each handler reports -1 when msg.arg1 is -1; otherwise it runs the
 * config's "button0" to "button3" with this object as delegate. finishExecute and exceptinExecute
 * forward the code and message to the slot and then delete it.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDialogConfirm implements IAction, IAction.Delegate {

	protected int _slot;
	protected int _vid;
	protected TreeNode _cfg;
	
	@Override
	public String type()
	{
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		String mode = cfg.get("mode");
		
		// map must be non-null, because get is called on it here.
		if (map.get("alert_msg").length() > 0 && cfg.get("msg").equals("field")) {
			String str = cfg.get("info");
			TreeNode lang = Lang.node(str);
			if (cfg.get("alert").equals("1")) {
				// An "alert" value of "1" takes precedence over the "btpke" mode check.
				UtilsDialog.showConfirmAlert(lang, lang.get("title"), map.get("alert_msg"), lang.get("button1"), lang.get("button2"), "", "", h1, h2, h3, h4);
			} else if (mode.equals("btpke")) {
				// In "btpke" mode with both Bluetooth flags false, no dialog appears, but
				// "alert_msg" is still cleared below.
				if (UtilsField.btpke() || UtilsField.btShake())
					UtilsDialog.showConfirm(lang, lang.get("title"), map.get("alert_msg"), lang.get("button1"), lang.get("button2"), h1, h2);
			} else {
				UtilsDialog.showConfirm(lang, lang.get("title"), map.get("alert_msg"), lang.get("button1"), lang.get("button2"), h1, h2);
			}
			// Clearing the message means a later run with the same map takes the config-only
			// branch.
			map.set("alert_msg", "");
		} else {
			if (cfg.get("alert").equals("1"))
				UtilsDialog.showConfirmAlertConfig(cfg, h1, h2, h3, h4);
			else
				UtilsDialog.showConfirm2Config(cfg, h1, h2, h3, h4);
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
		// The result is forwarded first and the slot deleted after, so the message still has a
		// slot to go to.
		CmdHelper.sendMessage(_slot, code, msg);
		CmdHelper.delSlot(_slot);
	}
	
	@Override
	public void exceptinExecute(int code, TreeNode msg)
	{
		CmdHelper.sendMessage(_slot, code, msg);
		CmdHelper.delSlot(_slot);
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
			// An arg1 of -1 is treated as cancel and reports -1 without running any command.
			int idx = msg.arg1;
			if (idx == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				String path = "button"+(0);
				if (_cfg.has(path)) {
					// Unlike h2 to h4, the slot is not deleted here. It stays open for this
					// command's delegate callbacks, which delete it.
					CmdHelper.execute(_cfg.node(path), _vid, ActionDialogConfirm.this, false);
				} else {
					CmdHelper.sendMessage(_slot, -1, null);
				}	
			}
		}
	};
	
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int idx = msg.arg1;
			if (idx == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				String path = "button"+(1);
				if (_cfg.has(path)) {
					CmdHelper.execute(_cfg.node(path), _vid, ActionDialogConfirm.this, false);
					// The slot is deleted right after button1's command is started.
					CmdHelper.delSlot(_slot);
				} else {
					CmdHelper.sendMessage(_slot, -1, null);
				}
			}
		}
	};
	
	Handler h3 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int idx = msg.arg1;
			if (idx == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				String path = "button"+(2);
				if (_cfg.has(path)) {
					CmdHelper.execute(_cfg.node(path), _vid, ActionDialogConfirm.this, false);
					CmdHelper.delSlot(_slot);
				} else {
					// A missing "button2" reports 0, whereas h1 and h2 report -1 for a missing
					// button.
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		}
	};
	
	Handler h4 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int idx = msg.arg1;
			if (idx == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				String path = "button"+(3);
				if (_cfg.has(path)) {
					CmdHelper.execute(_cfg.node(path), _vid, ActionDialogConfirm.this, false);
					CmdHelper.delSlot(_slot);
				} else {
					// A missing "button3" reports 0, the same as h3.
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		}
	};
	
}
