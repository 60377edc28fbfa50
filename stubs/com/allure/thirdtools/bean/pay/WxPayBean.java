// Stand-in for ThirdTools' WxPayBean, which Maven Central does not serve; only the members this
// app calls, plus getPrepayId, which the PayManager stand-in reads.
package com.allure.thirdtools.bean.pay;

/**
 * A WeChat pay request, as set from the server's reply.
 */
public class WxPayBean {
    String appId;
    String partnerId;
    String prepayId;
    String packageValue;
    String noncestr;
    String timestamp;
    String sign;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
