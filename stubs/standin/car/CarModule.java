package standin.car;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.mivenex.Utils.Hex;
import com.mivenex.crypto.AESEbcHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the car's Bluetooth module, a device that cannot be had here. A small BLE
 * peripheral written with Android's own peripheral API: it opens a GATT server with the module
 * service (0000fff0-..., notify fff1, write fff2), decodes the frames written to it, keeps the
 * car's state and notifies the frames the app's drivers expect. Reaching it from the app's
 * BluetoothGatt is the radio's part; under Robolectric the test glue (standin.car.CarModuleLink)
 * does it.
 *
 * Frames are 20 bytes (hex upper case here): FF, enc, type, 16 bytes, checksum.
 *   enc 00: the 16 bytes are plain; 11: AES-128 ECB under the fixed key; 12: under the session
 *   key the module hands out at login. Plain, the 16 bytes are seq (1) + data (15). The checksum
 *   is the sum of the bytes of the plain frame FF enc type seq data, mod 256.
 *
 * Families (dtype), from the drivers' code:
 *   YZ1 (online "YZ1..", driver BleYZ01): fixed key = the vehicle's btkey; login data = the first
 *       6 bytes of the password; control type 3A; type 39 (proximity/shake) uses the control
 *       bits, 0x80 = shake (toggles the lock); type 34 (plain) reports the phone's distance
 *       (0.1 m) about once a second: the app only marks the car locked when the phone leaves,
 *       so the module locks by itself once three distances in a row are beyond its leave
 *       distance (5.4 m, the drivers' default outer bound 4.5 m x 1.2), and sends 69.
 *   BT1 (offline "..BT1", driver BleOFBT1): fixed key = the offline mask key; login data = mode
 *       01 + password (14 bytes), 02 + the first 14 bytes of the service key, or 03 + the first 7
 *       bytes of the password + the phone's id (7 bytes); control type 12; type 39 data 01 = lock
 *       on leaving, 00 = unlock on approach.
 * Frames in (after login, enc 12) and out:
 *   33 login (enc 11)       -> 33 (enc 11), data = the new session key, then a 69 status frame;
 *                              refused: YZ1 FF050200 + zeros, BT1 FF + 01 x 19
 *   3A / 12 control         -> the same type, seq and data echoed (enc 12), then 69
 *                              control data byte 0 (on): 01 unlock, 02 engine start, 08 trunk open;
 *                              byte 1 (off): 01 lock, 02 engine stop, 08 trunk close;
 *                              byte 2: 01 panic, 20 engine stop, 40 engine start
 *   39 proximity            -> 39 echoed (enc 12), then 69
 *   69 status (enc 12)      data: 00, vst bytes 0-2 (trunk 10 | windows | acc 08, engine 10,
 *                              lock 20), vst byte 4, vst byte 3, volt (0.1 V), speed, fuel,
 *                              mileage (4 bytes), 0000
 * Frames that fail the checksum or come before login are logged and not answered.
 *
 *   CY2 (online "CY..", driver BleCY02) uses other frames (hex): FF 55, len, 30, enc, payload,
 *       sum, 00, where len = payload length + 3 and enc says how the payload is sealed: 01 plain,
 *       10 AES under the btkey, 30 under the session key, 20 under the firmware key. The plain
 *       payload is type, id, seq, mlen, padl, data, padding (padl zero bytes), sum; mlen = data +
 *       padding + 1. Frames in -> out (type id, data):
 *         27 01 get key        -> 67 01, 01 0110 + a new key (enc 10)
 *         27 02 set key        -> 67 02, 01 when data is 0110 + the key sealed with the btkey,
 *                                 else 00 (enc 10); the key is then the session key
 *         2F xx control        -> 62 xx, 01 (03 lock, 04 unlock, 01 start, 02 stop, 05/06 trunk)
 *         22 05 version        -> 62 05, 01 0110 + the firmware version (16 bytes)
 *         27 03 get firm key   -> 67 03, 01 0110 + a new firmware key
 *         27 04 set firm key   -> 67 04, 01 when sealed with the btkey as above, else 00;
 *                                 further firmware frames are under the firmware key
 *         34 01 firmware info  -> 74 01, 01; data 01, length, head (4), version (16), info (12)
 *         36 01 firmware chunk -> 76 01, 01 when the offset (4 bytes) is where the received
 *                                 image ends, else 00; then length (2) and the bytes
 *         37 01 check          -> 77 01, 01 when an image was received
 *         37 21 apply          -> 77 21, 01; the module now runs the received version
 *
 *   NX1 (online "NX..", driver BleNx01) frames: FF, 14, dir, 00, seq, id (5), type, data (8), sum
 *       (the sum of the bytes before it, mod 256); answers: FF, 14, 03, 00, seq, 00, id (4), B1, the
 *       type answered, 7 zero bytes, sum. B0 with data = the password (8 zero bytes) takes it,
 *       B2 then logs in; other frames are logged and not answered.
 */
public class CarModule {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String YZ1 = "YZ1";
    public static final String BT1 = "BT1";
    public static final String CY2 = "CY2";
    public static final String NX1 = "NX1";

    /** Fixed key of the BT1 family's frames before login. */
    private static final String BT1_MASK = "5A3C96E1B7F0482D1E6B9C0A73D5F284";

    private final String family;
    private final String mac;
    private final String name;
    /** Key of the enc 11 frames. */
    private final String fixedKey;
    /** Password, 14 bytes as hex (factory setting "000000" is 14 ASCII zeros). */
    private final String paswd;
    private final BluetoothGattServer server;
    private final BluetoothGattCharacteristic notify;
    private final SecureRandom random = new SecureRandom();
    private final List<String> log = new ArrayList<String>();

    private BluetoothDevice central;
    private boolean notifying;
    /** Session key handed out at login; "" when not logged in. */
    private String session = "";
    private int seq;

    private boolean locked = true;
    private boolean engine;
    private boolean trunk;
    private int distance;
    /** Leave distance (0.1 m) and how many distances in a row have been beyond it. */
    private final int leave = 54;
    private int away;
    private int volt = 125;
    private int speed;
    private int fuel = 50;
    private long mileage;

    /** CY2 firmware: the version running, the key of the firmware frames, the image received. */
    private String version = "";
    private String firmKey = "";
    private String newVersion = "";
    private final StringBuilder image = new StringBuilder();

    /**
     * A YZ1 module (dtype "YZ1..") with the vehicle's btkey, the password "000000", at the given
     * MAC, advertising the given name.
     */
    public static CarModule yz1(Context context, String mac, String name, String btkey) {
        return new CarModule(context, YZ1, mac, name, btkey, "3030303030303030303030303030");
    }

    /** A CY2 module (dtype "CY..") with the vehicle's btkey, running the given firmware version. */
    public static CarModule cy2(Context context, String mac, String name, String btkey, String version) {
        CarModule m = new CarModule(context, CY2, mac, name, btkey, "");
        m.version = version;
        return m;
    }

    /** An NX1 module (dtype "NX..") with the password its driver sends, at the given MAC. */
    public static CarModule nx1(Context context, String mac, String name) {
        return new CarModule(context, NX1, mac, name, "", "0000000000000000");
    }

    /**
     * A BT1 module (offline dtype "..BT1") with its password as the app keeps it (14 bytes hex;
     * "3030303030303030303030303030" for "000000").
     */
    public static CarModule bt1(Context context, String mac, String name, String paswd) {
        return new CarModule(context, BT1, mac, name, BT1_MASK, paswd);
    }

    private CarModule(Context context, String family, String mac, String name, String fixedKey, String paswd) {
        this.family = family;
        this.mac = mac;
        this.name = name;
        this.fixedKey = fixedKey;
        this.paswd = paswd;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        server = bm.openGattServer(context, callback);
        server.addService(service);
    }

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            synchronized (CarModule.this) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    central = device;
                } else if (device.equals(central)) {
                    central = null;
                    notifying = false;
                    session = "";
                }
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            synchronized (CarModule.this) {
                if (CCC.equals(descriptor.getUuid()))
                    notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            if (responseNeeded)
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            if (responseNeeded)
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            if (WRITE.equals(characteristic.getUuid()) && value != null)
                receive(device, Hex.bytesToHexString(value).toUpperCase());
        }
    };

    /** Decodes one frame and answers it. */
    private synchronized void receive(BluetoothDevice device, String f) {
        central = device;
        if (family.equals(CY2)) {
            receiveCy(f);
            return;
        }
        if (family.equals(NX1)) {
            receiveNx(f);
            return;
        }
        String enc = f.length() == 40 && f.startsWith("FF") ? f.substring(2, 4) : "";
        String type = f.length() == 40 ? f.substring(4, 6) : "";
        String body = "";
        if (enc.equals("00"))
            body = f.substring(6, 38);
        else if (enc.equals("11"))
            body = AESEbcHelper.decrypt(f.substring(6, 38), fixedKey);
        else if (enc.equals("12") && !session.isEmpty())
            body = AESEbcHelper.decrypt(f.substring(6, 38), session);
        if (body.length() != 32 || sum("FF" + enc + type + body) != Integer.parseInt(f.substring(38), 16)) {
            log.add("bad frame " + f);
            return;
        }
        String sq = body.substring(0, 2);
        String data = body.substring(2);
        if (type.equals("33") && enc.equals("11")) {
            login(data);
        } else if (session.isEmpty()) {
            log.add("not logged in " + type);
        } else if (enc.equals("12") && type.equals(family.equals(YZ1) ? "3A" : "12")) {
            control(data, "");
            send("12", type, sq + data);
            sendStatus();
        } else if (enc.equals("12") && type.equals("39")) {
            if (family.equals(YZ1))
                control(data, "pke ");
            else if (data.startsWith("01"))
                control("00010000", "pke ");
            else
                control("01000000", "pke ");
            send("12", type, sq + data);
            sendStatus();
        } else if (family.equals(YZ1) && type.equals("34")) {
            distance = Integer.parseInt(data.substring(0, 2), 16);
            log.add("distance " + distance);
            away = distance > leave ? away + 1 : 0;
            if (away >= 3 && !locked) {
                control("00010000", "leave ");
                sendStatus();
            }
        } else {
            log.add("unknown " + type + " " + data);
        }
    }

    /** Decodes one CY2 frame and answers it. */
    private void receiveCy(String f) {
        if (!f.startsWith("FF55") || f.length() < 14 || f.length() != (Integer.parseInt(f.substring(4, 6), 16) + 4) * 2) {
            log.add("bad frame " + f);
            return;
        }
        String enc = f.substring(8, 10);
        String payload = f.substring(10, f.length() - 4);
        String key = enc.equals("10") ? fixedKey : enc.equals("30") ? session : enc.equals("20") ? firmKey : "";
        if (!enc.equals("01"))
            payload = key.isEmpty() ? "" : AESEbcHelper.decrypt(payload, key);
        if (payload.length() < 12) {
            log.add("bad frame " + f);
            return;
        }
        String type = payload.substring(0, 2);
        String id = payload.substring(2, 4);
        int mlen = Integer.parseInt(payload.substring(6, 8), 16);
        int padl = Integer.parseInt(payload.substring(8, 10), 16);
        String data = payload.substring(10, 10 + (mlen - 1 - padl) * 2);
        String cmd = type + id;
        if (cmd.equals("2701") || cmd.equals("2703")) {
            byte[] k = new byte[16];
            random.nextBytes(k);
            String nk = Hex.bytesToHexString(k).toUpperCase();
            if (cmd.equals("2701"))
                pending = nk;
            else
                firmPending = nk;
            sendCy("10", "67", id, "010110" + nk);
        } else if (cmd.equals("2702") || cmd.equals("2704")) {
            String nk = cmd.equals("2702") ? pending : firmPending;
            boolean ok = !nk.isEmpty() && data.equals("0110" + AESEbcHelper.encrypt(nk, fixedKey));
            if (ok && cmd.equals("2702")) {
                session = nk;
                log.add("login");
            } else if (ok) {
                firmKey = nk;
                log.add("firmware key");
            } else {
                log.add("login refused");
            }
            sendCy(ok && cmd.equals("2704") ? "30" : "10", "67", id, ok ? "01" : "00");
        } else if (session.isEmpty()) {
            log.add("not logged in " + cmd);
        } else if (type.equals("2F")) {
            control(id.equals("03") ? "00010000" : id.equals("04") ? "01000000" : id.equals("01") ? "02000000"
                    : id.equals("02") ? "00020000" : id.equals("05") ? "08000000" : id.equals("06") ? "00080000" : "00000000", "");
            sendCy("30", "62", id, "01");
        } else if (cmd.equals("2205")) {
            sendCy("30", "62", "05", "010110" + Hex.bytesToHexString(
                    (version + "                ").substring(0, 16).getBytes(java.nio.charset.StandardCharsets.US_ASCII)).toUpperCase());
        } else if (!enc.equals("20") || firmKey.isEmpty()) {
            log.add("unknown " + cmd + " " + data);
        } else if (cmd.equals("3401")) {
            // 01, length, head (4 bytes), version (16 bytes), info
            newVersion = new String(Hex.hex2byte(data.substring(12, 44)), java.nio.charset.StandardCharsets.US_ASCII).trim();
            image.setLength(0);
            log.add("firmware " + newVersion);
            sendCy("20", "74", "01", "01");
        } else if (cmd.equals("3601")) {
            int offset = Integer.parseInt(data.substring(0, 8), 16);
            int len = Integer.parseInt(data.substring(8, 12), 16);
            boolean ok = offset * 2 == image.length() && data.length() >= 12 + len * 2;
            if (ok)
                image.append(data, 12, 12 + len * 2);
            sendCy("20", "76", "01", ok ? "01" : "00");
        } else if (cmd.equals("3701")) {
            sendCy("20", "77", "01", image.length() > 0 ? "01" : "00");
        } else if (cmd.equals("3721")) {
            version = newVersion;
            firmKey = "";
            log.add("firmware applied " + version + " (" + image.length() / 2 + " bytes)");
            sendCy("30", "77", "21", "01");
        } else {
            log.add("unknown " + cmd + " " + data);
        }
    }

    /** NX1: the B0 frame carried the password. */
    private boolean paswdTaken;

    /** Decodes one NX1 frame and answers the login frames (B0, B2). */
    private void receiveNx(String f) {
        if (f.length() != 40 || !f.startsWith("FF14") || sum(f.substring(0, 38)) != Integer.parseInt(f.substring(38), 16)) {
            log.add("bad frame " + f);
            return;
        }
        String type = f.substring(20, 22);
        String data = f.substring(22, 38);
        if (type.equals("B0") && data.equals(paswd)) {
            paswdTaken = true;
        } else if (type.equals("B2") && paswdTaken) {
            session = "NX1";
            log.add("login");
        } else {
            log.add((type.equals("B0") ? "login refused " : "unknown ") + type + " " + data);
            return;
        }
        String out = "FF140300" + f.substring(8, 10) + "0000000000B1" + type + "00000000000000";
        notify(out + String.format("%02X", sum(out)));
    }

    /** Keys handed out by 27 01 / 27 03 and not yet confirmed. */
    private String pending = "";
    private String firmPending = "";

    /** Sends a CY2 frame: the payload sealed as enc says, framed as described at the top. */
    private void sendCy(String enc, String type, String id, String data) {
        seq = (seq + 1) & 0xff;
        int bl = data.length() / 2;
        int padl = (bl + 6) % 16 == 0 ? 0 : 16 - (bl + 6) % 16;
        String body = data + "00000000000000000000000000000000".substring(0, padl * 2);
        int mlen = bl + padl + 1;
        String inner = String.format("%s%s%02X%02X%02X%s", type, id, seq, mlen, padl, body);
        inner += String.format("%02X", sum(enc + inner));
        String key = enc.equals("10") ? fixedKey : enc.equals("30") ? session : firmKey;
        String out = String.format("%02X30%s%s", mlen + 8, enc, AESEbcHelper.encrypt(inner, key));
        notify(String.format("FF55%s%02X00", out, sum(out)));
    }

    /** Checks the login data against the password; on success hands out a new session key. */
    private void login(String data) {
        boolean ok;
        if (family.equals(YZ1)) {
            ok = data.equals(pad(paswd.substring(0, 12)));
        } else {
            String mode = data.substring(0, 2);
            String key = SERVICE.toString().replace("-", "").toUpperCase();
            ok = mode.equals("01") && data.substring(2).equals(paswd)
                    || mode.equals("02") && data.substring(2).equals(key.substring(0, 28))
                    || mode.equals("03") && data.substring(2, 16).equals(paswd.substring(0, 14));
        }
        if (!ok) {
            session = "";
            log.add("login refused");
            if (family.equals(YZ1))
                notify("FF050200" + pad("") + "00");
            else
                notify("FF" + "01010101010101010101010101010101010101");
            return;
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        session = Hex.bytesToHexString(key).toUpperCase();
        log.add("login");
        send("11", "33", session);
        sendStatus();
    }

    /** Applies the control bits of a command and logs what it did. */
    private void control(String data, String prefix) {
        int on = Integer.parseInt(data.substring(0, 2), 16);
        int off = Integer.parseInt(data.substring(2, 4), 16);
        int ext = Integer.parseInt(data.substring(4, 6), 16);
        if ((on & 0x80) != 0) {
            locked = !locked;
            log.add(prefix + "shake " + (locked ? "lock" : "unlock"));
        }
        if ((on & 0x01) != 0) {
            locked = false;
            log.add(prefix + "unlock");
        }
        if ((off & 0x01) != 0) {
            locked = true;
            log.add(prefix + "lock");
        }
        if ((on & 0x02) != 0 || (ext & 0x40) != 0) {
            engine = true;
            log.add(prefix + "start");
        }
        if ((off & 0x02) != 0 || (ext & 0x20) != 0) {
            engine = false;
            log.add(prefix + "stop");
        }
        if ((on & 0x08) != 0) {
            trunk = true;
            log.add(prefix + "trunk open");
        }
        if ((off & 0x08) != 0) {
            trunk = false;
            log.add(prefix + "trunk close");
        }
        if ((ext & 0x01) != 0)
            log.add(prefix + "panic");
    }

    private void sendStatus() {
        seq = (seq + 1) & 0xff;
        String data = String.format("00%02X00%02X0000%02X%02X%02X%08X0000", trunk ? 0x10 : 0,
                (engine ? 0x18 : 0) | (locked ? 0x20 : 0), volt, speed, fuel, mileage);
        send("12", "69", String.format("%02X", seq) + data);
    }

    /** Sends body (seq + data, 16 bytes) as a frame of the given type, encrypted as enc says. */
    private void send(String enc, String type, String body) {
        String out = enc.equals("00") ? body : AESEbcHelper.encrypt(body, enc.equals("11") ? fixedKey : session);
        notify(String.format("FF%s%s%s%02X", enc, type, out, sum("FF" + enc + type + body)));
    }

    private void notify(String frame) {
        if (central != null && notifying)
            server.notifyCharacteristicChanged(central, notify, false, Hex.hex2byte(frame));
    }

    private static int sum(String hex) {
        int cs = 0;
        for (byte b : Hex.hex2byte(hex))
            cs += b & 0xff;
        return cs % 256;
    }

    /** Data padded with zeros to 15 bytes. */
    private static String pad(String data) {
        return (data + "000000000000000000000000000000").substring(0, 30);
    }

    public BluetoothGattServer getServer() {
        return server;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    /** What the module received, in order: "login", "lock", "pke unlock", "distance 2"... */
    public synchronized List<String> log() {
        return new ArrayList<String>(log);
    }

    public synchronized boolean isAuthenticated() {
        return !session.isEmpty();
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized boolean isEngineOn() {
        return engine;
    }

    /** The firmware version the module runs (CY2). */
    public synchronized String getVersion() {
        return version;
    }

    public synchronized boolean isTrunkOpen() {
        return trunk;
    }

    public void close() {
        server.close();
    }
}
