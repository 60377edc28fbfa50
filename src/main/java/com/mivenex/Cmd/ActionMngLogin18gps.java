package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.ErrorCode;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;

/**
 * Stores the 18gps account entered in the form (fields "lname" and "paswd") and starts the
 * 18gps login with it. Answers from the login's result as Third18GPS.hLogin leaves it: a session
 * (ssk) makes the platform's user id the app's uid and reports 0, and the device list follows in
 * the background; a refusal (grade -2000) clears the account and reports EC2100; no answer within
 * the server timeout reports EC0121.
 */
public class ActionMngLogin18gps implements IAction {
	static final int WAIT = 100;
	Handler _h = new Handler(Looper.getMainLooper());

	@Override
	public String type()
	{
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot, int vid) {
		UtilsBt.setThName(map.get("lname"));
		UtilsBt.setThPaswd(map.get("paswd"));
		// A new account starts a new session; login18 sends nothing while either value is empty.
		Third18GPS.ssk = "";
		Third18GPS.login18();

		_h.postDelayed(new Runnable() {
			int waited = 0;
			public void run() {
				waited += WAIT;
				if (!Third18GPS.ssk.isEmpty()) {
					// The platform's user is the app's user (the login check and polling need a uid).
					UtilsField.runtime().set("uid", Third18GPS.id);
					CmdHelper.sendMessage(slot, 0, null);
				}
				else if (UtilsBt.getThName().isEmpty() || waited >= Server.getTimeout()) {
					TreeNode msg = new TreeNode();
					UtilsField.setRetCode(msg, UtilsBt.getThName().isEmpty() ? ErrorCode.THIRD_AUTH_FAILED : ErrorCode.EX_NETWORK_READ_TIMEOUT);
					CmdHelper.sendMessage(slot, 1, msg);
				}
				else
					_h.postDelayed(this, WAIT);
			}
		}, WAIT);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode map) {}
}
