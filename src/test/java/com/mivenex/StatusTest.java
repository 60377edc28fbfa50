/*
 * Logs in as demo and checks the dashboard against what the back end pushes: the status texts, a
 * vibration alarm, and the 203100 and 203110 requests. Other tests take the app through pause and
 * stop while the car moves, then expect a new 203110 request after resume. Further tests switch
 * between the account's two cars from the title list and from the 车辆状态 search.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.mivenex.Utils.UtilsField;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

public class StatusTest extends AppTest {

    @Test
    public void theDashboardShowsThePushedStatusAndAlarms() throws Exception {
        launch();
        login("demo", "123456");
        assertTrue(until(6, () -> shows("已上锁")));
        // The raw coordinates show in full, and no text holds 前, which the offline car's 25分钟前
        // would.
        assertTrue(texts(), shows("Demo car") && shows("在线") && shows("已上锁") && shows("车门已关")
                && shows("尾箱已关") && shows("已熄火") && shows("电压 12.5V") && shows("温度 25℃")
                && shows("22.543096") && shows("114.057865") && !shows("前"));
        backend.vibrationAlarm("T0001");
        assertTrue(until(8, () -> shows("车辆震动报警")));
        // the subscription on the status channel, and the poll
        assertTrue(until(15, () -> backend.received().contains("203100")));
        assertTrue(backend.received().contains("203110"));
    }

    @Test
    public void theStatusChannelSubscribesAgainAfterTheAppWasAway() throws Exception {
        launch();
        login("demo", "123456");
        assertTrue(until(6, () -> shows("已上锁")));
        // Counted before going away, so only a request sent after the return passes the later
        // check.
        int subscriptions = backend.received("203110").size();
        // away, while a frame is pushed: the status connection ends with it
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        backend.drive("T0001", 22.543096, 114.057865, 0);
        // Seven seconds pass while stopped, before the activity is restarted, started and resumed
        // in the order Android uses.
        run(7);
        in.callActivityOnRestart(activity);
        in.callActivityOnStart(activity);
        in.callActivityOnResume(activity);
        assertTrue(until(30, () -> backend.received("203110").size() > subscriptions));
    }

    @Test
    public void theTitleListFiltersAndSwitchesToAnOfflineCar() throws Exception {
        launch();
        login("demo", "123456");
        assertTrue(until(6, () -> shows("在线")));
        tap("Demo car");
        assertTrue(texts(), shows("全部(2)") && shows("在线(1)") && shows("离线(1)") && shows("空闲(0)"));
        tap("离线(1)");
        tap("Old car(IMIE:T0003)");
        // Choosing the row makes T0003 the current tid in UtilsField, before the offline texts are
        // checked.
        assertEquals("T0003", UtilsField.tid());
        assertTrue(texts(), until(6, () -> shows("Old car") && shows("离线") && shows("25分钟前")));
    }

    @Test
    public void theStateScreenSearchesTheCars() throws Exception {
        launch();
        login("demo", "123456");
        assertTrue(until(6, () -> shows("在线")));
        tap("我的");
        tap("车辆状态");
        assertTrue(texts(), shows("Demo car(IMIE:T0001)") && shows("Old car(IMIE:T0003)"));
        type("车辆名称或编号", "T0003");
        run(1);
        assertTrue(shows("Old car(IMIE:T0003)") && !shows("Demo car(IMIE:T0001)"));
        tap("Old car(IMIE:T0003)");
        assertEquals("T0003", UtilsField.tid());
    }
}
