// Stand-in for ThirdTools' SharePlatform, which Maven Central does not serve; only the members
// this app calls (the share targets it uses).
package com.allure.thirdtools.platform;

public enum SharePlatform {
    PLATFORM_QQ,
    PLATFORM_QZONE,
    /** WeChat chat, shareToWX scene 0. */
    PLATFORM_WECHAT,
    /** WeChat moments, shareToWX scene 1. */
    PLATFORM_WECHAT_MOMENTS
}
