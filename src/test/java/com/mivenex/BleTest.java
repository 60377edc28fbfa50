package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.car.CarGattServerShadow;
import standin.car.CarModule;
import standin.car.CarModuleLink;

/** The Bluetooth jobs, with the car's module stand-in in range of the phone. */
@Config(shadows = CarGattServerShadow.class)
public class BleTest extends AppTest {
    static final String MAC = "C0:11:22:33:44:55";
    static final String BTKEY = "00112233445566778899AABBCCDDEEFF";

    /**
     * The phone has BLE, and AltBeacon's scan service is bound when the app binds it (Robolectric
     * creates no services by itself).
     */
    protected void bleOn(CarModule car) {
        Application app = RuntimeEnvironment.getApplication();
        CarModuleLink.install(car);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BeaconService svc = Robolectric.setupService(BeaconService.class);
        Intent in = new Intent(app, BeaconService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(in,
                new ComponentName(app, BeaconService.class), svc.onBind(in));
    }

    /** The module advertises until the app has connected and logged in to it. */
    protected void approach(CarModule car) throws InterruptedException {
        for (int i = 0; i < 50 && !car.isAuthenticated(); i++) {
            CarModuleLink.advertise(car);
            run(1);
        }
        run(1);
        assertTrue("module not authenticated " + car.log(), car.isAuthenticated());
    }

    protected CarModule demoCar() throws Exception {
        CarModule car = CarModule.yz1(RuntimeEnvironment.getApplication(), MAC, "T0001", BTKEY);
        bleOn(car);
        launch();
        login("demo", "123456");
        approach(car);
        return car;
    }

    @Test
    public void commandsGoOverBluetoothAndTheStateFollowsTheModule() throws Exception {
        CarModule car = demoCar();
        tap("我的");
        tap("蓝牙控制");
        assertTrue(shows("蓝牙已连接"));
        tap("解锁");
        assertEquals("unlock", last(car));
        assertFalse(car.isLocked());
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
        assertEquals("start", last(car));
    }

    static String last(CarModule car) {
        List<String> log = car.log();
        return log.get(log.size() - 1);
    }
}
