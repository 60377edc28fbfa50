/*
 * Dispatches on cfg's "mode". "set" and "blebgforce" bind cfg's "value" and refresh view vid, and
 * the ble modes open power or battery settings screens. Any other mode saves the bound field of
 * vid and persists the fields. Results go to the caller's slot, which exceptinExecute also uses
 * for errors.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.PowerSaver;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionSaveBind implements IAction, IAction.Delegate {
	protected int _slot;
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot,
			final int vid) {
		_cfg = cfg;
		_slot = slot;

		TreeNode tree = new TreeNode();
		String mode = cfg.get("mode");

		// This check heads the else-if chain below, so "set" is handled here and nowhere else in
		// that chain.
		if (mode.equals("set")) {
			ViewHelper.setBind(cfg, cfg.get("value"));
			ViewHelper.setField(vid, tree);
			ViewHelper.updateField(vid, tree);
			CmdHelper.sendMessage(_slot, 0, null);
		}

		else if(mode.equals("blepower")){
			// blepower, bledoze, blerolechk and bleautorun only open a screen and send nothing to
			// the slot.
			PowerSaver.powerSaverIntent(ConfigActivity.topActivity());
		}
		else if(mode.equals("blebgforce")){
			ViewHelper.setBind(cfg, cfg.get("value"));
			ViewHelper.setField(vid, tree);
			ViewHelper.updateField(vid, tree);
			CmdHelper.sendMessage(_slot, 0, null);

			// The background BLE start runs after 0 has been reported.
			MyApplication.startBleBgForce();
		}
		else if(mode.equals("bledoze")){
			PowerSaver.requestChangeBatteryOptimizations();
		}
		else if(mode.equals("blerolechk")){
			PowerSaver.StartPowerSaverIntent(ConfigActivity.topActivity());
		}
		else if(mode.equals("bleautorun")){
			PowerSaver.jumpStartInterface(ConfigActivity.topActivity());
		}
		else if(!mode.equals("blebgforce")){
			ViewHelper.saveBindField(vid);
			UtilsField.save();
			CmdHelper.sendMessage(_slot, 0, null);
		}

		return 0;
	}
	
	static Callback.Alert alertCallback = new Callback.Alert() {
		@Override
		public void execute(int m) {
		}
	};

	@Override
	public void beginExecute(int code, TreeNode msg) {
	}

	@Override
	public void finishExecute(int code, TreeNode msg) {
	}

	@Override
	public void exceptinExecute(int code, TreeNode msg) {
		// Errors go to the stored slot with their code and message.
		CmdHelper.sendMessage(_slot, code, msg);
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode msg) {
	}
}
