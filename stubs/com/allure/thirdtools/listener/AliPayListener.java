// Stand-in for ThirdTools' AliPayListener, which Maven Central does not serve; only the members
// this app calls.
package com.allure.thirdtools.listener;

import com.allure.thirdtools.pay.AliPayResult;

public interface AliPayListener {
    void aliPayResult(String orderInfo, AliPayResult payResult);
}
