/*
 * Wraps the WeChat SDK API object to register the app, start payments and turn a stored result
 * code into an alert. init creates the object and registers the configured app id once, and
 * onRegister retries a failed registration. payReq copies the order fields from a node into a
 * PayReq, records the pending payment in UtilsVar and sends the request. payRsp later reads a
 * result code and message from UtilsVar and shows the matching alert.
 */
package com.mivenex.payment;

import android.util.Log;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayUtil {
    private static IWXAPI _wx;
    /**
     * Set before the object is created, so init runs only once even if createWXAPI returns null.
     */
    private static boolean isinit = false;
    private static boolean wxreg = false;
    public static String wxappid;
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    public static void init() {
        if (!isinit) {
            isinit = true;
            wxappid = MyApplication.gsAppCfg().get("application.third.weixin.appid");
            _wx = WXAPIFactory.createWXAPI(ConfigActivity.topActivity(), null);
            if (_wx != null) {
                wxreg = _wx.registerApp(wxappid);
            }
        }
    }

    public static void onRegister() {
        // Expects init to have run, because wxappid is null until then.
        if (!wxreg && !wxappid.isEmpty() && _wx != null) {
            wxreg = _wx.registerApp(wxappid);
        }
    }

    public static void checkWexin() {
        // 检查微信版本
        int wxSdkVersion = _wx.getWXAppSupportAPI();
        if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
            Toast.makeText(MyApplication.getInstance(), "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline supported", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MyApplication.getInstance(), "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline not supported", Toast.LENGTH_LONG).show();
        }
    }

    public static void openWexin() {
        _wx.openWXApp();
    }

    /**
     * Returns whether sendReq accepted the request. The payment outcome comes later through
     * payRsp.
     */
    public static boolean payReq(TreeNode node) {
        PayReq request = new PayReq();
        genPayReq(request, node);

        // Recorded before sending, so the markers stay even when sendReq returns false.
        UtilsVar.setPayJump("1");
        UtilsVar.setPaySsn(node.get("sys_ssn"));
        UtilsVar.setPayDate(DateTime.format("Ymd"));

        return _wx.sendReq(request);
    }

    public static void payRsp() {
        // An empty flag means no result is pending. The stored text must be an integer for
        // parseInt, and the flag is cleared before the switch so that each result is shown only
        // once.
        if (UtilsVar.getString("wxpay.flag").length() > 0) {
            int code = Integer.parseInt(UtilsVar.getString("wxpay.flag"));
            String msg = UtilsVar.getString("wxpay.msg");
            UtilsVar.setString("wxpay.flag", "");
            switch (code) {
                case 0: {
                    ConfigActivity.topActivity().removeWidget();
                    // On success, the current time in Unix seconds is stored under "pay.check."
                    // plus the current device's tid.
                    UtilsVar.setString("pay.check." + UtilsField.tid(), (System.currentTimeMillis() / 1000) + "");
                    UtilsDialog.showAlert("支付成功", "微信支付成功！充值成功！！", "确定", null);
                    Log.i("appwxpay", "------支付成功------" + msg);
                }
                break;
                case -2: {
                    Log.i("appwxpay", "----------用户取消支付------" + msg);
                    UtilsDialog.showAlert("支付失败", "用户取消支付！", "确定", null);
                }
                break;
                case -3: {
                    UtilsDialog.showAlert("支付失败", "发送到微信失败！", "确定", null);
                    Log.i("appwxpay", "------支付失败------" + msg);
                }
                break;
                case -4: {
                    UtilsDialog.showAlert("支付失败", "用户没有授权！", "确定", null);
                    Log.i("appwxpay", "------支付失败------" + msg);
                }
                break;
                case -5: {
                    Log.i("appwxpay", "----------当前微信版本不支持------" + msg);
                    UtilsDialog.showAlert("支付失败", "当前微信版本不支持！", "确定", null);
                }
                break;
                // Any code not listed above gets the generic failure alert.
                default: {
                    UtilsDialog.showAlert("支付失败", "未知错误！请确认支付结果，请过一段时间查询后再操作！！", "确定", null);
                    Log.i("appwxpay", "------支付失败------" + msg);
                }
                break;
            }
        }
    }

    private static String buildTransaction(final String type) {
        // Appends the current milliseconds to the type. For example, "pay" with millis 123 gives
        // "pay123", and a null type gives only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private static void genPayReq(PayReq req, TreeNode node) {
        // The node's keys are lower-case forms of the PayReq field names, for example prepayid
        // becomes prepayId.
        req.appId = node.get("appid");
        req.partnerId = node.get("partnerid");
        req.prepayId = node.get("prepayid");
        req.packageValue = node.get("package");
        req.nonceStr = node.get("noncestr");
        req.timeStamp = node.get("timestamp");
        req.sign = node.get("sign");
    }
}
