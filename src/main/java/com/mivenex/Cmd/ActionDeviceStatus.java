/*
 * Takes the last received transaction from MyApplication.gsTxnRecv. If its body has a tid, it
 * passes the transaction to SendTcpStatus.onStatus. It then reports 0 on the slot and deletes the
 * slot in the same call.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

public class ActionDeviceStatus implements IAction, IAction.Delegate {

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
		TreeNode node = MyApplication.gsTxnRecv();
		if (!node.get("body.tid").isEmpty()) {
			SendTcpStatus.onStatus(node);
		} else if (node.has("body.rows")) {
		}
		// The result is sent before the slot is deleted; this order keeps the slot present while
		// the message goes out.
		CmdHelper.sendMessage(slot, 0, null);
		CmdHelper.delSlot(slot);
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

	@Override
	public void exceptinExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void endExecute(int code, TreeNode msg)
	{
	}

	@Override
	public void finish(TreeNode cfg, TreeNode map) {
	}
}
