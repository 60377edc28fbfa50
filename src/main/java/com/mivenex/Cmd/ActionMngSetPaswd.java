/*
 * Asks the user for a password in a masked dialog and reports the outcome to the caller's slot
 * through CmdHelper.sendMessage once a button is pressed, because execute itself returns 0
 * straight away. Cancel reports -1. An entry of at least 6 characters is checked against cfg's
 * "paswd" when that is set, or else encoded and stored in the gsSwap tree.
 */
package com.mivenex.Cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionMngSetPaswd implements IAction, IAction.Delegate {
	/**
	 * Caller's slot, saved here because the dialog listeners and h1 run after execute has
	 * returned.
	 */
	protected int _slot;
	/**
	 * Config from the latest execute; the positive listener reads its "paswd" entry.
	 */
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot, final int vid) {
		_cfg = cfg;
		_slot = slot;

		final EditText inputServer = new EditText(ConfigActivity.topActivity());
		inputServer.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ConfigActivity.topActivity());
		builder.setTitle(Lang.get("lang.login.hintpaswd"))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(inputServer)
				.setNegativeButton(Lang.get("lang.login.cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel reports -1 to the caller's slot.
								CmdHelper.sendMessage(_slot, -1, null);
							}
						});
		// setCancelable(false) at the end of this chain stops back presses and outside taps from
		// closing the dialog, so only a button ends it.
		builder.setPositiveButton(Lang.get("lang.login.set"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String paswd = inputServer.getText().toString();
						// An entry of fewer than 6 characters, e.g. "abc" (3), shows the alert and
						// stores and reports nothing here; the alert is handed h1, which reports
						// -1.
						if (paswd.length() < 6) {
							UtilsDialog.showAlert("lang.alert.field.paswd", h1);
							return;
						}
						// When cfg already holds a password, the entry is only compared with it. A
						// match reports 0, a mismatch reports -1 and stores nothing.
						if (!_cfg.get("paswd").isEmpty()) {
							if (_cfg.get("paswd").equals(paswd)) {
								CmdHelper.sendMessage(_slot, 0, null);
							} else {
								CmdHelper.sendMessage(_slot, -1, null);
							}
							return;
						}
						// With no stored password, the encoded entry goes into gsSwap under
						// "ctrl.passwd" rather than into cfg, and 0 is reported.
						MyApplication.gsSwap().set("ctrl.passwd",
								Password.encode(paswd));
						CmdHelper.sendMessage(_slot, 0, null);
					}

				}).setCancelable(false);
		builder.show();
		return 0;
	}

	/**
	 * Built on the main looper, so handleMessage runs on the UI thread; it ignores msg and reports
	 * -1 for any message.
	 */
	Handler h1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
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
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}

	@Override
	public void finish(TreeNode scheme, TreeNode node) {
	}
}
