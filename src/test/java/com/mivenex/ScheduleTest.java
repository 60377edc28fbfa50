package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;

import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ScheduleTest extends AppTest {

    /** Turns a wheel of the time picker to the value, as a user's scroll does. */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        NumberPicker.OnValueChangeListener l = ReflectionHelpers.getField(wheel, "mOnValueChangeListener");
        l.onValueChange(wheel, old, value);
    }

    @Test
    public void aTimedStartIsAddedListedAndDeletedBySwipe() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("服务");
        tap("定时启动");
        tap("添加");
        // twelve hours from now, so the stand-in does not run it during the test
        int hour = (LocalTime.now().getHour() + 12) % 24;
        String time = String.format("%02d:30", hour);
        List<NumberPicker> wheels = all(NumberPicker.class);
        turn(wheels.get(0), hour);
        turn(wheels.get(1), 30);
        assertTrue(shows(time));
        tap("重复");
        tap("周一");
        tap("周三");
        tap("确定");
        assertTrue(shows("周一,周三"));
        tap("添加");
        assertTrue(shows("时间"));
        assertTrue(shows(time));
        assertTrue(shows("周一,周三"));
        assertTrue(shows("未执行"));
        Map<String, Object> sent = backend.received("101051").get(0);
        assertEquals("T0001", sent.get("tid"));
        assertEquals("5", sent.get("week"));
        assertEquals("303120", sent.get("tskcode"));

        swipeLeft(time);
        tap("删除");
        assertFalse(shows(time));
        assertEquals(1, backend.received("101052").size());
    }

    @Test
    public void aTimedStartThatIsDueRunsShowsItsLastRunAndRaisesAnAlert() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("服务");
        if (LocalTime.now().getSecond() > 50)
            Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        tap("定时启动");
        tap("添加");
        // the form's own button, under its title of the same word
        tap("添加");
        // the stand-in runs due tasks once a second, in real time
        Thread.sleep(1500);
        run(1);
        back();
        tap("定时启动");
        assertTrue(shows(String.format("%02d:%02d", LocalTime.now().getHour(), LocalTime.now().getMinute())));
        assertFalse(shows("未执行"));
        back();
        tap("消息");
        assertTrue(shows("远程启动"));
    }
}
