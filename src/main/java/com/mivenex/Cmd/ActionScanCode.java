/*
 * Opens the CaptureActivity scan screen from the top activity under request code 0 and reports 0
 * to the caller's slot right away, with CmdHelper.sendMessage's extra flag set to true.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.karics.library.zxing.android.CaptureActivity;

public class ActionScanCode implements IAction {
	private static final int REQUEST_CODE_SCAN = 0;
	protected int _slot;
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot, final int vid) {
		cfg.get("mode");
		_slot = slot;

		Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
		ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);

		CmdHelper.sendMessage(_slot, 0, null, true);
		return 0;
	}

	/**
	 * Runs on the main looper and reports -1 to the saved slot for any message.
	 */
	Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	@Override
	public void finish(TreeNode scheme, TreeNode node) {
	}
}
