package standin.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's back end, which is not part of this repository.
 *
 * The in-memory state: accounts with their vehicles, sessions (ssk -> account) and the SMS
 * verification codes the stand-in "sent". Callers lock the Store instance around every use.
 */
final class Store {
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        String lname;
        String paswd;   // as the app sends it: the SHA-1 hex of the typed password
        String phone;
        String uid;
        String iid = "1";
        String rid = "1";
        String roleMark = "";   // app settings hex (UtilsField.setAppSetting); "" keeps the app's
        String pushchnl = "";
        String pushid = "";
        int failures;           // wrong passwords in a row; LOCK_TRIES of them lock the login
        final List<Device> devices = new ArrayList<>();
        final List<Auth> auths = new ArrayList<>();
    }

    /** A vehicle of the account lent to another user until auth_end (epoch s). */
    static final class Auth {
        String authId;
        String tid;
        String lname;
        long authEnd;

        Map<String, Object> row(Account owner) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("auth_id", authId);
            m.put("tid", tid);
            Device d = device(owner, tid);
            m.put("dev_name", d == null ? "" : d.devName);
            m.put("lname", lname);
            m.put("auth_end", "" + authEnd);
            return m;
        }
    }

    static final class Session {
        String ssk;
        String txnkey;
        Account account;
    }

    /**
     * A vehicle and its last reported state. st and vst hold the bytes the app decodes in
     * UtilsField.parseStatus / parseVstStatus (st: 4 bytes, vst: 8 bytes, 6 used).
     */
    static final class Device {
        // st byte 0: trunk 0x01, high nibble 2 = anti-theft on; byte 3: ACC 0x01
        static final int ST0_TRUNK = 0x01;
        static final int ST0_ANTI = 0x20;
        static final int ST3_ACC = 0x01;
        // vst byte 0: trunk 0x10; byte 2: ACC 0x08, engine 0x10, locked 0x20, armed 0x80
        static final int VST0_TRUNK = 0x10;
        static final int VST2_ACC = 0x08;
        static final int VST2_ENG = 0x10;
        static final int VST2_LOCK = 0x20;
        static final int VST2_ARMED = 0x80;

        String tid;
        String devName;
        String dtype;
        String btkey;
        String btmac;
        String lpn;
        String btDev = "";
        long expireDate;
        long activeDate;
        final int[] st = {ST0_ANTI, 0x50, 0x01, 0x00};              // locked, GPS/GSM level, power
        final int[] vst = {0, 0, VST2_LOCK, 0x54, 0, 0, 0, 0};      // locked; GPS open, GPS/GSM signal
        long sdt = now();
        double lat = 22.543096;
        double lng = 114.057865;
        int dir = 90;
        int speed;
        long mileage = 12345;
        // reports and alerts ({msg_id, title, msg, sdt}), timed tasks, service modules and pay orders
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<Task> tasks = new ArrayList<>();
        final List<Map<String, Object>> modules = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();

        /** Keeps an alert message, as the back end does for what a vehicle reports. */
        void alarm(String title, String msg, long when) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("msg_id", randomHex(8));
            m.put("title", title);
            m.put("msg", msg);
            m.put("sdt", "" + when);
            messages.add(m);
        }
        boolean online = true;      // false: the terminal stopped reporting at sdt
        long rdt;                   // engine start time (epoch s), 0 while off
        String stopdelay = "";      // run time asked with the last remote start (minutes)
        String gearbox = "A";
        final Map<String, String> settings = new HashMap<>();   // packed setting hex by body key

        /** The positions the vehicle reported (its history), oldest first. */
        final List<Point> track = new ArrayList<>();
        /** Its geofences by gis_uuid, in the order they were added. */
        final Map<String, Map<String, Object>> fences = new LinkedHashMap<>();

        /**
         * Moves the vehicle as its terminal reports a new position: the heading is worked out
         * from the last position, the distance is added to the mileage and the point is kept.
         */
        void moveTo(double toLat, double toLng, int toSpeed) {
            dir = (int) Math.round((Math.toDegrees(Math.atan2(toLng - lng, toLat - lat)) + 360) % 360);
            mileage += Math.round(metres(lat, lng, toLat, toLng));
            lat = toLat;
            lng = toLng;
            speed = toSpeed;
            sdt = Math.max(now(), sdt + 1);
            track.add(new Point(sdt, lat, lng, speed, dir));
        }

        /** Status fields as the status channel, 203100 and the status lists send them. */
        Map<String, Object> status() {
            if (online) {
                sdt = Math.max(sdt, now());
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", tid);
            m.put("st", hex(st));
            m.put("vst", hex(vst));
            m.put("sdt", "" + sdt);
            m.put("tdt", "" + sdt);
            m.put("lat", "" + lat);
            m.put("lng", "" + lng);
            m.put("dir", "" + dir);
            m.put("speed", "" + speed);
            m.put("mileage", "" + mileage);
            m.put("gsmol", online ? "1" : "0");
            m.put("gpsol", online ? "1" : "0");
            if (rdt > 0) {
                m.put("rdt", "" + rdt);
            }
            m.put("volt", "125");
            m.put("temp", "25");
            return m;
        }

        /** A device-list row (§5.2 of the protocol notes), with its status under lloc. */
        Map<String, Object> row() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", tid);
            m.put("dev_name", devName);
            m.put("tname", devName);
            m.put("dtype", dtype);
            m.put("btkey", btkey);
            m.put("btmac", btmac);
            m.put("expire_date", "" + expireDate);
            m.put("active_date", "" + activeDate);
            m.put("vel_lpn", lpn);
            m.put("gearbox", gearbox);
            m.put("auth_end", "");
            m.put("bt_dev", btDev);
            m.put("lloc", status());
            return m;
        }

        /**
         * Carries out a vehicle command on the stored state. Returns false for a code that is not a
         * vehicle command this stand-in knows.
         */
        boolean apply(String code) {
            switch (code) {
                case "303110": case "303111":                   // lock
                    st[0] = (st[0] & 0x0F) | ST0_ANTI;
                    vst[2] |= VST2_LOCK;
                    break;
                case "303115": case "303116":                   // unlock
                    st[0] &= 0x0F;
                    vst[2] &= ~(VST2_LOCK | VST2_ARMED);
                    break;
                case "303120": case "303121": case "303122":    // remote start
                    rdt = (st[3] & ST3_ACC) != 0 ? rdt : now();
                    st[3] |= ST3_ACC;
                    vst[2] |= VST2_ACC | VST2_ENG;
                    break;
                case "303124": case "303125": case "303126": case "303127":   // stop
                    st[3] &= ~ST3_ACC;
                    vst[2] &= ~(VST2_ACC | VST2_ENG);
                    rdt = 0;
                    break;
                case "303130":                                  // trunk open
                    st[0] |= ST0_TRUNK;
                    vst[0] |= VST0_TRUNK;
                    break;
                case "303131":                                  // trunk close
                    st[0] &= ~ST0_TRUNK;
                    vst[0] &= ~VST0_TRUNK;
                    break;
                case "303101":                                  // find: horn and lights, no lasting state
                    break;
                default:
                    return false;
            }
            // a fresh report time, strictly newer, so the app's waitstatus check sees it
            sdt = Math.max(now(), sdt + 1);
            alarm(EVENTS.getOrDefault(code, code), devName, sdt);
            return true;
        }
    }

    /** The alert title the status change of each vehicle command raises. */
    static final Map<String, String> EVENTS = Map.ofEntries(
            Map.entry("303110", "设防"), Map.entry("303111", "设防"),
            Map.entry("303115", "撤防"), Map.entry("303116", "撤防"),
            Map.entry("303120", "远程启动"), Map.entry("303121", "远程启动"), Map.entry("303122", "远程启动"),
            Map.entry("303124", "熄火"), Map.entry("303125", "熄火"), Map.entry("303126", "熄火"),
            Map.entry("303127", "熄火"), Map.entry("303130", "尾箱打开"), Map.entry("303131", "尾箱关闭"),
            Map.entry("303101", "寻车"));

    /** A timed vehicle command: at hour:min on the days of week (bit 0 Monday .. bit 6 Sunday; -1 once). */
    static final class Task {
        String taskId;
        int hour;
        int min;
        int week;
        String tskcode;
        long lastRun;

        Map<String, Object> row() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("task_id", taskId);
            m.put("hour", "" + hour);
            m.put("min", "" + min);
            m.put("week", "" + week);
            m.put("tskcode", tskcode);
            m.put("last_run", lastRun > 0 ? "" + lastRun : "");
            return m;
        }
    }

    /** A pay order for a year of service on one vehicle; paid once the pay service says so. */
    static final class Order {
        String ssn;
        String ref;     // what the pay service knows the order by: prepayid (wxpay), package (alipay)
        boolean paid;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();    // by login name
    final Map<String, Session> sessions = new HashMap<>();          // by ssk
    final Map<String, Account> thirdIds = new HashMap<>();          // by "chnl:openid"
    final Map<String, String> smsCodes = new HashMap<>();           // by phone
    final Map<String, Device> terminals = new LinkedHashMap<>();    // every vehicle, by tid
    private int nextUid = 100001;

    Account addAccount(String lname, String paswd, String phone) {
        Account a = new Account();
        a.lname = lname;
        a.paswd = paswd;
        a.phone = phone;
        a.uid = "" + nextUid++;
        accounts.put(lname, a);
        return a;
    }

    /** The account whose login name, or else phone, is name. */
    Account findLogin(String name) {
        Account a = accounts.get(name);
        return a != null ? a : findPhone(name);
    }

    Account findPhone(String phone) {
        for (Account a : accounts.values()) {
            if (!phone.isEmpty() && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    Session newSession(Account a) {
        Session s = new Session();
        s.ssk = randomHex(12);
        s.txnkey = randomHex(8);
        s.account = a;
        sessions.put(s.ssk, s);
        return s;
    }

    String newSmsCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    /** True when code is the one last sent to phone; a matching code is used up. */
    boolean takeSmsCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    static Device device(Account a, String tid) {
        for (Device d : a.devices) {
            if (d.tid.equals(tid)) {
                return d;
            }
        }
        return null;
    }

    /** The vehicles other accounts lend to the account, each with its auth_end, while it runs. */
    Map<Device, Long> lentTo(Account a) {
        Map<Device, Long> out = new LinkedHashMap<>();
        for (Account owner : accounts.values()) {
            for (Auth x : owner.auths) {
                Device d = device(owner, x.tid);
                if (d != null && x.lname.equals(a.lname) && x.authEnd > now()) {
                    out.put(d, x.authEnd);
                }
            }
        }
        return out;
    }

    /** The account's vehicle tid, or the one lent to it; null when neither. */
    Device usable(Account a, String tid) {
        Device d = device(a, tid);
        for (Device lent : lentTo(a).keySet()) {
            if (d == null && lent.tid.equals(tid)) {
                d = lent;
            }
        }
        return d;
    }

    /** A reported position. */
    static final class Point {
        final long t;
        final double lat;
        final double lng;
        final int speed;
        final int dir;

        Point(long t, double lat, double lng, int speed, int dir) {
            this.t = t;
            this.lat = lat;
            this.lng = lng;
            this.speed = speed;
            this.dir = dir;
        }
    }

    /** Great-circle distance in metres (haversine, earth radius 6371000 m). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(a));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    static String hex(int[] bytes) {
        StringBuilder b = new StringBuilder();
        for (int v : bytes) {
            b.append(String.format("%02X", v & 0xFF));
        }
        return b.toString();
    }

    static String sha1Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
