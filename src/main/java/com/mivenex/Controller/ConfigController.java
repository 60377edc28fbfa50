/*
 * Base view for screens built from the app configuration tree. setConfig resolves a config node
 * and the node that describes its view, and the other hooks are empty defaults for subclasses to
 * override. When the query flag _updst is nonzero, viewDidAppear starts a main-thread timer that
 * re-runs devQruery, and viewDidDisappear cancels it. Starting and stopping the timer take the
 * object's own monitor, as does devQruery.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Cmd.Third18GPS;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.export.UtilsVar;

/**
 * Controllers are ordered by title (see compareTo).
 */
@SuppressWarnings("unused")
public class ConfigController extends RelativeLayout implements java.lang.Comparable {
    protected Context _context;
    /**
     * Skin name shared by all controllers. Only the constructor copies it into _skin, so setSkin
     * affects just the controllers built after the call.
     */
    protected static String _loadskin = "";
    protected String _skin = "";
    protected String _title = "";
    protected TitleBarView _titleView;
    public ConfigActivity _activity;

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a ConfigController. Equal titles compare as 0.
        ConfigController obj = (ConfigController) o;
        return (_title.compareTo(obj.getTitle()));
    }

    public ConfigController(Context context) {
        super(context);
        _skin = _loadskin;
    }

    protected String _cfgPath = "";
    protected TreeNode _cfg = null;
    protected TreeNode _vcfg = null;
    protected int _vid = -1;
    protected int _slot = -1;

    public void onNotify(TreeNode cfg, TreeNode keys) {

    }

    public static void setSkin(String value) {
        _loadskin = value;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String value) {
        _title = value;
    }

    public void init() {

    }

    ;

    public View findViewByid(int id) {

        return null;

    }

    /**
     * Looks the path up in the app config, then resolves the view config through the TreeNode
     * overload.
     */
    public void setConfig(String value) {
        _cfgPath = value;
        _cfg = MyApplication.gsAppCfg().node(value);
        setConfig(_cfg);
    }

    /**
     * Example: a node whose widget is "a.b" keeps the node in _cfg, sets _cfgPath to "a.b" and
     * sets _vcfg to the config node at that path. Without a widget, _vcfg is the same node as
     * _cfg. value must be non-null, since get is called on it.
     */
    public void setConfig(TreeNode value) {
        _cfg = value;
        if (!_cfg.get("widget").isEmpty()) {
            _cfgPath = _cfg.get("widget");
            _vcfg = MyApplication.gsAppCfg().node(_cfgPath);
        } else {
            _vcfg = _cfg;
        }
    }

    public boolean keyBackClicked() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    public void viewDidLoad() {
    }

    ;

    /**
     * Queries once right away, so the screen does not wait ten seconds for the first timer tick.
     */
    public void viewDidAppear() {
        if (_updst != 0) {
            startDevQuery();
            devQruery();
        }

    }

    public void viewDidDisappear() {
        stopDevQuery();
    }

    public void viewDidUnload() {

    }

    public int _loaded = 0;
    public int _updst = 0;

    /**
     * Outside third-party GPS mode, only flag 3 sends a light query in devQruery. Other nonzero
     * values only enable the timer in viewDidAppear.
     */
    public void setDevQuery(int flg) {
        _updst = flg;
        devQruery();
    }

    Handler _hp2 = null;
    Runnable _hpr = null;

    // Re-queries the device every 10 seconds while logged in and in the foreground
    public void postCheck() {
        // A second call while the timer exists does nothing, so timers do not stack. stopDevQuery
        // nulls both fields, so the next call builds a fresh handler and runnable.
        if (_hp2 == null) {
            _hp2 = new Handler(Looper.getMainLooper());
            _hpr = new Runnable() {
                @Override
                public void run() {
                    // _activity must be set before the first tick, since each tick goes through
                    // it.
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-posts before checking login, so the chain keeps ticking while
                            // logged out or in the background. In those cases only the query is
                            // skipped.
                            _hp2.postDelayed(_hpr, 10000);
                            if (UtilsField.login() > 0) {
                                if (!UtilsField.background())
                                    devQruery();
                            }
                        }
                    });
                }
            };
            _hp2.postDelayed(_hpr, 10000);
        }
    }

    /**
     * With an empty uid it returns before the save step, so appSetSave is not sent then.
     */
    public synchronized void devQruery() {
        if (UtilsField.thirdGps())
            Third18GPS.queryDetail();
        else {
            if (UtilsField.uid().isEmpty())
                return;
            if (_updst == 3) {
                SendAction.queryDevLight(_vid);
            }
        }
        if (UtilsVar.appSave().equals("1")) {
            SendAction.appSetSave();
        }
    }


    public void startDevQuery() {
        synchronized (this) {
            postCheck();
        }
    }

    public void stopDevQuery() {
        synchronized (this) {
            if (_hp2 != null && _hpr != null) {
                _hp2.removeCallbacks(_hpr);
                _hp2 = null;
                _hpr = null;
            }
        }
    }

    public boolean popController() {
        return false;
    }


    public void refreshData(int flag, TreeNode vals) {

    }

    public String getName() {
        return getClass().getSimpleName();
    }

}
