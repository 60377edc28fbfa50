// Stand-in for ThirdTools' LoginManager, which Maven Central does not serve; only the members this
// app calls.
package com.allure.thirdtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.allure.thirdtools.bean.LoginResult;
import com.allure.thirdtools.observer.LoginEvent;
import com.allure.thirdtools.platform.LoginPlatform;

import standin.signin.SignIn;

/**
 * QQ and WeChat sign-in. The QQ and WeChat apps cannot be had here: in their place a plain dialog
 * asks for the account to sign in with. 授权 signs in at the sign-in stand-in (standin.signin) and
 * the observers get thirdLoginSuccess with what the SDK hands on (QQ: the login JSON; WeChat: the
 * authorisation code); 取消, or closing the dialog, gives thirdLoginCancel(platform).
 */
public class LoginManager {
    private final Activity mActivity;

    private LoginManager(Activity activity) {
        mActivity = activity;
    }

    public static LoginManager with(Activity activity) {
        return new LoginManager(activity);
    }

    public void thirdLogin(final LoginPlatform platform) {
        final boolean qq = platform == LoginPlatform.PLATFORM_QQ;
        final EditText account = new EditText(mActivity);
        account.setHint("账号");
        new AlertDialog.Builder(mActivity)
                .setTitle(qq ? "QQ" : "微信")
                .setView(account)
                .setPositiveButton("授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String answer = SignIn.signIn(qq ? "qq" : "wx", account.getText().toString());
                        LoginEvent.getDefault().post(observer -> observer.thirdLoginSuccess(answer, platform, new LoginResult()));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LoginEvent.getDefault().post(observer -> observer.thirdLoginCancel(platform));
                    }
                })
                .show();
    }
}
