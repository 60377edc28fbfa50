/*
 * Static registry and navigation helper for ConfigController screens. init fills a name-to-factory
 * map once, and each create or start method looks a name up there. It then runs the controller's
 * setup calls and hands it to an activity as a pushed controller, login view or overlay widget, or
 * routes it to a separate PushActivity. A list of ConfigActivity objects mirrors the activity
 * stack and keeps ConfigActivity._topActivity current. sendUpdate, updateControl and onNotify
 * broadcast refresh data and notifications to two listener sets, which finishActivity also prunes.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.mivenex.Activity.PushActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.map.MapPOIFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class ControllerHelper {
    public ControllerHelper() {


    }

    /**
     * Factory stored per controller name, so a controller can be built from a string taken from
     * the config.
     */
    public interface CfgCreator {
        ConfigController newObject(Context context);
    }

    /**
     * Sorted map from config name to factory. init fills it once, and lookups use the exact key.
     */
    public static TreeMap<String, CfgCreator> _creators = new TreeMap<String, CfgCreator>();
    /**
     * These are identity sets, so every registered controller is its own entry even when titles
     * match.
     */
    public static Set<ConfigController> _update = Collections.newSetFromMap(new IdentityHashMap<ConfigController, Boolean>());
    public static Set<ConfigController> _notify = Collections.newSetFromMap(new IdentityHashMap<ConfigController, Boolean>());
    /**
     * Activities, bottom first. The last entry is the top activity.
     */
    public static List<ConfigActivity> _stack = new ArrayList<ConfigActivity>();
    /**
     * Serves as the monitor for regUpdate, clearUpdate, unregUpdate and sendUpdate.
     * registerControl, removeControl and updateControl do not take it.
     */
    public static ControllerHelper gsch = new ControllerHelper();

    /**
     * Drops every tracked activity and makes act the single bottom entry.
     */
    static public void resetStack(ConfigActivity act) {
        _stack.clear();
        _stack.add(act);
    }

    /**
     * Pushes act and makes it ConfigActivity._topActivity.
     */
    static public void showActivity(ConfigActivity act) {
        _stack.add(act);
        ConfigActivity._topActivity = _stack.get(_stack.size() - 1);
    }

    /**
     * Searches from the top for act. Entries are popped only when act is found above the bottom
     * (index > 0): they go from the top down to and including act, and each controller leaves both
     * listener sets first. If act is the bottom entry or is absent, the list is unchanged.
     * Example: with [A, B, C], finishing B removes C and then B, leaving [A] with A as top.
     */
    static public void finishActivity(ConfigActivity act) {
        int i = _stack.size() - 1;
        for (; i >= 0; i--) {
            if (_stack.get(i) == act)
                break;
        }
        if (i > 0) {
            for (i = _stack.size() - 1; i >= 0; i--) {
                unregNotify(_stack.get(i)._ctrl);
                unregUpdate(_stack.get(i)._ctrl);
                if (_stack.get(i) == act) {
                    _stack.remove(i);
                    break;
                } else
                    _stack.remove(i);
            }
        }
        // Requires a non-empty list. The pops always leave entry 0 in place.
        ConfigActivity._topActivity = _stack.get(_stack.size() - 1);
    }

    static public void showMain() {
        // Does nothing when no activity is tracked.
        if (_stack.size() > 0)
            _stack.get(_stack.size() - 1).showMain();
    }

    /**
     * Removes the overlay widget from the top activity, if one is set.
     */
    static public void onLogin() {
        if (ConfigActivity._topActivity!=null){

            ConfigActivity._topActivity.removeWidget();
        }

    }

    /**
     * Builds the registry on first use, and every lookup method calls it first. Some keys build a
     * class with a different name: DebugController builds a FormController, DrawLock an
     * UnLockController, NumberLock an UnLockNumberController, and TrackController a
     * TrackControler.
     */
    static void init() {
        if (_creators.isEmpty()) {
            _creators.put("TabItemController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new TabItemController(context);
                }
            });
            _creators.put("DebugController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new FormController(context);
                }
            });
            _creators.put("FormController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new FormController(context);
                }
            });
            _creators.put("PayController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new PayController(context);
                }
            });

            _creators.put("FormBtController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new FormBtController(context);
                }
            });
            _creators.put("FormWidgetController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new FormWidgetController(context);
                }
            });
            _creators.put("TitleController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new TitleController(context);
                }
            });
            _creators.put("PopController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new PopController(context);
                }
            });
            _creators.put("FormWebController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new FormWebController(context);
                }
            });
            _creators.put("HistoryController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new HistoryController(context);
                }
            });
            _creators.put("HistoryListController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new HistoryListController(context);
                }
            });

            _creators.put("GeoFenceController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new GeoFenceController(context);
                }
            });

            _creators.put("ModelListController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new ModelListController(context);
                }
            });
            // 历史轨迹：TrackController
            _creators.put("TrackController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new TrackControler(context);
                }
            });
            _creators.put("TrackGPSController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new TrackGPSControler(context);
                }
            });
            // 流量监控：TrackFlowController
            _creators.put("TrackFlowController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new TrackFlowControler(context);
                }
            });
            // 地点查询：MapPOIFragment
            _creators.put("MapPOIFragment", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new MapPOIFragment(context);
                }
            });
            _creators.put("ScheduleController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new ScheduleController(context);
                }
            });
            _creators.put("ScheduleSetController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new ScheduleSetController(context);
                }
            });
            _creators.put("LoginController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new LoginController(context);
                }
            });
            _creators.put("DrawLock", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new UnLockController(context);
                }
            });
            _creators.put("NumberLock", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new UnLockNumberController(context);
                }
            });

            _creators.put("ReportController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new ReportController(context);
                }
            });

            _creators.put("FirmwareController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context context) {
                    return new FirmwareController(context);
                }
            });

            // 设备列表界面
            _creators.put("DeviceListController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context Context) {
                    return new DeviceListController(Context);
                }
            });
            // 车辆列表界面
            _creators.put("VeclListDetlController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context Context) {
                    return new VeclListDetlController(Context);
                }
            });
            _creators.put("AuthController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context Context) {
                    return new AuthController(Context);
                }
            });
            _creators.put("BleScanController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context Context) {
                    return new BleScanController(Context);
                }
            });

            _creators.put("BleConnController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context Context) {
                    return new BleConnController(Context);
                }
            });

            _creators.put("BleNetController", new CfgCreator() {
                @Override
                public ConfigController newObject(Context Context) {
                    return new BleNetController(Context);
                }

            });


        }
    }

    /**
     * Returns null for a name with no registered factory. The returned controller has had no setup
     * calls yet.
     */
    public static ConfigController newCtrlCreator(String name, Context activity) {

        init();
        CfgCreator ctrl = _creators.get(name);
        if (ctrl != null) {
            ConfigController containner = ctrl.newObject(activity);
            return containner;

        }
        return null;

    }

    /**
     * One string serves as factory name, config path and title. Here setConfig runs before init,
     * unlike in the start methods. Returns false if the name is not registered.
     */
    public static boolean showLogin(String cfg) {
        init();
        ConfigController ctrl = newCtrlCreator(cfg, ConfigActivity.topActivity());
        if (ctrl != null) {
            ctrl.setConfig(cfg);
            ctrl.setTitle(cfg);
            ctrl.viewDidLoad();
            ctrl.init();
            _stack.get(_stack.size() - 1).showLogin(ctrl, true);
            return true;
        }
        return false;
    }

    /**
     * mapping picks the route and defaults to the controller name, while the controller key still
     * picks the class. A non-empty animated value overrides anim: positive means true, anything
     * else false. Returns true when the screen is shown in the current activity, and false for the
     * PushActivity route or an unknown name.
     */
    public static boolean startControler(TreeNode node, boolean anim) {
        boolean ret = true;

        String name = node.get("controller");
        String mapp = node.get("mapping");
        String cfg = node.get("widget");

        if (!node.get("animated").isEmpty()) {
            if (node.getInt("animated") > 0) anim = true;
            else anim = false;
        }
        init();
        if (mapp.isEmpty()) mapp = name;
        // These mappings open as a login view on the last stack activity, with a white background.
        // In this branch init runs before setTitle and setConfig.
        if (mapp.equals("LoginController") || mapp.equals("RegisgerController")
                || mapp.equals("ResetPaswdController") || mapp.equals("DrawLock")
                || mapp.equals("NumberLock") || mapp.equals("UnLockController") || mapp.equals("UnLockNumberController")) {
            ConfigController ctrl = newCtrlCreator(name, ConfigActivity.topActivity());
            ctrl.setBackgroundColor(ConfigActivity.topActivity().getResources().getColor(R.color.white));
            ctrl.init();
            ctrl.setTitle(name);
            ctrl.setConfig(cfg);
            ctrl.viewDidLoad();
            _stack.get(_stack.size() - 1).showLogin(ctrl, anim);
        } else if (mapp.equals("HistoryController") || mapp.equals("GeoFenceController")
                || mapp.equals("TrackController") || mapp.equals("TrackFlowController")
                || mapp.equals("TrackGPSController")) {

            // These mappings open in their own PushActivity, which receives the controller name,
            // widget path and layout as extras. No controller is created here.
            Intent iPush = new Intent(ConfigActivity.topActivity(), PushActivity.class);
            iPush.putExtra("controller", name);
            iPush.putExtra("widget", cfg);
            iPush.putExtra("layout", node.get("layout"));
            ConfigActivity.topActivity().startActivity(iPush);
            ret = false;
        } else {
            CfgCreator creator = _creators.get(name);
            if (creator != null) {
                ConfigController ctrl = newCtrlCreator(name, ConfigActivity.topActivity());
                ctrl.init();
                // _activity is the main activity while the view is pushed onto the current top
                // activity. The periodic query in ConfigController therefore posts through the
                // main activity.
                ctrl._activity = ConfigActivity._mainActivity;
                ctrl.setTitle(name);
                ctrl.setConfig(cfg);
                ctrl.viewDidLoad();
                ConfigActivity.topActivity().pushController(ctrl, anim);
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Shows the controller as an overlay widget on the last stack activity. There is no special
     * routing: the controller key picks the class, and a non-empty mapping only replaces the
     * title. Returns false for an unknown name.
     */
    public static boolean startAlphaControler(TreeNode node, boolean anim) {
        boolean ret = true;
        String name = node.get("controller");
        String mapp = node.get("mapping");
        String cfg = node.get("widget");
        if (!node.get("animated").isEmpty()) {
            if (node.getInt("animated") > 0) anim = true;
            else anim = false;
        }
        init();
        ConfigController ctrl = newCtrlCreator(name, ConfigActivity.topActivity());
        if (!mapp.isEmpty()) name = mapp;

        if (ctrl != null) {
            ctrl.init();
            ctrl.setTitle(name);
            ctrl.setConfig(cfg);
            ctrl.viewDidLoad();
            _stack.get(_stack.size() - 1).addWidget(ctrl, anim);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Animated by default unless the node's animated value says otherwise.
     */
    public static boolean startAlphaControler(TreeNode node) {
        return startAlphaControler(node, true);
    }

    /**
     * An empty path falls back to FormController, and an unknown path returns null. The title is
     * set after viewDidLoad, so viewDidLoad still sees the empty default title.
     */
    public static ConfigController createControler(String path, String cfg, ConfigActivity activity) {
        init();
        if (path.isEmpty()) path = "FormController";
        ConfigController ctrl = newCtrlCreator(path, activity);
        if (ctrl != null) {
            ctrl._activity = activity;
            ctrl.init();
            ctrl.setConfig(cfg);
            ctrl.viewDidLoad();
            ctrl.setTitle(path);
        }
        return ctrl;
    }

    /**
     * Passes the tab item node itself to setConfig rather than a path, so the item's widget key
     * selects the view config. viewDidLoad is not called here.
     */
    public static ConfigController createTabControler(TreeNode item) {
        init();
        ConfigController ctrl = newCtrlCreator(item.get("controller"), ConfigActivity.topActivity());
        if (ctrl != null) {
            ctrl.init();
            ctrl.setConfig(item);
            ctrl.setTitle(item.get("controller"));
        }
        return ctrl;
    }

    /**
     * Same setup as the generic push route, but returns the controller without showing it. Returns
     * null for an unknown name.
     */
    public static ConfigController createControler(TreeNode node) {
        String name = node.get("controller");
        String cfg = node.get("widget");
        init();
        ConfigController ctrl = newCtrlCreator(name, ConfigActivity.topActivity());
        if (ctrl != null) {
            ctrl.init();
            ctrl.setTitle(name);
            ctrl.setConfig(cfg);
            ctrl.viewDidLoad();
        }
        return ctrl;
    }

    /**
     * A secondary top activity is finished and removed from _stack. On the main activity only the
     * top pushed controller is popped. Always returns true.
     */
    public static boolean popControler(boolean anim) {
        if (ConfigActivity.topActivity() != ConfigActivity._mainActivity) {
            ConfigActivity.topActivity().finish();
            finishActivity(ConfigActivity.topActivity());
        } else {
            ConfigActivity._mainActivity.popController(anim);
        }
        return true;
    }

    /**
     * Adds without the gsch lock and without the initial refreshData(-1, null) that regUpdate
     * performs.
     */
    public static void registerControl(ConfigController ctrl) {
        _update.add(ctrl);
    }

    public static void removeControl(ConfigController ctrl) {
        _update.remove(ctrl);
    }

    /**
     * Pushes vals with flag 0 to each controller in _update, without taking the gsch lock.
     */
    public static void updateControl(TreeNode vals) {
        Iterator<ConfigController> it = _update.iterator();
        while (it.hasNext()) {
            ConfigController ctrl = it.next();
            ctrl.refreshData(0, vals);
        }
    }

    /**
     * The action is an inline action child when the node's action value is empty, and otherwise
     * the app config node at the path that value names. Actions of type actions go to CmdHelper.
     * Otherwise each step under steps runs in the order that enumerator(-1) returns.
     */
    public static void execute(TreeNode node) {
        if (node != null) {
            TreeNode action, steps;
            if (node.get("action").isEmpty()) {
                action = node.node("action");
                steps = action.node("steps");
            } else {
                String stract = node.get("action");
                action = MyApplication.gsAppCfg().node(stract);
                steps = action.node("steps");
            }
            if (action.get("type").equals("actions")) {
                CmdHelper.execute(action, false);
            } else {
                Set<String> lst = steps.enumerator(-1);
                Iterator<String> it = lst.iterator();
                while (it.hasNext()) {
                    String str = it.next();
                    TreeNode step = steps.node(str);
                    String type = step.get("type");
                    // controller steps push a screen through startControler, and ctrlalpha steps
                    // add an overlay widget. Steps with an empty controller or another type are
                    // skipped.
                    if (type.equals("controller")) {
                        String mapp = step.get("controller");
                        if (!mapp.isEmpty())
                            startControler(step, true);
                    } else if (type.equals("ctrlalpha")) {
                        String cfg = step.get("controller");
                        if (!cfg.isEmpty())
                            startAlphaControler(step);
                    }
                }
            }
        }
    }

    /**
     * These wrappers forward to ConfigActivity.topActivity(), so a top activity must exist when
     * they are called.
     */
    public static void showTips(String tips, Handler h, int sec) {
        ConfigActivity.topActivity().showTips(tips, h, sec);
    }

    public static void hideTips(boolean anim) {
        ConfigActivity.topActivity().hideTips(anim);
    }

    public static void addWidget(ConfigController ctrl, boolean anim) {
        ConfigActivity.topActivity().addWidget(ctrl, anim);
    }

    public static void removeWidget() {
        ConfigActivity.topActivity().removeWidget();
    }

    public static void showLogin(ConfigController ctrl, boolean anim) {
        ConfigActivity.topActivity().showLogin(ctrl, anim);
    }

    /**
     * Registers the controller and immediately calls refreshData(-1, null) so it can fill itself.
     * refreshData implementations must therefore accept null vals.
     */
    static public void regUpdate(ConfigController obj) {
        synchronized (gsch) {
            _update.add(obj);
            obj.refreshData(-1, null);
        }
    }

    static public void clearUpdate() {
        synchronized (gsch) {
            _update.clear();
        }
    }

    static public void unregUpdate(ConfigController obj) {
        synchronized (gsch) {
            _update.remove(obj);
        }
    }


    /**
     * Drops the update entirely while the screen is off; nothing is queued for later. Otherwise
     * the main activity refreshes its status first, then each registered controller gets
     * refreshData(flag, vals).
     */
    static public void sendUpdate(int flag, TreeNode vals) {
        if (!MyApplication.isScreenOn()) {
            Log.e("lzhupdate", "skip background");
            return;
        }
        // The lock is reentrant. refreshData running under it must not add to or remove from
        // _update, or the set iterator throws ConcurrentModificationException.
        synchronized (gsch) {
            if (ConfigActivity._mainActivity != null)
                ConfigActivity._mainActivity.onUpdateStatus();
            // When btOffline is true, the same broadcast runs and the method returns right after
            // it.
            if (UtilsField.btOffline()) {
                Iterator<ConfigController> it = _update.iterator();
                while (it.hasNext()) {
                    ConfigController ctrl = it.next();
                    ctrl.refreshData(flag, vals);
                }
                return;
            }
            Iterator<ConfigController> it = _update.iterator();
            while (it.hasNext()) {
                ConfigController ctrl = it.next();
                ctrl.refreshData(flag, vals);
            }
        }
    }

    /**
     * A notification whose code is 203201 and whose body has a non-empty addr for the current tid
     * is handled first. It copies lat, lng and addr into the current device node as alat, alng and
     * lloc.addr, then calls UtilsField.sendUpdate(0, null). After that, each controller in _notify
     * gets onNotify(cfg, keys); this set is iterated without a lock.
     */
    static public void onNotify(TreeNode cfg, TreeNode keys) {
        Iterator<ConfigController> it = _notify.iterator();
        TreeNode b = keys.node("body");
        if (cfg.get("code").equals("203201")) {
            String addr = b.get("addr");
            if (!addr.isEmpty()) {
                TreeNode dev = UtilsField.curdev();
                if (UtilsField.tid().equals(b.get("tid"))) {
                    dev.set("alat", b.get("lat"));
                    dev.set("alng", b.get("lng"));
                    dev.set("lloc.addr", addr);
                    UtilsField.sendUpdate(0, null);
                }
            }
        }
        while (it.hasNext()) {
            ConfigController ctrl = it.next();
            ctrl.onNotify(cfg, keys);
        }
    }

    /**
     * Identity set, so registering the same controller twice leaves one entry.
     */
    static public void regNotify(ConfigController obj) {
        _notify.add(obj);
    }

    static public void unregNotify(ConfigController obj) {
        _notify.remove(obj);
    }


    /**
     * Both loading helpers do nothing when there is no top activity.
     */
    public static void addLoadingText(String str) {

        if (ConfigActivity.topActivity() != null) ConfigActivity.topActivity().addText(str);

    }


    public static void initLoading() {
        if (ConfigActivity.topActivity() != null) ConfigActivity.topActivity().initFlag();

    }
}
