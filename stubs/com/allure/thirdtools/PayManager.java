// Stand-in for ThirdTools' PayManager, which Maven Central does not serve; only the members this
// app calls.
package com.allure.thirdtools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.allure.thirdtools.bean.pay.WxPayBean;
import com.allure.thirdtools.listener.AliPayListener;
import com.allure.thirdtools.observer.LoginEvent;
import com.allure.thirdtools.observer.Observer;
import com.allure.thirdtools.pay.AliPayResult;
import com.allure.thirdtools.platform.PayPlatform;

import java.util.function.Consumer;

/**
 * WeChat and Alipay payment. No pay service is behind the stand-in, so nothing is paid:
 * wxPay reports payFailed to the observers, and aliPay answers its listener with status "6001"
 * (Alipay's "cancelled by the user"). Both answer later, on the main thread.
 *
 * Only test code (same package, under src/test) sets the fields below: then wxPay reports
 * paySuccess, aliPay answers aliPayStatus, and a paid order (its prepayid, or the Alipay order
 * string) is first handed to payService, as a pay service tells the merchant's back end.
 */
public class PayManager {
    /** Alipay's result status: "6001" cancelled by the user, "9000" paid. */
    static String aliPayStatus = "6001";
    /** Whether WeChat Pay completes. */
    static boolean wxPaid = false;
    /** Told of each paid order; null when nothing is paid. */
    static Consumer<String> payService;

    private PayManager() {
    }

    public static PayManager with(Activity activity) {
        return new PayManager();
    }

    public void wxPay(WxPayBean wxPayBean) {
        final boolean paid = wxPaid;
        if (paid && payService != null) {
            payService.accept(wxPayBean.getPrepayId());
        }
        LoginEvent.getDefault().post(new Consumer<Observer>() {
            @Override
            public void accept(Observer observer) {
                if (paid) {
                    observer.paySuccess(PayPlatform.PLATFORM_WECHAT);
                } else {
                    observer.payFailed(PayPlatform.PLATFORM_WECHAT);
                }
            }
        });
    }

    public void aliPay(final String orderInfo, final AliPayListener listener) {
        final String status = aliPayStatus;
        if (status.equals("9000") && payService != null) {
            payService.accept(orderInfo);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.aliPayResult(orderInfo, new AliPayResult(status));
            }
        });
    }
}
