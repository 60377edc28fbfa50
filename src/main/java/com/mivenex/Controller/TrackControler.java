/*
 * Drives a map screen that tracks the selected device: buttons show the phone or car position,
 * start tracking, toggle satellite and traffic layers, and open history, navigation or place
 * search. viewDidLoad picks the config node, then calls findView (inflate and skin the buttons),
 * initView (click handlers), initTitleView (title bar, content area and optional nearby-search
 * buttons), and only then gets the map and registers this object as its event listener. The
 * current device's "track_info" flag is set to "1" or "0" by taps on the track button, markers and
 * the map, and each change is followed by refreshData. viewDidAppear and viewDidDisappear pair
 * registration for updates and device queries, and lifecycle calls are forwarded to the map once
 * it exists.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapPOIFragment;
import com.mivenex.map.MapUtils;

/**
 * Implements IMap.OnMapEvent so the map can call back into OnMarkClick, OnMapClick and
 * OnGetAddress after setMapEventListener(this) in viewDidLoad.
 */
public class TrackControler extends ConfigController implements IMap.OnMapEvent {

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    protected MyRelativeLayout _layout;
    protected ImageButton mSatellite;
    protected ImageButton mTraffic;
    protected ImageButton mPhone;
    protected ImageButton mCarTrk;
    protected ImageButton mCar;
    protected ImageButton mHistory;
    protected ImageButton mNavi;
    protected ImageButton mPoi;
    protected Context _context;
    protected boolean _setbg = false;
    protected android.view.View _baseView;
    protected RelativeLayout _root;

    /**
     * Stays null until viewDidLoad assigns it after the views and click handlers exist; the
     * lifecycle forwards below check for null, while the click handlers read it only when a click
     * happens.
     */
    public IMap _map;

    public TrackControler(Context context) {
        super(context);
        _context = context;
    }

    /**
     * Inflates the track layout, looks up the title bar, root, content frame and the eight map
     * buttons, and gives each button its normal-state icon before attaching the tree to this
     * controller.
     */
    private void findView() {
        // Inflated with no parent, so the root gets its size only from the explicit params passed
        // to addView at the end of this method.
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track, null);
        _titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
        _root = (RelativeLayout) _baseView.findViewById(R.id.root);
        // MATCH_PARENT is overridden just below by an explicit width of _bwidth and a height from
        // getAheight().
        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity.getAheight();

        mPhone = (ImageButton) _baseView.findViewById(R.id.phone);
        mCar = (ImageButton) _baseView.findViewById(R.id.carpos);
        mCarTrk = (ImageButton) _baseView.findViewById(R.id.cartrk);
        mSatellite = (ImageButton) _baseView.findViewById(R.id.satellite);
        mTraffic = (ImageButton) _baseView.findViewById(R.id.traffic);
        mHistory = (ImageButton) _baseView.findViewById(R.id.history);
        mNavi = (ImageButton) _baseView.findViewById(R.id.navi);
        mPoi = (ImageButton) _baseView.findViewById(R.id.poi);
        _layout = (MyRelativeLayout) _baseView.findViewById(R.id.frame);

        // Each icon is loaded from an asset file whose path is read from app config under
        // widget.map.config.icon.<button>.normal; all of them use the phone button's context.
        mPhone.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.phone.normal")));

        mCar.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.car.normal")));

        mCarTrk.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.track.normal")));
        mSatellite.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.satellite.normal")));
        mTraffic.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.traffic.normal")));
        mHistory.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.history.normal")));
        mNavi.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.navi.normal")));
        mPoi.setBackgroundDrawable(AssetsUtil
                .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                        .gsAppCfg().get("widget.map.config.icon.poi.normal")));

        this.addView(_baseView, ptitle);
    }

    /**
     * The handlers use _map when they fire rather than when they are attached, which is why
     * viewDidLoad can call this before the map is obtained.
     */
    public void initView() {
        mCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.onCar();
            }
        });
        mPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.onPhone(true);
            }
        });

        mCarTrk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking only starts when a device is selected: the map enters tracking, the
                // device's track_info is set to "1", the screen refreshes, and the map resolves an
                // address from the device's last-known lat/lng.
                TreeNode dev = UtilsField.curdev();
                if (dev != null) {
                    _map.onTrack(true);
                    UtilsField.curdev().set("track_info", "1");
                    refreshData(0,null);
                    _map.getLocalAddress(dev.get("tid"),dev.get("lloc.lat"),dev.get("lloc.lng"));
                }
            }
        });
        mSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state holds the layer state: for example, on the first
                // click s is false, so the selected icon is shown, the button becomes selected and
                // satellite is turned on; the next click reverses all three.
                boolean s = mSatellite.isSelected();
                if (s)
                    mSatellite
                            .setBackgroundDrawable(AssetsUtil
                                    .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                                            .gsAppCfg().get("widget.map.config.icon.satellite.normal")));
                else
                    mSatellite
                            .setBackgroundDrawable(AssetsUtil
                                    .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                                            .gsAppCfg().get("widget.map.config.icon.satellite.selected")));
                mSatellite.setSelected(!s);
                _map.setSatellite(s ? false : true);
            }
        });
        mTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the satellite button, keeping the traffic icon, selection and map
                // layer in step.
                boolean s = mTraffic.isSelected();
                if (s)
                    mTraffic
                            .setBackgroundDrawable(AssetsUtil
                                    .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                                            .gsAppCfg().get("widget.map.config.icon.traffic.normal")));
                else
                    mTraffic
                            .setBackgroundDrawable(AssetsUtil
                                    .getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication
                                            .gsAppCfg().get("widget.map.config.icon.traffic.selected")));
                mTraffic.setSelected(!s);
                _map.setTraffic(s ? false : true);
            }
        });
        mHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the history screen through SendAction, passing null.
                SendAction.historyController(null);
            }
        });
        mNavi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IMap.onNaviClick();
            }
        });
        mPoi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The place search panel lies over the map (a widget), so the places it finds stay
                // in view; it is given this map before it shows.
                MapPOIFragment poi = (MapPOIFragment) ControllerHelper.createControler("MapPOIFragment", "widget.map.config", _activity);
                poi.setMap(_map);
                _activity.addWidget(poi, true);
            }
        });
    }

    /**
     * Sizes the title bar, lays out the map content area below it, and wires any nearby-search
     * buttons that the widget.map.track config defines.
     */
    private void initTitleView() {
        Rect rect = new Rect();
        int hst = (int) getResources()
                .getDimension(R.dimen.fragment_title_head);
        // The configured height is in dp and replaces the default only when larger; for example, a
        // default of 48 px and a config of 40 at a density of 2 gives 80 px, so the title becomes
        // 80 px tall and hst becomes 80.
        if (_vcfg.has("titlebar.layout.height")) {
            int height_large = _vcfg.getInt("titlebar.layout.height");
            int height_small = hst;
            int height_cur = DensityUtil.dip2px(getContext(), height_large);

            if (height_cur > height_small) {
                RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ptitle.leftMargin = 0;
                ptitle.topMargin = 0;
                ptitle.width = ConfigActivity._bwidth;
                ptitle.height = height_cur;
                _titleView.setLayoutParams(ptitle);
                hst = height_cur;
            }
        }
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        rect.bottom = hst;

        _titleView.initView(rect);
        _titleView.setConfig(_vcfg);
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The back button first lets this controller pop; if popController returns false
                // it falls back to ControllerHelper.popControler(true).
                if (!popController())
                    ControllerHelper.popControler(true);
            }
        });
        // The content area starts right under the title; for example, a _loadheight of 1000 and an
        // hst of 80 give a 920 px high area, _awidth wide.
        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        plabel.leftMargin = 0;
        plabel.topMargin = hst;
        plabel.width = ConfigActivity._awidth;
        plabel.height = _activity._loadheight - hst;

        _layout._width = plabel.width;
        _layout._height = plabel.height;
        // Design width and height come from widget.map.track even when _vcfg was taken from
        // widget.map.trackmain.
        TreeNode ccfg = MyApplication.gsAppCfg().node("widget.map.track");
        _layout._w = ccfg.getInt("width");
        _layout._h = ccfg.getInt("height");
        rect.set(0, 0, plabel.width, plabel.height);
        // Builds the configured views inside _layout; the returned id in _vid is used both to look
        // up creators by name below and for ViewHelper.updateField in refreshData.
        _vid = ViewHelper.create(ccfg, _layout, rect);

        // Each nearby button is optional: if the config has no creator of that name or the creator
        // has no view, the field stays unset and no handler is attached.
        IViewCreator c;
        c = ViewHelper.getCreator(_vid, "park");
        if (c != null) {
            mPark = (ImageButton) c.getView();
            if (mPark != null) {
                mPark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//停车场
                        // Runs a city search with the localized keyword for parking, clears the
                        // runtime "shownear" flag to "0", and refreshes.
                        _map.searchInCity("", Lang.get("lang.map.near.park"), 0, null);
                        MyApplication.gsRuntime().set("shownear", "0");
                        refreshData(0, null);
                    }
                });
            }
        }
        c = ViewHelper.getCreator(_vid, "oil");
        if (c != null) {
            mOil = (ImageButton) c.getView();
            if (mOil != null) {
                mOil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//加油站
                        MyApplication.gsRuntime().set("shownear", "0");
                        _map.searchInCity("", Lang.get("lang.map.near.oil"), 0, null);
                        refreshData(0, null);
                    }
                });
            }
        }
        c = ViewHelper.getCreator(_vid, "repair");
        if (c != null) {
            mRepair = (ImageButton) c.getView();
            if (mRepair != null) {
                mRepair.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//维修厂
                        MyApplication.gsRuntime().set("shownear", "0");
                        _map.searchInCity("", Lang.get("lang.map.near.repair"), 0, null);
                        refreshData(0, null);
                    }
                });
            }
        }
        c = ViewHelper.getCreator(_vid, "help");
        if (c != null) {
            mHelp = (ImageButton) c.getView();
            if (mHelp != null) {
                mHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//救援
                        MyApplication.gsRuntime().set("shownear", "0");
                        _map.searchInCity("", Lang.get("lang.map.near.help"), 0, null);
                        refreshData(0, null);
                    }
                });
            }
        }

        c = ViewHelper.getCreator(_vid, "showclear");
        if (c != null) {
            // Unlike the others this is a Button, and it clears the map's nearby results instead
            // of searching.
            mNear = (Button) c.getView();
            if (mNear != null) {
                mNear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//清除附近数据
                        _map.claerNearInfo();
                        refreshData(0, null);
                    }
                });
            }
        }
    }

    /**
     * Ignores flag and vals and redraws from the current device; it does nothing unless a device
     * is selected and _title is set, and the work is posted to the UI thread so it can be called
     * from update callbacks.
     */
    @Override
    public void refreshData(int flag, TreeNode vals) {
        final TreeNode dev = UtilsField.curdev();
        if (dev != null && _title != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The device is read again inside the runnable because the selection can
                    // change or clear between posting and running.
                    TreeNode dev = UtilsField.curdev();
                    if (dev != null) {
                        if (_map != null) {
                            _map.updateLocation();
                        }
                        // 更新自身数据
                        ViewHelper.updateField(_vid, dev);

                        // 更新标题栏数据
                        if (_titleView != null) {
                            _titleView.refreshData(dev);
                        }
                    }
                }
            });
        }

    }

    /**
     * The order matters: _vcfg must be set before initTitleView reads it, findView must create the
     * buttons and title view before initView and initTitleView use them, and _vid must exist
     * before it is handed to the map.
     */
    @Override
    public void viewDidLoad() {
        if (_activity == ConfigActivity._mainActivity)
            _vcfg = MyApplication.gsAppCfg().node("widget.map.trackmain");
        else
            _vcfg = MyApplication.gsAppCfg().node("widget.map.track");
        // Writes "0" to the runtime "user.mode" key on every load.
        UtilsField.runtime().set("user.mode", "0");
        findView();
        initView();
        initTitleView();
        // The map implementation is chosen from the activity's map type and wraps the activity's
        // map view.
        _map = MapUtils.getMapView(_activity._maptype, _activity.getMapView());
        _map.setMode(1);
        _map._vid = _vid;
        _map.setMapEventListener(this);
        // If the controller config carries a "serarch" term, the map opens already searching for
        // it.
        if (!_cfg.get("serarch").isEmpty()) {
            _map.searchInCity("",_cfg.get("serarch"),0,null);
        }
        refreshData(0, null);
    }

    @Override
    public void viewDidAppear() {
        // Registers for data updates and starts device queries while visible; viewDidDisappear
        // undoes both.
        UtilsField.regUpdate(this);
        // Centers on the car each time the screen appears.
        if (_map != null)
            _map.onCar();
        setDevQuery(1);
        refreshData(0, null);

    }

    @Override
    public void viewDidDisappear() {
        UtilsField.unregUpdate(this);
        setDevQuery(0);

    }

    // Map
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These forwards do nothing until viewDidLoad has created the map.
        if (_map != null)
            _map.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_map != null)
            _map.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        if (_map != null)
            _map.onResume();
    }

    @Override
    public void onPause() {
        if (_map != null)
            _map.onPause();
    }

    @Override
    public void onDestroy() {
        if (_map != null)
            _map.onDestroy();
    }

    /**
     * For the selected device's marker it only turns tracking on and resolves its address. For
     * another known device, the old device's flag is cleared, the selection moves to the tapped
     * device, and its flag is set. For example, with A selected, tapping B leaves A at "0" and B
     * selected at "1". Unknown tids are ignored.
     */
    @Override
    public void OnMarkClick(TreeNode tree) {
        String tid = tree.get("tid");
        if (tid.equals(UtilsField.tid())) {
            TreeNode dev = UtilsField.curdev();
            dev.set("track_info", "1");
            _map.getLocalAddress(tid, dev.get("lloc.lat"), dev.get("lloc.lng"));
            refreshData(0, null);
        } else {
            if (UtilsField.getDevice(tid) != null) {
                if (UtilsField.curdev() != null)
                    UtilsField.curdev().set("track_info", "0");
                UtilsField.updateSelDev(tid);
                TreeNode dev = UtilsField.curdev();
                dev.set("track_info", "1");
                _map.getLocalAddress(tid,dev.get("lloc.lat"),dev.get("lloc.lng"));
                refreshData(0, null);
            }
        }
    }

    @Override
    public void OnMapClick(TreeNode tree) {
        // Tapping empty map turns off tracking info for the selected device.
        TreeNode dev = UtilsField.curdev();
        if (dev != null) {
            dev.set("track_info", "0");
            refreshData(0, null);
        }
    }

    /**
     * Address results from the map are not handled here.
     */
    @Override
    public void OnGetAddress(TreeNode tree) {

    }

    /**
     * The nearby-search controls, assigned in initTitleView only when the config provides them.
     */
    protected Button mNear;
    protected ImageButton mPark;
    protected ImageButton mOil;
    protected ImageButton mHelp;
    protected ImageButton mRepair;
    protected TextView mNearLab;
}
