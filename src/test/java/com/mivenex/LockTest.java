/*
 * Checks the gesture and number locks: each is set from the me menu by entering it twice, then
 * asked for after time away and either accepted or, after five wrong patterns, dropped for the
 * login form. The last test taps the numeric pad at computed coordinates to check that a digit
 * erased at once leaves its box empty.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.NumericKeyboard;
import com.mivenex.View.PasswordTextView;

import java.time.Duration;

import org.junit.Test;

public class LockTest extends AppTest {

    /** Logs in and sets the pattern from the "me" menu: drawn twice. */
    private void setPattern(String cells) throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("手势密码");
        assertTrue(shows("设置手势密码"));
        draw(cells);
        // The first drawing only asks for a repeat; the matching second one sets the pattern.
        assertEquals("请再绘制一次", toast());
        draw(cells);
        assertEquals("手势密码设置成功", toast());
    }

    @Test
    public void patternSetTwiceThenUnlocksAfterTimeAway() throws Exception {
        setPattern("01258");
        assertTrue(shows("数字密码"));
        // Six minutes away bring up the lock screen; after the right pattern the login flag is
        // still 1, so the session survives.
        away(Duration.ofMinutes(6));
        assertTrue(shows("请绘制手势密码"));
        draw("01258");
        assertFalse(shows("请绘制手势密码"));
        assertEquals(1, UtilsField.login());
    }

    @Test
    public void fiveWrongPatternsFallBackToTheLoginForm() throws Exception {
        setPattern("01258");
        away(Duration.ofMinutes(6));
        draw("036");
        // The first wrong try leaves four, so four more make five, which fall back to the login
        // form and clear the stored pattern to an empty string.
        assertEquals("手势密码错误，还可以再试4次", toast());
        for (int i = 0; i < 4; i++)
            draw("036");
        assertTrue(shows("登录"));
        assertEquals("", UtilsField.pattern());
    }

    @Test
    public void numberCodeSetTwiceThenUnlocksAfterTimeAway() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("数字密码");
        assertTrue(shows("设置数字密码"));
        keys("2580");
        assertTrue(shows("请再输入一次"));
        keys("2580");
        assertEquals("数字密码设置成功", toast());
        away(Duration.ofMinutes(6));
        assertTrue(shows("请输入数字密码"));
        keys("2580");
        assertFalse(shows("请输入数字密码"));
        assertEquals(1, UtilsField.login());
    }

    @Test
    public void digitTakenBackAtOnceLeavesItsBoxEmpty() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("数字密码");
        assertTrue(shows("设置数字密码"));
        // The 2 key, then at once the arrow key: positions 1 and 11 of the pad, placed as keys() does.
        NumericKeyboard pad = first(activity.getWindow().getDecorView(), NumericKeyboard.class);
        // The key positions are rebuilt from screen width and height, e.g. w 1080, h 1920: col
        // 270, font 67 after integer division, top 320 + 67 - 108 * 0.3 = 354.6.
        int w = ConfigActivity._awidth, h = activity.getResources().getDisplayMetrics().heightPixels;
        float col = w / 4, font = w / 4 / 4, top = (h - h / 3) / 4 + font - w / 10 * 0.3f;
        for (int pos : new int[] {1, 11})
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Key pos lies at column pos % 3 + 1 and row pos / 3, so pos 1 is at x 540 and pos
                // 11 at x 810 on row 3; font / 4 nudges x inside the key.
                MotionEvent e = MotionEvent.obtain(0, 0, action, col * (pos % 3 + 1) + font / 4, top + col * (pos / 3), 0);
                pad.dispatchTouchEvent(e);
                // Each obtained event is recycled after dispatch, returning it to the MotionEvent
                // pool.
                e.recycle();
            }
        run(1);
        // The first box must be empty because the arrow key removed the 2 just typed.
        assertEquals("", all(PasswordTextView.class).get(0).getText().toString());
    }
}
