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
 * WeChat and Alipay payment. No pay service is behind the stand-in, so nothing is ever paid:
 * wxPay reports payFailed to the observers, and aliPay answers its listener with status "6001"
 * (Alipay's "cancelled by the user"). Both answer later, on the main thread.
 */
public class PayManager {
    /** Alipay's result status for a payment the user cancelled. */
    private static final String ALIPAY_CANCELLED = "6001";

    private PayManager() {
    }

    public static PayManager with(Activity activity) {
        return new PayManager();
    }

    public void wxPay(WxPayBean wxPayBean) {
        LoginEvent.getDefault().post(new Consumer<Observer>() {
            @Override
            public void accept(Observer observer) {
                observer.payFailed(PayPlatform.PLATFORM_WECHAT);
            }
        });
    }

    public void aliPay(final String orderInfo, final AliPayListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.aliPayResult(orderInfo, new AliPayResult(ALIPAY_CANCELLED));
            }
        });
    }
}
