package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;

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
        List<NumberPicker> wheels = all(NumberPicker.class);
        turn(wheels.get(0), 7);
        turn(wheels.get(1), 30);
        assertTrue(shows("07:30"));
        tap("Repeat");
        tap("周一");
        tap("周三");
        tap("确定");
        assertTrue(shows("周一,周三"));
        tap("Add");
        assertTrue(shows("07:30"));
        assertTrue(shows("周一,周三"));
        assertTrue(shows("未执行"));
        Map<String, Object> sent = backend.received("101051").get(0);
        assertEquals("T0001", sent.get("tid"));
        assertEquals("5", sent.get("week"));
        assertEquals("303120", sent.get("tskcode"));

        swipeLeft("07:30");
        tap("删除");
        assertFalse(shows("07:30"));
        assertEquals(1, backend.received("101052").size());
    }
}
