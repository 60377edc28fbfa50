/*
 * Starts a payment from the body of the last received transaction in gsTxnRecv, picking Alipay or
 * WeChat Pay by its "pay_chnl". An empty package or prepayid reports -1 to the slot. For WeChat
 * Pay the payment fields are copied into a WxPayBean, 0 is reported at once, and the outcome
 * arrives later through the Observer pay callbacks. Those callbacks unregister this object and
 * show an alert; success also stores the payment time.
 */
package com.mivenex.Cmd;

import com.allure.thirdtools.PayManager;
import com.allure.thirdtools.bean.LoginResult;
import com.allure.thirdtools.bean.pay.WxPayBean;
import com.allure.thirdtools.observer.LoginEvent;
import com.allure.thirdtools.observer.Observer;
import com.allure.thirdtools.platform.LoginPlatform;
import com.allure.thirdtools.platform.PayPlatform;
import com.allure.thirdtools.platform.SharePlatform;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.AliPayUtil;

public class ActionPayCall implements IAction, IAction.Delegate, Observer {
	int _slot;
	int _vid;
	TreeNode _cfg;

	@Override
	public String type() {
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode scheme, final int slot, final int vid) {
		// Channel and payment fields come from gsTxnRecv, not from cfg or scheme.
		String chnl = MyApplication.gsTxnRecv().get("body.pay_chnl");
		if(chnl.equals("alipay")){
			String sign = MyApplication.gsTxnRecv().get("body.package");
			if(!sign.isEmpty()) {
				// The whole body node is handed to AliPayUtil; only an empty package reports -1 on
				// this channel.
				AliPayUtil.payReq(MyApplication.gsTxnRecv().node("body"));
			}else{
				CmdHelper.sendMessage(slot, -1, null);
			}
		}
		else if(chnl.equals("wxpay")){
			String pid = MyApplication.gsTxnRecv().get("body.prepayid");
			if(!pid.isEmpty()) {
				// Registers this object with LoginEvent before the payment starts so paySuccess or
				// payFailed can reach it; each of them unregisters it again.
				TreeNode node = MyApplication.gsTxnRecv().node("body");

				//注册事件观察者
				LoginEvent.getDefault().register(this);
				// Stores the pay flag "1", the serial from sys_ssn and today's Ymd date.
				UtilsVar.setPayJump("1");
				UtilsVar.setPaySsn(node.get("sys_ssn"));
				UtilsVar.setPayDate(DateTime.format("Ymd"));

				// Each bean field is copied from the body entry of the same name, except
				// packageValue, which comes from "package".
				WxPayBean wxPayBean = new WxPayBean();
				wxPayBean.setAppId(node.get("appid"));
				wxPayBean.setPartnerId(node.get("partnerid"));
				wxPayBean.setPrepayId(node.get("prepayid"));
				wxPayBean.setPackageValue(node.get("package"));
				wxPayBean.setNoncestr(node.get("noncestr"));
				wxPayBean.setTimestamp(node.get("timestamp"));
				wxPayBean.setSign(node.get("sign"));
				PayManager.with(ConfigActivity.topActivity()).wxPay(wxPayBean);
				// 0 is reported as soon as the payment is requested; the pay callbacks do not use
				// slot.
				CmdHelper.sendMessage(slot, 0, null);
			}
			else{
				CmdHelper.sendMessage(slot, -1, null);
			}

		}

		// A channel other than alipay or wxpay sends no message and still returns 0.
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode msg) {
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

	/**
	 * Login and share callbacks are empty; only the two pay callbacks act.
	 */
	@Override
	public void thirdLoginSuccess(Object obj, LoginPlatform loginPlatform, LoginResult loginResult) {

	}

	@Override
	public void thirdLoginFailed(Object object, LoginPlatform loginPlatform) {

	}

	@Override
	public void thirdLoginCancel(LoginPlatform loginPlatform) {

	}

	@Override
	public void shareSuccess(SharePlatform sharePlatform) {

	}

	@Override
	public void shareFailed(SharePlatform sharePlatform) {

	}

	@Override
	public void paySuccess(PayPlatform payPlatform) {
		LoginEvent.getDefault().unregister(this);
		ConfigActivity.topActivity().removeWidget();
		// Stores the current time in whole seconds under "pay.check." plus the current tid; for
		// example 1700000000123 ms is stored as "1700000000".
		UtilsVar.setString("pay.check." + UtilsField.tid(), "" + System.currentTimeMillis() / 1000);
		UtilsDialog.showAlert("支付成功","微信支付成功！充值成功！！", "确定", null);
	}

	@Override
	public void payFailed(PayPlatform payPlatform) {
		// Failure unregisters too but stores no time.
		LoginEvent.getDefault().unregister(this);
		UtilsDialog.showAlert("支付失败","微信支付失败！！", "确定", null);
	}
}
