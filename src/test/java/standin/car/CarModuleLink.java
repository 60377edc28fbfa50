package standin.car;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test glue: the radio between the app's BLE central and a CarModule under Robolectric, whose
 * Bluetooth shadows connect nothing by themselves (ShadowBluetoothGatt answers discovery and
 * writes from its own lists, ShadowBluetoothGattServer only takes what a test hands it).
 *
 * install(module) turns Bluetooth on, grants the BLE permissions, names the module's
 * BluetoothDevice (the adapter keeps one per MAC) and links every connectGatt to its MAC:
 *   - the central discovers a copy of the module's service; the module sees the phone connect;
 *     the app gets STATE_CONNECTED through the main looper (after connectGatt has returned);
 *   - the app's descriptor and characteristic writes reach the module's server callback at once;
 *   - the module's notifications reach the app's onCharacteristicChanged through the main looper
 *     (the test declares @Config(shadows = CarGattServerShadow.class));
 *   - readRemoteRssi reports the RSSI set with setRssi (default -60).
 * advertise(module) reports the module to the LE scans (it is in range), drop(module) takes it out
 * of range: the link drops, scans no longer report it and connection attempts fail (status 133,
 * as a phone's attempt to an absent device ends) until it advertises again.
 * Tests let the link deliver by idling the main looper: shadowOf(getMainLooper()).idle().
 */
public final class CarModuleLink {
    /** Address the module sees the phone under. */
    static final String PHONE = "02:00:00:00:00:01";

    private static final Map<BluetoothGattServer, Link> LINKS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> RSSI = new ConcurrentHashMap<>();
    /** MACs of the modules out of range. */
    private static final Set<String> AWAY = ConcurrentHashMap.newKeySet();

    private CarModuleLink() {
    }

    public static void install(CarModule module) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(module.getMac());
        AWAY.remove(module.getMac());
        shadowOf(device).setName(module.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> link(module, gatt));
    }

    /** RSSI the app reads for the module, on the link and in scan results. */
    public static void setRssi(CarModule module, int rssi) {
        RSSI.put(module.getMac(), rssi);
        Link link = LINKS.get(module.getServer());
        if (link != null)
            shadowOf(link.gatt).setRssi(rssi);
    }

    /**
     * Reports the module's advertisement (its name and service) to the running LE scans whose
     * filters match and to scans started later. Returns the scan result.
     */
    public static ScanResult advertise(CarModule module) {
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(module.getMac());
        AWAY.remove(module.getMac());
        byte[] name = module.getName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[] {2, 0x01, 0x06}, 0, 3);                     // flags
        ad.write(name.length + 1);
        ad.write(0x09);                                                 // complete local name
        ad.write(name, 0, name.length);
        ad.write(new byte[] {3, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 4); // 16-bit service UUID fff0
        byte[] record = ad.toByteArray();
        int rssi = rssi(module);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner ss = shadowOf(scanner);
            ss.addScanResult(result);
            for (ShadowBluetoothLeScanner.ScanParams p : ss.getActiveScans()) {
                if (p.scanCallback() != null && (p.scanFilters().isEmpty() || p.scanFilters().stream().anyMatch(f -> f.matches(result))))
                    p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
            cb.onLeScan(device, rssi, record);
        return result;
    }

    /** The module goes out of range: both ends see the link drop, and it stays away. */
    public static void drop(CarModule module) {
        AWAY.add(module.getMac());
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) {
            Set<ScanResult> seen = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
            seen.removeIf(r -> r.getDevice().getAddress().equals(module.getMac()));
        }
        Link link = LINKS.get(module.getServer());
        if (link != null)
            shadowOf(link.gatt).notifyDisconnection(module.getMac());
    }

    /** Called by CarGattServerShadow: a notification of the module's server. */
    static boolean notify(BluetoothGattServer server, BluetoothGattCharacteristic characteristic, byte[] value) {
        Link link = LINKS.get(server);
        if (link == null || shadowOf(link.gatt).isClosed())
            return false;
        BluetoothGattCharacteristic ch = link.service.getCharacteristic(characteristic.getUuid());
        byte[] copy = value.clone();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (LINKS.get(server) == link)
                link.app.onCharacteristicChanged(link.gatt, ch, copy);
        });
        return true;
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static int rssi(CarModule module) {
        Integer rssi = RSSI.get(module.getMac());
        return rssi != null ? rssi : -60;
    }

    /** Runs inside connectGatt: puts the link between the app's callback and the module. */
    private static void link(CarModule module, BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        if (AWAY.contains(module.getMac())) {
            BluetoothGattCallback app = sg.getGattCallback();
            new Handler(Looper.getMainLooper()).post(
                    () -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        Link link = new Link(module, gatt, sg.getGattCallback());
        sg.setGattCallback(link);
        sg.addDiscoverableService(link.service);
        sg.allowCharacteristicNotification(link.service.getCharacteristic(CarModule.NOTIFY));
        sg.setRssi(rssi(module));
        LINKS.put(module.getServer(), link);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (LINKS.get(module.getServer()) != link || sg.isClosed())
                return;
            shadowOf(module.getServer()).notifyConnection(link.phone);
            sg.notifyConnection(module.getMac());
        });
    }

    /** The app's side of the module's service: same UUIDs, properties and descriptors. */
    private static BluetoothGattService copy(BluetoothGattService s) {
        BluetoothGattService c = new BluetoothGattService(s.getUuid(), s.getType());
        for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
            BluetoothGattCharacteristic cc = new BluetoothGattCharacteristic(ch.getUuid(), ch.getProperties(), ch.getPermissions());
            for (BluetoothGattDescriptor d : ch.getDescriptors())
                cc.addDescriptor(new BluetoothGattDescriptor(d.getUuid(), d.getPermissions()));
            c.addCharacteristic(cc);
        }
        return c;
    }

    /** Stands in the app's callback's place and carries its writes to the module. */
    private static final class Link extends BluetoothGattCallback {
        final CarModule module;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service;
        final BluetoothDevice phone;
        int requestId;

        Link(CarModule module, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.module = module;
            this.gatt = gatt;
            this.app = app;
            this.service = copy(module.getServer().getService(CarModule.SERVICE));
            this.phone = adapter().getRemoteDevice(PHONE);
        }

        private BluetoothGattCharacteristic moduleSide(BluetoothGattCharacteristic ch) {
            return module.getServer().getService(CarModule.SERVICE).getCharacteristic(ch.getUuid());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && LINKS.remove(module.getServer(), this))
                shadowOf(module.getServer()).notifyDisconnection(phone);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattDescriptor md = moduleSide(d.getCharacteristic()).getDescriptor(d.getUuid());
            shadowOf(module.getServer()).getGattServerCallback()
                    .onDescriptorWriteRequest(phone, ++requestId, md, false, true, 0, d.getValue());
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            boolean response = ch.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            shadowOf(module.getServer()).notifyOnCharacteristicWriteRequest(phone, ++requestId, moduleSide(ch),
                    false, response, 0, ch.getValue().clone());
            app.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(g, ch, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
