package com.mivenex.Cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Asks for a value in a modal dialog. The Lang node named by "info" gives the title and the hint
 * ("message"). OK puts the entry into the step fields under "field", so the following steps send
 * it, and reports 0; cancel reports -1.
 */
public class ActionMngInput implements IAction, IAction.Delegate {
	protected int _slot;
	protected TreeNode _cfg;
	protected TreeNode _map;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot, final int vid) {
		_cfg = cfg;
		_map = map;
		_slot = slot;

		TreeNode lang = Lang.node(cfg.get("info"));
		final EditText inputServer = new EditText(ConfigActivity.topActivity());
		inputServer.setHint(lang.get("message"));
		// The dialog is not cancelable, so the slot is answered only by the buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ConfigActivity.topActivity());
		builder.setTitle(lang.get("title"))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(inputServer)
				.setNegativeButton(Lang.get("lang.common.cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CmdHelper.sendMessage(_slot, -1, null);
							}
						});
		builder.setPositiveButton(Lang.get("lang.common.ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_map.set(_cfg.get("field"), inputServer.getText().toString());
						CmdHelper.sendMessage(_slot, 0, null);
					}

				}).setCancelable(false);
		builder.show();
		// Returns at once; the outcome arrives later on the slot.
		return 0;
	}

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
