/*
 * Shows a device's movement history for a picked day and replays it on a map. A date picked in the
 * time picker becomes a one-day range in epoch seconds. onQueryHis sends that range through
 * Third18GPS or command 901011, and hDtl loads the returned rows into UtilsMapPath and starts
 * playback. Playback is a main-thread Runnable that advances UtilsMapPath every 100 ms, redraws
 * through onPlayNext and moves the seek bar, while the seek bar, step buttons and play button act
 * on the same shared position. viewDidLoad must run first, and pausing or disappearing saves the
 * running state in _lastst so returning can restart it.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.Third18GPS;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.HistoryListView;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.Date;

public class HistoryController extends ConfigController {
    protected long  _timebase;
    protected boolean _setbg = false;
    /**
     * _bgdt and _eddt hold the queried day as epoch seconds; _bgdt stays 0 until a date is first
     * picked, which the picker's cancel handler uses to decide whether to leave the screen.
     */
    protected long  _bgdt = 0;
    protected long  _eddt = 0;
    
    /**
     * Static, so the playback flag and position are shared by every HistoryController instance;
     * _running is 0 when stopped and 1 while the timer advances the path.
     */
    protected static int _running = 0;
    protected static int _pos = 0;
    protected static int _count = 0;
    protected TextView   _date;
    protected TextView   _info;
    protected SeekBar    _process;
    protected ImageButton _up;
    protected ImageButton _play;
    protected ImageButton _down;
    protected RelativeLayout _root;
    protected IMap       _map;

    /**
     * Set to 1 once the date picker has been shown automatically, so viewDidAppear opens it only
     * on the first appearance in non-list mode.
     */
    private int     _init = 0;

    TimePickerView _pvTime;

    protected Button _satellite;
    protected Button _traffic;
    protected Button _query;
    protected Context   _context;
    protected View _baseView;
    private RelativeLayout _list;
    private HistoryListView _listview;

    /**
     * Bound to the main looper, so the playback runnable runs on the UI thread and may touch views
     * directly.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable = new Runnable() {
        public void run() {
            // Each tick advances the shared path by one step; when the position reaches maxPos,
            // setRunning flips _running to 0 and removes the timer, and the return keeps this tick
            // from reposting itself.
            if (_running > 0) {
                UtilsMapPath.next();
                _pos = UtilsMapPath.pos();
                if (_pos >= UtilsMapPath.maxPos()) {
                    //怎么显示？置当前状态0
                    setRunning();
                    return;
                }
                onPlayNext();
                // Setting the progress from code also fires onProgressChanged, which writes the
                // same position back into UtilsMapPath and redraws.
                _process.setProgress(_pos);
            }
            // Reposts itself every 100 ms; while _running is 0 it keeps ticking without advancing
            // until stopPlay removes it.
            handler.postDelayed(this, 100);
        }
    };

    public HistoryController(Context context) {
        super(context);
        _context = context;
    }
    @Override public String getName() {
		return this.getClass().getSimpleName();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(_map != null) _map.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(_map != null) _map.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        if (_map != null) {
            this._map.onResume();
            // _lastst is nonzero only when onPause stopped a running playback.
            if(_lastst > 0) {
                _lastst = 0;
                doRun(true);
                // Runs only when something was playing before the pause, and restartPlay always
                // sets _running to 1.
                restartPlay();
            }
        }
    }

    @Override
    public void onPause() {
        if (_map != null) {
            this._map.onPause();
        }
        // Records that playback was running, then setRunning toggles it to stopped and swaps the
        // play icon, so onResume can restart it.
        if(_running > 0) {
            _lastst = _running;
            setRunning();
        }
    }

    @Override
    public void onDestroy() {
        if (_map != null) {
            this._map.onDestroy();
        }
    }

    /**
     * Needs _vcfg already set, because the mode lookup at the end reads it; viewDidLoad assigns it
     * before calling this.
     */
    private void findView() {
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_history, null);

        _titleView = _baseView.findViewById(R.id.title_bar);

        _root = _baseView.findViewById(R.id.root);
        _process = _baseView.findViewById(R.id.hisProcess);
        _up = _baseView.findViewById(R.id.ctl_up);
        _play = _baseView.findViewById(R.id.ctl_play);
        _down = _baseView.findViewById(R.id.ctl_down);
        _satellite = _baseView.findViewById(R.id.satelliteButton);
        _traffic = _baseView.findViewById(R.id.trafficButton);
        _query = _baseView.findViewById(R.id.query);
        _info = _baseView.findViewById(R.id.info);
        _date = _baseView.findViewById(R.id.date);
        _list = _baseView.findViewById(R.id.list);

        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity.getAheight();
        // Clears any earlier content before adding the inflated layout, sized to the activity's
        // width and available height.
        removeAllViews();
        addView(_baseView, ptitle);

        // The list view shares this controller's configs and sits inside the list container;
        // outside list mode the container is hidden and the date picker drives queries instead.
        this._listview = new HistoryListView(getContext(), this);
        this._listview._cfg = this._cfg;
        this._listview._vcfg = this._vcfg;
        this._listview.viewDidLoad();
        this._list.addView(this._listview);

        mode = _vcfg.get("mode");
        if(!mode.equals("list")) {
            _list.setVisibility(View.GONE);
        }
    }

    public void initView() {
        _process.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the timer's setProgress alike, keeping UtilsMapPath
                // in step with the bar.
                _pos = seekBar.getProgress();
                UtilsMapPath.setPos(_pos);
                onPlayNext();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag, playback restarts from the released position; restartPlay sets
                // _running to 1 even if playback was stopped before the drag.
                _pos = seekBar.getProgress();
                UtilsMapPath.setPos(_pos);
                restartPlay();
            }
        });

        _up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsMapPath.up();
            }
        });

        _down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsMapPath.down();
            }
        });

        _play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRunning();
            }
        });

        _up.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context, MyApplication.gsAppCfg().get("widget.map.config.his.forward")));
        _down.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context, MyApplication.gsAppCfg().get("widget.map.config.his.backward")));
        _satellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context,MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
        _traffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context,MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.normal")));

        _satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state mirrors the map layer: the current state picks the
                // next icon and its opposite is sent to the map; without a map nothing changes.
                boolean isSelected = _satellite.isSelected();
                if(_map == null) return;
                if(isSelected)
                    _satellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context,MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
                else
                    _satellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context,MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
                _satellite.setSelected(!isSelected);
                _map.setSatellite(!isSelected);
            }
        });
        _traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSelected = _traffic.isSelected();
                if(_map == null) return;
                if(isSelected)
                    _traffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context,MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
                else
                    _traffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context,MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
                _traffic.setSelected(!isSelected);
                _map.setTraffic(!isSelected);
            }
        });

        // Outside taps cannot dismiss the picker, so it closes only through select or cancel.
        TimePickerView.Builder builder = new TimePickerView.Builder(_activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Zeroing the time fields makes the range start at local midnight of the picked
                // day, and _eddt is exactly 86400 seconds later, e.g. _bgdt 1000000 gives _eddt
                // 1086400.
                date.setHours(0);
                date.setMinutes(0);
                date.setSeconds(0);
                _bgdt = (date.getTime() / 1000);
                _eddt = (_bgdt + 24 * 60 * 60);

                onQueryHis(_bgdt, _eddt);
            }

            @Override
            public void onCancel() {
                // Cancelling before any date was ever picked leaves the screen, since there is
                // nothing to show.
                if (_bgdt == 0) ControllerHelper.popControler(true);
            }
        }).setOutSideCancelable(false);

        // Only the first three picker fields (year, month, day) are enabled; the time part is
        // discarded anyway.
        builder.setType(new boolean[]{true, true, true, false, false, false});
        _pvTime = builder.build();


        _query.setText(Lang.get("lang.common.hisqry"));

        _query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _pvTime.show();
            }
        });
    }

    /**
     * Toggles playback; does nothing until viewDidLoad has created the map, so taps before then
     * are ignored.
     */
    public void setRunning() {
        if(_map == null) return;
        if(_running == 0) {
            _running = 1;
            doRun(true);
        }
        else {
            _running = 0;
            doRun(false);
        }
    }

    public void doRun(boolean run) {
        // While playing, the button shows the stop icon; while stopped, it shows the start icon.
        if(run) {
            _play.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context, MyApplication.gsAppCfg().get("widget.map.config.his.stop")));
            restartPlay();
        }

        else {
            _play.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_context, MyApplication.gsAppCfg().get("widget.map.config.his.start")));
            stopPlay();
        }
    }

    protected void onPlayNext() {

        if(_map == null) return;
        int max = UtilsMapPath.maxPos();
        // Grows the seek bar maximum to the path's maxPos but never shrinks it.
        if(_process.getMax() <= max)
        {
            _process.setMax(max);
        }
        _map.onPlay();

        int tdt = UtilsMapPath.tdt();
        int spd = UtilsMapPath.speed();
        double mil = UtilsMapPath.mileage();

        // A zero time means no current point, so the info line is cleared; otherwise it shows
        // time, speed and mileage divided by 1000, e.g. 12345 becomes 12.345.
        if (tdt > 0) {
            _info.setText(String.format(Lang.get("lang.map.history.hisfmt"), DateTime.format(tdt, "Y-m-d h:i:s", 0), spd, mil / 1000.0));
        } else {
            _info.setText("");
        }
    }

    protected void restartPlay() {
        if(handler != null) {
            // Removing pending callbacks first keeps a single tick chain running; the first tick
            // follows after 50 ms.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 50);
            _running = 1;
            Log.i("histstopPlay", "restartPlay");
        }
    }

    protected void stopPlay() {
        handler.removeCallbacks(runnable);
        _running = 0;
        Log.i("histstopPlay", "stopPlay");
    }

    protected IAction.Delegate hDtl = new IAction.Delegate() {
        @Override
        public void beginExecute(int code, TreeNode msg) {

        }

        @Override
        public void finishExecute(int code, TreeNode msg) {
            UtilsDialog.hideWaiting();
            // The slot is freed on every finish before the result code is checked; a nonzero code
            // only ends the wait, with nothing shown.
            CmdHelper.delSlot(_slot);
            if (code == 0) {
                TreeNode rows = msg.node("body.rows");

                // Playback needs more than one row; zero or one row shows the empty-history alert
                // instead.
                if (rows.size() > 1) {
                    if(_list != null) {
                        _list.setVisibility(View.GONE);
                    }
                    UtilsMapPath.setPath(rows);
                    // The path is loaded and rewound to 0 first, then the view changes are posted
                    // to the UI thread.
                    UtilsMapPath.setRunning(2);
                    UtilsMapPath.setPos(0);
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _process.setProgress(0);
                            _map.setMode(2);
                            doRun(true);
                            // The seek bar maximum is set after doRun has queued the timer, whose
                            // first tick comes 50 ms later.
                            _process.setMax(UtilsMapPath.maxPos());
                            _date.setText(DateTime.format(_bgdt, "Y-m-d", 0));
                        }
                    });

                } else {
                    UtilsDialog.showAlert("lang.alert.device.901011_empty", null);
                }
            }
        }

        @Override
        public void exceptinExecute(int code, TreeNode msg) {
            UtilsDialog.hideWaiting();
        }

        @Override
        public void endExecute(int code, TreeNode msg) {

        }
    };

    public void onQueryHis(long bg, long ed) {
        UtilsDialog.showWaiting();
        // Times are sent as plain decimal strings of epoch seconds.
        String sbg = String.format("%d", bg);
        String sed = String.format("%d", ed);

        if(UtilsField.thirdGps()) {
            Third18GPS.queryHistory(sbg, sed, hDtl);
        }
        else {
            TreeNode json = new TreeNode();
            json.set("tid", UtilsField.tid());
            json.set("bgdt", "" + sbg);
            json.set("eddt", "" + sed);
            // The bgdt/eddt and bgsdt/edsdt pairs carry the same range.
            json.set("bgsdt", "" + sbg);
            json.set("edsdt", "" + sed);
            // The slot ties the command's reply to hDtl, which frees it in finishExecute.
            _slot = CmdHelper.getSlot(hDtl, true);
            // The shared swap rows node is emptied and handed to UtilsMapPath before sending, so
            // the path starts empty for the new query.
            MyApplication.gsSwap().node("rows").clear();
            UtilsMapPath.setPath(MyApplication.gsSwap().node("rows"));
            Command.send("901011", json, json, 0, _slot);
        }
    }
    
    /**
     * Running state saved when the screen pauses or disappears mid-playback; nonzero means restart
     * playback on return.
     */
    int _lastst = 0;
    /**
     * Display mode from the view config; "list" keeps the history list in front of the map.
     */
    String mode;
    private void initTitleView() {
        Rect rect = new Rect();
        // Title height starts at the dimension resource and grows to the configured
        // titlebar.layout.height, converted from dp to pixels, only when that is larger.
        int titleHeight=(int)getResources().getDimension(R.dimen.fragment_title_head);
        if(_vcfg.has("titlebar.layout.height")) {
            int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if(height > titleHeight) {
                RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ptitle.leftMargin = 0;
                ptitle.topMargin = 0;
                ptitle.width = ConfigActivity._bwidth;
                ptitle.height = height;
                _titleView.setLayoutParams(ptitle);
                titleHeight = height;
            }
        }
        rect.left   = 0;
        rect.top    = 0;
        rect.right   = ConfigActivity._bwidth;
        rect.bottom   = titleHeight;
        _titleView.initView(rect);
        _titleView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
        _titleView.setConfig(_vcfg);
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In list mode, back first returns from the map to the list and only a second
                // press leaves; in other modes it leaves at once.
                if(_vcfg.get("mode").equals("list")) {
                    if (_list.getVisibility() == VISIBLE) {
                        ControllerHelper.popControler(true);
                    } else {
                        _list.setVisibility(VISIBLE);
                    }
                } else {
                    ControllerHelper.popControler(true);
                }
            }
        });
        _titleView.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In list mode the right button toggles the list; hiding the list also opens the
                // date picker to choose a day.
                if(_list != null && mode.equals("list")){
                    if(_list.getVisibility() == View.GONE) {
                        _list.setVisibility(View.VISIBLE);
                    } else {
                        _list.setVisibility(View.GONE);
                        if(_pvTime != null) {
                            _pvTime.show();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void refreshData(int flag, TreeNode vals) {
        TreeNode dev = UtilsField.curdev();
        // Nothing is refreshed without a current device or a title; the device is read again on
        // the UI thread when the update runs.
        if(dev == null || _title == null ) return;
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TreeNode dev = UtilsField.curdev();
                ViewHelper.updateField(_vid, dev);
                if(_titleView != null) _titleView.refreshData(dev);
                if(_map != null) { }
            }
        });

    }

	@Override
    public void viewDidLoad() {
        // Order matters: findView reads _vcfg, initView and initTitleView need the inflated views,
        // and the map is created last, so handlers that check _map stay idle until then.
        _vcfg = MyApplication.gsAppCfg().node("widget.map.mapHistoryList");
        findView();
        initView();
        initTitleView();
        _map = MapUtils.getMapView(_activity._maptype, _activity.getMapView());
        _map.setMode(2);
    }

    @Override
    public void viewDidAppear() {
        // A null config means viewDidLoad has not run yet.
        if(_vcfg == null) return;
        // Resumes playback that viewDidDisappear stopped.
        if(_lastst > 0) {
            _lastst = 0;
            doRun(true);
        }

        if(_vcfg.get("mode").equals("list")) {
            if (_listview != null) {
                _listview.viewDidAppear();
            }
        } else {
            // Outside list mode the date picker opens by itself, but only on the first appearance.
            if (_init == 0 && _pvTime != null) {
                _init = 1;
                _pvTime.show();
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        if(_listview != null) {
            _listview.viewDidDisappear();
        }
        // Stops a running playback and records it in _lastst so viewDidAppear can resume it.
        if(_running > 0) {
            _lastst = _running;
            setRunning();
        }
    }


}
