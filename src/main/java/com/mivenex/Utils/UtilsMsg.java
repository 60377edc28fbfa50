/*
 * Routes TCP and HTTP results back to the caller of a CmdRequest. If the request has a Handler,
 * the result goes there as a Message; otherwise a TreeNode with the return code goes to a
 * CmdHelper slot.
 */
package com.mivenex.Utils;

import android.os.Handler;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;

public class UtilsMsg {
	/**
	 * Ignores the message content and sends -1 with no data to its slot.
	 */
	public static class HandlerAlert extends Handler {
		int _slot;

		public HandlerAlert(int slot) {
			_slot = slot;
		}
		
		@Override
	    public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	}

	// Tcp Status message
	public static void status(CmdRequest req, int arg1, String txt) {
		// Only arg1 0 has an effect: the text goes into _rsp and the request is passed to
		// SendTcpStatus.onMsg.
		if (arg1 == 0) {
			req._rsp = txt;
			Message m = new Message();
			m.obj = req;
			m.arg1 = 0;
			SendTcpStatus.onMsg(req);
		}
	}

	// Tcp message
	public static void process(CmdRequest req, int arg1, String txt) {
		// arg1 0 sends the request with _rsp set to the text, a positive arg1 sends the text
		// itself, and a negative arg1 sends the request unchanged.
		Message m;

		if (req._h != null) {
			if (arg1 == 0) {
				req._rsp = txt;
				m = new Message();
				m.obj = req;
				m.arg1 = 0;
				req._h.sendMessage(m);
			} else if (arg1 > 0) {
				m = new Message();
				m.obj = txt;
				m.arg1 = arg1;
				req._h.sendMessage(m);
			} else {
				m = new Message();
				m.obj = req;
				m.arg1 = arg1;
				req._h.sendMessage(m);
			}
		}
	}

	// Http Response
	public static void response(CmdRequest req, int arg, String code) {
		// With no handler, the code goes to req._slot with mode 1.
		if (req._h != null) {
			Message msg = new Message();
			msg.arg1 = arg;
			msg.obj = code;
			req._h.sendMessage(msg);
		} else {
			TreeNode in = new TreeNode();
			UtilsField.setRetCode(in, code);
			CmdHelper.sendMessage(req._slot, 1, in);
		}
	}

	// Http Response
	public static void response(int slot, int mode, String code) {
		// Sends the code to slot with mode 0.
		TreeNode in = new TreeNode();
		UtilsField.setRetCode(in, code);
		if (code.equals("EC0130"))
			CmdHelper.sendMessage(slot, 0, in);
		else
			CmdHelper.sendMessage(slot, 0, in);
	}
}
