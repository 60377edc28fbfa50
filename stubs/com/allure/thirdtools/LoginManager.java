// Stand-in for ThirdTools' LoginManager, which Maven Central does not serve; only the members this
// app calls.
package com.allure.thirdtools;

import android.app.Activity;

import com.allure.thirdtools.observer.LoginEvent;
import com.allure.thirdtools.observer.Observer;
import com.allure.thirdtools.platform.LoginPlatform;

import java.util.function.Consumer;

/**
 * QQ and WeChat sign-in. The sign-in services (QQ and WeChat apps and SDKs) cannot be had here, so
 * every sign-in ends as if the user cancelled it: the observers get thirdLoginCancel(platform).
 */
public class LoginManager {
    private LoginManager() {
    }

    public static LoginManager with(Activity activity) {
        return new LoginManager();
    }

    public void thirdLogin(final LoginPlatform platform) {
        LoginEvent.getDefault().post(new Consumer<Observer>() {
            @Override
            public void accept(Observer observer) {
                observer.thirdLoginCancel(platform);
            }
        });
    }
}
