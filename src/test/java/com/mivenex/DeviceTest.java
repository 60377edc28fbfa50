/*
 * Exercises vehicle management: switching the current car, binding a new one by its number,
 * deleting it by swipe, and the server's refusals of an unknown or already bound number. Checks go
 * to the screen, to the app's stored state in UtilsField and to the request bodies the back end
 * recorded.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivenex.Utils.UtilsField;

import org.junit.Test;

public class DeviceTest extends AppTest {

    /** Types the number into the bind form's field (beside its label; the row also scans it). */
    private void typeNumber(String tid) {
        // The number field is taken as the sibling directly after the label in its row, so the
        // layout must keep the field right after the label.
        View label = find("车辆编号");
        ViewGroup row = (ViewGroup) label.getParent();
        ((EditText) row.getChildAt(row.indexOfChild(label) + 1)).setText(tid);
    }

    @Test
    public void theVehicleListSwitchesBindsAndDeletes() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("车辆管理");
        assertTrue(until(5, () -> shows("Demo car") && shows("Old car") && shows("当前")));
        tap("Old car");
        // Tapping a row switches the stored current car to that row's number.
        assertEquals("T0003", UtilsField.tid());
        tap("添加");
        typeNumber("T0002");
        tap("绑定");
        assertTrue(until(5, () -> "绑定成功\n".equals(toast()) && shows("New car")));
        assertEquals("T0002", backend.lastBody("100102").get("tid"));
        swipe("New car", "删除");
        assertTrue(until(5, () -> !shows("New car")));
        assertEquals("T0002", backend.lastBody("100103").get("tid"));
        // After the delete only the two starting cars remain in the stored device list, in this
        // order.
        assertEquals("[T0001, T0003]", UtilsField.devices().enumerator(-1).toString());
    }

    @Test
    public void aWrongNumberShowsTheServersError() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("车辆管理");
        tap("添加");
        typeNumber("T9999");
        tap("绑定");
        // A toast or a dialog both count, so the check holds whichever way the app shows the
        // server's error.
        assertTrue(dialogTexts() + toast(), until(4, () -> "车辆编号T9999不存在".equals(toast())
                || inDialog("车辆编号T9999不存在") != null));
        // a car on another account (demo2's) is known but taken
        typeNumber("T0004");
        tap("绑定");
        assertTrue(toast(), until(4, () -> "车辆T0004已被绑定".equals(toast())));
        assertTrue(shows("绑定车辆"));
        // Neither failed bind adds a car: the stored list still holds two.
        assertEquals(2, UtilsField.devices().enumerator(-1).size());
    }
}
