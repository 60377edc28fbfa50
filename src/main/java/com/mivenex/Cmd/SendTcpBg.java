/*
 * Background TCP sender: send builds the request from the primary domain and command port only,
 * stores the state used by the inherited dialog handlers and queues the request on ConnTcpBg,
 * whose replies reach SendJsonBg.hCall.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;

public class SendTcpBg extends SendJsonBg {

	@Override
	public String type() {
		return "cmdtcp";
	}

	@Override
	public int send(String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
		CmdRequest req = new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);
		req._keys = new TreeNode();
		req._keys.copy(keys);
		req._req = CmdBuilder.getTcp(trcd, keys);
		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();
		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = slot;
		req._mode = mode;
		req._trcd = trcd;
		_mode = mode;
		_cfg = node;
		_slot = slot;
		req._h = hCall;
		_req = req;
		
		ConnTcpBg.putRequest(req);
		return 0;
	}
}
