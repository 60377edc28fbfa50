/*
 * Drives the car-command buttons of the logged-in main screen against the test back end: lock and
 * unlock, start with a chosen run time, find, a forced lock with the trunk open, and an offline
 * car and an ended session. Each test starts from loggedIn, acts by tapping labels, waits for the
 * status text the screen shows, and then checks the request bodies the back end recorded under
 * their command codes.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class CommandTest extends AppTest {

    /**
     * Shared start for every test: it launches, logs in as demo and asserts that the locked status
     * appears within the until bound, so each test begins from a known lock state.
     */
    private void loggedIn() throws Exception {
        launch();
        login("demo", "123456");
        assertTrue(until(6, () -> shows("已上锁")));
    }

    @Test
    public void unlockAndLockChangeTheLockAfterThePushedStatus() throws Exception {
        loggedIn();
        assertTrue(shows("已上锁"));
        tap("解锁");
        // texts() is the failure message, so a timeout reports what the screen showed instead of a
        // bare false.
        assertTrue(texts(), until(6, () -> shows("已解锁")));
        tap("上锁");
        assertTrue(until(6, () -> shows("已上锁")));
        // Both command codes must be among the received requests; containsAll ignores their order
        // and any extra entries.
        assertTrue(backend.received().containsAll(java.util.List.of("303115", "303110")));
    }

    @Test
    public void startAsksTheRunTimeAndTheTimerRuns() throws Exception {
        loggedIn();
        // the parked car reports a few times just before the start
        for (int i = 0; i < 5; i++)
            backend.drive("T0001", 22.543096, 114.057865, 0);
        tap("启动");
        assertNotNull(inDialog("请选择运行时间"));
        assertNotNull(inDialog("10分钟"));
        // The dialog's button has the same label as the main-screen 启动 button, so tapDialog is
        // used to hit the one inside the dialog.
        tapDialog("启动");
        assertTrue(texts(), until(3, () -> shows("已启动")));
        // the engine stays on for as long as the car runs: no older report undoes the start
        assertFalse(texts(), until(4, () -> shows("已熄火")));
        // The dialog's default of 10 minutes is sent as the string "10" in stopdelay.
        assertEquals("10", backend.lastBody("303120").get("stopdelay"));
        // While the engine runs the timer must leave 00:00, and it goes back to 00:00 once the
        // engine is off.
        assertTrue(until(4, () -> !shows("00:00")));
        tap("熄火");
        assertTrue(until(6, () -> shows("已熄火") && shows("00:00")));
    }

    @Test
    public void theRunTimeAtTheSlidersStartIsTheFirstLabel() throws Exception {
        loggedIn();
        tap("启动");
        assertNotNull(inDialog("5分钟"));
        // Dragging the slider to progress 0 must pick its first label, 5 minutes, which the
        // stopdelay check below confirms is what gets sent.
        firstAny(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class).setProgress(0);
        tapDialog("启动");
        assertTrue(texts(), until(3, () -> shows("已启动")));
        assertEquals("5", backend.lastBody("303120").get("stopdelay"));
    }

    @Test
    public void findGoesOverTheHttpsCommandPath() throws Exception {
        loggedIn();
        tap("寻车");
        // run(1) lets the reply be handled before the toast is read; the toast text ends with a
        // newline.
        run(1);
        assertEquals("已鸣笛闪灯\n", toast());
        assertTrue(backend.received().contains("303101"));
    }

    @Test
    public void lockingWithTheTrunkOpenAsksToForce() throws Exception {
        loggedIn();
        tap("解锁");
        assertTrue(until(6, () -> shows("已解锁")));
        tap("开尾箱");
        assertTrue(until(6, () -> shows("尾箱已开")));
        tap("上锁");
        assertTrue(until(3, () -> inDialog("尾箱已开") != null));
        tapDialog("强制执行");
        assertTrue(until(6, () -> shows("已上锁")));
        // Confirming with 强制执行 resends the lock with force_retry set to "1".
        assertEquals("1", backend.lastBody("303110").get("force_retry"));
    }

    @Test
    public void anOfflineCarOffersBluetoothAndAnEndedSessionLogsIn() throws Exception {
        loggedIn();
        tap("Demo car");
        tap("Old car(IMIE:T0003)");
        // With the adapter disabled, the offline prompt is expected to offer turning Bluetooth on
        // as well.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap("上锁");
        assertTrue(until(3, () -> inDialog("车辆离线!\n是否使用蓝牙控制?") != null && inDialog("打开蓝牙") != null));
        tapDialog("取消");
        // Ending the demo account's sessions on the back end makes the next command fail, and the
        // app must fall back to the login form.
        backend.endSessions("demo");
        tap("上锁");
        assertTrue(until(4, () -> shows("登录")));
    }
}
