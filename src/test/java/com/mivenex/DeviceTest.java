package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivenex.Utils.UtilsField;

import org.junit.Test;

public class DeviceTest extends AppTest {

    @Test
    public void theVehicleListSwitchesBindsAndDeletes() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("车辆管理");
        assertTrue(shows("Demo car") && shows("Old car") && shows("当前"));
        tap("Old car");
        assertEquals("T0003", UtilsField.tid());
        tap("添加");
        type("车辆编号", "T0002");
        tap("绑定");
        assertEquals("绑定成功\n", toast());
        assertTrue(shows("New car"));
        assertEquals("T0002", backend.lastBody("100102").get("tid"));
        swipe("New car", "删除");
        assertFalse(shows("New car"));
        assertEquals("T0002", backend.lastBody("100103").get("tid"));
        assertEquals("[T0001, T0003]", UtilsField.devices().enumerator(-1).toString());
    }
}
