// Stand-in for ThirdTools' PayPlatform, which Maven Central does not serve; only the members this
// app calls (the two pay channels it uses).
package com.allure.thirdtools.platform;

public enum PayPlatform {
    PLATFORM_WECHAT,
    PLATFORM_ALIPAY
}
