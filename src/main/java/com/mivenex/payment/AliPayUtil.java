/*
 * Starts an Alipay payment on a background thread and reports the outcome on the main thread.
 * payReq records the pending payment in UtilsVar, then a worker thread passes the order string to
 * PayManager. The listener wraps the result status in a map and posts it to mHandler as
 * SDK_PAY_FLAG. mHandler hides the waiting UI and shows a success or failure alert.
 */
package com.mivenex.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.allure.thirdtools.PayManager;
import com.allure.thirdtools.listener.AliPayListener;
import com.allure.thirdtools.pay.AliPayResult;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.HashMap;
import java.util.Map;

public class AliPayUtil {
    static final int SDK_PAY_FLAG = 0;
    static final int SDK_AUTH_FLAG = 1;

    public static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Both indicators are hidden before the message type is checked, so they close for any
            // message, including ones that match no case.
            ConfigActivity.topActivity().hideTips(false);
            UtilsDialog.hideWaiting();
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult reads the map built in aliPayResult, which holds only the
                    // "resultStatus" key.
                    PayResult payResult = new PayResult((Map) msg.obj);
                    payResult.getResult();
                    // resultStatus 为 9000 表示支付成功
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        // The current widget is removed only on success.
                        ConfigActivity.topActivity().removeWidget();
                        UtilsDialog.showAlert("支付成功", "支付成功！充值成功！！", "确定", null);
                    } else {
                        UtilsDialog.showAlert("支付失败", "未知错误！请确认支付结果，请过一段时间查询后再操作！！", "确定", null);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    public static void init() {
    }

    public static void payReq(TreeNode req) {
        // The node's "package" value is the order string handed to aliPay; it is final so the
        // runnable can capture it.
        final String spno = req.get("package");

        // These markers are written before the thread starts, so they are stored whether or not
        // the payment goes through.
        UtilsVar.setPayJump("1");
        UtilsVar.setPaySsn(req.get("sys_ssn"));
        UtilsVar.setPayDate(DateTime.format("Ymd"));

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // Alipay answers with its result status, which mHandler checks as PayResult.
                PayManager.with(ConfigActivity.topActivity()).aliPay(spno, new AliPayListener() {
                    @Override
                    public void aliPayResult(String orderInfo, AliPayResult result) {
                        Map<String, String> rawResult = new HashMap<String, String>();
                        rawResult.put("resultStatus", result.getResultStatus());
                        // mHandler is bound to the main looper, so the alert runs on the UI thread
                        // even though this callback is reached from the worker thread.
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = rawResult;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
