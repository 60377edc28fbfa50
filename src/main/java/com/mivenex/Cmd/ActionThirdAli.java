/*
 * Runs a third-party action chosen by cfg's "method". Only "pay" acts: it registers this object
 * with LoginEvent and starts an Alipay request through PayManager. Every method then reports 0 to
 * the caller's slot with the true flag. The Observer callbacks unregister this object; all but
 * payFailed also report to the saved slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.allure.thirdtools.PayManager;
import com.allure.thirdtools.bean.LoginResult;
import com.allure.thirdtools.listener.AliPayListener;
import com.allure.thirdtools.observer.LoginEvent;
import com.allure.thirdtools.observer.Observer;
import com.allure.thirdtools.pay.AliPayResult;
import com.allure.thirdtools.platform.LoginPlatform;
import com.allure.thirdtools.platform.PayPlatform;
import com.allure.thirdtools.platform.SharePlatform;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionThirdAli implements IAction, Observer {
	protected int _slot;
	protected TreeNode _cfg;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, final int slot, final int vid) {
		String method = cfg.get("method");
		cfg.get("mode");

		_slot = slot;
		_cfg = cfg;

		// The bind, login and share branches are empty, so for them execute only sends the reply
		// below.
		if(method.equals("bind"))
		{

		}
		else if(method.equals("login"))
		{
		}
		else if(method.equals("share"))
		{
		}
		else if(method.equals("pay")) {
			//注册事件观察者
			LoginEvent.getDefault().register(this);

			final String ali_orderinfo = "xxxxxx";
			PayManager.with(ConfigActivity.topActivity()).aliPay(ali_orderinfo, new AliPayListener() {
				@Override
				public void aliPayResult(String ali_orderinfo, AliPayResult payResult) {
					// The listener only logs the order info and result status; it reports nothing
					// to the slot.
					Log.e("app支付状态",ali_orderinfo);
					Log.e("app支付状态",payResult.getResultStatus());
				}
			});
		}

		// Sent for every method, including unknown ones, right after any request starts and before
		// any callback.
		CmdHelper.sendMessage(_slot, 0, null, true);
		return 0;
	}

	/**
	 * Main-looper handler that reports -1 to the saved slot for any message.
	 */
	Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	@Override
	public void finish(TreeNode scheme, TreeNode node) {
	}

	@Override
	public void thirdLoginSuccess(Object obj, LoginPlatform loginPlatform, LoginResult loginResult) {
		LoginEvent.getDefault().unregister(this);
	}

	@Override
	public void thirdLoginFailed(Object object, LoginPlatform loginPlatform) {
		LoginEvent.getDefault().unregister(this);

		// The return code EC2100 is written into the shared gsTxnRecv tree, and that tree is sent
		// with code 0, so the caller reads the failure from the tree, not the code.
		UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC2100");
		CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
	}

	@Override
	public void thirdLoginCancel(LoginPlatform loginPlatform) {
		LoginEvent.getDefault().unregister(this);

		UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC2100");
		CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
	}

	@Override
	public void shareSuccess(SharePlatform sharePlatform) {
		LoginEvent.getDefault().unregister(this);
		// Share and pay success send 0 with the true flag and no message.
		CmdHelper.sendMessage(_slot, 0, null, true);
	}

	@Override
	public void shareFailed(SharePlatform sharePlatform) {
		LoginEvent.getDefault().unregister(this);
		CmdHelper.sendMessage(_slot, 0, null, true);
	}

	@Override
	public void paySuccess(PayPlatform payPlatform) {
		LoginEvent.getDefault().unregister(this);
		CmdHelper.sendMessage(_slot, 0, null, true);
	}

	@Override
	public void payFailed(PayPlatform payPlatform) {
		LoginEvent.getDefault().unregister(this);
	}
}
