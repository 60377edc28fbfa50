// Stand-in for ThirdTools' AliPayResult, which Maven Central does not serve; only the members this
// app calls, plus the constructor PayManager uses.
package com.allure.thirdtools.pay;

/**
 * The outcome of an Alipay request: Alipay's result status code ("9000" paid, "6001" cancelled by
 * the user, ...).
 */
public class AliPayResult {
    private final String resultStatus;

    public AliPayResult(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
