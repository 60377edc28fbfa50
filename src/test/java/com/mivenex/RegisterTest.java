/*
 * Drives registration, password reset and password change through the login screen's forms and the
 * 我的 menu, reading each SMS code from the back end. Success is checked by the toast text and,
 * after logging in again, by UtilsField's login flag and name. resetAndLogIn serves both the
 * forgot-password path and the reset form that a wrong old password leads to.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivenex.Utils.UtilsField;

import org.junit.Test;

public class RegisterTest extends AppTest {

    @Test
    public void registerWithTheSmsCodeThenLogIn() throws Exception {
        launch();
        tap("注册");
        type("账号", "alice");
        type("手机号", "13900000001");
        tap("获取");
        assertTrue(shows("60"));
        type("验证码", backend.smsCode("13900000001"));
        type("密码", "abcdef");
        type("确认密码", "abcdef");
        tap("注册");
        assertEquals("注册成功\n请登录", toast());
        login("alice", "abcdef");
        // UtilsField.login() returns 1 after a successful login.
        assertEquals(1, UtilsField.login());
        assertEquals("alice", UtilsField.lname());
    }

    @Test
    public void resetThePasswordWithTheSmsCode() throws Exception {
        launch();
        tap("忘记密码");
        resetAndLogIn("654321");
    }

    @Test
    public void changeThePasswordFromTheMeMenu() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("修改密码");
        type("原密码", "123456");
        type("新密码", "abcdef");
        type("确认密码", "abcdef");
        tap("确定");
        assertEquals("密码已修改\n下次登录请用新密码", toast());
        // After the change, the form closes and 数字密码 is shown in its place.
        assertFalse(shows("原密码"));
        assertTrue(shows("数字密码"));
    }

    @Test
    public void aWrongOldPasswordOpensTheResetForm() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("修改密码");
        type("原密码", "111111");
        type("新密码", "abcdef");
        type("确认密码", "abcdef");
        tap("确定");
        assertEquals("原密码错误，请先重置密码", toast());
        resetAndLogIn("abcdef");
    }

    /** Fills the reset form for demo's phone with its SMS code and a new password, then logs in with it. */
    private void resetAndLogIn(String paswd) throws Exception {
        type("手机号", "13800000000");
        tap("获取");
        type("验证码", backend.smsCode("13800000000"));
        type("新密码", paswd);
        type("确认密码", paswd);
        tap("重置");
        assertEquals("密码已重置\n请登录", toast());
        login("demo", paswd);
        assertEquals(1, UtilsField.login());
    }

    @Test
    public void mismatchedPasswordsAndAWrongSmsCodeAreRefused() throws Exception {
        launch();
        tap("注册");
        type("账号", "alice");
        type("手机号", "13900000001");
        type("密码", "abcdef");
        // The confirmation differs only in its last letter and is refused before any SMS code is
        // checked. The second 注册 has matching passwords but a typed code rather than the one
        // backend.smsCode holds, so that refusal concerns the code.
        type("确认密码", "abcdeg");
        tap("注册");
        assertEquals("两次输入的密码不一致", toast());
        tap("获取");
        type("验证码", "12345");
        type("确认密码", "abcdef");
        tap("注册");
        assertEquals("验证码错误", toast());
        // The registration form stays open after both refusals.
        assertTrue(shows("注册"));
    }
}
