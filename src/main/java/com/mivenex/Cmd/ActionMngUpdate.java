/*
 * Checks for an app update at most once a day by sending an "updchk" request under a slot of its
 * own and answering the caller's slot afterwards. execute stores both slots; finishExecute frees
 * the own slot, stores today's check date and offers an update dialog when the reply's version is
 * newer, then forwards the reply. Every path sends one result to the caller's slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;
import com.mivenex.update.UpdateManager;

public class ActionMngUpdate implements IAction, IAction.Delegate {
	/**
	 * Own slot from CmdHelper.getSlot; the update reply comes back under it to this object's
	 * Delegate methods.
	 */
	protected int _slot;
	/**
	 * Caller's slot, which receives the final result.
	 */
	protected int _slot2;
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot, final int vid) {
		final String date = DateTime.format("Ymd");
		// Last check date in the same Ymd format, so a plain equals against today decides whether
		// to query.
		final String ldate = UtilsVar.updateCheck();

		_slot2 = slot;
		_slot = CmdHelper.getSlot(this, false);

		// check for updates at most once per day
		if(!ldate.equals(date)){
			try{
				// Send errors are caught here; the own slot is freed and the caller gets 0.
				Command.sendHttp("updchk", MyApplication.gsSwap(), MyApplication.gsSwap(), 1, _slot);
			}catch (ExceptionInInitializerError err){
				CmdHelper.delSlot(_slot);
				CmdHelper.sendMessage(_slot2, 0, null);
			}catch(Exception err){
				CmdHelper.delSlot(_slot);
				CmdHelper.sendMessage(_slot2, 0, null);
			}
		}else{
			// Already checked today: reply 0 without a request.
			CmdHelper.sendMessage(_slot2, 0, null);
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
		String ver = null;
		String path = null;
		// The own slot is freed first, whatever the reply holds.
		CmdHelper.delSlot(_slot);
		if(msg != null){
			// A null reply, or a version shorter than 5 characters such as "1.2" (3), skips the
			// update step and is only forwarded.
			if(msg.get("body.version").length() >= 5){
				String dt = DateTime.format("Ymd");
				// Storing today's date makes later execute calls on the same day skip the request.
				if(UtilsVar.updateCheck().compareTo(dt) != 0){
					UtilsVar.setUpdateCheck(dt);
				}

				ver = Distribute.getAppVersion();
				msg.get("body.version");
				path = msg.get("body.path");
				// Versions compare per dot-separated component, numerically where both are digits.
				// The dialog needs a greater version and a non-empty path.
				if(ActionMngCheckUpdate.compareVersion(msg.get("body.version"), ver) > 0 && !path.isEmpty()){
					UpdateManager um = new UpdateManager(ConfigActivity.topActivity(), path);
					um.showNoticeDialog();
				}

				UtilsVar.setUpdateCheck(DateTime.format("Ymd"));
				UtilsField.save();

				// The reply goes to the caller with its original code whether or not a dialog was
				// shown.
				CmdHelper.sendMessage(_slot2, code, msg);
			}else{
				CmdHelper.sendMessage(_slot2, code, msg);
			}
		}else{
			CmdHelper.sendMessage(_slot2, code, msg);
		}
	}

	@Override
	public void exceptinExecute(int code, TreeNode msg) {
		// Forwards the error code and message unchanged to the caller's slot.
		CmdHelper.sendMessage(_slot2, code, msg);
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode msg) {
	}
}
