package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's back end, which is not part of this repository (a real one also commands
 * the vehicles' terminals; this one only keeps their state in memory so the app's own code runs).
 *
 * Listens on 127.0.0.1 only:
 *   command port (default 3050)  one framed request, one framed reply per connection
 *   status port  (default 3010)  one subscription frame, then pushed status frames
 *   HTTP         (default 80)    GET /app/<distribute>/android/update.json and .../app.apk;
 *                                POST /mobiinv/do.aspx: one request as on the command port, with
 *                                the whole 40-hex MAC, answered with the reply JSON
 * Framing: 8 decimal digits of the byte length, then the JSON; requests end with an 8-hex MAC:
 * the first 8 chars of the upper-case HMAC-SHA1 of the JSON text, keyed with the ASCII bytes of
 * the session's txnkey, or of "0000000000000000" for login-type codes (first 5 chars "10001",
 * "100021", first 4 chars "1020"). Every reply carries sys_head.ret_code ("000000" = success),
 * ret_msg (a refusal's text, in Chinese as the app shows it, in its own wording where
 * string_cn.xml has one) and code (the request's code echoed).
 *
 * Transaction codes (body keys the request sends -> body keys of the reply):
 *   100011  login (login-type)       lname (or the phone), paswd -> ssk, uid, txnkey, lname,
 *                                    phone (masked, 138****0000), iid, rid, rows[] (device rows as
 *                                    in 100101), role{role_mark} (keys ActionMngLogin/Role read)
 *   100012  register (login-type)    lname, phone, paswd, valid (the SMS code) -> lname, phone
 *   100013  send SMS code (l.-type)  phone -> phone; the 6-digit code is kept (smsCode(phone))
 *   100014  reset password (l.-type) phone, valid, paswd -> lname
 *   100015  third-party login (l.-t.) chnl (qq/wx), openid -> as 100011; TH0001 when that
 *                                    openid is bound to no account
 *   100016  bind + login (l.-type)   lname, paswd, chnl, openid -> as 100011; binds the openid
 *   100017  unlock a locked login    lname, phone (the new login phone), valid (its SMS code),
 *           (l.-type)                paswd (new) -> lname, phone; SC0011 no locked account so named
 *   100031  change password          opaswd, paswd -> (none); EC0130 opaswd is wrong (the app
 *                                    opens the reset form)
 *   100033  bind third-party account chnl, openid -> (none); the session's account signs in
 *                                    with it from then on (100015)
 *   100101  device list              (uid, suffix, page_size) -> rows[]: tid, dev_name, tname,
 *                                    dtype, btkey, btmac, expire_date, active_date, vel_lpn,
 *                                    gearbox, auth_end, bt_dev, lloc{status}; own vehicles,
 *                                    then those lent to the account (auth_end: the epoch s the
 *                                    authorisation ends; "" for its own)
 *   100102  bind a vehicle           tid (its number) -> rows[] as in 100101; SC0042 no such
 *                                    number, SC0043 bound to an account already
 *   100103  unbind (delete) vehicle  tid -> rows[] as in 100101
 *   100104  save vehicle info        tid, gearbox (A/M) -> rows[] as in 100101
 *   100071  app settings             role_mark (hex; empty = read) -> role_mark as stored
 *   100301  authorisations           (uid, suffix, page_size) -> rows[]: auth_id, tid, dev_name,
 *                                    lname (the user the car is lent to), auth_end (epoch s)
 *   100302  delete authorisation     auth_id -> (none); SC0044 no such authorisation
 *   303420/303421/303552/303553      vehicle settings, packed hex under devset/field1/alarm/alarm2
 *                                    (tid; the key empty = read) -> tid, the key as stored
 *   102101  push registration        luid, pushchnl, pushid, timezone -> (none); pushid is kept
 *   103017  BLE distance thresholds tid (body, else app_head.tid), bt_dev "imin,imax,omin,omax"
 *                                    -> tid, bt_dev; kept as the vehicle's bt_dev (device rows)
 *   203100  poll status              tid (body, else app_head.tid) -> status of that vehicle
 *   203110  status subscription      listen{<tid>:"1",...}; status port (actions.mng.devstatus;
 *                                    the status port takes any session code as the subscription)
 *   203111  status list (devlstterm) -> rows[]: status of each vehicle, flat
 *   203112  status list (devlstinst) -> rows[]: {tid, lloc{status}}
 *   101050  schedule list            tid -> rows[]: task_id, hour, min, week, tskcode, last_run
 *   101051  schedule add             tid, hour, min, sec, week (bit 0 Monday .. bit 6 Sunday, -1
 *                                    once), tskcode -> rows[] as 101050; the stand-in runs the
 *                                    command at that local time (last_run = when it ran)
 *   101052  schedule delete          task_id -> rows[] as 101050
 *   103201  reports and alerts       tid, bgdt, eddt (Ymd, Ym, Y or epoch s; eddt excluded) ->
 *                                    rows[]: msg_id, title, msg, sdt of the messages held for the
 *                                    vehicle in that period, newest first (each status change a
 *                                    command makes, pushed on the status channel, is held as one)
 *   103211  delete a report          tid, msg_id -> (none); SC0046 no such message
 *   201017  service modules          tid -> rows[]: module_id, active_time, expire_date, tid, serial
 *   201018  expiry                   -> rows[]: tid, expire_date of each vehicle of the account
 *   201020  delete a service module  tid, module_id -> rows[] as 201017; SC0045 no such module
 *   201019  pay check                tid -> pay_flg ("1" when the vehicle's last order is paid,
 *                                    else ""), tid, expire_date
 *   201021  pay order                tid, pay_chnl (wxpay | alipay) -> pay_chnl, sys_ssn, and for
 *                                    wxpay appid, partnerid, prepayid, package, noncestr,
 *                                    timestamp, sign; for alipay package (the order string).
 *                                    payNotify(prepayid | package), what the pay service calls
 *                                    once paid, adds a year to the vehicle's expire_date
 *   203201  address of a point       tid, lat, lng (absent: the vehicle's position) -> tid, lat,
 *                                    lng, addr ("北纬<lat> 东经<lng>", 4 decimals: no street data)
 *   3031xx  vehicle commands         tid (body, else app_head.tid) -> tid; the new state is pushed
 *           on the status channel at once: 303110/303111 lock, 303115/303116 unlock,
 *           303120/303121/303122 start, 303124..303127 stop, 303130 trunk open,
 *           303131 trunk close, 303101 find (horn and lights, no lasting state change);
 *           start keeps stopdelay (run minutes) and reports rdt (run start, epoch s) while on.
 *           SE0011 the vehicle's service has expired (body: expire_date); TE0001 the vehicle
 *           is offline; CR0001 lock while the trunk is open (sent again with force_retry "1" it
 *           locks)
 *   101321  geofence list            tid -> rows[]: gis_uuid, gis_name, gis_type, gis_path
 *                                    ("lat,lng,radius" m), lat, lng, radius, addr (as 203201)
 *   101322  delete a geofence        gis_id -> rows[] (the list)
 *   101323  add a geofence           gis_id, gis_name, gis_path, gis_type -> rows[] (the list)
 *   101324  save a geofence          as 101323 (replaces the one with gis_id) -> rows[]
 *   901010  trip list (day)          tid, bgdt, eddt (epoch s) -> rows[]: bgsdt, edsdt, bgtdt,
 *                                    edtdt, bgaddr, edaddr, trip (m), fuel, top (km/h): the
 *                                    vehicle's track points in the range, split at gaps > 600 s
 *                                    (a lone report is no trip)
 *   901011  history points           tid, bgdt, eddt -> rows[] {t: lat, g: lng, u: epoch s,
 *                                    s: speed, d: heading} of the track points in the range
 * Track points: a vehicle keeps each position it reports (drive(..), test glue: the new
 * position, speed and the heading from the last one; pushed at once).
 * Status fields: tid, st (8 hex), vst (16 hex), sdt, tdt (epoch s), lat, lng, dir, speed,
 * mileage, gsmol, gpsol, volt (0.1 V), temp. Pushed every 5 s per subscribed vehicle.
 * Bits a command changes: lock = st byte 0 high nibble 2 + vst byte 2 0x20; start = st byte 3
 * 0x01 (ACC) + vst byte 2 0x08|0x10 (ACC, engine); trunk = st byte 0 0x01 + vst byte 0 0x10.
 * update.json announces version setAppVersion(..) (default "1.0.0") and path
 * http://127.0.0.1[:httpPort]/app/<distribute>/android/app.apk; other HTTP paths answer 404.
 * Also on HTTP: POST /log/<name> keeps the uploaded log (logs()); GET /app/<distribute>/help.html
 * and /app/<distribute>/<dtype>/info.html ?uid&rid&iid&ssk are the in-app help pages (帮助, or the
 * dtype, as heading), share.html (the shared link) and shop.html likewise (分享, 商城 as heading),
 * greeting (您好) the account whose session the ssk names;
 * /GetDateServices.asmx/* and /poi are the 18gps platform stand-in (standin.gps18.Gps18, gps18()).
 *
 * Error codes: SE0001 MAC does not match; SE0009 malformed request; SE0099 unknown code;
 * SE1001 unknown session (the app logs in again); SC0011 wrong login name or password;
 * SC0012 login name taken; SC0013 phone not registered; SC0014 login locked (LOCK_TRIES wrong
 * passwords in a row, 100011/100016, until 100017); SC0015 wrong verification code;
 * SC0016 a required field is empty; SC0041 vehicle not on this account; SC0042 no such
 * schedule; SC0051 pay channel not offered; SC0052 no pay order.
 *
 * Seeded at start:
 *   account  lname "demo", password "123456" (the app sends its SHA-1 hex
 *            7c4a8d09ca3762af61e59520943dc26494f8941b), phone "13800000000", uid "100001"
 *   vehicle  tid "T0001", dev_name "Demo car", dtype "YZ101" (BLE driver BleYZ01, the generic
 *            st/vst status decoder), vel_lpn "A12345", btkey "00112233445566778899AABBCCDDEEFF",
 *            btmac "C0:11:22:33:44:55", locked, engine off, doors and trunk closed
 *            (service to a year from now); auto lock on (303420 devset "15000000"); one alert
 *            ("震动报警", a day ago); one service module
 *            ("01", serial "BT" + tid, the vehicle's dates)
 *   account  lname "demo2", password "123456", phone "13800000002", with vehicle tid "T0004",
 *            dtype "CY201" (BLE driver BleCY02), btkey "0F1E2D3C4B5A69788796A5B4C3D2E1F0",
 *            btmac "C0:11:22:33:44:77"
 *   account  lname "demo3", password "123456", phone "13800000003", with vehicle tid "T0005",
 *            dtype "NX101" (BLE driver BleNx01; no module bought), btmac "C0:11:22:33:44:88"
 *   vehicle  tid "T0003", dev_name "Old car", dtype "YZ201", offline since 25 minutes (same account)
 *   vehicle  tid "T0002", dev_name "New car", dtype "YZ101", on no account (bind it by number)
 *   (every seeded vehicle is a terminal 100102 knows: binding T0004 from demo answers SC0043)
 *   authorisation A0001: T0001 lent to "guest" for 30 days
 *   account  lname "guest", password "123456", phone "13800000001": no vehicle of its own; its
 *            device rows, status and commands take the vehicles lent to it (rows with auth_end)
 * Test hooks: received() / lastBody(code) (requests taken), endSessions(lname), vibrationAlarm(tid).
 *
 * Start: java -cp <classes> standin.backend.Backend [cmdPort statusPort httpPort]
 * or in-process: new Backend().start("127.0.0.1", 3050, 3010, 80) ... stop().
 */
public class Backend {
    public static final int CMD_PORT = 3050;
    public static final int STATUS_PORT = 3010;
    public static final int HTTP_PORT = 80;
    static final String LOGIN_KEY = "0000000000000000";
    static final String OK = "000000";
    /** Wrong passwords in a row that lock a login, as many tries as the app's own locks give. */
    static final int LOCK_TRIES = 5;
    /** The body key each settings code carries its packed hex in (ActionFieldMake/Parser). */
    static final Map<String, String> SETTING_KEYS = Map.of(
            "303420", "devset", "303421", "field1", "303552", "alarm", "303553", "alarm2");
    /** The names the app's forms give the fields a user fills in, for SC0016 (others by their key). */
    static final Map<String, String> FIELD_NAMES = Map.of("lname", "账号", "paswd", "密码", "opaswd", "原密码",
            "phone", "手机号", "valid", "验证码", "tid", "车辆编号", "gis_name", "围栏名称");
    static final long TRIP_GAP = 600;   // s without a report that ends a trip
    private static final Pattern UPDATE = Pattern.compile("/app/([^/]+)/android/update\\.json");
    static final String CMD_PATH = "/mobiinv/do.aspx";
    private static final Pattern APK = Pattern.compile("/app/([^/]+)/android/app\\.apk");
    private static final Pattern PAGE = Pattern.compile("/app/[^/]+/(?:([^/]+)/info|(help|share|shop))\\.html");

    private final Store store = new Store();
    private final List<StatusConn> statusConns = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
    private final List<String> httpGets = new CopyOnWriteArrayList<>();
    private volatile String appVersion = "1.0.0";
    private ServerSocket cmdServer;
    private ServerSocket statusServer;
    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private String httpBase;
    private final standin.gps18.Gps18 gps18 = new standin.gps18.Gps18();
    private final List<String> logs = new CopyOnWriteArrayList<>();

    public Backend() {
        Store.Account demo = store.addAccount("demo", Store.sha1Hex("123456"), "13800000000");
        Store.Device car = vehicle("T0001", "Demo car", "YZ101", "A12345", Store.now() - 30 * 86400L);
        car.btkey = "00112233445566778899AABBCCDDEEFF";
        car.btmac = "C0:11:22:33:44:55";
        car.settings.put("devset", "15000000");
        demo.devices.add(car);
        car.alarm("震动报警", car.devName, Store.now() - 86400);
        Map<String, Object> bt = new LinkedHashMap<>();
        bt.put("module_id", "01");
        bt.put("active_time", "" + car.activeDate);
        bt.put("expire_date", "" + car.expireDate);
        bt.put("tid", car.tid);
        bt.put("serial", "BT" + car.tid);
        car.modules.add(bt);
        // a second account whose vehicle's module is of the CY family (BLE firmware upgrade)
        Store.Account demo2 = store.addAccount("demo2", Store.sha1Hex("123456"), "13800000002");
        Store.Device cy = vehicle("T0004", "Demo car 2", "CY201", "A54321", Store.now() - 30 * 86400L);
        cy.btkey = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        cy.btmac = "C0:11:22:33:44:77";
        demo2.devices.add(cy);
        store.terminals.put(cy.tid, cy);
        // a third account whose vehicle's module is of the NX family and not bought yet
        Store.Account demo3 = store.addAccount("demo3", Store.sha1Hex("123456"), "13800000003");
        Store.Device nx = vehicle("T0005", "Demo car 3", "NX101", "A55555", Store.now() - 30 * 86400L);
        nx.btmac = "C0:11:22:33:44:88";
        demo3.devices.add(nx);
        store.terminals.put(nx.tid, nx);
        store.terminals.put(car.tid, car);
        // a second car of the account whose terminal stopped reporting 25 minutes ago
        Store.Device old = vehicle("T0003", "Old car", "YZ201", "A54321", car.activeDate);
        old.online = false;
        old.sdt = Store.now() - 25 * 60;
        demo.devices.add(old);
        store.terminals.put(old.tid, old);
        // a terminal not bound to any account yet, bound by its number (100102)
        Store.Device spare = vehicle("T0002", "New car", "YZ101", "B10002", Store.now());
        store.terminals.put(spare.tid, spare);
        // the demo car lent to another user
        Store.Auth lent = new Store.Auth();
        lent.authId = "A0001";
        lent.tid = car.tid;
        lent.lname = "guest";
        lent.authEnd = Store.now() + 30 * 86400L;
        demo.auths.add(lent);
        store.addAccount("guest", Store.sha1Hex("123456"), "13800000001");
    }

    /** A vehicle active since the given time, its service running a year from now. */
    private static Store.Device vehicle(String tid, String name, String dtype, String lpn, long active) {
        Store.Device d = new Store.Device();
        d.tid = tid;
        d.devName = name;
        d.dtype = dtype;
        d.lpn = lpn;
        d.activeDate = active;
        d.expireDate = Store.now() + 365 * 86400L;
        return d;
    }

    public synchronized void start(String host, int cmdPort, int statusPort, int httpPort) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-backend-push");
            t.setDaemon(true);
            return t;
        });
        cmdServer = new ServerSocket(cmdPort, 50, addr);
        statusServer = new ServerSocket(statusPort, 50, addr);
        http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.createContext("/GetDateServices.asmx/", gps18);
        http.createContext("/poi", gps18);
        http.setExecutor(pool);
        http.start();
        httpBase = "http://" + host + (httpPort == 80 ? "" : ":" + httpPort);
        accept(cmdServer, this::serveCmd);
        accept(statusServer, this::serveStatus);
        timer.scheduleAtFixedRate(this::pushAll, 5, 5, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(this::runTasks, 1, 1, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        closeQuietly(cmdServer);
        closeQuietly(statusServer);
        for (StatusConn c : statusConns) {
            closeQuietly(c.socket);
        }
        statusConns.clear();
        if (http != null) {
            http.stop(0);
        }
        if (timer != null) {
            timer.shutdownNow();
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    /** The last verification code "sent" by SMS to phone, or null. */
    public String smsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    /** The BLE distance thresholds stored for the vehicle (103017), or "". */
    public String btDev(String lname, String tid) {
        synchronized (store) {
            Store.Account a = store.accounts.get(lname);
            Store.Device d = a == null ? null : Store.device(a, tid);
            return d == null ? "" : d.btDev;
        }
    }

    /** The push token the account last registered (102101), or "". */
    public String pushToken(String lname) {
        synchronized (store) {
            Store.Account a = store.accounts.get(lname);
            return a == null ? "" : a.pushid;
        }
    }

    /** The app settings hex the account keeps (login's role.role_mark), e.g. the map type. */
    public void setAppSetting(String lname, String hex) {
        synchronized (store) {
            store.accounts.get(lname).roleMark = hex;
        }
    }

    /**
     * Test glue: the vehicle reports a new position (as its terminal would while driving). It
     * is kept in the vehicle's history and pushed on the status channel at once.
     */
    public void drive(String tid, double lat, double lng, int speed) {
        Store.Device moved = null;
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                Store.Device d = Store.device(a, tid);
                if (d != null) {
                    d.moveTo(lat, lng, speed);
                    moved = d;
                }
            }
        }
        if (moved != null) {
            push(moved);
        }
    }

    /** The bodies of the verified requests with this code, oldest first. */
    public List<Map<String, Object>> received(String code) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : received) {
            if (code.equals(r.get("code"))) {
                out.add(Json.obj(r, "body"));
            }
        }
        return out;
    }

    /** The HTTP paths asked for, oldest first. */
    public List<String> httpGets() {
        return new ArrayList<>(httpGets);
    }

    /** A vehicle's expiry date (epoch s), as the store holds it. */
    public long expireDate(String tid) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                Store.Device d = Store.device(a, tid);
                if (d != null) {
                    return d.expireDate;
                }
            }
            return 0;
        }
    }

    /** Sets a vehicle's expiry date (epoch s), as when its service ran out. */
    public void setExpireDate(String tid, long expire) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                Store.Device d = Store.device(a, tid);
                if (d != null) {
                    d.expireDate = expire;
                }
            }
        }
    }

    /**
     * What the pay service sends once an order is paid (order = its prepayid or package): the
     * vehicle's service runs a year longer. Returns false for an order the stand-in did not make.
     */
    public boolean payNotify(String order) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                for (Store.Device d : a.devices) {
                    for (Store.Order o : d.orders) {
                        if (o.ref.equals(order) && !o.paid) {
                            o.paid = true;
                            d.expireDate = Math.max(d.expireDate, Store.now()) + 365 * 86400L;
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /** The logs uploaded to /log/..., oldest first. */
    public List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** The 18gps platform stand-in on this HTTP server. */
    public standin.gps18.Gps18 gps18() {
        return gps18;
    }

    /** The codes of the requests received, in order (command port and HTTP POST). */
    public List<String> received() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : received) {
            out.add(Json.str(r, "code"));
        }
        return out;
    }

    /** The body of the last request with this code, or null. */
    public Map<String, Object> lastBody(String code) {
        List<Map<String, Object>> bodies = received(code);
        return bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
    }

    /** Ends the account's sessions, as the back end does when it is used elsewhere. */
    public void endSessions(String lname) {
        synchronized (store) {
            store.sessions.values().removeIf(x -> x.account.lname.equals(lname));
        }
    }

    /** The vehicle reports a vibration alarm (vst byte 4, 0x04); it is pushed at once. */
    public void vibrationAlarm(String tid) {
        Store.Device d;
        synchronized (store) {
            d = store.terminals.get(tid);
            d.vst[4] |= 0x04;
            d.sdt = Math.max(Store.now(), d.sdt + 1);
        }
        pool.execute(() -> push(d));
    }

    /** The app version update.json announces. */
    public void setAppVersion(String version) {
        appVersion = version;
    }

    public static void main(String[] args) throws Exception {
        Backend b = new Backend();
        int cmd = args.length > 2 ? Integer.parseInt(args[0]) : CMD_PORT;
        int st = args.length > 2 ? Integer.parseInt(args[1]) : STATUS_PORT;
        int web = args.length > 2 ? Integer.parseInt(args[2]) : HTTP_PORT;
        b.start("127.0.0.1", cmd, st, web);
        System.out.println("back-end stand-in on 127.0.0.1: command " + cmd + ", status " + st + ", http " + web);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- framing

    /** A parsed, verified request. */
    static final class Request {
        String code;
        Map<String, Object> head;   // app_head
        Map<String, Object> body;
        Store.Session session;      // null for login-type codes
        Store.Device changed;       // set by a vehicle command: pushed after the reply
    }

    /** A refusal answered with ret_code (and the body, when it carries one). */
    static final class Refusal extends Exception {
        final String code;
        final Map<String, Object> body = new LinkedHashMap<>();

        Refusal(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static boolean loginType(String code) {
        return code.startsWith("10001") || code.equals("100021") || code.startsWith("1020");
    }

    /** Splits JSON and MAC, finds the session and checks the MAC. Callers hold the store lock. */
    Request parse(String frame) throws Refusal {
        Request r = new Request();
        String json;
        String mac;
        Object root;
        try {
            Object[] p = Json.readPrefix(frame);
            root = p[0];
            json = frame.substring(0, (Integer) p[1]);
            mac = frame.substring((Integer) p[1]).trim();
        } catch (RuntimeException e) {
            throw new Refusal("SE0009", "请求格式错误");
        }
        r.code = Json.str(root, "sys_head.code");
        r.head = Json.obj(root, "app_head");
        r.body = Json.obj(root, "body");
        if (r.code.length() < 6) {
            throw new Refusal("SE0009", "请求格式错误");
        }
        String key = LOGIN_KEY;
        if (!loginType(r.code)) {
            r.session = store.sessions.get(Json.str(r.head, "ssk"));
            if (r.session == null) {
                throw new Refusal("SE1001", "登录已失效，请重新登录");
            }
            key = r.session.txnkey;
        }
        if (!mac.equals(mac.length() == 40 ? mac40(key, json) : mac(key, json))) {
            throw new Refusal("SE0001", "MAC校验失败");
        }
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("code", r.code);
        log.put("body", r.body);
        received.add(log);
        return r;
    }

    static String mac(String key, String json) {
        return mac40(key, json).substring(0, 8);
    }

    /** The whole upper-case HMAC-SHA1 hex, as the HTTPS command path appends it. */
    static String mac40(String key, String json) {
        try {
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
            byte[] d = m.doFinal(json.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                b.append(String.format("%02X", d[i] & 0xFF));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads one frame; null at end of stream. */
    static String readFrame(InputStream in) throws IOException {
        byte[] len = in.readNBytes(8);
        if (len.length < 8) {
            return null;
        }
        int n = Integer.parseInt(new String(len, StandardCharsets.US_ASCII).trim());
        byte[] body = in.readNBytes(n);
        if (body.length < n) {
            return null;
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Writes length and JSON in one write, as the app's single 8-byte read needs. */
    static void writeFrame(OutputStream out, Map<String, Object> msg) throws IOException {
        byte[] json = Json.write(msg).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(String.format("%08d", json.length).getBytes(StandardCharsets.US_ASCII));
        b.write(json);
        out.write(b.toByteArray());
        out.flush();
    }

    static Map<String, Object> envelope(String code, String retCode, String retMsg, Map<String, Object> body) {
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("ret_code", retCode);
        head.put("ret_msg", retMsg);
        head.put("code", code);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sys_head", head);
        m.put("body", body);
        return m;
    }

    // ---------------------------------------------------------------- command port

    private void serveCmd(Socket s) throws IOException {
        s.setSoTimeout(15000);
        String frame = readFrame(s.getInputStream());
        if (frame == null) {
            return;
        }
        writeFrame(s.getOutputStream(), answerFrame(frame));
    }

    /** The reply to one request (JSON and MAC); a changed vehicle's status is pushed right after. */
    private Map<String, Object> answerFrame(String frame) {
        Request r = null;
        Map<String, Object> reply;
        synchronized (store) {
            try {
                r = parse(frame);
                reply = envelope(r.code, OK, "", answer(r));
            } catch (Refusal e) {
                String code = r != null ? r.code : Json.str(safeRoot(frame), "sys_head.code");
                reply = envelope(code, e.code, e.getMessage(), e.body);
            }
        }
        if (r != null && r.changed != null) {
            Store.Device d = r.changed;
            pool.execute(() -> push(d));
        }
        return reply;
    }

    private static Object safeRoot(String frame) {
        try {
            return Json.readPrefix(frame)[0];
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The account the request's lname and paswd name; SC0011 when they do not match one, SC0014
     * once its login is locked (the LOCK_TRIES-th wrong password in a row locks it).
     */
    private Store.Account loginAccount(Request r) throws Refusal {
        Store.Account acc = store.findLogin(need(r, "lname"));
        if (acc != null && acc.failures < LOCK_TRIES) {
            if (acc.paswd.equalsIgnoreCase(need(r, "paswd"))) {
                acc.failures = 0;
                return acc;
            }
            acc.failures++;
        }
        if (acc != null && acc.failures >= LOCK_TRIES) {
            throw new Refusal("SC0014", "密码连续错误" + LOCK_TRIES + "次，账号已锁定，请更换登录手机解锁");
        }
        throw new Refusal("SC0011", "账号或密码错误");
    }

    /** The login reply for the account, with a new session. */
    private Map<String, Object> login(Store.Account acc) {
        Map<String, Object> out = new LinkedHashMap<>();
        Store.Session s = store.newSession(acc);
        out.put("ssk", s.ssk);
        out.put("uid", acc.uid);
        out.put("txnkey", s.txnkey);
        out.put("lname", acc.lname);
        out.put("phone", mask(acc.phone));
        out.put("iid", acc.iid);
        out.put("rid", acc.rid);
        out.put("rows", rows(acc));
        Map<String, Object> role = new LinkedHashMap<>();
        role.put("role_mark", acc.roleMark);
        out.put("role", role);
        return out;
    }

    /** The reply body for a verified request. */
    private Map<String, Object> answer(Request r) throws Refusal {
        Map<String, Object> out = new LinkedHashMap<>();
        Store.Account a = r.session != null ? r.session.account : null;
        switch (r.code) {
            case "100011":
                return login(loginAccount(r));
            case "100015": {
                Store.Account acc = store.thirdIds.get(need(r, "chnl") + ":" + need(r, "openid"));
                if (acc == null) {
                    throw new Refusal("TH0001", "第三方账号未绑定");
                }
                return login(acc);
            }
            case "100016": {
                Store.Account acc = loginAccount(r);
                store.thirdIds.put(need(r, "chnl") + ":" + need(r, "openid"), acc);
                return login(acc);
            }
            case "100017": {
                Store.Account acc = store.findLogin(need(r, "lname"));
                if (acc == null || acc.failures < LOCK_TRIES) {
                    throw new Refusal("SC0011", "账号" + Json.str(r.body, "lname") + "未被锁定");
                }
                String phone = need(r, "phone");
                Store.Account other = store.findPhone(phone);
                if (other != null && other != acc) {
                    throw new Refusal("SC0012", "手机号已注册");
                }
                String paswd = need(r, "paswd");
                checkSms(phone, need(r, "valid"));
                acc.phone = phone;
                acc.paswd = paswd;
                acc.failures = 0;
                out.put("lname", acc.lname);
                out.put("phone", mask(phone));
                return out;
            }
            case "100033":
                store.thirdIds.put(need(r, "chnl") + ":" + need(r, "openid"), a);
                return out;
            case "100012": {
                String lname = need(r, "lname");
                String phone = need(r, "phone");
                String paswd = need(r, "paswd");
                if (store.findLogin(lname) != null || store.findPhone(phone) != null) {
                    throw new Refusal("SC0012", "账号或手机号已注册");
                }
                checkSms(phone, need(r, "valid"));
                store.addAccount(lname, paswd, phone);
                out.put("lname", lname);
                out.put("phone", phone);
                return out;
            }
            case "100013":
                store.newSmsCode(need(r, "phone"));
                out.put("phone", Json.str(r.body, "phone"));
                return out;
            case "100014": {
                String phone = need(r, "phone");
                Store.Account acc = store.findPhone(phone);
                if (acc == null) {
                    throw new Refusal("SC0013", "手机号未注册");
                }
                String paswd = need(r, "paswd");
                checkSms(phone, need(r, "valid"));
                acc.paswd = paswd;
                out.put("lname", acc.lname);
                return out;
            }
            case "100031":
                if (!a.paswd.equalsIgnoreCase(need(r, "opaswd"))) {
                    throw new Refusal("EC0130", "原密码错误，请先重置密码");
                }
                a.paswd = need(r, "paswd");
                return out;
            case "100101":
                out.put("rows", rows(a));
                return out;
            case "102101":
                a.pushchnl = Json.str(r.body, "pushchnl");
                a.pushid = Json.str(r.body, "pushid");
                return out;
            case "203100":
                return vehicle(r, a).status();
            case "103017": {
                Store.Device d = vehicle(r, a);
                d.btDev = need(r, "bt_dev");
                out.put("tid", d.tid);
                out.put("bt_dev", d.btDev);
                return out;
            }
            case "203111":
            case "203112": {
                List<Object> rows = new ArrayList<>();
                for (Store.Device d : a.devices) {
                    if (r.code.equals("203111")) {
                        rows.add(d.status());
                    } else {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("tid", d.tid);
                        row.put("lloc", d.status());
                        rows.add(row);
                    }
                }
                out.put("rows", rows);
                return out;
            }
            case "101050":
                out.put("rows", taskRows(vehicle(r, a)));
                return out;
            case "101051": {
                Store.Device d = vehicle(r, a);
                Store.Task t = new Store.Task();
                t.taskId = Store.randomHex(6);
                t.hour = num(r, "hour", 0, 23);
                t.min = num(r, "min", 0, 59);
                t.week = num(r, "week", -1, 127);
                t.tskcode = need(r, "tskcode");
                d.tasks.add(t);
                out.put("rows", taskRows(d));
                return out;
            }
            case "101052": {
                String id = need(r, "task_id");
                for (Store.Device d : a.devices) {
                    if (d.tasks.removeIf(t -> t.taskId.equals(id))) {
                        out.put("rows", taskRows(d));
                        return out;
                    }
                }
                throw new Refusal("SC0042", "该定时启动不存在");
            }
            case "103201": {
                Store.Device d = vehicle(r, a);
                long bg = periodStart(need(r, "bgdt"));
                long ed = periodStart(need(r, "eddt"));
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> m : d.messages) {
                    long t = Long.parseLong((String) m.get("sdt"));
                    if (t >= bg && t < ed) {
                        rows.add(0, m);
                    }
                }
                out.put("rows", rows);
                return out;
            }
            case "103211":
                if (!vehicle(r, a).messages.removeIf(m -> m.get("msg_id").equals(Json.str(r.body, "msg_id")))) {
                    throw new Refusal("SC0046", "该消息不存在");
                }
                return out;
            case "201017":
                out.put("rows", new ArrayList<Object>(vehicle(r, a).modules));
                return out;
            case "201020": {
                Store.Device d = vehicle(r, a);
                if (!d.modules.removeIf(m -> m.get("module_id").equals(Json.str(r.body, "module_id")))) {
                    throw new Refusal("SC0045", "该服务模块不存在");
                }
                out.put("rows", new ArrayList<Object>(d.modules));
                return out;
            }
            case "201018": {
                List<Object> rows = new ArrayList<>();
                for (Store.Device d : a.devices) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("tid", d.tid);
                    row.put("expire_date", "" + d.expireDate);
                    rows.add(row);
                }
                out.put("rows", rows);
                return out;
            }
            case "201019": {
                Store.Device d = vehicle(r, a);
                if (d.orders.isEmpty()) {
                    throw new Refusal("SC0052", "没有续费订单");
                }
                out.put("pay_flg", d.orders.get(d.orders.size() - 1).paid ? "1" : "");
                out.put("tid", d.tid);
                out.put("expire_date", "" + d.expireDate);
                return out;
            }
            case "201021": {
                Store.Device d = vehicle(r, a);
                Store.Order o = new Store.Order();
                o.ssn = Store.randomHex(8);
                String chnl = need(r, "pay_chnl");
                out.put("pay_chnl", chnl);
                out.put("sys_ssn", o.ssn);
                if (chnl.equals("wxpay")) {
                    o.ref = "wx" + Store.randomHex(12);
                    out.put("appid", WX_APPID);
                    out.put("partnerid", MERCHANT);
                    out.put("prepayid", o.ref);
                    out.put("package", "Sign=WXPay");
                    out.put("noncestr", Store.randomHex(8));
                    out.put("timestamp", "" + Store.now());
                    out.put("sign", Store.sha1Hex(WX_APPID + MERCHANT + o.ref + out.get("noncestr") + out.get("timestamp")));
                } else if (chnl.equals("alipay")) {
                    o.ref = "out_trade_no=" + o.ssn + "&subject=" + d.tid + "&total_amount=" + YEAR_PRICE;
                    out.put("package", o.ref);
                } else {
                    throw new Refusal("SC0051", "不支持支付方式" + chnl);
                }
                d.orders.add(o);
                return out;
            }
            case "100102": {
                Store.Device d = store.terminals.get(need(r, "tid"));
                if (d == null) {
                    throw new Refusal("SC0042", "车辆编号" + Json.str(r.body, "tid") + "不存在");
                }
                for (Store.Account other : store.accounts.values()) {
                    if (other.devices.contains(d)) {
                        throw new Refusal("SC0043", "车辆" + d.tid + "已被绑定");
                    }
                }
                a.devices.add(d);
                out.put("rows", rows(a));
                return out;
            }
            case "100103":
                a.devices.remove(vehicle(r, a));
                out.put("rows", rows(a));
                return out;
            case "100104": {
                Store.Device d = vehicle(r, a);
                String gearbox = Json.str(r.body, "gearbox");
                d.gearbox = gearbox.isEmpty() ? d.gearbox : gearbox;
                out.put("rows", rows(a));
                return out;
            }
            case "100071": {
                String mark = Json.str(r.body, "role_mark");
                a.roleMark = mark.isEmpty() ? a.roleMark : mark;
                out.put("role_mark", a.roleMark);
                return out;
            }
            case "100301": {
                List<Object> rows = new ArrayList<>();
                for (Store.Auth x : a.auths) {
                    rows.add(x.row(a));
                }
                out.put("rows", rows);
                return out;
            }
            case "100302":
                if (!a.auths.removeIf(x -> x.authId.equals(Json.str(r.body, "auth_id")))) {
                    throw new Refusal("SC0044", "该授权不存在");
                }
                return out;
            case "303420":
            case "303421":
            case "303552":
            case "303553": {
                Store.Device d = vehicle(r, a);
                String key = SETTING_KEYS.get(r.code);
                String val = Json.str(r.body, key);
                if (!val.isEmpty()) {
                    d.settings.put(key, val);
                }
                out.put("tid", d.tid);
                out.put(key, d.settings.getOrDefault(key, ""));
                return out;
            }
            case "203201": {
                // The address of a point (without one, of the vehicle's last position): its
                // coordinates in words, as there is no street data here to look it up in.
                String lat = Json.str(r.body, "lat");
                String lng = Json.str(r.body, "lng");
                if (lat.isEmpty() || lng.isEmpty()) {
                    Store.Device d = vehicle(r, a);
                    lat = "" + d.lat;
                    lng = "" + d.lng;
                }
                out.put("tid", Json.str(r.body, "tid"));
                out.put("lat", lat);
                out.put("lng", lng);
                out.put("addr", address(Double.parseDouble(lat), Double.parseDouble(lng)));
                return out;
            }
            case "101321":
            case "101322":
            case "101323":
            case "101324": {
                // Geofences of the vehicle: 101321 lists them, 101322 deletes gis_id, 101323
                // adds and 101324 saves one (gis_path "lat,lng,radius"); each answers the list.
                Store.Device d = vehicle(r, a);
                if (r.code.equals("101322")) {
                    d.fences.remove(need(r, "gis_id"));
                } else if (!r.code.equals("101321")) {
                    String[] path = need(r, "gis_path").split(",");
                    if (path.length != 3) {
                        throw new Refusal("SE0009", "gis_path应为：纬度,经度,半径");
                    }
                    Map<String, Object> f = new LinkedHashMap<>();
                    f.put("gis_uuid", need(r, "gis_id"));
                    f.put("gis_name", need(r, "gis_name"));
                    f.put("gis_type", Json.str(r.body, "gis_type"));
                    f.put("gis_path", need(r, "gis_path"));
                    f.put("lat", path[0]);
                    f.put("lng", path[1]);
                    f.put("radius", path[2]);
                    f.put("addr", address(Double.parseDouble(path[0]), Double.parseDouble(path[1])));
                    d.fences.put(need(r, "gis_id"), f);
                }
                out.put("rows", new ArrayList<Object>(d.fences.values()));
                return out;
            }
            case "901010": {
                // The day's trips: the track points in bgdt..eddt, split where the vehicle
                // reported nothing for more than TRIP_GAP seconds.
                Store.Device d = vehicle(r, a);
                long bg = Long.parseLong(need(r, "bgdt"));
                long ed = Long.parseLong(need(r, "eddt"));
                List<Object> rows = new ArrayList<>();
                List<Store.Point> trip = new ArrayList<>();
                for (Store.Point p : d.track) {
                    if (p.t < bg || p.t >= ed) {
                        continue;
                    }
                    if (!trip.isEmpty() && p.t - trip.get(trip.size() - 1).t > TRIP_GAP) {
                        if (trip.size() > 1) {
                            rows.add(tripRow(trip));
                        }
                        trip = new ArrayList<>();
                    }
                    trip.add(p);
                }
                if (trip.size() > 1) {
                    rows.add(tripRow(trip));
                }
                out.put("rows", rows);
                return out;
            }
            case "901011": {
                // The track points in bgdt..eddt (inclusive).
                Store.Device d = vehicle(r, a);
                long bg = Long.parseLong(need(r, "bgdt"));
                long ed = Long.parseLong(need(r, "eddt"));
                List<Object> rows = new ArrayList<>();
                for (Store.Point p : d.track) {
                    if (p.t >= bg && p.t <= ed) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("t", "" + p.lat);
                        row.put("g", "" + p.lng);
                        row.put("u", "" + p.t);
                        row.put("s", "" + p.speed);
                        row.put("d", "" + p.dir);
                        rows.add(row);
                    }
                }
                out.put("rows", rows);
                return out;
            }
            default:
                if (r.code.startsWith("3031")) {
                    Store.Device d = vehicle(r, a);
                    if (d.expireDate < Store.now()) {
                        Refusal expired = new Refusal("SE0011", "车辆的服务已过期，请续费");
                        expired.body.put("expire_date", "" + d.expireDate);
                        throw expired;
                    }
                    if (!d.online) {
                        throw new Refusal("TE0001", "车辆离线");
                    }
                    if ((r.code.equals("303110") || r.code.equals("303111")) && (d.st[0] & Store.Device.ST0_TRUNK) != 0
                            && !Json.str(r.body, "force_retry").equals("1")) {
                        throw new Refusal("CR0001", "尾箱已开");
                    }
                    if (r.code.startsWith("30312") && !Json.str(r.body, "stopdelay").isEmpty()) {
                        d.stopdelay = Json.str(r.body, "stopdelay");
                    }
                    if (d.apply(r.code)) {
                        r.changed = d;
                        out.put("tid", d.tid);
                        return out;
                    }
                }
                throw new Refusal("SE0099", "未知交易码" + r.code);
        }
    }

    static final String WX_APPID = "wx0000standin0000";
    static final String MERCHANT = "1900000000";
    static final String YEAR_PRICE = "100.00";

    private static List<Object> taskRows(Store.Device d) {
        List<Object> rows = new ArrayList<>();
        for (Store.Task t : d.tasks) {
            rows.add(t.row());
        }
        return rows;
    }

    private static int num(Request r, String key, int min, int max) throws Refusal {
        try {
            int v = Integer.parseInt(need(r, key));
            if (v >= min && v <= max) {
                return v;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal("SE0009", key + "超出范围");
    }

    /** Epoch s of the start of a report period: Ymd, Ym or Y (local time), or epoch s itself. */
    private static long periodStart(String p) throws Refusal {
        try {
            java.time.ZoneId zone = java.time.ZoneId.systemDefault();
            switch (p.length()) {
                case 8:
                    return java.time.LocalDate.parse(p, java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                            .atStartOfDay(zone).toEpochSecond();
                case 6:
                    return java.time.YearMonth.of(Integer.parseInt(p.substring(0, 4)), Integer.parseInt(p.substring(4)))
                            .atDay(1).atStartOfDay(zone).toEpochSecond();
                case 4:
                    return java.time.LocalDate.of(Integer.parseInt(p), 1, 1).atStartOfDay(zone).toEpochSecond();
                default:
                    return Long.parseLong(p);
            }
        } catch (RuntimeException e) {
            throw new Refusal("SE0009", "时段有误：" + p);
        }
    }

    /**
     * Runs the timed commands due this minute (local time) and pushes the new state; not for a
     * vehicle whose service has expired.
     */
    private void runTasks() {
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        int day = 1 << (now.getDayOfWeek().getValue() - 1);
        List<Store.Device> changed = new ArrayList<>();
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                for (Store.Device d : a.devices) {
                    for (Store.Task t : d.tasks) {
                        boolean today = t.week == -1 ? t.lastRun == 0 : (t.week & day) != 0;
                        if (today && t.hour == now.getHour() && t.min == now.getMinute() && d.expireDate >= Store.now()
                                && Store.now() - t.lastRun >= 60 && d.apply(t.tskcode)) {
                            t.lastRun = Store.now();
                            changed.add(d);
                        }
                    }
                }
            }
        }
        for (Store.Device d : changed) {
            push(d);
        }
    }

    /** A trip-list row (901010) for the points of one trip. */
    private static Map<String, Object> tripRow(List<Store.Point> trip) {
        Store.Point bg = trip.get(0);
        Store.Point ed = trip.get(trip.size() - 1);
        double metres = 0;
        int top = 0;
        for (int i = 0; i < trip.size(); i++) {
            Store.Point p = trip.get(i);
            if (i > 0) {
                Store.Point q = trip.get(i - 1);
                metres += Store.metres(q.lat, q.lng, p.lat, p.lng);
            }
            top = Math.max(top, p.speed);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bgsdt", "" + bg.t);
        row.put("edsdt", "" + ed.t);
        row.put("bgtdt", "" + bg.t);
        row.put("edtdt", "" + ed.t);
        row.put("bgaddr", address(bg.lat, bg.lng));
        row.put("edaddr", address(ed.lat, ed.lng));
        row.put("trip", "" + Math.round(metres));
        row.put("fuel", "0");
        row.put("top", "" + top);
        return row;
    }

    /** The address 203201 gives for a point, e.g. "北纬22.5431 东经114.0579". */
    static String address(double lat, double lng) {
        return String.format("%s%.4f %s%.4f", lat < 0 ? "南纬" : "北纬", Math.abs(lat),
                lng < 0 ? "西经" : "东经", Math.abs(lng));
    }

    /** "13800000000" -> "138****0000", as the login reply shows the phone. */
    private static String mask(String phone) {
        return phone.length() < 8 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String need(Request r, String key) throws Refusal {
        String v = Json.str(r.body, key);
        if (v.isEmpty()) {
            throw new Refusal("SC0016", FIELD_NAMES.getOrDefault(key, key) + "不能为空");
        }
        return v;
    }

    private void checkSms(String phone, String code) throws Refusal {
        if (!store.takeSmsCode(phone, code)) {
            throw new Refusal("SC0015", "验证码错误");
        }
    }

    private Store.Device vehicle(Request r, Store.Account a) throws Refusal {
        String tid = Json.str(r.body, "tid");
        if (tid.isEmpty()) {
            tid = Json.str(r.head, "tid");
        }
        Store.Device d = store.usable(a, tid);
        if (d == null) {
            throw new Refusal("SC0041", "车辆" + tid + "不在此账号下");
        }
        return d;
    }

    private List<Object> rows(Store.Account a) {
        List<Object> rows = new ArrayList<>();
        for (Store.Device d : a.devices) {
            rows.add(d.row());
        }
        // the vehicles lent to the account, with the end of the authorisation
        for (Map.Entry<Store.Device, Long> lent : store.lentTo(a).entrySet()) {
            Map<String, Object> row = lent.getKey().row();
            row.put("auth_end", "" + lent.getValue());
            rows.add(row);
        }
        return rows;
    }

    // ---------------------------------------------------------------- status port

    /** One subscribed status socket. */
    static final class StatusConn {
        Socket socket;
        String code;
        Store.Account account;
        List<String> tids = new ArrayList<>();

        synchronized void send(Map<String, Object> msg) throws IOException {
            writeFrame(socket.getOutputStream(), msg);
        }
    }

    private void serveStatus(Socket s) throws IOException {
        StatusConn c = new StatusConn();
        c.socket = s;
        try {
            String frame;
            while ((frame = readFrame(s.getInputStream())) != null) {
                List<Map<String, Object>> now = new ArrayList<>();
                synchronized (store) {
                    try {
                        Request r = parse(frame);
                        c.code = r.code;
                        c.account = r.session.account;
                        List<String> tids = new ArrayList<>();
                        for (String tid : Json.obj(r.body, "listen").keySet()) {
                            Store.Device d = store.usable(c.account, tid);
                            if (d != null) {
                                tids.add(tid);
                                now.add(envelope(c.code, OK, "", d.status()));
                            }
                        }
                        c.tids = tids;
                    } catch (Refusal e) {
                        c.send(envelope(Json.str(safeRoot(frame), "sys_head.code"), e.code, e.getMessage(), new LinkedHashMap<>()));
                        return;
                    }
                }
                if (!statusConns.contains(c)) {
                    statusConns.add(c);
                }
                for (Map<String, Object> m : now) {
                    c.send(m);
                }
            }
        } finally {
            statusConns.remove(c);
        }
    }

    /** Pushes the vehicle's status to every socket subscribed to it. */
    private void push(Store.Device d) {
        for (StatusConn c : statusConns) {
            Map<String, Object> msg;
            synchronized (store) {
                if (!c.tids.contains(d.tid) || store.usable(c.account, d.tid) != d) {
                    continue;
                }
                msg = envelope(c.code, OK, "", d.status());
            }
            send(c, msg);
        }
    }

    private void pushAll() {
        for (StatusConn c : statusConns) {
            List<Map<String, Object>> msgs = new ArrayList<>();
            synchronized (store) {
                for (String tid : c.tids) {
                    Store.Device d = store.usable(c.account, tid);
                    if (d != null) {
                        msgs.add(envelope(c.code, OK, "", d.status()));
                    }
                }
            }
            for (Map<String, Object> m : msgs) {
                send(c, m);
            }
        }
    }

    private void send(StatusConn c, Map<String, Object> msg) {
        try {
            c.send(msg);
        } catch (IOException e) {
            statusConns.remove(c);
            closeQuietly(c.socket);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        httpGets.add(path);
        Matcher up = UPDATE.matcher(path);
        Matcher apk = APK.matcher(path);
        byte[] data = null;
        String type = null;
        Matcher page;
        if (ex.getRequestMethod().equals("GET") && up.matches()) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("version", appVersion);
            body.put("path", httpBase + "/app/" + up.group(1) + "/android/app.apk");
            Map<String, Object> head = new LinkedHashMap<>();
            head.put("ret_code", OK);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sys_head", head);
            m.put("body", body);
            data = Json.write(m).getBytes(StandardCharsets.US_ASCII);
            type = "application/json";
        } else if (ex.getRequestMethod().equals("POST") && path.equals(CMD_PATH)) {
            data = Json.write(answerFrame(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.US_ASCII);
            type = "application/json";
        } else if (ex.getRequestMethod().equals("GET") && apk.matches()) {
            data = ("stand-in package " + apk.group(1) + " " + appVersion + "\n").getBytes(StandardCharsets.US_ASCII);
            type = "application/vnd.android.package-archive";
        } else if (ex.getRequestMethod().equals("POST") && path.startsWith("/log/")) {
            logs.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            data = "OK".getBytes(StandardCharsets.US_ASCII);
            type = "text/plain";
        } else if (ex.getRequestMethod().equals("GET") && (page = PAGE.matcher(path)).matches()) {
            String ssk = "";
            for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
                if (kv.startsWith("ssk="))
                    ssk = kv.substring(4);
            Store.Session s;
            synchronized (store) {
                s = store.sessions.get(ssk);
            }
            String who = s == null ? "游客" : s.account.lname;
            String title = page.group(1) != null ? page.group(1)
                    : Map.of("help", "帮助", "share", "分享", "shop", "商城").get(page.group(2));
            data = ("<html><body><h1>" + title + "</h1><p>您好，" + who + "</p>"
                    + "<button onclick=\"wx.actionFromJsCloseWnd()\">关闭</button></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
        }
        ex.close();
    }

    // ---------------------------------------------------------------- plumbing

    interface Serve {
        void run(Socket s) throws IOException;
    }

    private void accept(ServerSocket server, Serve serve) {
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> {
                        try {
                            serve.run(s);
                        } catch (IOException | RuntimeException e) {
                            // the peer went away or sent garbage: drop the connection
                        } finally {
                            closeQuietly(s);
                        }
                    });
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
