/*
 * Exercises the app's Bluetooth features end to end under Robolectric, with a CarModule object the
 * test places in range, moves by RSSI and drops. A typical test builds a module, calls bleOn to
 * install it and wire up the beacon scan service, launches and logs in, then calls approach so the
 * module advertises until the app authenticates to it. Assertions read the module's command log,
 * its lock state and the texts on screen. resetBle runs before and after every test because
 * BluetoothControl's and BluetoothLeService's statics outlive a test, and unbindBeaconManager lets
 * the beacon service go. The helpers that follow send real touches, list clicks, dialog input,
 * file picks and accelerometer shakes.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.export.OtherService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.car.CarGattServerShadow;
import standin.car.CarModule;
import standin.car.CarModuleLink;

/** The Bluetooth jobs, with the car's module stand-in in range of the phone. */
@Config(shadows = CarGattServerShadow.class)
public class BleTest extends AppTest {
    /**
     * Address of the yz1 module used by demoCar and two other tests; BTKEY is the 32-hex-digit key
     * passed with it.
     */
    static final String MAC = "C0:11:22:33:44:55";
    static final String BTKEY = "00112233445566778899AABBCCDDEEFF";

    /**
     * Set by bleOn and destroyed after the test; it stays null in tests that never call bleOn,
     * hence the null check in unbindBeaconManager.
     */
    private ServiceController<BeaconService> scanService;

    /** A new process would start with no BLE link, no offline mode and no status subscription. */
    @Before
    @After
    public void resetBle() {
        // Each static is reset by name through reflection, so these strings must match the fields
        // declared in BluetoothControl and BluetoothLeService.
        ReflectionHelpers.setStaticField(BluetoothControl.class, "_gatt", null);
        ReflectionHelpers.setStaticField(BluetoothControl.class, "_write", null);
        // The link state goes back to disconnected, not null, so the next test starts with no
        // link.
        ReflectionHelpers.setStaticField(BluetoothControl.class, "_state", BluetoothProfile.STATE_DISCONNECTED);
        ReflectionHelpers.setStaticField(BluetoothControl.class, "_mac", "");
        ReflectionHelpers.setStaticField(BluetoothControl.class, "_shake", null);
        ReflectionHelpers.setStaticField(BluetoothControl.class, "_regctx", null);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "_regctx", null);
        UtilsField.setBtOffline(0);
    }

    /** The beacon manager is a process-wide singleton: this test's app lets go of it. */
    @After
    public void unbindBeaconManager() {
        Application app = RuntimeEnvironment.getApplication();
        // Every connection still bound is told its service went away, so the app lets go of the
        // singleton before the next test binds again.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
            c.onServiceDisconnected(new ComponentName(app, BeaconService.class));
        if (scanService != null)
            scanService.destroy();
    }

    /**
     * The phone has BLE, and AltBeacon's scan service is bound when the app binds it (Robolectric
     * creates no services by itself).
     */
    protected void bleOn(CarModule car) {
        Application app = RuntimeEnvironment.getApplication();
        // Every caller runs this before launch, so the module is installed before the app starts.
        CarModuleLink.install(car);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives getDefaultSensor an accelerometer, which shake() sends its readings through.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The service is created by hand and its binder registered for this intent, so when the
        // app binds BeaconService it gets this service's binder.
        scanService = Robolectric.buildService(BeaconService.class).create();
        BeaconService svc = scanService.get();
        Intent in = new Intent(app, BeaconService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(in,
                new ComponentName(app, BeaconService.class), svc.onBind(in));
    }

    /** The module advertises until the app has connected and logged in to it. */
    protected void approach(CarModule car) throws InterruptedException {
        // Up to 50 rounds of one advertisement and one run(1) step, ending early once the module
        // reports authentication.
        for (int i = 0; i < 50 && !car.isAuthenticated(); i++) {
            CarModuleLink.advertise(car);
            run(1);
        }
        // One more step whichever way the loop ended; on failure the message carries the module's
        // log.
        run(1);
        assertTrue("module not authenticated " + car.log(), car.isAuthenticated());
    }

    /**
     * Shared setup for the connected cases: module T0001 with BTKEY, user demo, three steps for
     * the login, then approach, so it returns an authenticated module.
     */
    protected CarModule demoCar() throws Exception {
        CarModule car = CarModule.yz1(RuntimeEnvironment.getApplication(), MAC, "T0001", BTKEY);
        bleOn(car);
        launch();
        login("demo", "123456");
        run(3);
        approach(car);
        return car;
    }

    @Test
    public void commandsGoOverBluetoothAndTheStateFollowsTheModule() throws Exception {
        CarModule car = demoCar();
        tap("我的");
        tap("蓝牙控制");
        // With the link up, the tap reaches the module at once and its lock state changes.
        tap("解锁");
        assertEquals("unlock", last(car));
        assertFalse(car.isLocked());
        run(2);
        tap("启动");
        assertEquals("start", last(car));
        assertTrue(shows("已启动"));
        assertTrue(shows("已解锁"));
        // out of range: the command goes over TCP, the back end's status comes back
        CarModuleLink.drop(car);
        run(1);
        assertTrue(shows("蓝牙未连接"));
        tap("锁车");
        run(2);
        assertTrue(shows("已锁车"));
        // The log still ends with start, so the lock never reached the module; the 已锁车 shown above
        // came from the back end.
        assertEquals("start", last(car));
    }

    @Test
    public void aCommandToAModuleNotBoughtOpensItsPayment() throws Exception {
        // An nx1 module built without a key, for user demo3, the owner of Demo car 3.
        CarModule car = CarModule.nx1(RuntimeEnvironment.getApplication(), "C0:11:22:33:44:88", "T0005");
        bleOn(car);
        launch();
        login("demo3", "123456");
        run(3);
        approach(car);
        tap("我的");
        tap("蓝牙控制");
        tap("解锁");
        assertTrue(texts(), until(3, () -> shows("微信支付")));
        assertTrue(shows("Demo car 3"));
        // The module saw only the login, so the unlock was held back in the app and the payment
        // page opened instead.
        assertEquals("login", last(car));
    }

    @Test
    public void startWithoutALinkToTheModuleSaysWhy() throws Exception {
        CarModule car = CarModule.yz1(RuntimeEnvironment.getApplication(), MAC, "T0001", BTKEY);
        bleOn(car);
        launch();
        login("demo", "123456");
        // approach is never called, so the app has no link to the module when 启动 is tapped.
        run(3);
        tap("我的");
        tap("蓝牙控制");
        tap("启动");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("请靠近车辆，连上车辆蓝牙后再试", toast());
        // With the adapter off, the message changes to the one about turning on Bluetooth, even
        // though there is still no link either.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap("启动");
        assertEquals("请打开手机蓝牙", toast());
        // Neither tap reached the module.
        assertTrue(car.log().isEmpty());
    }

    @Test
    public void shakingSendsTheShakeCommandOnceTheOptionIsOn() throws Exception {
        CarModule car = demoCar();
        turnShakeOn();
        // Three shakes of three readings each; see shake().
        shake(3);
        run(2);
        assertEquals("pke shake unlock", last(car));
        assertFalse(car.isLocked());
    }

    @Test
    public void shakingDoesNothingOnceTheShakeServiceIsGone() throws Exception {
        CarModule car = demoCar();
        // The shake service is destroyed right after it starts; the log size before shaking is the
        // baseline that must not grow.
        turnShakeOn().destroy();
        int sent = car.log().size();
        shake(3);
        run(2);
        assertEquals(car.log().toString(), sent, car.log().size());
    }

    /** 我的 -> 蓝牙设置, 摇一摇 on; the system creates the service that the app started. */
    private ServiceController<OtherService> turnShakeOn() throws InterruptedException {
        tap("我的");
        tap("蓝牙设置");
        toggle("摇一摇");
        Intent started;
        // Started services are queued; this skips any that are not OtherService, stopping at the
        // first match or at null when the queue runs out.
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !OtherService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("OtherService not started", started);
        // Builds the service from the very intent the app started and delivers one start command
        // with flags 0 and start id 1.
        return Robolectric.buildService(OtherService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theCarUnlocksOnApproachAndLocksOnLeaving() throws Exception {
        CarModule car = demoCar();
        tap("我的");
        tap("蓝牙设置");
        toggle("感应解锁");
        // An RSSI of -45 dBm puts the phone close to the car; up to 40 steps are allowed for the
        // unlock.
        CarModuleLink.setRssi(car, -45);
        for (int i = 0; i < 40 && car.isLocked(); i++)
            run(1);
        assertEquals("pke unlock", last(car));
        assertFalse(car.isLocked());
        // walking away: the distance the module is told grows
        int near = distance(car);
        // At -95 dBm the reported distance must rise and the car lock, logged as leave lock,
        // within 30 steps.
        CarModuleLink.setRssi(car, -95);
        for (int i = 0; i < 30 && !car.isLocked(); i++)
            run(1);
        assertTrue(distance(car) > near);
        assertTrue(car.log().toString(), car.log().contains("leave lock"));
        // After going back, the control page must show the locked state as well.
        back();
        tap("蓝牙控制");
        assertTrue(shows("已锁车"));
        // out of range for a while, then back at the door
        CarModuleLink.drop(car);
        // Ten steps out of range end the module's login, so approach has to authenticate again.
        run(10);
        assertTrue(shows("蓝牙未连接"));
        assertFalse(car.isAuthenticated());
        CarModuleLink.setRssi(car, -45);
        approach(car);
        for (int i = 0; i < 20 && car.isLocked(); i++)
            run(1);
        assertFalse(car.isLocked());
        assertTrue(shows("已解锁"));
        List<String> log = car.log();
        // The last pke unlock comes after the first leave lock, so the door opened again on return
        // and the earlier unlock does not count.
        assertTrue(log.toString(), log.lastIndexOf("pke unlock") > log.indexOf("leave lock"));
    }

    /** The last distance (0.1 m) the app reported to the module. */
    private static int distance(CarModule car) {
        // Scans from the end for the newest distance entry; substring(9) skips the nine characters
        // of "distance ", so "distance 35" gives 35, which is 3.5 m. Returns -1 when none was
        // sent.
        List<String> log = car.log();
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).startsWith("distance "))
                return Integer.parseInt(log.get(i).substring(9));
        return -1;
    }

    @Test
    public void calibrationSavesTheThresholdsAndSendsThemToTheBackEnd() throws Exception {
        CarModule car = demoCar();
        tap("我的");
        tap("距离校准");
        // Two positions sampled at different signal strengths: in the car at -45 dBm and beside it
        // at -75.
        sample(car, "车内", -45);
        sample(car, "车旁", -75);
        tap("提交");
        run(2);
        assertTrue(toast().startsWith("校准已保存"));
        // The saved thresholds are four comma-separated values, and the back end must hold the
        // same string for user demo and module T0001.
        String btDev = UtilsField.curdev().get("bt_dev");
        assertEquals(4, btDev.split(",").length);
        assertEquals(btDev, backend.btDev("demo", "T0001"));
    }

    @Test
    public void aCommitWithoutSamplesKeepsTheSavedThresholds() throws Exception {
        // No module and no bleOn: only the commit with nothing sampled is tested.
        launch();
        login("demo", "123456");
        run(3);
        tap("我的");
        tap("距离校准");
        // The value before the commit is the baseline that must survive it.
        String saved = UtilsField.curdev().get("bt_dev");
        tap("提交");
        run(2);
        assertEquals(saved, UtilsField.curdev().get("bt_dev"));
        assertTrue(backend.received("103017").isEmpty());
    }

    @Test
    public void clearingAPositionsSamplesLetsTheNextSamplingStart() throws Exception {
        launch();
        login("demo", "123456");
        run(3);
        tap("我的");
        tap("距离校准");
        // After 清除, sampling must start again, shown by the 结束 button appearing.
        tap("清除");
        tap("采样");
        assertTrue(texts(), shows("结束"));
        tap("结束");
    }

    @Test
    public void offlineTheModuleIsPickedWithItsPasswordAndObeysWithoutAnAccount() throws Exception {
        // A bt1 module named OFBT1-66 whose password is derived by UtilsBt.getPaswd from 2580; no
        // account is logged in.
        CarModule car = CarModule.bt1(RuntimeEnvironment.getApplication(), "C0:11:22:33:44:66", "OFBT1-66",
                UtilsBt.getPaswd("2580"));
        bleOn(car);
        launch();
        tap("蓝牙离线");
        // A real touch at the button's position, so whichever view lies on top there receives it.
        fingerTap("搜索设备");
        // Up to five advertisements until the device row appears in the search list.
        for (int i = 0; i < 5 && !shows("OFBT1-66"); i++) {
            CarModuleLink.advertise(car);
            run(1);
        }
        tapRow("OFBT1-66");
        // A three-digit password is refused with a toast before any connection, so the module
        // stays unauthenticated.
        password("258");
        assertEquals("密码至少4位", toast());
        assertFalse(car.isAuthenticated());
        tapRow("OFBT1-66");
        password("2580");
        approach(car);
        fingerTap("解锁");
        assertEquals("unlock", last(car));
        assertFalse(car.isLocked());
        // The uid is empty, so the command went without an account.
        assertEquals("", UtilsField.uid());
    }

    @Test
    public void leavingTheOfflinePagesEndsOfflineModeSoANormalLoginWorks() throws Exception {
        CarModule car = CarModule.yz1(RuntimeEnvironment.getApplication(), MAC, "T0001", BTKEY);
        bleOn(car);
        launch();
        tap("蓝牙离线");
        fingerTap("搜索设备");
        // Two backs leave the offline pages before the normal login.
        back();
        back();
        login("demo", "123456");
        run(2);
        // The login page is gone and the home tabs show; the message carries the toast and the
        // texts for diagnosis.
        assertFalse(toast() + texts(), shows("登录"));
        assertTrue(shows("首页") && shows("我的"));
        // A non-empty uid, unlike the offline case, shows the login went through.
        assertEquals("100001", UtilsField.uid());
    }

    @Test
    public void firmwareIsSentInChunksAndTheModuleRunsTheNewVersion() throws Exception {
        CarModule car = CarModule.cy2(RuntimeEnvironment.getApplication(), "C0:11:22:33:44:77", "T0004",
                "0F1E2D3C4B5A69788796A5B4C3D2E1F0", "V1.0.0");
        bleOn(car);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        login("demo2", "123456");
        run(3);
        approach(car);
        tap("我的");
        tap("固件升级");
        // A 300-byte image behind a 32-byte header naming V2.0.0.
        File fw = firmware("V2.0.0", 300);
        pick(fw);
        // Before the upgrade both the file's version and the module's current V1.0.0 are shown.
        assertTrue(shows("V2.0.0"));
        assertTrue(shows("V1.0.0"));
        tap("升级");
        // Up to 150 steps for the chunked transfer; showsLine matches whole lines because the
        // progress tips accumulate.
        for (int i = 0; i < 150 && !showsLine("升级成功"); i++)
            run(1);
        assertTrue(showsLine("升级成功"));
        // the module may already have taken a later frame of the phone's
        assertTrue(car.log().toString(), car.log().contains("firmware applied V2.0.0 (300 bytes)"));
        // Picking the same file again after the upgrade: the module now reports V2.0.0, so V1.0.0
        // no longer shows.
        pick(fw);
        assertFalse(shows("V1.0.0"));
        assertEquals("V2.0.0", car.getVersion());
    }

    /** Whether a shown text has this line (the progress tips grow line by line). */
    private boolean showsLine(String line) {
        return showsLine(activity.getWindow().getDecorView(), line);
    }

    /**
     * Depth first over the views; a hidden view hides its whole subtree. Wrapping both the text
     * and the line in newlines matches whole lines only: "a\n升级成功" matches 升级成功, but 升级成功中 does
     * not.
     */
    private static boolean showsLine(View v, String line) {
        if (!v.isShown())
            return false;
        if (v instanceof TextView && ("\n" + ((TextView) v).getText() + "\n").contains("\n" + line + "\n"))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsLine(((ViewGroup) v).getChildAt(i), line))
                    return true;
        return false;
    }

    /** A firmware file: 4-byte head, 16-byte version, 12-byte info, then the image. */
    private static File firmware(String version, int size) throws Exception {
        // Lays out 32 header bytes and then size image bytes, in the order given in the doc
        // comment.
        File f = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {'F', 'W', 0, 1});
            // Padding with sixteen spaces and cutting to sixteen gives exactly sixteen bytes:
            // V2.0.0 becomes V2.0.0 followed by ten spaces.
            out.write((version + "                ").substring(0, 16).getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[12]);
            for (int i = 0; i < size; i++)
                out.write(i * 7);
        }
        return f;
    }

    /** Taps the select button and picks the file in the system picker. */
    private void pick(File f) throws InterruptedException {
        tap("选择");
        // The reply carries a file URI and answers the next started activity, which is the picker
        // launched by the 选择 tap.
        Intent data = new Intent().setData(Uri.fromFile(f));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        run(2);
    }

    /** A finger on the text where it shows: the tap lands on whatever lies on top there. */
    private void fingerTap(String text) throws InterruptedException {
        View v = find(text);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The touch lands at the view's centre in window coordinates; DOWN and UP share this point
        // and time.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            // Dispatching from the decor view hit-tests like a real finger, unlike clicking the
            // found view directly.
            activity.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        run(1);
    }

    /** Taps the list row that shows the text. */
    private void tapRow(String text) throws InterruptedException {
        View row = find(text);
        // Climbs from the text view until its parent is the ListView, so row is the list's direct
        // child that performItemClick is given.
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, pos);
        run(1);
    }

    /** Types the password into the connect dialog and taps connect. */
    private void password(String paswd) throws InterruptedException {
        // The latest alert dialog is taken as the connect dialog, and its first EditText receives
        // the password.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        firstAny(d.getWindow().getDecorView(), EditText.class).setText(paswd);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1);
    }

    /** Picks the position, samples the module's RSSI there for a few seconds and ends. */
    private void sample(CarModule car, String position, int rssi) throws InterruptedException {
        // The position list is opened from the 车内 label only when the wanted position isn't
        // already shown; items match on String.valueOf.
        if (!shows(position)) {
            tap("车内");
            ListView list = firstAny(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < list.getCount(); i++)
                if (position.equals(String.valueOf(list.getItemAtPosition(i))))
                    list.performItemClick(list.getChildAt(i), i, i);
            run(1);
        }
        // The RSSI is set before sampling starts, then 20 steps pass before 结束.
        CarModuleLink.setRssi(car, rssi);
        tap("采样");
        run(20);
        tap("结束");
    }

    /** Taps the switch of the settings row with this label. */
    private void toggle(String label) throws InterruptedException {
        // The label's parent row is searched, and each CompoundButton child in it is clicked.
        ViewGroup row = (ViewGroup) find(label).getParent();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof CompoundButton)
                row.getChildAt(i).performClick();
        run(1);
    }

    /** Shakes the phone: for each shake, three strong accelerometer readings within 0.1 s. */
    private static void shake(int times) throws InterruptedException {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Readings carry their own timestamps: three 30 ms apart, 60 ms from first to last and so
        // within 0.1 s, then a 700 ms gap before the next shake.
        long t = SystemClock.elapsedRealtimeNanos();
        for (int i = 0; i < times; i++) {
            for (int j = 0; j < 3; j++) {
                t += 30_000_000L;
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(acc).setValues(new float[] {20, 5, 9.8f}).setTimestamp(t).build());
            }
            t += 700_000_000L;
            // Lets the app handle the readings between shakes.
            run(0.2);
        }
    }

    /**
     * The module's newest log entry; an empty log throws IndexOutOfBoundsException.
     */
    static String last(CarModule car) {
        List<String> log = car.log();
        return log.get(log.size() - 1);
    }
}
