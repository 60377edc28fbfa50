/*
 * Runs WeChat login, binding, sharing and payment through thirdtools, and reports each outcome to
 * the command slot saved by execute. Login is a three-step chain. First, the authorization code
 * from thirdLoginSuccess is exchanged for an access token over HTTPS. Next, the token handler uses
 * that reply to start a user-info request. Finally, the openid handler stores the profile in
 * gsSwap and reports success. Each HTTPS call runs on an HttpsPostThread and answers on a
 * main-looper handler, and every Observer callback unregisters from LoginEvent before reporting.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allure.thirdtools.LoginManager;
import com.allure.thirdtools.PayManager;
import com.allure.thirdtools.bean.LoginResult;
import com.allure.thirdtools.bean.pay.WxPayBean;
import com.allure.thirdtools.observer.LoginEvent;
import com.allure.thirdtools.observer.Observer;
import com.allure.thirdtools.platform.LoginPlatform;
import com.allure.thirdtools.platform.PayPlatform;
import com.allure.thirdtools.platform.SharePlatform;
import com.allure.thirdtools.share.ShareUtils;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

/**
 * The callbacks answer whichever slot the latest execute saved. finish reads the method from _cfg
 * rather than from its own argument.
 */
public class ActionThirdWexin implements IAction, Observer {
    protected int 				_slot;
    protected TreeNode 			_cfg;

    /**
     * Any message sent to this main-looper handler reports -1 to the saved slot.
     */
    Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    /**
     * Second step of login. what 0 means the token exchange succeeded and msg.obj is its JSON.
     * access_token and openid from that JSON build the user-info URL, whose reply goes to the
     * openid handler. Any other what ends the flow with EC2101.
     */
    Handler token = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                TreeNode tree = new TreeNode();
                String res = (String)msg.obj;
                TreeJson.parse(tree, res);

                // 取用户信息
                String url =
                        Server._urlwx + "sns/userinfo?"
                        + "access_token=" + tree.get("access_token")
                        + "&openid=" + tree.get("openid")
                        ;
                // The token and openid here are only placed in the URL and not stored; the open_id
                // saved in gsSwap comes from the user-info reply instead.
                HttpsPostThread get = new HttpsPostThread(openid, url);
                get.start();
            }
            else {
                MyApplication.gsTxnRecv().clear();
                UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC2101");
                CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
            }
        }
    };

    /**
     * Final step of login: parses the user-info JSON, shows the waiting dialog and reports 0 with
     * no data. A non-zero what ends with EC2101.
     */
    Handler openid = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                TreeNode tree = new TreeNode();
                String res = (String)msg.obj;
                TreeJson.parse(tree, res);

                UtilsDialog.showWaiting();

                MyApplication.gsSwap().set("third.wx.avatar", tree.get("headimgurl").replace("\\/", "/"));
                MyApplication.gsSwap().set("third.wx.nickname", tree.get("nickname"));
                MyApplication.gsSwap().set("third.wx.union_id", tree.get("unionid"));
                MyApplication.gsSwap().set("third.wx.open_id", tree.get("openid"));

                CmdHelper.sendMessage(_slot, 0, null, false);
            }
            else {
                // Cleared before EC2101 is set so that no field from an earlier transaction
                // travels with the error.
                MyApplication.gsTxnRecv().clear();
                UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC2101");
                CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
            }
        }
    };

    @Override
    public String type() {
        return "fldcmp";
    }

    /**
     * Returns 0 immediately, and results come through the callbacks. cfg must contain method, and
     * share also reads mode. An unknown method starts nothing and never reports.
     */
    @Override
    public int execute(TreeNode cfg, TreeNode ast, int slot, int vid) {
        String method = cfg.get("method");
        String mode = cfg.get("mode");

        // Saved first because the handlers and callbacks rely on these fields to answer and to let
        // finish branch.
        _slot = slot;
        _cfg = cfg;

        if (method.equals("bind")) {
            // Registered before the login starts so the result cannot arrive before the observer
            // is attached.
            LoginEvent.getDefault().register(this);

            LoginManager.with(ConfigActivity.topActivity())
                    .thirdLogin(LoginPlatform.PLATFORM_WECHAT);
        }
        else if (method.equals("login")) {
            // Only login sets third.chnl to wx; bind runs the same flow without it.
            MyApplication.gsSwap().set("third.chnl", "wx");

            LoginEvent.getDefault().register(this);

            LoginManager.with(ConfigActivity.topActivity())
                    .thirdLogin(LoginPlatform.PLATFORM_WECHAT);
        }
        else if (method.equals("share")) {
            LoginEvent.getDefault().register(this);

            String title    = Lang.get("lang.third.share.normal.title");
            String desc	    = Lang.get("lang.third.share.normal.desc");
            String logo	    = Lang.get("");
            // The link is the configured base text followed by the user id, for example a base
            // ending in uid= plus uid 7 gives a link ending in uid=7.
            String website	= Lang.get("lang.third.share.normal.url") + UtilsField.uid();

            // A mode of news passes 0 to shareToWX and any other mode passes 1; the content and
            // icon are otherwise identical.
            if (mode.equals("news")) {
                ShareUtils.initShareUtils(
                        MyApplication.getInstance(),
                        title,
                        desc,
                        logo,
                        website,
                        AssetsUtil.getImageOriFromAssetsFile(
                                ConfigActivity.topActivity(),
                                MyApplication.gsAppCfg().get("application.third.icon")
                        )
                ).shareToWX(ConfigActivity.topActivity(), 0);
            }
            else {
                ShareUtils.initShareUtils(
                        MyApplication.getInstance(),
                        title,
                        desc,
                        logo,
                        website,
                        AssetsUtil.getImageOriFromAssetsFile(
                                ConfigActivity.topActivity(),
                                MyApplication.gsAppCfg().get("application.third.icon")
                        )
                ).shareToWX(ConfigActivity.topActivity(), 1);
            }
        }
        else if (method.equals("pay")) {
            // Registered so that paySuccess or payFailed can report. The WxPayBean goes to
            // PayManager as it was constructed.
            LoginEvent.getDefault().register(this);

            WxPayBean wxPayBean = new WxPayBean();
            PayManager.with(ConfigActivity.topActivity()).wxPay(wxPayBean);
        }

        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode ast) {
        // Branches on the method saved by execute, so execute must have run first; every branch is
        // empty.
        String method = _cfg.get("method");
        String mode = _cfg.get("mode");

        if (method.equals("bind")) {

        }
        else if (method.equals("login")) {

        }
        else if (method.equals("share")) {

        }
        else if (method.equals("pay")) {

        }
    }

    /*****************************************************************************************
    * 第三方微信
    ******************************************************************************************/
    @Override
    public void thirdLoginSuccess(Object object, LoginPlatform loginPlatform, LoginResult loginResult) {
        // Unregistering first stops further login events from reaching this instance.
        LoginEvent.getDefault().unregister(this);

        // Unlike the QQ flow, the object is the authorization code itself rather than JSON. It is
        // exchanged together with the configured appid and secret using grant_type
        // authorization_code.
        String wxCode	= (String)object;

        // 取成员口令
        String url =
                Server._urlwx + "sns/oauth2/access_token?"
                + "appid=" + MyApplication.gsAppCfg().get("application.third.weixin.appid")
                + "&secret=" + MyApplication.gsAppCfg().get("application.third.weixin.secret")
                + "&code=" + wxCode
                + "&grant_type=authorization_code"
                ;
        // The exchange runs on a worker thread and answers through the token handler.
        HttpsPostThread get = new HttpsPostThread(token, url);
        get.start();
    }

    @Override
    public void thirdLoginFailed(Object object, LoginPlatform loginPlatform) {
        LoginEvent.getDefault().unregister(this);

        // Failure and cancel both put EC2100 into a cleared gsTxnRecv and report it.
        MyApplication.gsTxnRecv().clear();
        UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC2100");
        CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
    }

    @Override
    public void thirdLoginCancel(LoginPlatform loginPlatform) {
        LoginEvent.getDefault().unregister(this);

        MyApplication.gsTxnRecv().clear();
        UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC2100");
        CmdHelper.sendMessage(_slot, 0, MyApplication.gsTxnRecv());
    }

    /*****************************************************************************************
     * 第三方分享
     ******************************************************************************************/
    @Override
    public void shareSuccess(SharePlatform sharePlatform) {
        // A share that succeeds and one that fails both report 0 with no data.
        LoginEvent.getDefault().unregister(this);
        CmdHelper.sendMessage(_slot, 0, null, false);
    }

    @Override
    public void shareFailed(SharePlatform sharePlatform) {
        LoginEvent.getDefault().unregister(this);
        CmdHelper.sendMessage(_slot, 0,  null, false);
    }

    /*****************************************************************************************
     * 第三方支付
     ******************************************************************************************/
    @Override
    public void paySuccess(PayPlatform payPlatform) {
        // Payment success reports 0 and failure reports -1, each after unregistering.
        LoginEvent.getDefault().unregister(this);
        CmdHelper.sendMessage(_slot, 0,  null, false);
    }

    @Override
    public void payFailed(PayPlatform payPlatform) {
        LoginEvent.getDefault().unregister(this);
        CmdHelper.sendMessage(_slot, -1,  null, false);
    }
}
