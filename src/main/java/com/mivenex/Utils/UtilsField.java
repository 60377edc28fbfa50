/*
 * Keeps an in-memory application tree of four subtrees ("config", "runtime", "device", "state") in
 * step with DbUtil, where each is stored as JSON under "sys_cfg." plus a file-name suffix. load
 * restores all four at startup, the save methods write them back, and clear empties both. Device
 * selection works on runtime.tid: curdev, getDevice and the selection methods look devices up by
 * that value, then persist runtime and notify listeners through ControllerHelper. parseStatus and
 * parseVstStatus decode the hex strings "st" and "vst" into "0"/"1" fields using the bit masks
 * declared here, and updateOnline turns the result into a display state. Static fields shared by
 * all callers hold the offline Bluetooth mode, the login state and a transaction counter.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Cmd.Command;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.altbeacon.beacon.logging.LogManager;

public class UtilsField {
	public static final char TST_USED = 0x0001;

	/**
	 * Masks with the TST_ prefix are tested against single bytes of the decoded "vst" string in
	 * parseVstStatus and parseVstStatusCy. The same value, such as 0x0001, recurs across groups
	 * because each group is applied to a different byte index.
	 */
	public static final char TST_BRK_HAN = 0x0001;
	public static final char TST_BRK_FOT = 0x0002;

	public static final int TST_STATUS0	=	0;	
	public static final int TST_STATUS1	=	1;	
	public static final int TST_STATUS2	=	2;	

	public static final int TST_ALERT1	=	4;	
	public static final int TST_ALERT2	=	5;	
	
	/**
	 * These masks are applied to byte 3 of the decoded vst. OPN and CLS are copied straight to
	 * fields, while each SIG1/SIG2 pair is folded into one signal level.
	 */
	public static final char TST_GPS_LOC   = 0x02;
	public static final char TST_GPS_OPN   = 0x04;
	public static final char TST_GPS_CLS   = 0x08;
	public static final char TST_GPS_SIG1   = 0x10;
	public static final char TST_GPS_SIG2   = 0x20;
	public static final char TST_GSM_SIG1  = 0x40;
	public static final char TST_GSM_SIG2  = 0x80;

	/**
	 * Alarm masks for byte 4 of the decoded vst. Any nonzero bit in this byte, named here or not,
	 * raises the device's alert state.
	 */
	public static final char TST_ALM_SPD   = 0x0001;
	public static final char TST_ALM_FEN   = 0x0002;
	public static final char TST_ALM_VIB   = 0x0004;
	public static final char TST_ALM_DOR   = 0x0008;
	public static final char TST_ALM_ACC   = 0x0010;
	public static final char TST_ALM_BELT_M   = 0x0020;
	public static final char TST_ALM_BELT_S   = 0x0040;

	/**
	 * Alarm masks for byte 5 of the decoded vst. They are handled like byte 4, and this byte also
	 * feeds the alert state.
	 */
	public static final char TST_ALM_SOS   = 0x0001;
	public static final char TST_ALM_DFG   = 0x0002;
	public static final char TST_ALM_TOW   = 0x0004;
	public static final char TST_ALM_BAT   = 0x0008;
	public static final char TST_ALM_FUL_OFF   = 0x0010;
	public static final char TST_ALM_SIM   = 0x0020;
	
	public static final char TST_DOR_TRK   = 0x0010;	
	
	/**
	 * Door and light masks for byte 0 of the decoded vst. The four door bits together make up the
	 * low nibble 0x0F, which parseVstStatus tests as a whole to set "dorst".
	 */
	public static final char TST_DOR_RB   = 0x0001;
	public static final char TST_DOR_LB   = 0x0002;
	public static final char TST_DOR_RF   = 0x0004;
	public static final char TST_DOR_LF   = 0x0008;
	public static final char TST_DOR_FRN   = 0x0020;
	public static final char TST_LIG_BIG   = 0x0040;
	public static final char TST_LIG_SML   = 0x0080;
	
	/**
	 * Window and tail-light masks for byte 1 of the decoded vst.
	 */
	public static final char TST_WND_RB   = 0x0001;
	public static final char TST_WND_LB   = 0x0002;
	public static final char TST_WND_RF   = 0x0004;
	public static final char TST_WND_LF   = 0x0008;
	public static final char TST_WND_TOP  = 0x0010;
	public static final char TST_LIG_TRL   = 0x0040;
	public static final char TST_LIG_TRR   = 0x0080;
	
	/**
	 * Vehicle-state masks for byte 2 of the decoded vst. Byte 2 also carries the two brake bits,
	 * TST_BRK_HAN and TST_BRK_FOT.
	 */
	public static final char TST_VCL_AIR   = 0x0004;
	public static final char TST_VCL_ACC   = 0x0008;
	public static final char TST_VCL_ENG   = 0x0010;
	public static final char TST_VCL_LOK   = 0x0020;
	public static final char TST_VCL_REP   = 0x0040;
	public static final char TST_VCL_ANT   = 0x0080;

    /**
     * From here on the masks decode the shorter "st" string in parseStatus. This group is tested
     * against byte 1.
     */
    public static final char	FLS_BIT = 0x0001;
    public static final char	RAM_BIT = 0x0002;
    public static final char	DBL_BIT = 0x0004;
    public static final char	TOW_BIT = 0x0008;
    public static final char	DFR_BIT = 0x0080;
    
    /**
     * This group is tested against byte 2 of the decoded st. BRK_HAN, however, is applied to byte
     * 0.
     */
    public static final char	PWR_BIT = 0x0001;
    public static final char	FUL_BIT = 0x0002;
    public static final char	SOS_BIT = 0x0004;
    public static final char	GAO_BIT = 0x0008;
    public static final char	GAC_BIT = 0x0010;
    public static final char	BRK_HAN = 0x0008;
    
    /**
     * Door masks tested against byte 3 of the decoded st. They are skipped for "CY" device types,
     * which get all four door fields set to "1" instead.
     */
    public static final char	TSL_DOR_LF = 0x0040;
    public static final char	TSL_DOR_LB = 0x0010;
    public static final char	TSL_DOR_RF = 0x0020;
    public static final char	TSL_DOR_RB = 0x0008;
    
    /**
     * ACC_BIT, BRK_BIT and AIR_BIT are read from byte 3 of st, while the GS and GP pairs are read
     * from byte 1. That is why GP2_BIT can share the value 0x0020 with AIR_BIT without a clash.
     */
    public static final char	ACC_BIT = 0x0001;
    public static final char	BRK_BIT = 0x0004;
    public static final char	AIR_BIT = 0x0020;
    public static final char	GS1_BIT = 0x0040;
    public static final char	GS2_BIT = 0x0080;
    public static final char	GP1_BIT = 0x0010;
    public static final char	GP2_BIT = 0x0020;

    /**
     * TRK_BIT, LIG_BIT and DBR_BIT are read from byte 0 of st, OSP_BIT from byte 2 and DOR_BIT
     * from byte 3. Overlapping values are resolved by that byte index.
     */
    public static final char	TRK_BIT = 0x0001;
    public static final char	ENG_BIT = 0x0002;
    public static final char	OSP_BIT = 0x0020;
    public static final char	DBR_BIT = 0x0004;
    public static final char	DOR_BIT = 0x0040;
    public static final char	LIG_BIT = 0x0002;
    
    
    /**
     * locCheckMode compares runtime.lpaswd.mode against PASWD_MODE_NUMBER. setLocknumber writes
     * the literal "2", which must stay equal to that constant.
     */
    public static final int PASWD_MODE_PATTERN = 1;
    public static final int PASWD_MODE_NUMBER = 2;

    /**
     * Bits of byte 0 in the app-setting hex string. setAppSetting and getAppSetting both pair
     * EM_SET_VIRB with config.sound and EM_SET_SOUND with config.virbate, so the encoding
     * round-trips through the two methods.
     */
    static final char EM_SET_VIRB = 0x0001;
    static final char EM_SET_SOUND = 0x0002;
    static final char EM_SET_CONFIRM = 0x0004;
    
    /**
     * Byte 1 of the app-setting string holds one of these codes. Any other value leaves the map
     * type to getMapType.
     */
    static final int EM_SET_MAP_GAODE = 1;
    static final int EM_SET_MAP_GOOGLE = 2;
    static final int EM_SET_MAP_BAIDU = 3;
    
    /**
     * Bit flags packed into byte 2 of the app-setting string, one per Bluetooth-related config
     * key.
     */
    static final int EM_SET_BT_BLE = 1;
    static final int EM_SET_BT_PKE = 2;
    static final int EM_SET_BT_PKE_LOCK = 4;
    static final int EM_SET_BT_SHAKE = 8;
    static final int EM_SET_BT_VIRB = 16;
    static final int EM_SET_BT_BGFORCE = 32;
    
    
    /**
     * These suffixes are appended to "sys_cfg." to form the DbUtil keys for the config, device,
     * runtime and state subtrees.
     */
    public static final String gsCfg = "cfg.file";
    public static final String gsDevice = "dev.file";
    public static final String gsRun = "run.file";
    public static final String gsState = "state.file";

    public static String gsCodeSuccessed = "000000";
    /**
     * The counter starts at a random value below 100000. sequence and ssn both advance it and
     * restart it below 10000 once it passes 999999.
     */
    public static long gsTxnSequence = (long) (Math.random()*100000);
    /**
     * Written by setDefaultTid and updateSelDev. curdev() does not read it; it resolves the device
     * from runtime.tid instead.
     */
    public static TreeNode _curdev = null;
    /**
     * Holds 0 (logged out), 1 (logged in) or -1 as set by setLogin2. login() reads any other value
     * as a millisecond timestamp.
     */
    public static long gsLogin = 0;
    public static int gsLoad = 0;
    /**
     * Any positive value switches the class into offline Bluetooth mode. In that mode curdev comes
     * from UtilsBt, login reports 1 and the BLE checks return true.
     */
    public static int gsBtOff = 0;
    public static int gsBackbround = 0;
    public static long gsCodeBack = 0;
    
    public static String gsFieldRet;
    /**
     * Caches the zone's raw offset in milliseconds. It is recomputed on each call while it is zero
     * or negative.
     */
    static int gsTimeZone = 0;

	/**
	 * The state subtree is serialized to JSON and stored under "sys_cfg.state.file". Any exception
	 * is printed and swallowed, so a failed write leaves the previously stored value in place.
	 */
	public static void save()
	{
        try {
            String json = MyApplication.gsRuntime().node("state").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsState, json);

        } catch (NullPointerException e) {
           e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }		
	}

    public static void saveConfig()
    {
        try {
            String json = MyApplication.gsRuntime().node("config").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsCfg, json);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Unlike the other save methods, this one catches only NullPointerException, so any other
	 * failure from toJson or setString propagates to the caller.
	 */
	public static void saveDevs()
	{
        try {
            String json = MyApplication.gsRuntime().node("device").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsDevice, json);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }		
	}

	public static void saveRuntime()
	{
        try {
            String json = MyApplication.gsRuntime().node("runtime").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsRun, json);

        } catch (NullPointerException e) {
           e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * All four subtrees are written inside a single try block, in the order runtime, device,
	 * config, state. An exception part way through therefore skips the remaining writes.
	 */
	public static void saveall()
	{
        try {
            String json = MyApplication.gsRuntime().node("runtime").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsRun, json);

            json = MyApplication.gsRuntime().node("device").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsDevice, json);

            json = MyApplication.gsRuntime().node("config").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsCfg, json);

            json = MyApplication.gsRuntime().node("state").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsState, json);

        } catch (NullPointerException e) {
           e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }	
	}

	/**
	 * Both the in-memory tree and the stored copies are emptied. Each key is overwritten with "{}"
	 * so a later load parses an empty object rather than stale data, and the stored unlock pattern
	 * is cleared as well.
	 */
	public static void clear()
	{
		try {
			MyApplication.gsRuntime().clear();
            DbUtil.getInstance().setString("sys_cfg." + gsRun, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsDevice, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsCfg, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsState, "{}");
            DbUtil.getInstance().setPattern("");
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
		
	/**
	 * Re-reads only the runtime subtree from storage into the live tree. updateSelDev calls this
	 * before comparing the newly chosen tid with the current one.
	 */
	public static void loadRuntime()
    {
        try {
            String json = DbUtil.getInstance().getString("sys_cfg." + gsRun);
            TreeNode node = MyApplication.gsRuntime().node("runtime");
            TreeJson.parse(node, json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Each subtree is parsed in its own try block, so a missing or malformed entry for one key
     * does not stop the other three from loading. Only after all four does the stored control mode
     * reach Command and gsLoad become 1.
     */
    public static void load(TreeNode gsRuntime) {
        try {
            String json = DbUtil.getInstance().getString("sys_cfg." + gsCfg);
            TreeJson.parse(gsRuntime.node("config"), json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String json = DbUtil.getInstance().getString("sys_cfg." + gsRun);
            TreeJson.parse(gsRuntime.node("runtime"), json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String json = DbUtil.getInstance().getString("sys_cfg." + gsDevice);
            TreeJson.parse(gsRuntime.node("device"), json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            String json = DbUtil.getInstance().getString("sys_cfg." + gsState);
            TreeJson.parse(gsRuntime.node("state"), json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Command.setCtrlMode(cmdMode());
        gsLoad = 1;
    }

    /**
     * regUpdate, unregUpdate and sendUpdate forward to ControllerHelper. Within this class the
     * flags passed to sendUpdate are 0, UPDATE_TID and UPDATE_STATUS.
     */
    public static void regUpdate(ConfigController obj) {
        ControllerHelper.regUpdate(obj);
    }


    public static void unregUpdate(ConfigController obj) {
        ControllerHelper.unregUpdate(obj);
	}

	public static void sendUpdate(int flag, TreeNode vals) {
        ControllerHelper.sendUpdate(flag, vals);
	}

    /**
     * Flag values for sendUpdate. setBtOnline passes the literal 2, which equals UPDATE_STATUS.
     */
    public static final int UPDATE_TID = 1;
    public static final int UPDATE_STATUS = 2;

	/**
	 * Defaults are filled in only when config.sound is empty, as on first run or after clear, and
	 * only once an activity exists to supply the locale. Fixed values go to ctrlmode and the
	 * rates, while the flags are copied from the app config with "0" as the fallback.
	 */
	public static void init()
	{
		MyApplication app = MyApplication.getInstance();
        if (!app.gsRuntime.get("config.sound").isEmpty())
            return;
        
        if (ConfigActivity.topActivity() == null)
            return;
        
		Locale locale = ConfigActivity.topActivity().getResources().getConfiguration().locale;
		
		// A language code ending in "zh" selects "gaode" as the map type; every other language
		// selects "google".
		if (locale.getLanguage().endsWith("zh"))
		{
			setMapType("gaode");			
		}
		else 
			setMapType("google");

		app.gsRuntime.set("config.ctrlmode",  "0");				
		app.gsRuntime.set("config.btvirbate",  "1");				
		app.gsRuntime.set("config.btpkerate",  "100");				
		app.gsRuntime.set("config.bleshakerate",  "100");				
		
		app.gsRuntime.set("config.btble",  app.gsAppCfg.get("application.config.btble", "0"));				
		app.gsRuntime.set("config.btpke",  app.gsAppCfg.get("application.config.btpke", "0"));				
		app.gsRuntime.set("config.bleshake",  app.gsAppCfg.get("application.config.bleshake", "0"));				
                
		app.gsRuntime.set("config.sound",  app.gsAppCfg.get("application.config.sound", "0"));				
		app.gsRuntime.set("config.virbate",  app.gsAppCfg.get("application.config.virbate", "0"));				
		app.gsRuntime.set("config.pushnotify",  app.gsAppCfg.get("application.config.pushnotify", "0"));				
		app.gsRuntime.set("config.oprconfirm", app.gsAppCfg.get("application.config.oprconfirm", "0"));				
        app.gsRuntime.set("config.pushsound",  app.gsAppCfg.get("application.config.pushsound", "0"));
        app.gsRuntime.set("config.blebgforce",  app.gsAppCfg.get("application.config.blebgforce", "0"));
    }		
        
    /**
     * Writes the same defaults into the given tree unconditionally. Unlike the no-argument form,
     * it does not check config.sound, does not need an activity and leaves the map type untouched.
     */
    public static void init(TreeNode gsRuntime) {
        MyApplication app = MyApplication.getInstance();

        gsRuntime.set("config.ctrlmode", "0");
        gsRuntime.set("config.btvirbate", "1");
        gsRuntime.set("config.btpkerate", "100");
        gsRuntime.set("config.bleshakerate", "100");

        gsRuntime.set("config.btble", app.gsAppCfg.get("application.config.btble", "0"));
        gsRuntime.set("config.btpke", app.gsAppCfg.get("application.config.btpke", "0"));
        gsRuntime.set("config.bleshake", app.gsAppCfg.get("application.config.bleshake", "0"));

        gsRuntime.set("config.sound", app.gsAppCfg.get("application.config.sound", "0"));
        gsRuntime.set("config.virbate", app.gsAppCfg.get("application.config.virbate", "0"));
        gsRuntime.set("config.pushnotify", app.gsAppCfg.get("application.config.pushnotify", "0"));
        gsRuntime.set("config.oprconfirm", app.gsAppCfg.get("application.config.oprconfirm", "0"));
        gsRuntime.set("config.pushsound", app.gsAppCfg.get("application.config.pushsound", "0"));
        gsRuntime.set("config.blebgforce", app.gsAppCfg.get("application.config.blebgforce", "0"));

    }


    /**
     * Clears runtime and config in memory only. The stored JSON stays as it was until one of the
     * save methods runs.
     */
    public static void reset() {
        MyApplication app = MyApplication.getInstance();

        app.gsRuntime.node("runtime").clear();
        app.gsRuntime.node("config").clear();
    }


    /**
     * The raw offset excludes daylight saving. For example, a UTC+8 zone yields 28800000, which is
     * then cached, while zones at or west of UTC return 0 or a negative value and are looked up
     * again on every call.
     */
    public static int timezone() {
        if (gsTimeZone <= 0) {
            Calendar cc = Calendar.getInstance();
            TimeZone tz = cc.getTimeZone();
            gsTimeZone = tz.getRawOffset();
        }
    	
    	return gsTimeZone;
    }
	
	public static TreeNode runtime()
	{
		return MyApplication.gsRuntime().node("runtime");
	}

    public static TreeNode devices()
    {
        return MyApplication.gsRuntime().node("device");
    }

	public static TreeNode modules()
	{
        return modules(tid());
    }

  /**
   * When no device matches the tid, the "module" node of the swap tree is returned instead of
   * null.
   */
  public static TreeNode modules(String tid) {

	  TreeNode dev = getDevice(tid);

      if (dev == null) return MyApplication.gsSwap().node("module");
      return dev.node("module");

  }

	/**
	 * Unlike curdev, this ignores offline Bluetooth mode and always looks the device up by
	 * runtime.tid.
	 */
	public static TreeNode mapcurdev() 
	{
        String stid = tid();

        return getDevice(stid);
       
	}
	
	/**
	 * In offline Bluetooth mode the device comes from UtilsBt; otherwise it is the device-list
	 * entry whose tid equals runtime.tid. Either path can yield null.
	 */
	public static TreeNode curdev() 
	{
        TreeNode dev = null;

		if( btOffline() ) {

            dev = UtilsBt.curdev();
		}
		else {
			String stid = tid();

            dev = getDevice(stid);
		}
		
		return dev;
	}

	/**
	 * The MAC is stored on the current device node. save() then persists the "state" subtree, not
	 * the "device" subtree.
	 */
	public static void setMac(String mac) {

        TreeNode dev = curdev();
        if (dev == null) return;

        dev.set("btmac", mac);

        save();
    }

    public static String getMac() {

        TreeNode dev = curdev();
        if (dev == null) return "";

        return dev.get("btmac");
    }

	public static TreeNode role()
	{
		return MyApplication.gsRuntime().node("role");		
	}
	

	/**
	 * Scans every child of the device list and compares its "tid" field, not its key, with the
	 * argument. The first match is also marked with sys_dev "1". An empty tid, no match or a
	 * NullPointerException during the scan all result in null.
	 */
	public static TreeNode getDevice(String tid) {

		TreeNode dev = devices();		
		if( tid.isEmpty()) return null;

		try {

			if( dev != null )				
			for (String key : dev.enumerator(-1)) {
				TreeNode  node = dev.node(key);
                if(getTid(node).equals(tid) ) {
					
					node.set("sys_dev", "1");

					return node;
				}
			}
		} catch (NullPointerException ex) {
		}
		
		return null;		
	}

    /**
     * If runtime.tid names a device that is still in the list, that device is kept and runtime is
     * left unchanged. Otherwise the first enumerated device becomes current and its tid and name
     * are written to runtime. With an empty list, _curdev ends up null and runtime.tid is left as
     * it was.
     */
    public static void setDefaultTid() {

        String stid = tid();
        TreeNode dev = devices();
        _curdev = null;

        if( dev != null ) {
            Set<String> lst = dev.enumerator(-1);
            Iterator<String> it = lst.iterator();

            if( it.hasNext() ) {
                if( !stid.isEmpty() ) {
                    while( it.hasNext() ) {
                        _curdev = dev.node(it.next());
                        if( getTid(_curdev).equals(stid) )
                            break;
                        _curdev = null;
                    }

                    // selected device no longer present: fall back to the first one
                    if( _curdev == null ) {
                        // A fresh iterator is needed here because the search loop above has
                        // exhausted "it".
                        _curdev = dev.node(lst.iterator().next());
                        MyApplication.gsRuntime().set("runtime.tid", getTid(_curdev));
                        MyApplication.gsRuntime().set("runtime.tname", getTName(_curdev));
                    }
                }
                else {
                    _curdev = dev.node(it.next());
                    MyApplication.gsRuntime().set("runtime.tid", getTid(_curdev));
                    MyApplication.gsRuntime().set("runtime.tname", getTName(_curdev));
                }
            }
        }

        // These three steps run whether or not the selection changed: runtime is persisted, BLE is
        // re-initialised and listeners are notified with flag 0.
        saveRuntime();
        MyApplication.getInstance().reinitBle();
        sendUpdate(0, null);

    }

    /**
     * For each incoming row, the first module in the current device whose module_id matches
     * receives the row's expire_date. Its active_date is overwritten only when the row's value is
     * non-empty. Rows without a matching module are ignored, and all changes are persisted through
     * saveDevs.
     */
    public static void updateModules(TreeNode rows) {
        TreeNode dev, devs;

        devs = UtilsField.modules();
        dev = UtilsField.curdev();
        if( devs == null || rows == null ||dev == null)
            return;

        for( String rkey : rows.enumerator(-14) ) {

            TreeNode ritem = rows.node(rkey);
            String tid = ritem.get("module_id");

            Set<String> lst = devs.enumerator(-14);
            Iterator<String> it = lst.iterator();
            for( ; it.hasNext();  ) {

                String key = it.next();

                TreeNode item = devs.node(key);

                if( item.get("module_id").equals(tid) ) {

                    if( !ritem.get("active_date").isEmpty() )
                        item.set("active_date", ritem.get("active_date"));

                    item.set("expire_date", ritem.get("expire_date"));
                    break;
                }

            }
        }

        saveDevs();
    }

    /**
     * Same matching as updateModules, but against the device list by "tid", and only expire_date
     * is copied. Rows whose tid matches no device are skipped.
     */
    public static void updateExpire(TreeNode rows) {
        TreeNode devs = devices();

        if (devs == null || rows == null)
            return;

        for (String rkey : rows.enumerator(-14)) {

            TreeNode ritem = rows.node(rkey);
            String tid = ritem.get("tid");

            Set<String> lst = devs.enumerator(-14);
            Iterator<String> it = lst.iterator();
            for (; it.hasNext(); ) {

                String key = it.next();

                TreeNode item = devs.node(key);

                if (item.get("tid").equals(tid)) {
                    item.set("expire_date", ritem.get("expire_date"));
                    break;
                }
            }
        }

        saveDevs();
    }

    /**
     * Rebuilds the device list keyed by tid from copies of the rows, which stay readable. Entries
     * without a tid are dropped, and a later entry with the same tid is merged over an earlier one.
     * The argument must be non-null whenever the device node exists.
     */
    public static synchronized void updateDevs(TreeNode dev) {
		
		 TreeNode devs;
		 TreeNode item, ptr;
		 
		devs = devices();
		ptr = new TreeNode();
		tid();

		if( devs != null ) {
			devs.clear();

			Set<String> lst = dev.enumerator(-14);
			Iterator<String> it = lst.iterator();
			for( ; it.hasNext();  ) {

				String key = it.next();

				item = dev.node(key);

				if(!getTid(item).isEmpty() ) {

                    ptr = devs.node(getTid(item));
					ptr.copy(item);
				}
			}
		}
	}


    /**
     * Rebuilds the device list keyed by tid, like updateDevs, but marks each entry with sys_dev
     * "1". It also decodes the entry's "lloc" status right away, so status fields exist before any
     * caller reads them.
     */
    public static synchronized void updateDevList(TreeNode dev) {

        TreeNode devs;
        TreeNode ptr;
        TreeNode lloc;

        devs = devices();
        ptr = new TreeNode();
        tid();

        if( devs != null ) {
            devs.clear();


            Set<String> lst = dev.enumerator(-14);
            Iterator<String> it = lst.iterator();
            for( ; it.hasNext();  ) {

                String key = it.next();

                TreeNode  item = dev.node(key);

                if(!getTid(item).isEmpty() ) {

                    ptr = devs.node(getTid(item));
                    ptr.replace(item);

                    lloc = ptr.node("lloc");
                    ptr.set("sys_dev", "1");

                    TreeNode tmptm = ptr.node("lloc");
                    tmptm.replace(lloc);

                    // parseStatus looks the device back up through the tid stored inside lloc. If
                    // lloc carries no tid, or a tid not in the list, nothing is decoded.
                    parseStatus(tmptm);

                }
            }
        }

    }

	/**
	 * dev must be non-null, since its "tid" is read straight away. When the tid differs from the
	 * current one, Bluetooth is disconnected and the old device is marked offline. This happens
	 * before runtime.tid changes, so setBtOnline receives the old tid.
	 */
	public static void updateSelDev(TreeNode dev) {

		_curdev = dev;

        loadRuntime();

		if ( !dev.get("tid").equals(tid()) ) {

            LogManager.e("action", "bt updateSelDev");

            BluetoothControl.disconnect();


            setBtOnline(tid(), false);

            MyApplication.getInstance().reinitBle();
        }

		MyApplication.gsRuntime().set("runtime.tid", getTid(_curdev) );
		MyApplication.gsRuntime().set("runtime.tname", getTName(_curdev));

		saveRuntime();
        sendUpdate(UPDATE_TID, null);

		}

    /**
     * getDevice returns null for an unknown or empty tid, and that null is passed on to the
     * overload above.
     */
    public static void updateSelDev(String tid) {
        TreeNode dev = getDevice(tid);
        updateSelDev(dev);
    }

	/**
	 * In offline Bluetooth mode listeners receive the Bluetooth device unchanged. Otherwise the
	 * incoming fields are copied into the stored device's "lloc" node and that node is broadcast.
	 * An unknown tid produces no update.
	 */
	public static void updateDevStatus(TreeNode dev) {

        TreeNode old;
		String tid = getTid(dev);
		 
		old = getDevice(tid);

        if( btOffline() ) {
            sendUpdate(UPDATE_STATUS, UtilsBt.curdev());
        }
		else
		if( old != null && !tid.isEmpty() ) {

			TreeNode m = old.node("lloc");
            m.copy(dev);

            sendUpdate(UPDATE_STATUS, m);
		}
	}

	
	
	/**
	 * A configured height is taken in dp and converted to pixels. A value of 0 is ambiguous: an
	 * explicit "0" hides the tab bar by returning 0, while a missing or non-numeric entry falls
	 * back to the fragment_title_head dimension.
	 */
	public static float mainTabHeight(Context context)
	{
		int height = MyApplication.gsAppCfg().getInt("widget.root.tabbar.tabheight");
		if (height == 0)
		{
			if (MyApplication.gsAppCfg().get("widget.root.tabbar.tabheight").equals("0"))
				return 0;
			else
				return context.getResources().getDimension(R.dimen.fragment_title_head);
		}
		else			
			return DensityUtil.dip2px(context, height);
	}
	
	/**
	 * If the display state has not been derived yet, updateOnline computes it first. Then 1 maps
	 * to "green", 2 to "blue", and 0, 9 or any other value to "gray".
	 */
	public static String getVeclColor(TreeNode dev)
	{
		if ( dev.get("lloc.devst").isEmpty() )
			updateOnline(dev.node("lloc"));
		
		int st = dev.getInt("lloc.devst");
		
		switch (st) {
		case 0:
			return "gray";
		case 1:
			return "green";
		case 2:
			return "blue";
		default:
			return "gray";
		}
	}
	
	/**
	 * Decodes the "st" hex string, reading bytes 3, 2, 1 and 0 in that order, so it needs at least
	 * eight hex characters. A dtype shorter than five characters is replaced by "00000" so the
	 * two-character prefix checks cannot fail. Devices whose dtype starts with "TD" stop after
	 * updateOnline; all others continue into parseVstStatus, which may overwrite door, engine and
	 * lock fields.
	 */
	public static void parseStatus(TreeNode dev) {

        TreeNode info;
        char chr;

		String dtype;
        String st = dev.get("st");
        info = getDevice(dev.get("tid"));
        if( info == null )
            return;

        dtype = info.get("dtype");
        if( dtype.length() < 5 )
            dtype = "00000";

        if( !st.isEmpty() ) {

            char[] ptr = Hex.decodeHex(st.toCharArray());

			chr = ptr[3];
			// With a voltage threshold configured, the ACC bit counts as running only when the
			// voltage reaches it. For example, threshold 13.2 and a volt field of 125 (12.5 V)
			// give eng and acc "0". Without a threshold, the bit alone decides.
			if( (chr & UtilsField.ACC_BIT) >  0)
			{
                if(  !MyApplication.gsAppCfg().get("application.settings.device.eng.volt").isEmpty() ) {
					if ( UtilsField.getStVolt(dev) >= MyApplication.gsAppCfg().getFloat("application.settings.device.eng.volt") ) 
					{
						dev.set("eng", "1");
						dev.set("acc", "1");
					}
					else
					{
						dev.set("eng", "0");
						dev.set("acc", "0");
					}
				}
				else
				{
					dev.set("eng", "1");					
					dev.set("acc", "1");
				}
			}
			else
			{
				dev.set("eng", "0");					
				dev.set("acc", "0");
			}

			Log.i("lzhstatus", dev.get("tid") + "st:" + st);
            dev.set("brkst", (chr & UtilsField.BRK_BIT) >  0 ? "1" : "0");
            dev.set("airst", (chr & UtilsField.AIR_BIT) >  0 ? "1" : "0");
            dev.set("dorst", (chr & UtilsField.DOR_BIT) >  0 ? "1" : "0");
            // "CY" types report all four doors as "1" regardless of the bits. Window fields are
            // always reset to "0" below, because st carries no window data.
            if( dtype.substring(0, 2).equals("CY") ) {
                dev.set("dor_lf", "1");
                dev.set("dor_lb", "1");
                dev.set("dor_rf", "1");
                dev.set("dor_rb",  "1");
            }
            else {
                dev.set("dor_lf", (chr & UtilsField.TSL_DOR_LF) > 0 ? "1" : "0");
                dev.set("dor_lb", (chr & UtilsField.TSL_DOR_LB) >  0 ? "1" : "0");
                dev.set("dor_rf", (chr & UtilsField.TSL_DOR_RF) >  0 ? "1" : "0");
                dev.set("dor_rb",  (chr & UtilsField.TSL_DOR_RB) >  0 ? "1" : "0");
            }

            dev.set("wnd_lf", "0");
            dev.set("wnd_lb", "0");
            dev.set("wnd_rf", "0");
            dev.set("wnd_rb",  "0");
			
			chr = ptr[2];
			dev.set("pwrst", (chr & UtilsField.PWR_BIT) >  0 ? "1" : "0");
			dev.set("fulst", (chr & UtilsField.FUL_BIT) > 0 ? "1" : "0");
			dev.set("sosst", (chr & UtilsField.SOS_BIT) >  0 ? "1" : "0");
			dev.set("gaost", (chr & UtilsField.GAO_BIT) > 0 ? "1" : "0");
			dev.set("gacst", (chr & UtilsField.GAC_BIT) >  0 ? "1" : "0");
			dev.set("ospst", (chr & UtilsField.OSP_BIT) >  0 ? "1" : "0");
			
			chr = ptr[1];
			
			dev.set("flsst", (chr & UtilsField.FLS_BIT) > 0 ? "1" : "0");		
			dev.set("ramst", (chr & UtilsField.RAM_BIT) >  0 ? "1" : "0");
			dev.set("dblgst", (chr & UtilsField.DBL_BIT) > 0 ? "1" : "0");
			dev.set("towst", (chr & UtilsField.TOW_BIT) >  0 ? "1" : "0");
			
			// Each level starts at 1, adds 2 when the first bit is set and adds 1 when the second
			// is set, giving 1 to 4. Both bits set gives 4; only the second gives 2.
			int gpsst = 1; 
			if( (chr & UtilsField.GP1_BIT) > 0 )
				gpsst += 2;
			if( (chr & UtilsField.GP2_BIT) > 0 )
				gpsst += 1;

            dev.set("gpsst", gpsst + "");

            int gsmst = 1; 
			if( (chr & UtilsField.GS1_BIT) > 0 )
				gsmst += 2;
			if( (chr & UtilsField.GS2_BIT) > 0 )
				gsmst += 1;
		

			dev.set("gsmst", gsmst  + "");
			
			chr = ptr[0];
            dev.set("trunk", (chr & UtilsField.TRK_BIT) > 0 ? "1" : "0");
            dev.set("hlight", (chr & UtilsField.LIG_BIT) >  0 ? "1" : "0");

            dev.set("dbrst", (chr & UtilsField.DBR_BIT) >  0 ? "1" : "0");
            dev.set("hand_brake", (chr & UtilsField.BRK_HAN) > 0 ? "1" : "0");

            // The high nibble of byte 0 is stored as "anti". Only the value 2, as in 0x2?, sets
            // lockst and vcl_ant to "1".
            dev.set("anti", ((chr >> 4) & 0x0F) + "");

			switch ((chr >> 4) & 0x0F ) {
			case 2:			
                dev.set("lockst", "1");
                dev.set("vcl_ant", "1");
				break;
			default:				
                dev.set("lockst", "0");
                dev.set("vcl_ant", "0");
				break;
			}
			
			if( dtype.substring(0, 2).equals("TD") ) {
				updateOnline(dev);
				return;
			}

        }


        parseVstStatus(dev);
	}
	
	/**
	 * Refreshes the formatted voltage and temperature, then the gsm and gps online flags, and from
	 * these derives devst. The values are 2 for online with engine on, 1 for online with engine
	 * off, 9 when neither timestamp is positive, and 0 for offline with an age text.
	 * getStGsmOnline returns early on an existing gsmol of "1" or "0", so its timestamp check only
	 * applies when gsmol holds neither.
	 */
	public static void updateOnline(TreeNode dev)
	{
        dev.set("fmvolt", getStVoltStr(dev));
        dev.set("fmtmp", getStTempStr(dev));

		if( UtilsField.getStGsmOnline(dev) > 0 ) {
            dev.set("gsmol", "1");
		}
		else {
            dev.set("gsmol", "0");
		}

		if( UtilsField.getStGpsOnline(dev) > 0 ) {
            dev.set("gpsol", "1");
		}
		else {
            dev.set("gpsol", "0");			
		}

        if ( dev.get("gsmol").equals("1") && ( dev.getLong("sdt") > 0 || dev.getLong("tdt") > 0 ) ) {
			
			if( dev.get("eng").equals("1") ) {
                dev.set("devst", "2");
                // devst_info is replaced only when speed is positive. At zero speed the previous
                // text is kept.
                if( dev.getInt("speed") > 0 )				
                    dev.set("devst_info", dev.get("speed") + Lang.get("lang.unit.hkm"));
			}
			else {
                dev.set("devst", "1");
                dev.set("devst_info", "");
			}
		}
        else if (dev.getLong("sdt") <= 0 && dev.getLong("tdt") <= 0) {
            dev.set("devst", "9");
            dev.set("devst_info", "");
        }
		else {
            dev.set("devst", "0");

			// The age is counted from sdt, or from tdt when sdt is not positive, in seconds. For
			// example, 5400 s gives 5400/60/60 = 1 with the hour unit, and 200000 s gives 2 with
			// the day unit.
			long sdt = dev.getLong("sdt");
			if (sdt <= 0)
                sdt = dev.getLong("tdt");

            sdt = System.currentTimeMillis() / 1000 - sdt;
			if ( sdt < 3600 ) 
				dev.set("devst_info", sdt / 60 + Lang.get("lang.unit.minute"));
			else		
				if ( sdt < (24 * 3600) ) 
				{
                    dev.set("devst_info", sdt / 60 / 60 + Lang.get("lang.unit.houe"));
				}
				else
                    dev.set("devst_info", sdt / 60 / 60 / 24 + Lang.get("lang.unit.day"));
			// only this branch gives an age, e.g. "25分钟前"
			dev.set("devst_info", dev.get("devst_info") + Lang.get("lang.dev.ago"));
		}

		// setBTSt ignores its argument and writes btol to the current device.
		UtilsField.setBTSt(dev);

        // Called only for its side effect of setting voltst and voltlow on dev.
        UtilsField.getStVolt(dev);
    }
	
	/**
	 * Needs a vst of at least 16 hex characters, that is eight bytes, of which bytes 0 to 5 are
	 * read. Device info comes from UtilsBt in offline mode, and "CY" types are handed to
	 * parseVstStatusCy. Shorter or empty strings skip decoding but still refresh the online state.
	 */
	public static void parseVstStatus(TreeNode dev) {

		String st;
        String dtype;
        TreeNode info;
        char chr;

        int alert = 0;
        st = dev.get("vst");
        dev.get("tpms_num");

		if( !st.isEmpty() && st.length() >= 16 ) {

            if( btOffline() )
                info = UtilsBt.curdev();
            else
                info = getDevice(dev.get("tid"));

            if( info == null )
                return;

            dtype = info.get("dtype");
            if (dtype.length() < 5)
                dtype = "00000";

            if( dtype.substring(0, 2).equals("CY") ) {
                parseVstStatusCy( dev );
            }
            else {
                // TPMS data is 12 bytes in three-byte groups for the rb, lb, rf and lf wheels,
                // holding pressure/10, voltage/10 and temperature. A byte of 255 leaves that field
                // unchanged. Since char divided by int is integer division, 35 becomes "3".
                if (dev.getInt("tpms_num") == 4 && dev.get("tpms_fld").length() == 24) {
                    String tpms = dev.get("tpms_fld");
                    char[] tp = Hex.decodeHex(tpms.toCharArray());

                    if (tp[0] != 255) {
                        dev.set("tpms_rb_p", (tp[0] / 10 + ""));
                    }
                    if (tp[1] != 255) {
                        dev.set("tpms_rb_v", (tp[1] / 10 + ""));
                    }
                    if (tp[2] != 255) {
                        dev.set("tpms_rb_t", (tp[2] / 1 + ""));
                    }

                    if (tp[3] != 255) {
                        dev.set("tpms_lb_p", (tp[3] / 10 + ""));
                    }
                    if (tp[4] != 255) {
                        dev.set("tpms_lb_v", (tp[4] / 10 + ""));
                    }
                    if (tp[5] != 255) {
                        dev.set("tpms_lb_t", (tp[5] / 1 + ""));
                    }

                    if (tp[6] != 255) {
                        dev.set("tpms_rf_p", (tp[6] / 10 + ""));
                    }
                    if (tp[7] != 255) {
                        dev.set("tpms_rf_v", (tp[7] / 10 + ""));
                    }
                    if (tp[8] != 255) {
                        dev.set("tpms_rf_t", (tp[8] / 1 + ""));
                    }

                    if (tp[9] != 255) {
                        dev.set("tpms_lf_p", (tp[9] / 10 + ""));
                    }
                    if (tp[10] != 255) {
                        dev.set("tpms_lf_v", (tp[10] / 10 + ""));
                    }
                    if (tp[11] != 255) {
                        dev.set("tpms_lf_t", (tp[11] / 1 + ""));
                    }
                }

                char[] ptr = Hex.decodeHex(st.toCharArray());


                chr = ptr[0];
                dev.set("dor_lf", (chr & UtilsField.TST_DOR_LF) > 0 ? "1" : "0");
                dev.set("dor_lb", (chr & UtilsField.TST_DOR_LB) > 0 ? "1" : "0");
                dev.set("dor_rf", (chr & UtilsField.TST_DOR_RF) > 0 ? "1" : "0");
                dev.set("dor_rb", (chr & UtilsField.TST_DOR_RB) > 0 ? "1" : "0");
                dev.set("trunk", (chr & UtilsField.TST_DOR_TRK) > 0 ? "1" : "0");
                dev.set("dor_frn", (chr & UtilsField.TST_DOR_FRN) > 0 ? "1" : "0");
                dev.set("lig_big", (chr & UtilsField.TST_LIG_BIG) > 0 ? "1" : "0");
                dev.set("lig_sml", (chr & UtilsField.TST_LIG_SML) > 0 ? "1" : "0");
                // dorst is "1" if any door bit in the low nibble is set. For example, 0x14 sets
                // the trunk and dor_rf, so dorst becomes "1".
                if( (chr & 0x0F) > 0 )
                    dev.set("dorst", "1");
                else
                    dev.set("dorst", "0");

                chr = ptr[1];
                dev.set("wnd_lf", (chr & UtilsField.TST_WND_LF) > 0 ? "1" : "0");
                dev.set("wnd_lb", (chr & UtilsField.TST_WND_LB) > 0 ? "1" : "0");
                dev.set("wnd_rf", (chr & UtilsField.TST_WND_RF) > 0 ? "1" : "0");
                dev.set("wnd_rb", (chr & UtilsField.TST_WND_RB) > 0 ? "1" : "0");
                dev.set("wnd_top", (chr & UtilsField.TST_WND_TOP) > 0 ? "1" : "0");
                dev.set("lig_trl", (chr & UtilsField.TST_LIG_TRL) > 0 ? "1" : "0");
                dev.set("lig_trr", (chr & UtilsField.TST_LIG_TRR) > 0 ? "1" : "0");

                chr = ptr[2];
                dev.set("brk_han", (chr & UtilsField.TST_BRK_HAN) > 0 ? "1" : "0");
                dev.set("brk_fot", (chr & UtilsField.TST_BRK_FOT) > 0 ? "1" : "0");
                dev.set("vcl_air", (chr & UtilsField.TST_VCL_AIR) > 0 ? "1" : "0");
                if( (chr & UtilsField.TST_VCL_ACC) > 0 )
                    dev.set("acc", "1");
                else
                    dev.set("acc", "0");

                dev.set("eng", (chr & UtilsField.TST_VCL_ENG) > 0 ? "1" : "0");
                dev.set("lockst", (chr & UtilsField.TST_VCL_LOK) > 0 ? "1" : "0");
                dev.set("vcl_rep", (chr & UtilsField.TST_VCL_REP) > 0 ? "1" : "0");
                dev.set("vcl_ant", (chr & UtilsField.TST_VCL_ANT) > 0 ? "1" : "0");
                // An anti-theft state forces lockst to "1" even when the lock bit is clear.
                if (dev.get("vcl_ant").equals("1"))
                    dev.set("lockst", "1");

                Log.i("lzhvst", dev.get("tid") + " st:" + st + " eng : " + (((chr & UtilsField.TST_VCL_ENG) > 0) ? "1" : "0"));

                chr = ptr[3];
                dev.set("gps_opn", (chr & UtilsField.TST_GPS_OPN) > 0 ? "1" : "0");
                dev.set("gps_cls", (chr & UtilsField.TST_GPS_CLS) > 0 ? "1" : "0");

                // The GPS bits are exclusive: SIG1 wins through else-if, giving gpsst 1 to 3. The
                // GSM bits below add up instead, giving gsmst 1 to 4.
                int st1 = 0;
                if ((chr & UtilsField.TST_GPS_SIG1) > 0)
                    st1 += 2;
                else if ((chr & UtilsField.TST_GPS_SIG2) > 0)
                    st1++;

                dev.set("gpsst", (st1 + 1) + "");

                st1 = 0;
                if ((chr & UtilsField.TST_GSM_SIG1) > 0)
                    st1 += 2;
                if ((chr & UtilsField.TST_GSM_SIG2) > 0)
                    st1++;

                dev.set("gsmst", (st1 + 1) + "");

                chr = ptr[4];
                dev.set("alm_spd", (chr & UtilsField.TST_ALM_SPD) > 0 ? "1" : "0");
                dev.set("alm_fen", (chr & UtilsField.TST_ALM_FEN) > 0 ? "1" : "0");
                dev.set("alm_vib", (chr & UtilsField.TST_ALM_VIB) > 0 ? "1" : "0");
                dev.set("alm_dor", (chr & UtilsField.TST_ALM_DOR) > 0 ? "1" : "0");
                dev.set("alm_acc", (chr & UtilsField.TST_ALM_ACC) > 0 ? "1" : "0");
                dev.set("alm_belt_m", (chr & UtilsField.TST_ALM_BELT_M) > 0 ? "1" : "0");
                // The secondary seat belt alarm is the 0x40 bit of this byte.
                dev.set("alm_belt_s", (chr & UtilsField.TST_ALM_BELT_S) > 0 ? "1" : "0");
                // Any nonzero bit in byte 4 or byte 5 sets alert, including bits without a named
                // mask.
                if ((chr & 0xFF) > 0)
                    alert = 1;

                chr = ptr[5];
                dev.set("alm_sos", (chr & UtilsField.TST_ALM_SOS) > 0 ? "1" : "0");
                dev.set("alm_dfg", (chr & UtilsField.TST_ALM_DFG) > 0 ? "1" : "0");
                dev.set("alm_tow", (chr & UtilsField.TST_ALM_TOW) > 0 ? "1" : "0");
                dev.set("alm_bat", (chr & UtilsField.TST_ALM_BAT) > 0 ? "1" : "0");
                dev.set("alm_ful_off", (chr & UtilsField.TST_ALM_FUL_OFF) > 0 ? "1" : "0");
                dev.set("alm_sim", (chr & UtilsField.TST_ALM_SIM) > 0 ? "1" : "0");
                if ((chr & 0xFF) > 0)
                    alert = 1;
                // Alert state is stored on the device info node, not on dev. When no alarm is
                // present, both has_alert and info_alert are reset to "0".
                if (info.get("info_alert").isEmpty())
                    info.set("info_alert", "0");
                if (alert == 0) {
                    info.set("has_alert", "0");
                    info.set("info_alert", "0");
                } else {
                    info.set("has_alert", "1");
                }

                // Tips are shown only while an activity is on top. The repair tip ignores the
                // alert_top_notify setting, while each alarm tip also needs its own runtime
                // switch, which defaults to "1".
                if (ConfigActivity.topActivity() != null) {
                    if (dev.get("vcl_rep").equals("1"))
                        ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.repair"), null, 3000);

                    if ( !MyApplication.gsAppCfg().get("application.config.alert_top_notify").equals("0") ) {
                        if (dev.get("alm_vib").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301601", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301601"), null, 3000);

                        // One specific distribution name selects a different pair of alert codes
                        // to gate the speed and fence tips.
                        if (Distribute.getDistribute().equals("cardot")) {
                            if (dev.get("alm_spd").equals("1"))
                                if (MyApplication.gsRuntime().get("config.alert.301511", "1").equals("1"))
                                    ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301511"), null, 3000);

                            if (dev.get("alm_fen").equals("1"))
                                if (MyApplication.gsRuntime().get("config.alert.301512", "1").equals("1"))
                                    ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301512"), null, 3000);
                        } else {
                            if (dev.get("alm_spd").equals("1"))
                                if (MyApplication.gsRuntime().get("config.alert.301506", "1").equals("1"))
                                    ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301506"), null, 3000);

                            if (dev.get("alm_fen").equals("1"))
                                if (MyApplication.gsRuntime().get("config.alert.301505", "1").equals("1"))
                                    ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301505"), null, 3000);
                        }


                        if (dev.get("alm_dor").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301602", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301602"), null, 3000);

                        if (dev.get("alm_acc").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301603", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301603"), null, 3000);

                        if (dev.get("alm_belt_m").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301509", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301509"), null, 3000);

                        // The secondary belt alarm shares its switch and message with the main
                        // belt alarm.
                        if (dev.get("alm_belt_s").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301509", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301509"), null, 3000);

                        if (dev.get("alm_sos").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301604", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301604"), null, 3000);

                        if (dev.get("alm_dfg").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301505", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301505"), null, 3000);

                        if (dev.get("alm_tow").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301605", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301605"), null, 3000);

                        if (dev.get("alm_bat").equals("1"))
                            if (MyApplication.gsRuntime().get("config.alert.301606", "1").equals("1"))
                                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.301606"), null, 3000);
                    }

                }


                // Running or idle time is the seconds since rdt or idt, printed as two fields:
                // seconds/60 and seconds%60. For example, 754 s prints "12:34", while 6000 s
                // prints "100:00" because the first field is not capped.
                long t = System.currentTimeMillis() / 1000;

                if (dev.get("gsmol").equals("1")) {
                    if (dev.get("eng").equals("1")) {
                        if (dev.getInt("rdt") > 0) {
                            int rtime = (int) (t - dev.getInt("rdt"));

                            String tmp = String.format("%02d:%02d", rtime / 60, rtime % 60);
                            dev.set("runtime", tmp);
                        } else
                            dev.set("runtime", "00:00");

                        dev.set("idletime", "00:00");
                    } else {


                        if (dev.getInt("idt") > 0) {
                            int rtime = (int) (t - dev.getInt("idt"));

                            String tmp = String.format("%02d:%02d", rtime / 60, rtime % 60);
                            dev.set("idletime", tmp);
                        } else
                            dev.set("idletime", "00:00");

                        dev.set("runtime", "00:00");
                    }
                } else {

                    dev.set("idletime", "00:00");
                    dev.set("runtime", "00:00");
                }

                updateOnline(dev);

            }

        }
        else
            updateOnline(dev);
	}

    /**
     * Uses the same byte layout as parseVstStatus, with left and right swapped for front-back door
     * and window pairs. There is no TPMS decoding, alert aggregation, alarm tip other than repair,
     * vcl_ant field or running/idle time.
     */
    public static void parseVstStatusCy(TreeNode dev) {
        String st;
        char chr;

        st = dev.get("vst");
        dev.get("tpms_num");


        if (st.isEmpty() || st.length() < 16)
            return;

        char[] ptr = Hex.decodeHex(st.toCharArray());

        // A vst of sixteen '0' characters returns before any field changes and without calling
        // updateOnline, so the previous values stay.
        if (st.equals("0000000000000000")) 	return;

        chr = ptr[0];
        // The masks are mirrored: the LF mask feeds dor_rb and the RB mask feeds dor_lf. The
        // window assignments below follow the same pattern.
        dev.set("dor_rb", (chr & UtilsField.TST_DOR_LF) > 0 ? "1" : "0");
        dev.set("dor_lb", (chr & UtilsField.TST_DOR_LB) > 0 ? "1" : "0");
        dev.set("dor_rf", (chr & UtilsField.TST_DOR_RF) > 0 ? "1" : "0");
        dev.set("dor_lf", (chr & UtilsField.TST_DOR_RB) > 0 ? "1" : "0");
        dev.set("trunk", (chr & UtilsField.TST_DOR_TRK) > 0 ? "1" : "0");
        dev.set("dor_frn", (chr & UtilsField.TST_DOR_FRN) > 0 ? "1" : "0");
        dev.set("lig_big", (chr & UtilsField.TST_LIG_BIG) > 0 ? "1" : "0");
        dev.set("lig_sml", (chr & UtilsField.TST_LIG_SML) > 0 ? "1" : "0");
        if ((chr & 0x0F) > 0) dev.set("dorst", "1");
        else dev.set("dorst", "0");

        chr = ptr[1];
        dev.set("wnd_rb", (chr & UtilsField.TST_WND_LF) > 0 ? "1" : "0");
        dev.set("wnd_lb", (chr & UtilsField.TST_WND_LB) > 0 ? "1" : "0");
        dev.set("wnd_rf", (chr & UtilsField.TST_WND_RF) > 0 ? "1" : "0");
        dev.set("wnd_lf", (chr & UtilsField.TST_WND_RB) > 0 ? "1" : "0");
        dev.set("wnd_top", (chr & UtilsField.TST_WND_TOP) > 0 ? "1" : "0");
        dev.set("lig_trl", (chr & UtilsField.TST_LIG_TRL) > 0 ? "1" : "0");
        dev.set("lig_trr", (chr & UtilsField.TST_LIG_TRR) > 0 ? "1" : "0");

        chr = ptr[2];
        dev.set("brk_han", (chr & UtilsField.TST_BRK_HAN) > 0 ? "1" : "0");
        dev.set("brk_fot", (chr & UtilsField.TST_BRK_FOT) > 0 ? "1" : "0");
        dev.set("vcl_air", (chr & UtilsField.TST_VCL_AIR) > 0 ? "1" : "0");
        dev.set("acc", (chr & UtilsField.TST_VCL_ACC) > 0 ? "1" : "0");

        dev.set("eng", (chr & UtilsField.TST_VCL_ENG) > 0 ? "1" : "0");
        dev.set("lockst", (chr & UtilsField.TST_VCL_LOK) > 0 ? "0" : "1"); // 这个类型的锁与普通的锁的意义相反
        dev.set("vcl_rep", (chr & UtilsField.TST_VCL_REP) > 0 ? "1" : "0");

        Log.i("lzhvst", dev.get("tid") + st + "eng : " + (((chr & UtilsField.TST_VCL_ENG) > 0) ? "1" : "0"));

        chr = ptr[3];
        dev.set("gps_opn", (chr & UtilsField.TST_GPS_OPN) > 0 ? "1" : "0");
        dev.set("gps_cls", (chr & UtilsField.TST_GPS_CLS) > 0 ? "1" : "0");

        int st1 = 0;
        if ((chr & UtilsField.TST_GPS_SIG1) > 0) st1 += 2;
        else if ((chr & UtilsField.TST_GPS_SIG2) > 0) st1++;

        dev.set("gpsst", (st1 + 1) + "");

        st1 = 0;
        if ((chr & UtilsField.TST_GSM_SIG1) > 0) st1 += 2;
        if ((chr & UtilsField.TST_GSM_SIG2) > 0) st1++;
        dev.set("gsmst", (st1 + 1) + "");

        chr = ptr[4];
        dev.set("alm_spd", (chr & UtilsField.TST_ALM_SPD) > 0 ? "1" : "0");
        dev.set("alm_fen", (chr & UtilsField.TST_ALM_FEN) > 0 ? "1" : "0");
        dev.set("alm_vib", (chr & UtilsField.TST_ALM_VIB) > 0 ? "1" : "0");
        dev.set("alm_dor", (chr & UtilsField.TST_ALM_DOR) > 0 ? "1" : "0");
        dev.set("alm_acc", (chr & UtilsField.TST_ALM_ACC) > 0 ? "1" : "0");
        dev.set("alm_belt_m", (chr & UtilsField.TST_ALM_BELT_M) > 0 ? "1" : "0");
        dev.set("alm_belt_s", (chr & UtilsField.TST_ALM_BELT_S) > 0 ? "1" : "0");

        chr = ptr[5];
        dev.set("alm_sos", (chr & UtilsField.TST_ALM_SOS) > 0 ? "1" : "0");
        dev.set("alm_dfg", (chr & UtilsField.TST_ALM_DFG) > 0 ? "1" : "0");
        dev.set("alm_tow", (chr & UtilsField.TST_ALM_TOW) > 0 ? "1" : "0");
        dev.set("alm_bat", (chr & UtilsField.TST_ALM_BAT) > 0 ? "1" : "0");
        dev.set("alm_ful_off", (chr & UtilsField.TST_ALM_FUL_OFF) > 0 ? "1" : "0");
        dev.set("alm_sim", (chr & UtilsField.TST_ALM_SIM) > 0 ? "1" : "0");

        if (ConfigActivity.topActivity() != null) {
            if (dev.get("vcl_rep").equals("1"))
                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.repair"), null, 3000);
        }

        updateOnline(dev);
    }

    /**
     * Refreshes Bluetooth status on the current device and notifies listeners with flag 0. A null
     * current device makes it do nothing.
     */
    public static void updateBtSt() {
        TreeNode dev = curdev();
        if( dev == null ) return;

        dev.node("lloc");

        setBTSt(dev);
        sendUpdate(0, null);
    }

    /**
     * btol is "1" when connected with BLESend valid, "2" when connected but not valid, and "0"
     * when disconnected.
     */
    public static void setBTSt(TreeNode dev)
    {
        TreeNode node = curdev();
        if( node == null ) return;

        if( BluetoothControl.isConnected() ) {

            if( BLESend.isValid() )
                node.set("btol", "1");
            else
                node.set("btol", "2");
        }
        else
            node.set("btol", "0");
    }
	
	public static int virbate()
	{
		return MyApplication.gsRuntime().getInt("config.virbate");
	}

    public static int pushNoify() {
        return MyApplication.gsRuntime().getInt("config.pushnotify");
    }

    public static int pushSound() {
        return MyApplication.gsRuntime().getInt("config.pushsound");
    }
    public static int oprConfirm() {
        return MyApplication.gsRuntime().getInt("config.oprconfirm");
    }

    public static int alert() {
        return MyApplication.gsRuntime().getInt("config.alert");
    }
    
	/**
	 * An empty value triggers MyApplication.reloadConfig and the reloaded value is read as an
	 * integer. A stored value counts only when it is exactly "1".
	 */
	public static int sound()
	{
        String flg = MyApplication.gsRuntime().get("config.sound");
        if( flg.isEmpty() ) {

            MyApplication.reloadConfig();
            return MyApplication.gsRuntime().getInt("config.sound");
                    
        } else {
            return flg.equals("1") ? 1 : 0;
        }
	}

	/**
	 * The flag getters from here down to btConnVirbate follow sound's lazy reload. After a reload,
	 * any positive integer means true.
	 */
	public static boolean btpke() {

        String flg = MyApplication.gsRuntime().get("config.btpke");

        if( flg.isEmpty() ) {
            MyApplication.reloadConfig();

            int flag = MyApplication.gsRuntime().getInt("config.btpke");
            return flag > 0;

        }

        return flg.equals("1");
    }


    public static boolean btShake() {

        String flg = MyApplication.gsRuntime().get("config.bleshake");

        if( flg.isEmpty() ) {
            MyApplication.reloadConfig();

            int flag = MyApplication.gsRuntime().getInt("config.bleshake");
            return flag > 0;

        }

        return flg.equals("1");
    }

    /**
     * Offline Bluetooth mode forces BLE on, whatever the stored flag says.
     */
    public static boolean bleEnable() {

        String flg = MyApplication.gsRuntime().get("config.btble");

        if( flg.isEmpty() ) {
            MyApplication.reloadConfig();

            int flag = MyApplication.gsRuntime().getInt("config.btble");
            if( flag > 0  || btOffline() )
                return true;

            return false;

        }

        if( flg.equals("1") )
            return true;

        if( btOffline() )
            return true;

        return false;
    }

	public static boolean bleBgForce() {

        String flg = MyApplication.gsRuntime().get("config.blebgforce");

        if( flg.isEmpty() ) {
            MyApplication.reloadConfig();

            int flag = MyApplication.gsRuntime().getInt("config.blebgforce");
            return flag > 0;

        }

        return flg.equals("1");
	}

    /**
     * isBlePke and isShake are also true in offline Bluetooth mode, in addition to their stored
     * flag.
     */
    public static boolean isBlePke() {

        if( btpke() || btOffline() )
            return true;

       return false;
    }

    public static boolean isShake() {

        if( btShake() || btOffline() )
            return true;

        return false;
    }

    public static boolean btConnVirbate() {

        String flg = MyApplication.gsRuntime().get("config.btvirbate");

        if( flg.isEmpty() ) {
            MyApplication.reloadConfig();

            int flag = MyApplication.gsRuntime().getInt("config.btvirbate");
            return flag > 0;

        }

        return flg.equals("1");
	}

    
    /**
     * At least six hex characters (three bytes) set the sound, confirm, map and Bluetooth flags,
     * and ten (five bytes) also set the two rates, where 0 means 100. For example, "0301096414"
     * gives sound and virbate "1", map "gaode", btble and bleshake "1", pke rate 100 and shake
     * rate 20. Exceptions are swallowed, so bad input can leave fields partly updated.
     */
    public static void setAppSetting(String role)
    {
    	if (role.isEmpty())
    		return;
    	
    	try {
			
	    	TreeNode  gsRuntime = MyApplication.gsRuntime();
	
	    	char[] chr = Hex.hex2char(role);
	    	
	    	if (role.length() >= 6) {
	    		
	    		gsRuntime.set("config.sound",(chr[0] & UtilsField.EM_SET_VIRB) > 0 ? "1" : "0");
	    		gsRuntime.set("config.virbate",((chr[0] & UtilsField.EM_SET_SOUND) > 0 ? "1" : "0"));
	    		gsRuntime.set("config.oprconfirm",((chr[0] & UtilsField.EM_SET_CONFIRM) > 0 ? "1" : "0"));
	    		
	    		if (chr[1] == UtilsField.EM_SET_MAP_BAIDU)
	    			gsRuntime.set("config.maptype","baidu");
	    		else if (chr[1] == UtilsField.EM_SET_MAP_GOOGLE)
	    			gsRuntime.set("config.maptype","google");
	    		else if (chr[1] == UtilsField.EM_SET_MAP_GAODE)
	    			gsRuntime.set("config.maptype","gaode");
	    		else
	    			gsRuntime.set("config.maptype",getMapType());
	    		
	    		gsRuntime.set("config.btble", ((chr[2] & UtilsField.EM_SET_BT_BLE) > 0 ? "1" : "0"));
                gsRuntime.set("config.btpke", ((chr[2] & UtilsField.EM_SET_BT_PKE) > 0 ? "1" : "0"));
                gsRuntime.set("config.blelock", ((chr[2] & UtilsField.EM_SET_BT_PKE_LOCK) > 0 ? "1" : "0"));
                gsRuntime.set("config.bleshake", ((chr[2] & UtilsField.EM_SET_BT_SHAKE) > 0 ? "1" : "0"));
                gsRuntime.set("config.btvirbate", ((chr[2] & UtilsField.EM_SET_BT_VIRB) > 0 ? "1" : "0"));
                gsRuntime.set("config.blebgforce", ((chr[2] & EM_SET_BT_BGFORCE) > 0 ? "1" : "0"));
	    	}
	    	
            if (role.length() >= 10) {


                if( chr[3] != 0 )
                    gsRuntime.set("config.btpkerate", (((int)chr[3]) + "") );
                else
                    gsRuntime.set("config.btpkerate", "100");

                if( chr[4] != 0 )
                    gsRuntime.set("config.bleshakerate", (((int)chr[4]) + ""));
                else
                    gsRuntime.set("config.bleshakerate", "100");


            }
            else {
                gsRuntime.set("config.btpkerate", "100");
                gsRuntime.set("config.bleshakerate", "100");
            }

    	} catch (Exception e) {
		}

    }
        
    /**
     * Packs the same fields back into five bytes, which encode as ten hex characters. An
     * unrecognised map type leaves byte 1 at 0, and each rate is cast to byte, so 300 wraps to 44.
     */
    public static String getAppSetting()
    {    	
	    byte[] tmp = new byte[5];
    	TreeNode  gsRuntime = MyApplication.gsRuntime();

    	tmp[0] |= (gsRuntime.get("config.sound").equals("1") ? EM_SET_VIRB : 0);
		tmp[0] |= (gsRuntime.get("config.virbate").equals("1") ? EM_SET_SOUND : 0);
		tmp[0] |= (gsRuntime.get("config.oprconfirm").equals("1") ? EM_SET_CONFIRM: 0);
		    		
		if (gsRuntime.get("config.maptype").equals("baidu"))
	    		tmp[1] = EM_SET_MAP_BAIDU;
		else  if (gsRuntime.get("config.maptype").equals("google"))
				    tmp[1] = EM_SET_MAP_GOOGLE;
		      else	if (gsRuntime.get("config.maptype").equals("gaode"))
		    		  		tmp[1] = EM_SET_MAP_GAODE;

        tmp[2] |= (gsRuntime.get("config.btble").equals("1") ? EM_SET_BT_BLE :0) ;
        tmp[2] |= (gsRuntime.get("config.btpke").equals("1") ? EM_SET_BT_PKE:0);
        tmp[2] |= (gsRuntime.get("config.blelock").equals("1") ? EM_SET_BT_PKE_LOCK : 0);
        tmp[2] |= (gsRuntime.get("config.bleshake").equals("1") ? EM_SET_BT_SHAKE : 0);
        tmp[2] |= (gsRuntime.get("config.btvirbate").equals("1") ? EM_SET_BT_VIRB : 0);
        tmp[2] |= (gsRuntime.get("config.blebgforce").equals("1") ? EM_SET_BT_BGFORCE : 0);


        tmp[3] = (byte)gsRuntime.getInt("config.btpkerate");
        tmp[4] = (byte)gsRuntime.getInt("config.bleshakerate");

        return Hex.encodeHexStr(tmp);
    }
    
    void setSysWidget(int flag)
    {
    	if (flag > 0)
    	{
    		MyApplication.gsRuntime().set("config.syswidget","1");
    	}
    	else
    	{
    		MyApplication.gsRuntime().set("config.syswidget","0");
    	}
    }
    
    public static int getSysWidget()
    {
    	return MyApplication.gsRuntime().getInt("config.syswidget");    	
    }
    

    public static void setMapType(String type)
    {
    	MyApplication.gsRuntime().set("config.maptype", type);    	
    }
    
    /**
     * The lookup order is runtime, then app config, then language. Only the language fallback
     * ("cn" gives "gaode", others "google") writes its choice back to runtime.
     */
    public static String getMapType()
    {
    	String type = MyApplication.gsRuntime().get("config.maptype");
    	
    	if (type.isEmpty())
    		type = MyApplication.gsAppCfg().get("application.config.maptype");
    	
    	if (type.isEmpty()) 
    	{
    		if (Lang.get("lang.language.code").equals("cn"))
    			type = "gaode";
    		else
    			type = "google";
    		
    		setMapType(type);
    	}    	
    	
    	return type;
    }


    public static int cmdMode() {
         return MyApplication.getInstance().gsRuntime.getInt("config.ctrlmode");
    }

    /**
     * The mode is stored under config, yet save() persists only the state subtree. In this class,
     * Command picks the mode up only in load.
     */
    public static void setCtrlMode(int mode) {
        MyApplication.getInstance().gsRuntime.set("config.ctrlmode", (mode + ""));
        save();
    }

    /**
     * The first two dtype characters select the type and the third is a flag. "CY" and "ZS" return
     * their node directly; other types need "<type>.<flag>.enable" equal to "1". For example,
     * dtype "AB1xx" checks "application.btble.AB.1.enable".
     */
    public static TreeNode bleCfg() {

        String tp;

        TreeNode dev = curdev();
        if( dev == null ) return null;

        String dt = dev.get("dtype");
        if( dt.length() < 5 )
            return null;

        String flg = dt.substring( 2, 3 );
        tp = dt.substring(0, 2);

        if( tp.equals("CY") )
            return MyApplication.gsAppCfg().node("application.btble.CY");

        if( tp.equals("ZS") )
            return MyApplication.gsAppCfg().node("application.btble.ZS");

        if( MyApplication.gsAppCfg().get("application.btble." + tp + "." + flg + ".enable").equals("1")
          ) {
            return MyApplication.gsAppCfg().node("application.btble." + tp + "." + flg);
        }

        return null;
    }

    /**
     * JELLY_BEAN_MR2 is API level 18; earlier versions report no BLE support.
     */
    public static boolean supportBtBle() {

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) return false;

        if( bleCfg() != null || btOffline() ) return true;

        return false;
    }

    public static String ibeaconLayout() {

        TreeNode ble = bleCfg();
        if( ble == null ) return "";
        return ble.get("ibeacon.layer");
    }

    public static boolean bleForeground() {
       return  MyApplication.gsAppCfg().getInt("application.btble.foreground") > 0;
    }


    public static String getPushId() {

        if( MyApplication.gsRuntime().has("push") )
           return MyApplication.gsRuntime().get("push.pushid");

        return "";
    }

    public static TreeNode getPushInfo() {
        return MyApplication.gsRuntime().node("push");
    }

    /**
     * The push node is emptied before copying, so keys missing from the argument do not survive.
     */
    public static void setPushInfo(TreeNode node) {
        TreeNode push = MyApplication.gsRuntime().node("push");
        push.clear();
        push.copy(node);
    }

    public static String getPushReg() {
        return MyApplication.gsRuntime().get("push.userid");
    }

    public static void setPushReg() {
        MyApplication.gsRuntime().set("push.userid", uid());
    }


    /**
     * Offline mode always counts as logged in. An empty uid resets gsLogin to 0, and gsLogin 1
     * counts directly. Any other value counts only if less than 300000 ms (five minutes) separate
     * it from now, so 0 and -1 always give 0.
     */
    public static int login() {

        if( btOffline() )
            return 1;

        if( uid().isEmpty() ) {
            gsLogin = 0;
            return 0;
        }

        if( gsLogin == 1 ) return 1;

        if( (System.currentTimeMillis() - gsLogin) >= 300000 )
            return 0;

        return 1;
    }

    public static boolean background() {
        return MyApplication.isBackground();
    }

    public static void setBtOffline(int flg) {
        gsBtOff = flg;
    }

    public static boolean btOffline() {
        return gsBtOff > 0;
    }
    
    public static boolean thirdGps() {
    	return MyApplication.gsAppCfg().getInt("application.sys.thirdgps") > 0;
    }

    public static void setLogin(int l) {
        if( l > 0 )
           gsLogin = 1;
        else
           gsLogin = 0;
    }

    public static void setLogin2(int l) {
        if( l > 0 )
            gsLogin = 1;
        else if( l <= 0 )
             gsLogin = -1;
    }

    /**
     * The value from before the increment is returned. After 999999 is handed out, the counter
     * exceeds the limit and restarts at a random value below 10000.
     */
    public static int sequence(int retry) {

        int seq = (int)gsTxnSequence++;

        if (gsTxnSequence > 999999)
            gsTxnSequence = (long) (Math.random() * 10000);
        return seq;
    }

    /**
     * The id is uid, then the "ymdhis" timestamp, then the counter padded to at least four digits.
     * The counter can reach six digits, so the length varies.
     */
    public static String ssn() {

        String dfdt2, ssn;

        dfdt2 = DateTime.format(System.currentTimeMillis(), "ymdhis", 0 );
        ssn = String.format("%s%s%04d", uid(), dfdt2, gsTxnSequence++);

        if (gsTxnSequence > 999999)
            gsTxnSequence = (long) (Math.random() * 10000);

        return ssn;
    }

    public static String ssk() {
        return MyApplication.gsRuntime().get("runtime.ssk");
    }

	public static String uid() {
        return MyApplication.gsRuntime().get("runtime.uid");
    }

    public static String iid() {
        return MyApplication.gsRuntime().get("runtime.iid");
    }

	public static String lname() {
			return MyApplication.gsRuntime().get("runtime.lname");			
	}

    public static String bphone() {
        return UtilsVar.getString("lphone");
    }
	
	/**
	 * Returns runtime.tname, or the current tid when that is empty.
	 */
	public static String tname()
	{
		String tname = MyApplication.gsRuntime().get("runtime.tname");
		if (tname.isEmpty())
			tname = MyApplication.gsRuntime().get("runtime.tid");
		
		return tname;
	}

    public static String tid() {
        String tid = MyApplication.gsRuntime().get("runtime.tid");

        return tid;

    }

	//设备广播名  Na-显示设备ID
	public static String btname() {
		   String tid = tid();
		   TreeNode dev = curdev();
       if( dev == null ) {
          tid = "" ;
       }
       else
       {
           // Only a ten-character module serial is used. Its characters 2 to 9 follow "Na-", so
           // "AB12345678" becomes "Na-12345678"; otherwise the runtime tid is returned.
           String ser = dev.get("module.01.serial");
           if( !ser.isEmpty() && ser.length()==10) {
               tid = "Na-"+ser.substring(2,10);
           }
           if( tid.isEmpty() ) {
               tid = MyApplication.gsRuntime().get("runtime.tid");
           }
       }
		   return tid;
	}

    public static String txnkey() {

        return btOffline() ? MyApplication.gsRuntime().get("runtime.txnkey") : MyApplication.gsRuntime().get("runtime.txnkey");
	}
	
	public static String btkey() {

        // Offline mode uses BluetoothControl's fixed key; otherwise the key comes from the device
        // matching the tid.
        return btOffline() ? BluetoothControl.MY_SERVICE_UUID_KEY : btkey(tid()) ;
	}

    public static String btkey(String tid) {

        // A null or empty tid falls back to the current one. An unknown device yields "".
        TreeNode dev = getDevice(tid == null || tid.isEmpty() ? tid() : tid);
        return dev != null ? dev.get("btkey") : "" ;
    }

    public static String maskPhone() {
        return MyApplication.gsRuntime().get("runtime.phone");
    }

    /**
     * Returns 1 when an unlock pattern is stored, else 2 when a number lock was set, else 0.
     */
    public static int locCheckMode() {

        return !pattern().isEmpty() ? 1 : MyApplication.gsRuntime().getInt("runtime.lpaswd.mode") == PASWD_MODE_NUMBER ? 2 : 0;
    }

    public static String pattern() {

        return DbUtil.getInstance().getPattern();
    }

    public static void setPattern(String pwd) {
        DbUtil.getInstance().setPattern(pwd);
    }

    public static String locknumber() {
		      return MyApplication.gsRuntime().get("runtime.lpaswd.locknumber");			
	}

	/**
	 * Setting a number also switches the lock mode to PASWD_MODE_NUMBER, in memory only;
	 * saveRuntime persists it.
	 */
	public static void setLocknumber(String pwd) {
        MyApplication.gsRuntime().set("runtime.lpaswd.locknumber", pwd);
        MyApplication.gsRuntime().set("runtime.lpaswd.mode", "2");
	}

    /**
     * The node argument is not read. This returns runtime.ctrlmode, not the config.ctrlmode used
     * by cmdMode.
     */
    public static int getCmdMode(TreeNode node) {
        return MyApplication.gsRuntime().getInt("runtime.ctrlmode");
    }

	public static boolean getShowLoading(TreeNode node) {
		

        return node.getInt("loading") > 0;
	}

	public static boolean getHideNav(TreeNode node) {
		
        return node.getInt("hideNav") > 0;
	}

	public static boolean getLoadData(TreeNode node) {
		
        return node.getInt("getField") > 0;
	}
	
	public static boolean getUpdateData(TreeNode node) {
		
        return node.getInt("updateField") > 0;
	}
		
	
	public static String getType(TreeNode node) {
		
		return node.get("type");
	}
	
	public static String getTid(TreeNode node) {
		return node.get("tid");
	}

    public static String getMode(TreeNode node) {
        return node.get("mode");
    }

	public static long getTdt(TreeNode node) {
		
        return node.getLong("tdt");
	}


    public static long getSdt(TreeNode node) {
        return node.getLong("sdt");
    }

	public static String getMLat(TreeNode node) {
		
		return node.get("mlat");
	}
	
	public static String getMLng(TreeNode node) {
		
		return node.get("mlng");
	}
	
	public static double getLatFloat(TreeNode node) {
		

        return node.getDouble("lat");
	}
	
	public static double getLngFloat(TreeNode node) {
        return node.getDouble("lng");
	}

	public static String getLat(TreeNode node) {
		
		return node.get("lat");
	}
		
	public static String getLng(TreeNode node) {
		
		return node.get("lng");
	}
	
	public static float getSpeed(TreeNode node)	{
		

		return node.getFloat("speed");	
	}
			
	public static int getStAcc(TreeNode node) {
		
	  // A running engine counts as ACC on even if the acc field is "0".
	  return (node.get("acc").equals("1") || node.get("eng").equals("1") ? 1 : 0);
	}
	
	public static int getStEng(TreeNode node) {
		
	  return (node.get("eng").equals("1") ? 1 : 0);
	}

	public static int getStDoor(TreeNode node) {
		return  (node.get("dor").equals("1") ? 1 : 0);
	}
	
	public static int getStDoorFL(TreeNode node) {
		return  (node.get("dor").equals("1") ? 1 : 0);
	}

	public static int getStDoorFR(TreeNode node) {
		return  (node.get("dbrst").equals("1") ? 1 : 0);
	}

	public static int getStDoorBL(TreeNode node) {
		return  (node.get("dblst").equals("1") ? 1 : 0);
	}

	public static int getStDoorBR(TreeNode node) {
		return  (node.get("dbrgst").equals("1") ? 1 : 0);
	}

	public static int getStAnti(TreeNode node) {
		
	  return node.getInt("anti");
	}

	public static int getStTrunk(TreeNode node) {
		
      return (node.get("trunk").equals("1") ? 1 : 0);
	}

	/**
	 * GPS counts as online only while GSM is online and gpsol is exactly 1.
	 */
	public static int getStGpsOnline(TreeNode node) {
		
		if( getStGsmOnline(node)  > 0 ) {
            if( node.getInt("gpsol") == 1 )
				return 1;
		}
		
		return 0;
	}
	
	
	/**
	 * When gsmol is "1" the signal level from gsmst (1 to 4) is returned, or 1 if it is missing.
	 * When gsmol is "0" the result is 0. For any other value, an sdt within 300 seconds of now in
	 * either direction counts as online.
	 */
	public static int getStGsmOnline(TreeNode node) {
		
		String online = node.get("gsmol");
		if (online.equals("1")) {
            if( node.getInt("gsmst") > 0 )
                return  node.getInt("gsmst");


			
			return  1;
		}
		
		if (online.equals("0")) {
			return 0;
		}

		if( Math.abs((System.currentTimeMillis() / 1000) - node.getLong("sdt")) >= 300 ) return 0;
		
		return 1;
	}


    /**
     * Uses the same btol codes as setBTSt, and always broadcasts flag 2 (UPDATE_STATUS) with no
     * payload.
     */
    public static void setBtOnline(String tid, boolean flg) {

        TreeNode dev = getDevice(tid == null || tid.isEmpty() ? tid() : tid);
        if( dev != null ) {

            if( flg ) {

                if( BLESend.isValid() )
                    dev.set("btol", "1");
                else
                    dev.set("btol", "2");
            }
            else
                dev.set("btol", "0");

            sendUpdate(2, null);
        }
    }

    /**
     * Only btol "1" counts as online; the connected but not valid state "2" returns 0.
     */
    public static int getBtOnline(TreeNode node) {

        if( node == null )
            node = curdev();

        if( node == null ) return 0;
        return ( node.get("btol").equals("1") ? 1 : 0); }

	public static int getStDir(TreeNode node) {

        return node.getInt("dir");
	}
	
	public static float getStMileage(TreeNode node) {
		
		return node.getFloat("mileage") ;
	}
	
	public static String getStTempStr(TreeNode node) {
    			
         // String.format uses the default locale, so in some locales the decimal separator in the
         // voltage text below is a comma.
         return  String.format("%.0f", getStTemp(node) );
	}
    	
	public static String getStVoltStr(TreeNode node) {
	
     	return  String.format("%.1f", getStVolt(node));
	}
	
	public static float getStTemp(TreeNode node) {

		// Temperature is clamped to the range -50 to 110 before formatting.
		float temp = node.getFloat("temp");

        if( temp < -50 )
            temp = -50;
		if( temp > 110 )
            temp = 110;


		return temp;	
	}
	
	/**
	 * volt is stored in tenths and clamped to 0 to 250 V, and this getter also writes voltst and
	 * voltlow onto the node. The bands compare a float against double literals: 118 gives 11.8
	 * (band 4), 116 gives 11.6f, which is above 11.6, so band 4 too, and 112 gives 11.2f, which is
	 * just below 11.2, so band 2 with voltlow "1".
	 */
	public static float getStVolt(TreeNode node) {

		float volt = node.getFloat("volt") / 10;
        if (volt < 0)
            volt = 0;
		if (volt > 250)
			 volt = 250;

        node.set("voltlow", "0");

        if( volt > 12 ) node.set("voltst", "5");
        else if( volt > 11.6 ) node.set("voltst", "4");
        else if( volt > 11.2 ) node.set("voltst", "3");
        else if( volt > 10.8 ) {
            node.set("voltst", "2");
            node.set("voltlow", "1");
        }
        else if( volt > 0.0 ) {
            node.set("voltst", "1");
            node.set("voltlow", "1");
        }
        else {
            node.set("voltst", "0");
            node.set("voltlow", "1");
        }

		return volt;
			 
	}

    public static boolean hasTpms(TreeNode node) {
        return node.has("tpms_tp");
    }


    public static String getTpmsInfo(TreeNode node, int idx) {
        String ret = getTpmsKap(node, idx) + Lang.get("lang.unit.kap");
        ret += getTpmsTemp(node, idx) + Lang.get("lang.unit.temp2");
        return ret;
    }

    /**
     * Pressure is byte idx of tpms_tp divided by 10, so 0x23 gives 3.5. The temperature and
     * voltage getters below return the raw byte, and an idx of 4 or more gives 0.
     */
    public static float getTpmsKap(TreeNode node, int idx) {
        float tp;
        if (idx < 4) {
            String kaps = node.get("tpms_tp");
            char bits[] = Hex.decodeHex(kaps.toCharArray());
            tp = ((float) bits[idx]) / 10;
        } else {
            tp = 0;
        }


        return tp;
    }

    public static float getTpmsTemp(TreeNode node, int idx) {
        float tm;
        if (idx < 4) {
            String kaps = node.get("tpms_te");
            char bits[] = Hex.decodeHex(kaps.toCharArray());
            tm = bits[idx];
        } else {
            tm = 0;
        }

        return tm;
    }

    public static float getTpmsVolt(TreeNode node, int idx) {

        float tm;
        if (idx < 4) {
            String kaps = node.get("tpms_vo");
            char bits[] = Hex.decodeHex(kaps.toCharArray());
            tm = bits[idx];
        } else {
            tm = 0;
        }
        
        return tm;

    }

    
    /**
     * Falls back from tname to dev_name and then to tid.
     */
    public static String getTName(TreeNode node) {
        	    
    	String  	tname = node.get("tname");
    	
    	if (tname.isEmpty()) {
    		tname = node.get("dev_name");
    		if (tname.isEmpty())
    			tname = node.get("tid");
    	}
    	
    	return tname;
    }
    
    /**
     * A null node counts as success only when code is 0. For a non-null node, code is not used and
     * success means ret_code equals "000000".
     */
    public static boolean getSucceed(TreeNode node, int code) {

        if (node == null) return code == 0;

        if (node.get("sys_head.ret_code").compareTo(gsCodeSuccessed) == 0) return true;

		return false;
	}

	public static void setRetCode(TreeNode node, String code) {
		
		node.set("sys_head.ret_code", code);
		// A message is filled in from Lang.getMsg only when none was already set, so a
		// server-supplied message is kept.
		if (node.get("sys_head.ret_msg").isEmpty())
			node.set("sys_head.ret_msg", Lang.getMsg(code));
	}

	public static void setRetCode(TreeNode node, String code, String msg) {
		
		node.set("sys_head.ret_code", code);
		node.set("sys_head.ret_msg", msg);
	}
	
	public static String getRetCode(TreeNode node) {
		return node.get("sys_head.ret_code");
	}
	
	public static String getRetMsg(TreeNode node) {
		return node.get("sys_head.ret_msg");
	}
	
	public static String getPhone(TreeNode node) {
		
		String phone = node.get("phone");
		// Any phone value that is not exactly 11 characters is replaced by a fixed placeholder,
		// which is also kept in gsFieldRet.
		if (phone.length() != 11) {
			 gsFieldRet = "********ads";
			 phone = gsFieldRet;
		 }
		return phone;			
	}

	public static int getReset(TreeNode node) {
		
		return node.getInt("reset") > 0 ? 1 : 0;
	}
	
	public static int getTextAlignment(TreeNode node)
	{
		String align = node.get("align");
		// "center" maps to full centering and "right" to right alignment centred vertically. Any
		// other value, including empty, gives left alignment centred vertically.
		return align.equals("center") ? Gravity.CENTER : (align.equals("right") ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL) : (Gravity.LEFT | Gravity.CENTER_VERTICAL));
	}

	public static int getTextVerticalAlignmet(TreeNode node)
	{
		return Gravity.CENTER_VERTICAL;
	}
}
