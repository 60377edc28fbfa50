/*
 * MainActivity boots the app. It first shows a loading screen, then builds the main screen from
 * the "widget.root.tabbar" config node once a 2 s fallback timer fires or the layout first reports
 * its size. Each "tabitem" entry becomes a ConfigController placed in a reusable TabRelativeLayout
 * container (or the map container), and tab clicks or flings swap the visible container and call
 * viewDidAppear/viewDidDisappear. After init() clears them, the lists _ctls and _used and the keys
 * of _tabs share one tab index, while the static _cursel keeps the selection across rebuilds.
 * Lifecycle methods start and stop device polling, save state, and route back presses through the
 * popup, the controller stack and a double-press exit.
 */
package com.mivenex.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Cmd.ActionMngUpdate;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.push.PushUtils;
import com.mivenex.speech.SpeechRecognizer;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields such as _root, _used, _unused, _tab, _awidth and _aheight2 are not declared here and come
 * from ConfigActivity.
 */
public class MainActivity extends ConfigActivity {
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Timer created by postCheck; while it is non-null, further postCheck calls do nothing until
	 * stopCheck clears it.
	 */
	Timer postTimer;

	/**
	 * Set true at the end of init(), once the main views are found and reset; postTimerTask and
	 * onResume test it before touching the main screen.
	 */
	public boolean _inited = false;
	/**
	 * Set by initTabView when a "voice" item is built; onResume and onPause use it to init or
	 * destroy SpeechRecognizer.
	 */
	public boolean _voice = false; // 有语音按钮时为true;

	private static MyRelativeLayout _layout;
	private ImageView _imgLoading, _imgBottom;
	private static TreeNode _tcfg;
	/**
	 * Index of the selected tab, -1 when none. It is static, so initTabView can reselect the same
	 * tab after a rebuild if that key still exists.
	 */
	private static int _cursel = -1;
	private int _clrNor, _clrSel;
	private static IViewCreator _callView;
	/**
	 * Tab buttons keyed by tab index 0..n-1; the voice button, which has no container or
	 * controller, is stored under key -1.
	 */
	private static Map<Integer, TabItem> _tabs = new ArrayMap<Integer, TabItem>();
	/**
	 * Kept so that the map controller created later in initTabView can receive it through
	 * onCreate.
	 */
	public static Bundle _savedInstanceState;

	/**
	 * Controllers in tab order, so _ctls.get(i) belongs to _used.get(i) and _tabs.get(i).
	 */
	private static List<ConfigController> _ctls = new ArrayList<ConfigController>();
	/**
	 * Time of the last back press that showed the exit toast; 0 at start, so the first press
	 * always shows the toast.
	 */
	private long currentTime;

	@Override
	public void onUpdateStatus() {
		if (_ctls != null) {
			Iterator<ConfigController> iter = _ctls.iterator();
			while (iter.hasNext())
				iter.next().refreshData(0, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;
		_mainActivity = this;
		_activity = this;
		_savedInstanceState = savedInstanceState;
		Utils.requestWrite();
		ControllerHelper.resetStack(this);
		MyApplication.getInstance().loadAppConfig();
		preShow();

		_hp.postDelayed(new Runnable() {
			@Override
			public void run() {
				_activity.runOnUiThread(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						MyApplication.getInstance().loadThird();
						MyApplication.getInstance().initBle();
						ActionMngUpdate amu = new ActionMngUpdate();
						amu.execute(null, null, -1, -1);

						if (!MyApplication.gsAppCfg().get("application.sys.hellow").isEmpty()) {
							// 100 / 100 is integer division and passes 1.
							MediaUtil.onMP(MyApplication.gsAppCfg().get("application.sys.hellow"), MainActivity.this, 100 / 100);
						}

						PushUtils.regXgPush();

						// Any mode other than exactly "tracking", including an empty value, takes
						// the else branch.
						if (MyApplication.gsAppCfg().get("application.sys.mode").equals("tracking"))
							SendAction.listinstst(); // 追踪
						else
							SendAction.listtermst(); // 单台
						XGPushManager.onActivityStarted(MainActivity.this);
						ConnTcpStatus.checkConn();
					}
				});
			}
		}, 1000 * 7 / 10);
	}

	@Override
	protected synchronized void onNavigationBarStatusChanged() {
		View activityRootView = findViewById(R.id.root);
		if (activityRootView != null) {
			// 虚拟键盘的高度
			int iNavBarHeight = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
			int h2 = activityRootView.getRootView().getHeight();
			int h1 = activityRootView.getHeight();
			int h0 = _aheight2;
			long tm = System.currentTimeMillis();

			if (_aheight2 > 0 && h1 != h0 && tm - lastresize > 2000) {
				lastresize = tm;
				reinitSize(this);
			}
		}
	}

	/**
	 * Time in ms of the last reinitSize triggered by a navigation bar change; 0 lets the first
	 * change through.
	 */
	long lastresize = 0;

	Handler _hp = new Handler(Looper.getMainLooper());

	/**
	 * Runs postTimerTask once right away on the caller's thread, then once more 5 s later on the
	 * Timer's background thread. Timer.schedule(task, delay) is one-shot, so nothing repeats after
	 * that.
	 */
	public synchronized void postCheck() {
		if (postTimer == null) {
			postTimer = new Timer();
			postTimerTask.run();
			postTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					postTimerTask.run();
				}
			}, 5 * 1000);
		}
	}

	/**
	 * Cancels the pending second run; onPause calls it.
	 */
	public synchronized void stopCheck() {
		if (postTimer != null) {
			postTimer.cancel();
			postTimer = null;
		}
	}

	/**
	 * Builds the main screen if init() has not run yet, then calls CmdHelper.restartCheck. It is
	 * only ever invoked directly through run(), never scheduled itself.
	 */
	TimerTask postTimerTask = new TimerTask() {

		@Override
		public void run() {
			if (!_inited) {
				loadMain();
			}
			CmdHelper.restartCheck();
		}
	};

	/**
	 * Loading screen first, then the 2 s fallback that loads the main screen.
	 */
	private void preShow() {
		initLoading();
		startTimer();
	}

	/**
	 * Clearing startRun and _initmain lets startTimer post a fresh runnable and lets loadMain fire
	 * again; onResume uses this when the config must be reloaded.
	 */
	private void reinitMain() {
		startRun = null;
		_initmain = false;
		preShow();
	}

	@Override
	public void reshowMain() {
		BluetoothControl.init();
		MyApplication.getInstance().loadConfig();

		loadMain();
		checkLogin(false);
	}

	/**
	 * Reloads all config, shows the loading layout and sizes its images from the current window,
	 * then registers a resize callback that can start the main screen early.
	 */
	private void initLoading() {
		MyApplication.getInstance().reloadAllConfig();
		setContentView(R.layout.fragment_loading);
		_layout = (MyRelativeLayout) findViewById(R.id.layout);
		_imgLoading = (ImageView) findViewById(R.id.imageView1);
		_imgBottom = (ImageView) findViewById(R.id.img2);
		_root = (RelativeLayout) findViewById(R.id.root);

		TreeNode wchk = MyApplication.gsAppCfg().node("widget.main.loading");
		String fn = wchk.get("background.image");
		fn = Distribute.getDistribute() + "/loading.png";
		if (!fn.isEmpty()) {
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, fn));
		} else {
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, Distribute.getLoadingFile()));
		}

		try {
			fn = Distribute.getDistribute() + "/loading_icon.png";
			if (!fn.isEmpty()) {
				WindowManager wm = getWindowManager();
				int width = wm.getDefaultDisplay().getWidth();
				int height = wm.getDefaultDisplay().getHeight();
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1, -1);
				rl.leftMargin = 0;
				// The icon is a width×width square centred vertically: on a 1080×1920 display,
				// topMargin = (1920 - 1080) / 2 = 420.
				rl.topMargin = (height - width) / 2;
				rl.width = width;
				rl.height = width;

				_imgLoading.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, fn));
				_imgLoading.setLayoutParams(rl);
			}

			fn = Distribute.getDistribute() + "/loading_bottom.png";
			if (!fn.isEmpty()) {
				WindowManager wm = getWindowManager();
				int width = wm.getDefaultDisplay().getWidth();
				int height = wm.getDefaultDisplay().getHeight();
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1, -1);
				rl.leftMargin = 0;
				// The bottom image is also width×width, with top = height - width, so its lower
				// edge meets the screen bottom: on 1080×1920 the top is 840.
				rl.topMargin = height - width;
				rl.width = width;
				rl.height = width;

				_imgBottom.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, fn));
				_imgBottom.setLayoutParams(rl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Acts only while _width is still unset (<= 0). It measures the layout, then loads the
		// main screen if neither path has done so and at least 2000 ms have passed since _stime.
		// Together with startRun this makes loadMain run once per loading cycle, whichever comes
		// first.
		_layout.setCallback(new MyRelativeLayout.onResize() {
			@Override
			public void layoutResize() {
				if (_width <= 0) {
					reinitSize(_activity);
					Log.i("lzh"  + "layoutResize " , " width=" + MainActivity._width + "  height=" + MainActivity._height2);
					if (!_initmain 
							&& System.currentTimeMillis() - _stime > 2000) {
						_initmain = true;
						loadMain();
					}
				}
			}
		});
	}

	/**
	 * Guard shared by startRun and the resize callback so that only one of them calls loadMain.
	 */
	boolean _initmain = false;
	/**
	 * Its callback returns false, so it only serves to post startRun. It is created on the thread
	 * that constructs the activity.
	 */
	Handler startTimer = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			return false;
		}
	});

	/**
	 * Non-null once the 2 s fallback has been posted; reinitMain clears it.
	 */
	Runnable startRun = null;

	/**
	 * Set when the instance is created; reinitMain does not reset it.
	 */
	long _stime = System.currentTimeMillis();

	/**
	 * After 2000 ms, measures the top height and loads the main screen unless the resize callback
	 * already did.
	 */
	private synchronized void startTimer() {
		if (startRun == null) {
			startRun = new Runnable() {
				@Override
				public void run() {
					topHeight(MainActivity.this);

					if (!_initmain) {
						_initmain = true;
						loadMain();
					}
				}

			};
			startTimer.postDelayed(startRun, 2000); // 2s
		}
	}

	/**
	 * _loaded marks the main screen as built; onResume and onPause skip their main-screen work
	 * until it is set.
	 */
	private void loadMain() {
		_loaded = true;
		BluetoothControl.init();
		MyApplication.getInstance().loadConfig();

		initMain();
		checkLogin(false);
	}

	/**
	 * Picks the layout. A tabheight present and equal to 0 gives fragment_main. Otherwise layout
	 * "page" gives fragment_main_tab. Otherwise the map type picks fragment_main_google ("google")
	 * or fragment_main_gaoge (anything else). Then views are found, reset and sized in that order,
	 * and the tab bar is built only when the chosen layout has one.
	 */
	private void initMain() {
		_tcfg = MyApplication.gsAppCfg().node("widget.root.tabbar");
		if (!_tcfg.get("tabheight").isEmpty() && _tcfg.getInt("tabheight") == 0) {
			setContentView(R.layout.fragment_main);
		} else if (_tcfg.get("layout").equals("page")) {
			setContentView(R.layout.fragment_main_tab);
		} else {
			_maptype = UtilsField.getMapType();

			if (_maptype.equals("google")) {
				setContentView(R.layout.fragment_main_google);
			} else {
				setContentView(R.layout.fragment_main_gaoge);
			}
		}

		findView();
		init();
		initView();
		initSize();

		if (_tab != null) {
			initTab();
			initTabView(_tcfg);
		}
	}

	private void initSize() {
		reinitSize(this);
	}

	/**
	 * findViewById returns null for ids the chosen layout lacks; _tab and _lmap are null-checked
	 * later for that reason.
	 */
	private void findView() {
		_root = (RelativeLayout) findViewById(R.id.root);
		_main = (RelativeLayout) findViewById(R.id.main);
		_lmap = (TabRelativeLayout) findViewById(R.id.lmap);

		_layout0 = (TabRelativeLayout) findViewById(R.id.layout0);
		_layout1 = (TabRelativeLayout) findViewById(R.id.layout1);
		_layout2 = (TabRelativeLayout) findViewById(R.id.layout2);
		_layout3 = (TabRelativeLayout) findViewById(R.id.layout3);

		_login = (RelativeLayout) findViewById(R.id.login);
		_pop = (RelativeLayout) findViewById(R.id.pop);

		_tips = (TextView) findViewById(R.id.tips); // tips
		_tabbg = (RelativeLayout) findViewById(R.id.tabbg);
		_tab = (RelativeLayout) findViewById(R.id.tabbar); // tab
		_map = findViewById(R.id.map);

		_push = (RelativeLayout) findViewById(R.id.pushctl0);
	}

	/**
	 * Must run before initTabView, which appends to _used and _ctls and indexes them by tab
	 * position. Because _unused is filled 3, 2, 1, 0, the first non-map tab gets _layout3, the
	 * next _layout2, and so on.
	 */
	private void init() {
		_used.clear();
		_unused.clear();
		_ctls.clear();
		_tabs.clear();

		_unused.add(_layout3);
		_unused.add(_layout2);
		_unused.add(_layout1);
		_unused.add(_layout0);

		_login.setVisibility(View.GONE);
		_pop.setVisibility(View.GONE);
		_layout3.setVisibility(View.GONE);
		_layout2.setVisibility(View.GONE);
		_layout1.setVisibility(View.GONE);
		_layout0.setVisibility(View.VISIBLE);
		_main.setVisibility(View.VISIBLE);
		if (_tab != null)
			_tab.setVisibility(View.VISIBLE);

		// 清除xml file里 的child
		_layout3.removeAllViews();
		_layout2.removeAllViews();
		_layout1.removeAllViews();
		_layout0.removeAllViews();
		_login.removeAllViews();
		_pop.removeAllViews();

		_tips.setClickable(true);
		
		if (MyApplication.gsAppCfg().has("widget.root.tips.layer")) {
			_tips.setBackgroundDrawable(DensityUtil.getLayer(MyApplication.gsAppCfg().node("widget.root.tips.layer")));
		}

		if (MyApplication.gsAppCfg().has("widget.root.tips.color")) {
			_tips.setTextColor(DensityUtil.getRgb(MyApplication.gsAppCfg().get("widget.root.tips.color")));
		}

		_tips.setOnClickListener(tipsClick);

		_inited = true;
		_ctrlpush = null;
	}

	/**
	 * One tab button. _idx is its position in the bar and counts both tab items and the voice
	 * button; _type is 0 for a tab item and 1 for the voice button.
	 */
	class TabItem {
		int _idx;
		TreeNode _cfg;
		ImageView _img;
		RelativeLayout _lay;
		TextView _txt;
		TabClickListener _clk;
		int _type;
	}

	class TabClickListener implements View.OnClickListener {
		/**
		 * Index into _used, _ctls and _tabs, not the bar position.
		 */
		int _idx;

		public TabClickListener(int idx) {
			_idx = idx;
		}

		/**
		 * Does nothing if this tab is already selected. Otherwise it restores the old tab's normal
		 * colour, image and background, hides its container and sends it viewDidDisappear, then
		 * shows and selects the new one. Moving to a lower index uses the left animations (for
		 * example from 2 to 0); moving higher uses the others. No animation is set on the first
		 * selection, when _cursel is -1.
		 */
		public void onClick(View v) {
			TabItem tab = new TabItem();

			if (_cursel != _idx) {
				if (_cursel >= 0) {
					tab = _tabs.get(_cursel);
					tab._txt.setTextColor(_clrNor);

					if (!tab._cfg.get("image.selected").isEmpty()) {
						tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, tab._cfg.get("image.normal")));
					}

					if (!tab._cfg.get("image.background").isEmpty()) {
						tab._lay.setBackgroundResource(0);
					}
				}

				if (_cursel >= 0) {
					_used.get(_cursel).setVisibility(View.GONE);
					_ctls.get(_cursel).viewDidDisappear();
				}
				_used.get(_idx).setVisibility(View.VISIBLE);
				_ctls.get(_idx).viewDidAppear();

				if (_cursel > _idx) {
					if (_cursel >= 0) {
						_used.get(_cursel).setAnimation(getLeftHideMainAnimation());
						_used.get(_idx).setAnimation(getLeftShowMainAnimation());
					}
				} else {
					if (_cursel >= 0) {
						_used.get(_cursel).setAnimation(getHideMainAnimation());
						_used.get(_idx).setAnimation(getShowMainAnimation());
					}
				}
				_cursel = _idx;

				tab = _tabs.get(_cursel);
				tab._txt.setTextColor(_clrSel);
				if (!tab._cfg.get("image.selected").isEmpty()) {
					tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, tab._cfg.get("image.selected")));
				}

				if (!tab._cfg.get("image.background").isEmpty()) {
					tab._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, tab._cfg.get("image.background")));
				}
			}
		}
	}

	/**
	 * kill 1 moves to the previous tab and kill 2 to the next, returning at either end. Any other
	 * value keeps the index and reapplies the current selection. Unlike onClick, the incoming
	 * container is animated even when _cursel is -1, and an unchanged index is not skipped.
	 */
	public void onFling(int kill) {
		int _idx = _cursel;

		if (kill == 1) {
			_idx--;
			if (_idx < 0) // first
				return;
		} else if (kill == 2) {
			_idx++;
			if (_idx >= _used.size()) // last
				return;
		}

		TabItem tab = new TabItem();

		if (_cursel >= 0) {
			tab = _tabs.get(_cursel);
			tab._txt.setTextColor(_clrNor);

			if (!tab._cfg.get("image.selected").isEmpty()) {
				tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, tab._cfg.get("image.normal")));
			}

			if (!tab._cfg.get("image.background").isEmpty()) {
				tab._lay.setBackgroundResource(0);
			}
		}

		if (_cursel >= 0) {
			_used.get(_cursel).setVisibility(View.GONE);
			_ctls.get(_cursel).viewDidDisappear();
		}
		_used.get(_idx).setVisibility(View.VISIBLE);
		_ctls.get(_idx).viewDidAppear();

		if (_cursel > _idx) {
			if (_cursel >= 0) {
				_used.get(_cursel).setAnimation(getLeftHideMainAnimation());
			}
			_used.get(_idx).setAnimation(getLeftShowMainAnimation());
		} else {
			if (_cursel >= 0) {
				_used.get(_cursel).setAnimation(getHideMainAnimation());
			}
			_used.get(_idx).setAnimation(getShowMainAnimation());
		}
		_cursel = _idx;

		tab = _tabs.get(_cursel);
		tab._txt.setTextColor(_clrSel);
		if (!tab._cfg.get("image.selected").isEmpty()) {
			tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, tab._cfg.get("image.selected")));
		}

		if (!tab._cfg.get("image.background").isEmpty()) {
			tab._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, tab._cfg.get("image.background")));
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	public void initTabView(TreeNode cfg) {
		_tcfg = cfg;

		TreeNode items = _tcfg.node("items");
		Set<String> lst = items.enumerator(-14);
		Iterator<String> iter = lst.iterator();

		int idx = 0, i = 0;
		String type;
		TreeNode item;
		int slider = _tcfg.getInt("slider");
		if (_tab == null)
			return;

		_ctrlpush = null;
		_tabs.clear();
		_twidth = _awidth;
		_theight = (int) UtilsField.mainTabHeight(_activity);
		if (!_tcfg.get("tabbar.text.color_nor").isEmpty()) {
			_clrNor = DensityUtil.getRgb(_tcfg.get("tabbar.text.color_nor"));
			_clrSel = DensityUtil.getRgb(_tcfg.get("tabbar.text.color_sel"));
		} else {
			_clrNor = getResources().getColor(R.color.gray);
			_clrSel = getResources().getColor(R.color.red);
		}

		// Shared size for every container: full width and the screen height minus the tab bar. For
		// example, _aheight2 1800 and _theight 150 give 1650.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1, -1);
		rl.leftMargin = 0;
		rl.topMargin = 0;
		rl.width = _awidth;
		rl.height = _aheight2 - _theight;

		_loadwidth = _awidth;
		_loadheight = (_aheight2 - _theight);

		while (iter.hasNext()) {
			TabItem tab = new TabItem();
			String key = iter.next();
			item = items.node(key);
			type = item.get("type");
			tab._idx = i;
			tab._type = 0;

			if (type.equals("tabitem")) {
				ConfigController ctl = ControllerHelper.createTabControler(item);
				// A null controller skips the item before idx or i advance.
				if (ctl == null)
					continue;

				tab._cfg = item;
				tab._img = new ImageView(_activity);
				tab._lay = new RelativeLayout(_activity);
				tab._txt = new TextView(_activity);

				TabClickListener evt = new TabClickListener(idx);
				tab._lay.setClickable(true);
				tab._lay.setOnClickListener(evt);
				tab._clk = evt;
				_tabs.put(idx, tab);

				ctl._activity = this;
				ctl.setConfig(item);
				_ctls.add(ctl);
				ctl.viewDidLoad();

				// Map-style items go into the single _lmap container instead of taking one from
				// _unused.
				if (_lmap != null && (item.get("layout").equals("map") || item.get("controller").equals("TrackController") || item.get("controller").equals("TrackGPSController"))) {
					_used.add(_lmap);
					_maptype = UtilsField.getMapType();
					_mapctrl = ctl;

					_mapctrl.onCreate(_savedInstanceState);
					_used.get(idx).addView(ctl);
				} else {
					_used.add(_unused.get(0));
					_unused.remove(0);

					_used.get(idx).removeAllViews();
					_used.get(idx).addView(ctl);
				}
				_used.get(idx).setLayoutParams(rl);
				// With slider set to 1, each container gets a reference to this activity.
				if (slider == 1)
					_used.get(idx).setActivite(this);
				idx++;
			} else if (type.equals("voice")) {
				tab._cfg = item;
				tab._img = new ImageView(_activity);
				tab._lay = new RelativeLayout(_activity);
				tab._txt = new TextView(_activity);
				tab._type = 1;
				_voice = true;

				// Press starts recognition and shows the selected look. Cancel and release cancel
				// or finish it and restore the normal look. Only ACTION_DOWN consumes the event.
				tab._lay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						TabItem tab = _tabs.get(-1);

						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							SpeechRecognizer.begin();
							if (!tab._cfg.get("image.selected").isEmpty()) {
								tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, tab._cfg.get("image.selected")));
							}

							if (!tab._cfg.get("image.background").isEmpty()) {
								tab._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, tab._cfg.get("image.background")));
							}
							return true;

						case MotionEvent.ACTION_CANCEL:
							SpeechRecognizer.cancel();
							if (!tab._cfg.get("image.selected").isEmpty()) {
								tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, tab._cfg.get("image.normal")));
							}

							if (!tab._cfg.get("image.background").isEmpty()) {
								tab._lay.setBackgroundResource(0);
							}
							break;

						case MotionEvent.ACTION_UP:
							SpeechRecognizer.finish();
							if (!tab._cfg.get("image.selected").isEmpty()) {
								tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, tab._cfg.get("image.normal")));
							}

							if (!tab._cfg.get("image.background").isEmpty()) {
								tab._lay.setBackgroundResource(0);
							}
							break;
						}
						return false;
					}
				});
				_tabs.put(-1, tab);
			} else
				continue;

			i++;
			tab._txt.setGravity(Gravity.CENTER);
			tab._txt.setText(Lang.get(item.get("label")));
			tab._txt.setTextColor(_clrNor);
			String font = item.get("style.font");
			if (!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(_activity, font);
				if (typeFace != null)
					tab._txt.setTypeface(typeFace);
			}

			tab._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, item.get("image.normal")));
			_tab.addView(tab._lay);
			tab._lay.addView(tab._img);
			tab._lay.addView(tab._txt);
		}

		// With backrate above 0.01, the background goes into the separate _tabbg view, sized width
		// × backrate and aligned to the bottom. For example, 1080 × 0.2 gives 216 px, with its top
		// at _aheight2 - 216. Otherwise the image is set on the tab bar itself.
		if (_tcfg.getFloat("backrate") > 0.01) {
			RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(-1, -1);
			bgParams.leftMargin = 0;
			bgParams.width = _awidth;
			bgParams.height = (int) (_awidth * _tcfg.getFloat("backrate"));
			bgParams.topMargin = _aheight2 - bgParams.height;
			_tabbg.setLayoutParams(bgParams);

			_tabbg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, _tcfg.get("background")));
		} else {
			_tab.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, _tcfg.get("background")));
		}

		// _cursel is set to -1 before the simulated click, so onClick sees a change and selects
		// the tab again: the previous tab if its key still exists, otherwise tab 0.
		if (!_tabs.isEmpty()) {
			if (_cursel != -1 && _tabs.containsKey(_cursel)) {
				idx = _cursel;
				_cursel = -1;

				_tabs.get(idx)._clk.onClick(null);
			} else {
				_cursel = -1;

				_tabs.get(0)._clk.onClick(null);
			}
		}
		onTabAdjustLayout();
	}

	/**
	 * Splits _twidth evenly among all entries in _tabs, voice included, placing each at _idx ×
	 * slot width. The last one takes the remainder: 1080 across 7 tabs gives 154 px slots, and the
	 * last at 924 gets 156.
	 */
	public void onTabAdjustLayout() {
		Set<Integer> set = _tabs.keySet();
		Iterator<Integer> iter = set.iterator();
		int i = 0;

		int count = _tabs.size(), lw = count == 0 ? _twidth : _twidth / count, lh = _theight;
		while (iter.hasNext()) {
			TabItem tab = _tabs.get(iter.next());
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1, -1);
			rl.leftMargin = tab._idx * lw;
			rl.topMargin = 0;
			rl.width = lw;
			rl.height = lh;

			if (tab._idx == count - 1) {
				rl.width = _twidth - rl.leftMargin;
			}
			tab._lay.setLayoutParams(rl);

			onTabAdjustItem(tab, rl);
			i++;
		}
	}

	/**
	 * Voice buttons get a 0.9 × _theight square centred in the slot. Labelled tabs get a 0.5 ×
	 * _theight icon 10% from the top and a text band over the lower 45%, with a text size derived
	 * from half the band height through px2dip. For _theight 150 that is a 75 px icon at 15 and a
	 * 67 px band at 82. Image-only tabs get an 0.8 × _theight image, widened by image.rate when it
	 * is above 0, centred in the slot.
	 */
	protected void onTabAdjustItem(TabItem tab, RelativeLayout.LayoutParams rl) {
		TreeNode item = tab._cfg;
		ImageView btn = tab._img;
		TextView txt = tab._txt;

		if (tab._type == 1) {
			RelativeLayout.LayoutParams li = new RelativeLayout.LayoutParams(-1, -1);
			li.leftMargin = (int) (rl.width / 2 - rl.height * 0.45);
			li.topMargin = (int) (_theight * 0.05);
			li.width = (int) (_theight * 0.9);
			li.height = (int) (_theight * 0.9);
			btn.setLayoutParams(li);
		} else if (txt.getText().length() > 0) {
			txt.setTextSize(_theight * 0.105f);

			RelativeLayout.LayoutParams li = new RelativeLayout.LayoutParams(-1, -1);
			li.leftMargin = (int) (rl.width / 2 - rl.height * 0.25);
			li.topMargin = (int) (_theight * 0.10);
			li.width = (int) (_theight * 0.5);
			li.height = (int) (_theight * 0.5);

			RelativeLayout.LayoutParams lt = new RelativeLayout.LayoutParams(-1, -1);
			lt.leftMargin = 0;
			lt.topMargin = (int) (_theight * 0.55);
			lt.width = rl.width;
			lt.height = (int) (_theight * 0.45);

			btn.setLayoutParams(li);
			txt.setLayoutParams(lt);
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(DensityUtil.px2dip(_activity, lt.height * 0.5f));
		} else {
			RelativeLayout.LayoutParams li = new RelativeLayout.LayoutParams(-1, -1);
			li.topMargin = (int) (_theight * 0.10);
			li.height = (int) (_theight * 0.8);
			if (item.getFloat("image.rate") > 0)
				li.width = (int) (li.height * item.getFloat("image.rate"));
			else
				li.width = li.height;
			li.leftMargin = rl.width / 2 - li.width / 2;
			btn.setLayoutParams(li);
		}
	}

	/**
	 * initTabView, which initMain calls right after this, replaces both colours with configured
	 * ones or gray/red.
	 */
	public void initTab() {
		_clrNor = getResources().getColor(R.color.white);
		_clrSel = getResources().getColor(R.color.red);
	}

	@Override
	public void showMain() {
		UtilsDialog.hideWaiting();

		if (_login.getVisibility() == View.VISIBLE) {
			popController(true);
			_login.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("lzh" + "MainActivity" , ""+"onResume" + _awidth + " : " + _aheight2);
		UtilsDialog.hideWaiting();
		setDevQuery(1);
		startDevQuery();

		if (_loaded) {
			if (MyApplication.chkReloadConfig()) { // 重新载入配置
				reinitMain();
			}

			if (_voice)
				SpeechRecognizer.init();

			if (_inited && _root != null) {
				initSize();
				if (_tab != null)
					onTabAdjustLayout();
			}

			if (_mapctrl != null)
				_mapctrl.viewDidAppear();

			if (_inited && _root != null) {
				checkLogin(true);
				_resume = true;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCheck();

		if (_loaded) {
			UtilsField.save();

			if (_voice)
				SpeechRecognizer.destory();

			if (_mapctrl != null)
				_mapctrl.viewDidDisappear();
		}

		_leaftime = System.currentTimeMillis();
		stopDevQuery();
	}

	@Override
	public void viewDidAppear() {
		if (_mapctrl != null)
			_mapctrl.viewDidAppear();
	}

	@Override
	public void viewDidDisappear() {
		if (_mapctrl != null)
			_mapctrl.viewDidDisappear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
				removeWidget();
			} else if (_ctrls.size() > 0) {
				popController(true);
			} else {
				long tm = System.currentTimeMillis();
				if (tm - currentTime >= 2000 || tm - currentTime <= 20) {
					ToastUtil.makeText(this, Lang.get("lang.tooltip.exit"), Toast.LENGTH_SHORT, -1);
					currentTime = tm;
				} else {
					UtilsField.setLogin(0);
					UtilsField.save();
					System.exit(0);
				}
			}
		} else
			res = super.onKeyDown(keyCode, event);
		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SpeechRecognizer.destory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ConfigActivity hands the chosen file (request 256) to _fileCall.
		Log.e("lzhonActivityResult", "@Override");
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private class SyncThread extends Thread {
		SyncThread(String threadName) {
			super(threadName);
		}

		public void run() {
			Log.e("lzhMainActivity", "MainActivity onCreate");
			Log.e("lzhMainActivity", "MainActivity onResume");
		}
	}
}
