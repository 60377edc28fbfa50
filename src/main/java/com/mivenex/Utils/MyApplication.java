/*
 * Application singleton that keeps the app's shared data trees, loads them from XML and stored
 * files, and runs BLE scanning and connection. onCreate sets up helpers and loads the runtime,
 * variable and Bluetooth trees. Configuration XML is loaded later by loadConfig, loadAppConfig or
 * forceReloadConfig, or lazily by the gsAppCfg() accessor. The static accessors check a marker key
 * ("apprun.file" or "apprun.load") and reload when it is not "1". initBle configures the AltBeacon
 * BeaconManager once, and onNonBeaconLeScan either passes raw scan results to a registered
 * BleCallback or connects to a matching device while keeping a watchdog thread alive.
 */
package com.mivenex.Utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.allure.thirdtools.PlatformManager;
import com.allure.thirdtools.platform.PlatformConfig;
import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Cmd.Third18GPS;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ViewCreator.MainActivity;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.ble.UtilsIBeacon;
import com.mivenex.export.UtilsVar;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.AltBeaconParser;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.InfoFileLogger;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * The three interfaces let the beacon library call back into this object: region events through
 * BootstrapNotifier, raw non-beacon advertisements through NonBeaconLeScanCallback, and service
 * binding through BeaconConsumer.
 */
public class MyApplication extends MultiDexApplication implements BootstrapNotifier, NonBeaconLeScanCallback, BeaconConsumer {
    /**
     * Set in both the constructor and onCreate; every static accessor dereferences it, so they can
     * only be used once the Application object exists.
     */
    private static MyApplication mInstance = null;
    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    private RegionBootstrap regionBootstrap;
    private BluetoothLeService _bleSrv;
    private AppForeBackStatusCallback _forcebackground;
    CmdBuilder cmdbuild;
    MediaUtil mutils;
    private long mLastTime = 0;


    Timer mTimer = null;
    TimerTask mTimerTask = null;
    int _locked = 0;


    //datalink
    public TreeNode gsVar = new TreeNode();
    public TreeNode gsBt = new TreeNode();
    /**
     * Holds field data loaded by reloadAllFile; its "apprun.file" key set to "1" marks the load as
     * done.
     */
    public TreeNode gsRuntime = new TreeNode();
    public TreeNode gsSwap = new TreeNode();
    /**
     * Merged contents of application.xml, actions.xml and the language dictionary; its
     * "apprun.load" key set to "1" marks it as loaded.
     */
    public TreeNode gsAppCfg = new TreeNode();
    public TreeNode gsTxnRecv = new TreeNode();
    public TreeNode gsTxnSend = new TreeNode();
    public TreeNode gsEditDev = null;
    public Lang gsLang = new Lang();
    public BLESend gsBleSend = new BLESend();
    public UtilsIBeacon gsIBeacon = new UtilsIBeacon();
    public BluetoothControl gsBtCtrl = new BluetoothControl();

    private Region region;
    private Intent intent;
    private boolean _initble = false;
    /**
     * Time in whole seconds of the last automatic connect attempt or BLE (re)initialisation;
     * onNonBeaconLeScan uses it to space attempts apart.
     */
    private long lastime = 0;
    /**
     * Raised on each automatic connect attempt and reset to 0 by onDisconnect.
     */
    private int retry = 1;
    private int delay = 1000;
    private Thread mCheckThread;
    /**
     * 0 while a configuration load is running and 1 otherwise; checkConfig only starts a reload
     * when it is 1.
     */
    private int _init = 1;

    /**
     * Heartbeat in milliseconds written by the check thread on every loop; a value older than 1500
     * ms makes checkThread start a replacement.
     */
    private long _stimer = 0;
    private long _updimer = 0;
    /**
     * Generation counter; each new check thread captures the current value and keeps running only
     * while it still matches.
     */
    private long _sseq = 0;

    private long _ldisconn = 0;

    public MyApplication() {
        mInstance = this;
    }

    /**
     * Called on every raw scan result, so it acts as a watchdog. Example: the last heartbeat was
     * at 10000 ms and a scan arrives at 11600 ms; 1600 > 1500, so _sseq goes from 3 to 4 and a new
     * thread with seq 4 starts. The old thread sees a mismatch after its sleep and leaves its
     * loop. At exactly 1500 ms the outer test passes but the inner one does not, so nothing
     * starts.
     */
    public void checkThread() {
        synchronized (mInstance) {

            long stimer = System.currentTimeMillis();
            if (mCheckThread == null || stimer - _stimer >= 1500) {
                if (stimer - _stimer > 1500) {
                    _sseq++;
                    mCheckThread = new Thread() {
                        public long seq = _sseq;

                        @Override
                        public void run() {
                            while (this.seq == _sseq || _sseq == 0) {
                                _stimer = System.currentTimeMillis();
                                BLESend.checkThread();
                                // Refreshes the fields at most once every 3000 ms, and only while
                                // the app is in the foreground; in the background it only logs.
                                if (_stimer - _updimer > 3000) {
                                    _updimer = _stimer;
                                    if (!UtilsField.background()) {
                                        ViewHelper.updateField(0, null);
                                    } else {
                                        LogManager.e("ontimer", "" + isBackground());
                                    }
                                }
                                try {
                                    // Sleeping 500 ms keeps the heartbeat well inside the 1500 ms
                                    // threshold that checkThread uses.
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };

                    mCheckThread.start();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Helpers are created before reloadAllFile fills gsRuntime, gsVar and gsBt. Configuration
        // XML is not read here. The lifecycle callback registered last is what isBackground and
        // setForceground rely on.
        super.onCreate();
        Server.checkDomain();
        mInstance = this;
        mutils = new MediaUtil(this);
        SpUtil.getInstance().init(this);
        DbUtil.getInstance();
        cmdbuild = new CmdBuilder(this);

        reloadAllFile();
        _forcebackground = new AppForeBackStatusCallback();
        this.registerActivityLifecycleCallbacks(_forcebackground);
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Removes both BLE broadcast receivers registered during initBle.
        BluetoothControl.unregisterReceiver(this);
        unregisterReceiver(BluetoothControl.mGattUpdateReceiver);
    }

    public static boolean isBackground() {
        // Reports background (true) until onCreate has registered the lifecycle callback.
        return MyApplication.getInstance()._forcebackground != null ? MyApplication.getInstance()._forcebackground.isBackground() : true;
    }

    public static void setForceground() {
        if (MyApplication.getInstance()._forcebackground != null) {
            MyApplication.getInstance()._forcebackground.setForceground();
        }
    }

    /**
     * Always reloads, without checking the marker. Unlike forceReloadConfig, it sets "apprun.load"
     * only after the XML and language loads finish. If one of them throws, the marker stays unset,
     * so the next gsAppCfg() call retries through checkConfig and reloadAllConfig.
     */
    public void loadAppConfig() {
        LoadXml loadxml = new LoadXml();
        _init = 0;
        try {
            // Clearing first means a later load with another language does not keep keys from the
            // previous dictionary.
            gsAppCfg.clear();
            loadxml.load(mInstance, Distribute.getDistribute() + "/application.xml", gsAppCfg);
            loadxml.load(mInstance, Distribute.getDistribute() + "/actions.xml", gsAppCfg);
            // With a distribute folder "abc" and language "en", this reads "abc/dict_en.xml" into
            // the same tree as the two files above.
            loadxml.load(mInstance, Distribute.getDistribute() + "/dict_" + Distribute.getLanguage() + ".xml", gsAppCfg);
            ViewHelper.loadXml(gsAppCfg, mInstance, "");
            gsLang.loadLang(gsAppCfg, mInstance, "");
            gsAppCfg.set("apprun.load", "1");

            Server.init();
            // Only the exact value "1" switches on offline BLE field mode, and the same holds for
            // the GPS login below.
            if (gsAppCfg.get("application.sys.bleoffline").equals("1")) {
                UtilsField.setBtOffline(1);
                UtilsField.init();
            }
            if (gsAppCfg.get("application.sys.thirdgps").equals("1")) {
                Third18GPS.login18();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        _init = 1;
    }

    public void loadConfig() {
        reloadAllConfig();
    }

    public void loadThird() {
        initThird();
        initBugly();
    }

    public void onSaveInstanceState(Bundle outState) {
        AssetsUtil.clear();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        reloadConfig();
    }

    /**
     * Always returns false, whether or not checkConfig reloaded anything.
     */
    public static boolean chkReloadConfig() {
        mInstance.checkConfig();
        return false;
    }

    public static void reloadConfig() {
        mInstance.forceReloadConfig();
    }

    /**
     * Here the marker is set before loading. A failure part-way therefore leaves the tree marked
     * as loaded, and checkConfig will not retry it.
     */
    public synchronized void forceReloadConfig() {
        LoadXml loadxml = new LoadXml();
        _init = 0;
        try {
            gsAppCfg.clear();
            gsAppCfg.set("apprun.load", "1");
            loadxml.load(mInstance, Distribute.getDistribute() + "/application.xml", gsAppCfg);
            loadxml.load(mInstance, Distribute.getDistribute() + "/actions.xml", gsAppCfg);
            loadxml.load(mInstance, Distribute.getDistribute() + "/dict_" + Distribute.getLanguage() + ".xml", gsAppCfg);
            ViewHelper.loadXml(gsAppCfg, mInstance, "");
            gsLang.loadLang(gsAppCfg, mInstance, "");
            Server.init();
            if (gsAppCfg.get("application.sys.bleoffline").equals("1")) {
                UtilsField.setBtOffline(1);
                UtilsField.init();
            }
            if (gsAppCfg.get("application.sys.thirdgps").equals("1")) {
                Third18GPS.login18();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _init = 1;
    }

    public synchronized void reloadAllConfig() {
        // Returns early once the marker is "1", so repeated calls load the files only once until
        // the tree is cleared.
        if (gsAppCfg.get("apprun.load").equals("1")) {
            _init = 1;
            return;
        }
        LoadXml loadxml = new LoadXml();
        _init = 0;
        try {
            gsAppCfg.clear();
            gsAppCfg.set("apprun.load", "1");
            loadxml.load(mInstance, Distribute.getDistribute() + "/application.xml", gsAppCfg);
            loadxml.load(mInstance, Distribute.getDistribute() + "/actions.xml", gsAppCfg);
            loadxml.load(mInstance, Distribute.getDistribute() + "/dict_" + Distribute.getLanguage() + ".xml", gsAppCfg);
            ViewHelper.loadXml(gsAppCfg, mInstance, "");
            gsLang.loadLang(gsAppCfg, mInstance, "");
            Server.init();
            if (gsAppCfg.get("application.sys.bleoffline").equals("1")) {
                UtilsField.setBtOffline(1);
                UtilsField.init();
            }
            if (gsAppCfg.get("application.sys.thirdgps").equals("1")) {
                Third18GPS.login18();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _init = 1;
    }

    public void reloadAllFile() {
        try {
            gsRuntime.clear();
            // Set before loading, so a failing load is not retried on every accessor call through
            // checkLoadFile.
            gsRuntime.set("apprun.file", "1");
            UtilsField.init(gsRuntime);
            UtilsField.load(gsRuntime);
            gsVar.clear();
            UtilsVar.load(gsVar);
            gsBt.clear();
            UtilsBt.load(gsBt);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void checkConfig() {

        // Testing _init stops a lookup made while a load is running from starting a second load.
        if (mInstance._init == 1 && !gsAppCfg.get("apprun.load").equals("1")) {
            reloadAllConfig();
        }
    }

    public synchronized void checkLoadFile() {
        if (!gsRuntime.get("apprun.file").equals("1")) {
            reloadAllFile();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void initBle() {
        if (!_initble) {
            _initble = true;
            // the BLE messages (the library's and the app's LogManager calls) go to ble.log, which
            // the sendlog step uploads
            LogManager.setLogger(new InfoFileLogger());
            UtilsField.updateBtSt();
            _bleSrv = new BluetoothLeService();
            BluetoothControl.checkBLE(mInstance);
            BluetoothControl.registerReceiver(mInstance);
            beaconManager = BeaconManager.getInstanceForApplication(mInstance);
            // With scheduled scan jobs off, scanning runs through the library's BeaconService,
            // which is started explicitly below.
            beaconManager.setEnableScheduledScanJobs(false);
            beaconManager.setBackgroundMode(false);
            if (!UtilsField.ibeaconLayout().isEmpty()) {
                Log.e("lzhibeaon", UtilsField.ibeaconLayout());
                beaconManager.getBeaconParsers().clear();
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
                BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
                RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
            }

            try {
                // Null identifiers make the region match any beacon; the unique id includes the
                // distribute name.
                region = new Region("com.mivenex." + Distribute.getDistribute(), null, null, null);
                regionBootstrap = new RegionBootstrap(mInstance, region);
                // In background mode the library scans for 8000 ms and then waits 3000 ms before
                // the next scan.
                beaconManager.setBackgroundBetweenScanPeriod(3000);
                beaconManager.setBackgroundScanPeriod(8000);

                Intent startServiceIntent = new Intent(MyApplication.getInstance().getApplicationContext(), BeaconService.class);
                MyApplication.getInstance().getApplicationContext().startService(startServiceIntent);
                Intent startServiceIntent1 = new Intent(MyApplication.getInstance().getApplicationContext(), BeaconIntentProcessor.class);
                MyApplication.getInstance().getApplicationContext().startService(startServiceIntent1);
                beaconManager.bind(mInstance);
                beaconManager.setNonBeaconLeScanCallback(mInstance);
                regionBootstrap.addRegion(region);
                setBleBgForce();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            LogManager.setVerboseLoggingEnabled(true);
            // Starting the spacing clock now delays the first automatic connect until the check in
            // onNonBeaconLeScan passes.
            lastime = System.currentTimeMillis() / 1000;
        }
    }

    public static void startBleBgForce() {
        MyApplication.getInstance().setBleBgForce();
    }

    public void setBleBgForce() {
        if (ConfigActivity._mainActivity == null) {
        }
    }

    public void setForcegroundService() {
    }

    public static BluetoothControl gsBtCtrl() {
        return mInstance.gsBtCtrl;
    }

    public static com.mivenex.ble.BLESend gsBleSend() {
        return mInstance.gsBleSend;
    }

    public static UtilsIBeacon gsIbeacon() {
        return mInstance.gsIBeacon;
    }

    public static TreeNode gsVar() {
        // Reloads the file-based trees first if the "apprun.file" marker is missing; gsBt and
        // gsRuntime do the same.
        mInstance.checkLoadFile();
        return mInstance.gsVar;
    }

    public static TreeNode gsBt() {
        mInstance.checkLoadFile();
        return mInstance.gsBt;
    }

    public static TreeNode gsRuntime() {
        mInstance.checkLoadFile();
        return mInstance.gsRuntime;
    }

    public static TreeNode gsSwap() {
        // gsSwap, gsTxnRecv and gsTxnSend are returned without any reload check.
        return mInstance.gsSwap;
    }

    public static TreeNode gsAppCfg() {
        mInstance.checkConfig();
        return mInstance.gsAppCfg;
    }

    public static TreeNode gsTxnRecv() {
        return mInstance.gsTxnRecv;
    }

    public static TreeNode gsTxnSend() {
        return mInstance.gsTxnSend;
    }

    /**
     * Does nothing until initBle has created beaconManager. A non-empty layout replaces the
     * current parsers; an empty layout restores the library default parser.
     */
    public void reinitBle() {
        if (beaconManager != null) {
            if (!UtilsField.ibeaconLayout().isEmpty()) {
                beaconManager.getBeaconParsers().clear();
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
                BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
                RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
            } else {
                beaconManager.getBeaconParsers().clear();
                beaconManager.getBeaconParsers().add(new AltBeaconParser());
            }
            // Resetting the clock also holds back the next automatic connect after the parsers
            // change.
            lastime = System.currentTimeMillis() / 1000;
        }
    }

    public void setConnected() {
    }

    public void setDisconnect() {
    }

    public void onConnected() {
    }

    public void onDisconnect() {
        // Starts the attempt count over for the next round of automatic connects.
        retry = 0;
    }

    public void onConnecting() {
    }

    public void onSacnStart() {
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.e("lzhIBeacon", "didEnterRegion");
    }

    @Override
    public void didExitRegion(Region region) {
        Log.e("lzhIBeacon", "didExitRegion");
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        Log.e("lzhIBeacon", "didDetermineStateForRegion");
    }

    public void setBleCallback(BleCallback cb) {
        // While a callback is set, scan results only go to it and no automatic connect happens;
        // passing null restores automatic connecting.
        _blecb = cb;
    }

    public boolean lockBle() {
        return true;
    }

    public void setBtIdle(long t) {
        // The argument is ignored; the call always disconnects.
        BluetoothControl.disconnect();
    }

    public void onBleStopScan() {
    }

    public interface BleCallback {
        public void addBle(String name, String saddr);
    }

    private BleCallback _blecb;

    @Override
    public void onNonBeaconLeScan(BluetoothDevice device, int i, byte[] bytes) {
        // Time in whole seconds, compared with lastime. Example: lastime is 100, so a match at 101
        // gives 1, which is not greater than 1, and is skipped; a match at 102 connects.
        long t = System.currentTimeMillis() / 1000;
        // Every scan result, matching or not, feeds the check-thread watchdog.
        checkThread();
        if (device != null) {
            if (_blecb != null) {
                _blecb.addBle(device.getName(), device.getAddress());
            } else {
                if (BluetoothControl.checkDevice(device) && UtilsField.supportBtBle() && t - lastime > 1) {
                    retry++;
                    LogManager.e("device", "connect to" + device.getAddress() + "=" + device.getName());
                    // The raw advertisement and the device MAC (stored under the current tid) are
                    // saved before connecting, for use by the connection code.
                    BLESend.scanRecord = bytes;
                    UtilsVar.setBTMac(UtilsField.tid(), device.getAddress());
                    setConnected();
                    BluetoothControl.connect();
                    lastime = t;
                }
                // Logging only: every device while disconnected, and only matching devices once
                // connected.
                if (!BluetoothControl.isConnected()) {
                    Log.i("lzhdevice", device.getAddress() + "=" + device.getName());
                } else if (BluetoothControl.checkDevice(device)) {
                    Log.i("lzhdevice", device.getAddress() + "=" + device.getName());
                }
            }
        }
    }

    protected static void initThird() {
        // QQ setup runs only when a QQ app id is configured, and that branch also initialises
        // WeChat. The WeChat branch below needs its own app id and adds the secret.
        String val = gsAppCfg().get("application.third.qq.appid");
        if (!val.isEmpty()) {
            PlatformConfig platformConfig = PlatformConfig.getInstance();
            platformConfig
                    .setQqId(val);

            PlatformManager.getInstance()
                    .setPlatformConfig(platformConfig)
                    .initQQ(MyApplication.getInstance())
                    .initWx(MyApplication.getInstance());
        }

        if (!gsAppCfg().get("application.third.weixin.appid").isEmpty()) {
            PlatformConfig platformConfig = PlatformConfig.getInstance();
            val = MyApplication.gsAppCfg().get("application.third.weixin.appid");
            platformConfig
                    .setWeChatId(val);
            val = MyApplication.gsAppCfg().get("application.third.weixin.secret");
            platformConfig
                    .setWeChatSecret(val);

            PlatformManager.getInstance()
                    .setPlatformConfig(platformConfig)
                    .initWx(MyApplication.getInstance());
        }

    }

    /**
     * Does nothing unless a Bugly app id is configured. Upgrade prompts may appear only on
     * MainActivity, downloads go to the public Downloads folder, and the channel reported is the
     * distribute name. Each upgrade state shows a localized toast, except failure, which is
     * silent.
     */
    public static void initBugly() {
        String buglyid;
        buglyid = MyApplication.gsAppCfg().get("application.third.bugly.android");
        if (!buglyid.isEmpty()) {
            Beta.autoInit = true;
            Beta.autoCheckUpgrade = true;
            Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            Beta.showInterruptedStrategy = true;
            Beta.canShowUpgradeActs.add(MainActivity.class);
            Beta.upgradeStateListener = new UpgradeStateListener() {
                @Override
                public void onUpgradeSuccess(boolean b) {
                    Toast.makeText(MyApplication.getInstance(), Lang.get("lang.update.suc"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onUpgradeFailed(boolean b) {

                }

                @Override
                public void onUpgrading(boolean b) {
                    Toast.makeText(MyApplication.getInstance(), Lang.get("lang.update.check"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDownloadCompleted(boolean b) {
                    Toast.makeText(MyApplication.getInstance(), Lang.get("lang.update.down"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onUpgradeNoVersion(boolean b) {
                    Toast.makeText(MyApplication.getInstance(), Lang.get("lang.update.last"), Toast.LENGTH_SHORT).show();
                }
            };

            Beta.autoDownloadOnWifi = true;
            Beta.canShowApkInfo = true;
            BuglyStrategy strategy = new BuglyStrategy();
            strategy.setAppChannel(Distribute.getDistribute());
            Bugly.init(MyApplication.getInstance(), buglyid, false, strategy);

        }
    }

    @Override
    public void onBeaconServiceConnect() {

    }

    /**
     * Uses isScreenOn below API 21 and isInteractive from API 21 on; returns false if the
     * PowerManager cannot be obtained.
     */
    public static boolean isScreenOn() {
        boolean isScreenOn = false;
        PowerManager pm = (PowerManager) mInstance.getSystemService(Context.POWER_SERVICE);
        if(pm!=null){
            if (Build.VERSION.SDK_INT < 21){
                isScreenOn = pm.isScreenOn();
            }else {
                isScreenOn = pm.isInteractive();
            }
        }
        return isScreenOn;
    }

    public String distribute() {
        return "";
    }
}
