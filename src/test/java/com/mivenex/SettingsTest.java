package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.junit.Test;

public class SettingsTest extends AppTest {

    /** The switch in the row that shows the label. */
    private CompoundButton toggle(String label) {
        View v = find(label);
        while (true) {
            v = (View) v.getParent();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (((ViewGroup) v).getChildAt(i) instanceof CompoundButton)
                    return (CompoundButton) ((ViewGroup) v).getChildAt(i);
        }
    }

    @Test
    public void savedSettingsArePackedAndReadBack() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("车辆设置");
        assertTrue(until(4, () -> backend.received().contains("303421")));
        // the car's auto lock is on at the back end: read back, and kept by a save that leaves it
        assertTrue(until(2, () -> toggle("自动落锁").isChecked()));
        assertFalse(toggle("震动报警").isChecked());
        toggle("震动报警").setChecked(true);
        toggle("寻车鸣笛").setChecked(true);
        tap("保存");
        assertTrue(until(4, () -> "设置已保存\n".equals(toast())));
        // 301201 is bit 1 of the alarm byte, bit 0 is always set; findsound is the top bit of field1
        assertEquals("03", backend.lastBody("303552").get("alarm"));
        assertEquals("8000", backend.lastBody("303421").get("field1"));
        assertEquals("15000000", backend.lastBody("303420").get("devset"));
        assertTrue(backend.received().containsAll(java.util.List.of("303420", "100071")));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(1);
        tap("车辆设置");
        assertTrue(until(4, () -> toggle("寻车鸣笛").isChecked()));
        assertTrue(toggle("震动报警").isChecked());
    }

    @Test
    public void aSaveWithFindSoundOffSendsBothBytesOfField1() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("车辆设置");
        assertTrue(until(4, () -> backend.received().contains("303421")));
        assertFalse(toggle("寻车鸣笛").isChecked());
        tap("保存");
        assertTrue(until(4, () -> "设置已保存\n".equals(toast())));
        // the first byte's flags all off: still four digits, as the read-back parser needs
        assertEquals("0000", backend.lastBody("303421").get("field1"));
    }
}
