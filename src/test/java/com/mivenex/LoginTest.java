/*
 * Tests logging in and out: a good login and the session values it stores, logout after time in
 * the background or after the home key, the double back press that exits the process, a login
 * locked by wrong passwords and unlocked with a new phone, and refusals by the form, the server
 * and a stopped server.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.mivenex.Utils.UtilsField;

import java.time.Duration;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void loginOpensTheMainScreenWithTheSession() throws Exception {
        launch();
        login("demo", "123456");
        assertFalse(shows("登录"));
        assertTrue(shows("首页") && shows("我的"));
        // 1 marks a live session; the demo account's uid and its first car are stored.
        assertEquals(1, UtilsField.login());
        assertEquals("100001", UtilsField.uid());
        assertEquals("T0001", UtilsField.tid());
    }

    @Test
    public void fiveMinutesInTheBackgroundLogOut() throws Exception {
        launch();
        login("demo", "123456");
        // Four minutes away keep the session while a following six-minute absence ends it, so the
        // limit lies between the two.
        away(Duration.ofMinutes(4));
        assertFalse(shows("登录"));
        away(Duration.ofMinutes(6));
        assertTrue(shows("登录"));
        assertEquals(0, UtilsField.login());
    }

    @Test
    public void theHomeKeyLogsOut() throws Exception {
        launch();
        login("demo", "123456");
        // The close-dialogs broadcast with reason homekey stands for the home key; after it a
        // single minute away already ends the session, unlike the four minutes above.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        run(0.5);
        away(Duration.ofMinutes(1));
        assertEquals(0, UtilsField.login());
        assertTrue(shows("登录"));
    }

    @Test
    public void backTwiceClosesTheApp() throws Exception {
        launch();
        login("demo", "123456");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", toast());
        // The second press follows shortly after the first, as a double press needs.
        Thread.sleep(50);
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // This SecurityManager allows everything but records the exit code and blocks the exit, so
        // System.exit cannot end the test JVM; the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException e) {
            // the app called System.exit
        } finally {
            System.setSecurityManager(before);
        }
        // status stays -1 unless exit was called, and 0 is the code it must receive.
        assertEquals(0, status[0]);
    }

    @Test
    public void aLockedLoginIsUnlockedWithANewPhoneAndPassword() throws Exception {
        launch();
        // Four wrong passwords get the plain error; the fifth locks the account and offers
        // unlocking by changing phone.
        for (int i = 0; i < 4; i++) {
            login("demo", "000000");
            assertEquals("账号或密码错误", toast());
        }
        login("demo", "000000");
        assertTrue(dialogTexts(), dialogTexts().contains("请更换登录手机解锁"));
        tapDialog("取消");
        // locked: the right password no longer logs in
        login("demo", "123456");
        tapDialog("更换手机");
        type("账号", "demo");
        tap("解锁");
        // Unlocking without a new phone number is refused first.
        assertEquals("请输入手机号", toast());
        type("新手机号", "13900000009");
        tap("获取");
        // The SMS code is read from the test back end for that number.
        type("验证码", backend.smsCode("13900000009"));
        tap("解锁");
        newPassword("abc");
        // A password shorter than six characters is refused, so 解锁 is tapped again to reopen the
        // dialog.
        assertEquals("密码至少6位", toast());
        tap("解锁");
        newPassword("abcdef");
        assertEquals("账号已解锁\n请用新密码登录", toast());
        // The new phone number now logs in, and the stored login name is still demo.
        login("13900000009", "abcdef");
        assertEquals(1, UtilsField.login());
        assertEquals("demo", UtilsField.lname());
    }

    /** Types the password the new-password dialog asks for and sets it. */
    private void newPassword(String paswd) throws InterruptedException {
        // The first EditText in the latest dialog is taken as the password field.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        firstAny(d.getWindow().getDecorView(), android.widget.EditText.class).setText(paswd);
        tapDialog("设置");
    }

    @Test
    public void theFormTheServerAndNoServerRefuseTheLogin() throws Exception {
        launch();
        // An empty account fails the form's own check, a wrong password is refused by the server,
        // and with the server stopped the connection fails and no session is kept.
        login("", "123456");
        assertEquals("账号至少4位", toast());
        login("demo", "000000");
        assertEquals("账号或密码错误", toast());
        backend.stop();
        login("demo", "123456");
        assertEquals("连接服务器失败", toast());
        assertTrue(shows("登录"));
        assertEquals(0, UtilsField.login());
    }
}
