// Stand-in for ThirdTools' LoginPlatform, which Maven Central does not serve; only the members
// this app calls.
package com.allure.thirdtools.platform;

public enum LoginPlatform {
    PLATFORM_QQ,
    PLATFORM_WECHAT
}
