// Stand-in for ThirdTools' Observer, which Maven Central does not serve; only the members this app
// calls.
package com.allure.thirdtools.observer;

import com.allure.thirdtools.bean.LoginResult;
import com.allure.thirdtools.platform.LoginPlatform;
import com.allure.thirdtools.platform.PayPlatform;
import com.allure.thirdtools.platform.SharePlatform;

/**
 * Hears login, share and pay outcomes through LoginEvent.
 */
public interface Observer {
    void thirdLoginSuccess(Object obj, LoginPlatform loginPlatform, LoginResult loginResult);

    void thirdLoginFailed(Object obj, LoginPlatform loginPlatform);

    void thirdLoginCancel(LoginPlatform loginPlatform);

    void shareSuccess(SharePlatform sharePlatform);

    void shareFailed(SharePlatform sharePlatform);

    void paySuccess(PayPlatform payPlatform);

    void payFailed(PayPlatform payPlatform);
}
