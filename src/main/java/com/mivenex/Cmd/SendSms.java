/*
 * Command that queues nothing: send only tells the delegate that execution began and returns 0,
 * and completion hands the delegate the shared MyApplication.gsTxnRecv() tree.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

public class SendSms implements ICommand {
	private IAction.Delegate _call;
	
	@Override
	public String type() {
		return "cmdtcp";
	}

	@Override
	public int send(String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
		if (_call != null)
			_call.beginExecute(0, keys);
		return 0;
	}

	@Override
	public void setDelegate(IAction.Delegate lsn) {
		_call = lsn;
	}

	@Override
	public void onRequestCompleted(int code, String response) {
		if (_call != null)
			_call.finishExecute(code, MyApplication.gsTxnRecv());
	}
}
