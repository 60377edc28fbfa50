// Stand-in for ThirdTools' PlatformConfig, which Maven Central does not serve; only the members
// this app calls.
package com.allure.thirdtools.platform;

/**
 * The QQ and WeChat app ids, as set.
 */
public class PlatformConfig {
    private static final PlatformConfig INSTANCE = new PlatformConfig();

    String qqId;
    String weChatId;
    String weChatSecret;

    public static PlatformConfig getInstance() {
        return INSTANCE;
    }

    public PlatformConfig setQqId(String qqId) {
        this.qqId = qqId;
        return this;
    }

    public PlatformConfig setWeChatId(String weChatId) {
        this.weChatId = weChatId;
        return this;
    }

    public PlatformConfig setWeChatSecret(String weChatSecret) {
        this.weChatSecret = weChatSecret;
        return this;
    }
}
