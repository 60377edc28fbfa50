package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.signin.SignIn;

/** QQ and WeChat sign-in on the login form, the bind form it may lead to, and binding in 工具. */
public class ThirdLoginTest extends AppTest {
    private final SignIn signIn = new SignIn();
    /**
     * Holds the default factory from before the swap so stopSignIn can put it back. The default is
     * static, so without this, later tests would keep the SignIn certificate.
     */
    private SSLSocketFactory untrusted;

    @Before
    public void startSignIn() throws Exception {
        signIn.start("127.0.0.1", 443);
        // this machine trusts the sign-in stand-in's certificate
        untrusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(SignIn.context().getSocketFactory());
    }

    @After
    public void stopSignIn() {
        // Restored before the server stops, the reverse of the setup order.
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusted);
        signIn.stop();
    }

    private void signIn(String button, String account) throws InterruptedException {
        tap(button);
        type("账号", account);
        tapDialog("授权");
    }

    @Test
    public void anUnboundQqAccountIsBoundOnTheBindForm() throws Exception {
        launch();
        signIn("QQ登录", "qq-user");
        assertTrue(texts(), until(5, () -> shows("绑定账号")));
        assertEquals("qq", backend.lastBody("100015").get("chnl"));
        type("账号", "demo");
        type("密码", "123456");
        tap("绑定");
        assertTrue(texts(), until(5, () -> UtilsField.login() == 1));
        // The bind request carries the same openid as the sign-in lookup that led to the bind
        // form.
        assertEquals(backend.lastBody("100015").get("openid"), backend.lastBody("100016").get("openid"));
        assertEquals("T0001", UtilsField.tid());
    }

    @Test
    public void aWeChatAccountBoundInToolsSignsInAlone() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("工具");
        signIn("绑定微信", "wx-user");
        assertTrue(until(5, () -> "第三方账号\n已绑定".equals(toast())));
        // Six minutes away leaves login() at 0. The next WeChat sign-in must then succeed on the
        // binding alone, with no 100016 bind request.
        away(Duration.ofMinutes(6));
        assertEquals(0, UtilsField.login());
        signIn("微信登录", "wx-user");
        assertTrue(texts(), until(5, () -> UtilsField.login() == 1));
        assertEquals(backend.lastBody("100033").get("openid"), backend.lastBody("100015").get("openid"));
        assertNull(backend.lastBody("100016"));
    }

    @Test
    public void bindingQqThenWeChatInToolsLeavesTheScreenFree() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("工具");
        signIn("绑定QQ", "qq-user");
        assertTrue(until(5, () -> "第三方账号\n已绑定".equals(toast())));
        assertFalse(spinning());
        String qq = MyApplication.gsSwap().get("third.qq.open_id");
        assertEquals(qq, backend.lastBody("100033").get("openid"));
        // Cleared so the second binding's toast check cannot match the first binding's toast.
        ShadowToast.reset();
        signIn("绑定微信", "wx-user");
        assertTrue(until(5, () -> "第三方账号\n已绑定".equals(toast())));
        run(2);
        assertFalse(spinning());
        // the QQ sign-in's listener is gone: it neither clears its openid nor asks again
        assertEquals(qq, MyApplication.gsSwap().get("third.qq.open_id"));
        assertEquals("wx", backend.lastBody("100033").get("chnl"));
    }

    @Test
    public void aCancelledSignInIsReported() throws Exception {
        launch();
        tap("QQ登录");
        tapDialog("取消");
        assertEquals("第三方登录未完成", toast());
        ShadowToast.reset();
        tap("微信登录");
        tapDialog("取消");
        assertEquals("第三方登录未完成", toast());
        assertEquals(0, UtilsField.login());
    }

    @Test
    public void anAccountThatCannotBeReadIsReported() throws Exception {
        // the open API does not answer: the user's details cannot be fetched
        signIn.stop();
        launch();
        signIn("QQ登录", "qq-user");
        assertTrue(until(5, () -> "第三方账号信息获取失败".equals(toast())));
        // The failure ends the flow before any 100015 request reaches the back end.
        assertNull(backend.lastBody("100015"));
    }
}
