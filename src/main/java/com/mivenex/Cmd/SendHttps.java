/*
 * Sends a command over HTTPS and reuses SendJson's reply handling. send fills a CmdRequest with
 * the server address, timeout and slot. It picks the URL and method by transaction code and queues
 * the request on ConnHttps. Replies go to the inherited hCall handler.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;

public class SendHttps extends SendJson {

	/**
	 * setDelegate and onRequestCompleted here use this field rather than the inherited _call.
	 */
	private IAction.Delegate _call;

	@Override
	public String type() {
		return "cmdtcp";
	}


	@Override
	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode,int slot) {
		CmdRequest req=new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);

		req._ip=Server.getIp();
		req._port=Server.getPortCmd();
		req._timeout=Server.getTimeout();
		req._slot=slot;
		req._mode=mode;
		req._trcd=trcd;
		// "updchk" sends an empty GET to the update URL; every other code posts the body from
		// CmdBuilder.getHttp to the server URL.
		if(trcd.equals("updchk")) {
			req._domain = Distribute.getUpdateUrl();
			req._method="HTTPGET";
			req._req="";
		} else {
			req._domain = Server.getUrl();
			req._method="HTTPSPOST";
			req._req = CmdBuilder.getHttp(trcd, keys);
		}
		_mode = mode;
		_cfg = cfg;
		_slot=slot;
		// hCall reads _req, _cfg and _slot, so they are set before the request is queued.
		_req=req;
		req._h=hCall;
		ConnHttps.putRequest(req);
		return 0;
	}
	@Override
	public void setDelegate(IAction.Delegate lsn) {
		_call = lsn;
	}

	@Override
	public void onRequestCompleted(int result, String data) {
		if (_call != null)
			_call.finishExecute(result, MyApplication.gsTxnRecv());
	}
}
