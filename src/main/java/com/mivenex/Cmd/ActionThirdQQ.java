/*
 * Drives QQ login, account binding and sharing through the thirdtools LoginManager and ShareUtils,
 * then reports the outcome to the command slot given to execute. execute saves the slot and
 * config, registers the action on LoginEvent and starts the platform flow. The result arrives
 * later through the Observer callbacks, and each one unregisters before it reports with
 * CmdHelper.sendMessage. A successful login is followed by a user-info HTTPS request on a worker
 * thread, whose reply lands in the openid handler on the main thread. Tokens and profile fields
 * are left in the shared gsSwap node.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allure.thirdtools.LoginManager;
import com.allure.thirdtools.bean.LoginResult;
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
 * One instance serves one pending operation at a time. The callbacks report to the slot saved by
 * the most recent execute, so a second execute before the first result arrives sends that result
 * to the new slot.
 */
public class ActionThirdQQ implements IAction, Observer {
    protected int 				_slot;
    protected TreeNode 			_cfg;

    /**
     * Bound to the main looper; any message it receives reports -1 to the saved slot.
     */
    Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    /**
     * Receives the user-info reply from the HttpsPostThread started in thirdLoginSuccess. Because
     * the handler is bound to the main looper, parsing and reporting run on the UI thread rather
     * than the worker. what 0 is treated as success, with msg.obj holding the JSON text; any other
     * value is treated as failure.
     */
    Handler openid = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                TreeNode tree = new TreeNode();
                String res = (String)msg.obj;
                TreeJson.parse(tree, res);

                // Profile fields go into gsSwap under third.qq.* next to the tokens stored by
                // thirdLoginSuccess, so later readers of gsSwap find the whole login result in one
                // place.
                MyApplication.gsSwap().set("third.qq.nickname", tree.get("nickname"));
                MyApplication.gsSwap().set("third.qq.avatar", tree.get("figureurl_qq_2"));

                UtilsDialog.showWaiting();
                CmdHelper.sendMessage(_slot, 0, null, false);
            }
            else {
                // gsTxnRecv is cleared first so that only the EC2101 return code is reported, not
                // fields left over from an earlier transaction.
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
     * Returns 0 at once for every method; the real outcome is delivered later by the callbacks.
     * cfg must hold method, and share also reads mode. An unrecognised method starts nothing,
     * registers nothing and so never reports.
     */
    @Override
    public int execute(TreeNode cfg, TreeNode ast, int slot, int vid) {
        String method = cfg.get("method");
        String mode = cfg.get("mode");

        // Saved before any flow starts because the callbacks and handlers have no other way to
        // know which slot to answer.
        _slot = slot;
        _cfg = cfg;

        if (method.equals("bind")) {
            // Registration comes before thirdLogin so the observer is attached before the login
            // result can be delivered.
            LoginEvent.getDefault().register(this);

            LoginManager.with(ConfigActivity.topActivity())
                    .thirdLogin(LoginPlatform.PLATFORM_QQ);
        }
        else if (method.equals("login")) {
            // Only login records the channel; bind runs the same QQ login without setting
            // third.chnl.
            MyApplication.gsSwap().set("third.chnl", "qq");

            LoginEvent.getDefault().register(this);

            LoginManager.with(ConfigActivity.topActivity())
                    .thirdLogin(LoginPlatform.PLATFORM_QQ);
        }
        else if (method.equals("share")) {
            // Registered so that shareSuccess or shareFailed can report to the saved slot.
            LoginEvent.getDefault().register(this);

            String title    = Lang.get("lang.third.share.normal.title");
            String desc	    = Lang.get("lang.third.share.normal.desc");
            String logo	    = Lang.get("");
            // The share link is the configured base text with the user id appended: if the base
            // ends in uid= and uid() returns 42, the link ends in uid=42.
            String website	= Lang.get("lang.third.share.normal.url") + UtilsField.uid();

            // A mode of news shares to QQ, and any other mode goes to Qzone. Both paths build the
            // same content and use the image named by application.third.icon in the assets.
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
                )
                    .shareToQQ(ConfigActivity.topActivity(), desc);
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
                )
                .shareToQzone(ConfigActivity.topActivity(), desc);
            }
        }

        return 0;
    }

    /**
     * Nothing to release here, because each callback unregisters the observer itself.
     */
    @Override
    public void finish(TreeNode cfg, TreeNode ast) {
    }

    /*****************************************************************************************
    * 第三方QQ登录
    ******************************************************************************************/
    @Override
    public void thirdLoginSuccess(Object object, LoginPlatform loginPlatform, LoginResult loginResult) {
        // Unregistering first keeps a later LoginEvent from reaching this instance after the flow
        // has ended.
        LoginEvent.getDefault().unregister(this);

        TreeNode tree = new TreeNode();
        // The login result arrives as a JSON string. encrytoken, openid and access_token are
        // copied into gsSwap before the profile request is made.
        String res = (String)object;
        TreeJson.parse(tree, res);

        MyApplication.gsSwap().set("third.qq.encry_token", tree.get("encrytoken"));
        MyApplication.gsSwap().set("third.qq.open_id", tree.get("openid"));
        MyApplication.gsSwap().set("third.qq.access_token", tree.get("access_token"));

        // 获取更多信息
        String url =
             Server._urlqq + "user/get_user_info?"
             + "access_token=" + tree.get("access_token")
             + "&oauth_consumer_key=" + MyApplication.gsAppCfg().get("application.third.qq.appid")
             + "&openid=" + tree.get("openid")
             ;
        // The user-info URL combines the access token and openid from the login result with the
        // configured QQ appid as oauth_consumer_key. The request runs on its own thread and
        // answers through the openid handler.
        HttpsPostThread get = new HttpsPostThread(openid, url);
        get.start();
    }

    @Override
    public void thirdLoginFailed(Object object, LoginPlatform loginPlatform) {
        LoginEvent.getDefault().unregister(this);

        // Failure and cancel both report EC2100 on a cleared gsTxnRecv, so the caller sees the
        // same result for either.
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
        // Both share outcomes report 0 with no data.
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
        // These come with the Observer interface. This class never starts a payment itself;
        // success would report 0 and failure -1.
        LoginEvent.getDefault().unregister(this);
        CmdHelper.sendMessage(_slot, 0,  null, false);
    }

    @Override
    public void payFailed(PayPlatform payPlatform) {
        LoginEvent.getDefault().unregister(this);
        CmdHelper.sendMessage(_slot, -1,  null, false);
    }
}
