/*
 * Runs a modal loading dialog on top of the current activity. showWaiting builds and shows the
 * dialog, then starts a 500 ms timer; hideWaiting cancels the timer and dismisses the dialog, and
 * _tini records whether a dialog is up. createLoadingDialog must run before initLoadView, because
 * initCustom adds its views to the _root it inflates. When a widget.loading configuration exists
 * for the current load step, each configured state gets its own hidden image. addText then selects
 * a state, and the timer's checkStatus blinks that state's image, moving on to the state named by
 * next. Without a custom configuration, addText shows translated tip text instead.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UtilsLoding {
	/**
	 * Background node of the custom configuration; a non-null _bgimg is what makes addText treat
	 * its argument as a state key.
	 */
	private TreeNode _bgcfg;
	private ImageView _bgimg;
	private MyRelativeLayout _layout;
	/**
	 * Both maps are keyed by state name and filled together by initCustLoad; initLoadView clears
	 * both when no custom configuration applies.
	 */
	private Map<String, ImageView> _imgs;
	private Map<String, TreeNode> _cfgs;
	/**
	 * Current state key; checkStatus returns early while it is empty or not a key of _cfgs.
	 */
	private String _state;
	private Lock _lock;
	private Timer _timer;
	/**
	 * Remaining selected-image ticks before checkStatus moves on to the next state; it is reset
	 * from the state's loop value.
	 */
	private int _loop;
	/**
	 * When true, the next tick shows image.selected, otherwise image.normal; checkStatus flips it
	 * on every tick.
	 */
	private boolean _flag;
	/**
	 * showWaiting only builds a dialog while this is 0, and hideWaiting and initTip set it back to
	 * 0.
	 */
	private int _tini = 0;// 0 = 未加载，1 = 仅有等待圈，2= 已加载
	private String _tips = ""; // 动态提示
	private Dialog dlg;
	/**
	 * Read from application.sys.loadingtimeout on every showWaiting, falling back to
	 * Server.getTimeout when that is 0.
	 */
	private int autoclose = 0; // 等待圈的自动关闭时间，用于解决服务器连接不上的问题。单位 毫秒。
	private long showtm = 0; // 等待圈开始显示的时间
	private TextView _tiptext;
	private ImageView _img;
	private View _v;
	private RelativeLayout _root;
	private TreeNode _cfg; // 加载图片定义

	/**
	 * Time of the last key event seen by dlbBack, used to detect a second press.
	 */
	private long currentTime = 0;
	Activity _act;

	public UtilsLoding(Activity act) {
		_state = "";
		_lock = new ReentrantLock();
		_imgs = new TreeMap<String, ImageView>();
		_cfgs = new TreeMap<String, TreeNode>();
		_act = act;
	}

	/**
	 * Replaces _timer with one that first fires after 500 ms and then every 500 ms. Each tick
	 * closes the dialog once more than autoclose ms have passed since showtm, then advances the
	 * state animation. Ticks run on the timer thread, which is why updateImage posts its view
	 * changes to the UI thread.
	 */
	public void check() {
		_timer = new Timer();
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (autoclose > 0) { // 0表示无限
					long tm = System.currentTimeMillis();
					if (tm - showtm > autoclose) {
						hideWaiting();
					}
				}
				checkStatus();
			}
		}, 500, 500);
	}

	/**
	 * Refreshes autoclose and _act on every call but only creates a dialog when _tini is 0, so
	 * repeated calls while a dialog is up do nothing else. Example: a loadingtimeout of 0 and a
	 * server timeout of 15000 close the dialog after 15 s. Every exception is swallowed.
	 */
	public synchronized void showWaiting() {
		try {
			autoclose = MyApplication.gsAppCfg().getInt("application.sys.loadingtimeout");
			if (autoclose == 0)
				autoclose = Server.getTimeout();
			// Attaches the dialog to whichever activity is currently in front.
			_act = ConfigActivity.topActivity();
			if (_tini == 0) {
				_tini = 1;
				try {
					// Clears any earlier timer and dialog first; this also resets _tini to 0, and
					// createLoadingDialog sets it back to 1.
					hideWaiting();
					dlg = createLoadingDialog();
					dlg.show();
					// showtm must be set before check starts, because the first tick measures
					// autoclose from it.
					showtm = System.currentTimeMillis();
					check();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (RuntimeException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Both the timer and the dialog are null-checked, so this works when nothing is showing; an
	 * IllegalArgumentException from cancel or dismiss is ignored.
	 */
	public synchronized void hideWaiting() {
		_tini = 0;
		try {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
			if (dlg != null) {
				dlg.dismiss();
				dlg = null;
			}
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Looks up widget.loading plus the step from CmdHelper.getLoadStep; for example, a step ab
	 * reads widget.loading.ab. Returns false when the step is empty or that node is absent, which
	 * leaves the default view in place.
	 */
	public boolean initCustom() {
		boolean ret = false;
		String path = "widget.loading.";
		String trcd = CmdHelper.getLoadStep();

		if (!trcd.isEmpty()) {
			TreeNode cfg = null;
			if (!trcd.isEmpty()) {
				path = path + trcd;
				if (!MyApplication.gsAppCfg().has(path))
					return ret;
				cfg = MyApplication.gsAppCfg().node(path);
				initCustLoad(cfg);
			} else {
				if (!MyApplication.gsAppCfg().has("widget.loading.default"))
					return ret;
				cfg = MyApplication.gsAppCfg().node("widget.loading.default");
				initCustLoad(cfg);
			}
			// Hides the default indicator image unless the configuration's loading value is 1;
			// this needs _img from createLoadingDialog.
			if (!cfg.get("loading").equals("1"))
				_img.setVisibility(View.GONE);
			ret = true;
		}
		return ret;
	}

	/**
	 * Builds the custom view inside _root, so createLoadingDialog must have run first.
	 */
	public void initCustLoad(TreeNode cfg) {
		_state = "lang.tips.loading"; // 初始状态
		_cfg = cfg;

		// 根据设置调整静态区域
		RelativeLayout.LayoutParams pimg = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// The area is sized as a fraction of the screen: with _width 1080 and swidth 0.5 it is 540
		// pixels wide.
		pimg.width = (int) (ConfigActivity._width * cfg.getFloat("swidth"));
		pimg.height = (int) (ConfigActivity.getAheight() * cfg.getFloat("sheight"));
		// When sheight gives no height, the height follows the configured width:height ratio. For
		// example, 540 wide with width 200 and height 100 gives 270; without a ratio the area is
		// square.
		if (pimg.height <= 0) {
			if (cfg.getFloat("height") > 0 && cfg.getFloat("width") > 0)
				pimg.height = (int) (pimg.width * cfg.getFloat("height") / cfg.getFloat("width"));
			else
				pimg.height = pimg.width;
		}
		// The area is centred on the screen, and the same params are reused for the animation
		// layer so it overlaps the background exactly.
		pimg.leftMargin = (ConfigActivity._awidth - pimg.width) / 2;
		pimg.topMargin = (ConfigActivity.getAheight() - pimg.height) / 2;
		_bgcfg = cfg.node("background"); // 底图配置
		cfg.getFloat("swidth");
		String image = _bgcfg.get("init");
		// The background shows the asset named by background.init.
		_bgimg = new ImageView(_root.getContext());
		_bgimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_root.getContext(), image));
		_root.addView(_bgimg, pimg);

		// 根据设置调整动画区域
		_layout = new MyRelativeLayout(_root.getContext());
		// Stores the configured design size and the actual pixel size on the layer; every item
		// position below is computed through this layer's getX, getW, getY and getH.
		_layout._w = _cfg.getInt("width"); // 宽度
		_layout._h = _cfg.getInt("height"); // 高度
		_layout._height = pimg.height;
		_layout._width = pimg.width;
		_root.addView(_layout, pimg);

		// 状态层
		TreeNode items = cfg.node("items");
		Set<String> lst = items.enumerator(-1);
		Iterator<String> lsit = lst.iterator();
		RelativeLayout.LayoutParams pitem;
		ImageView img;
		float il;
		float it;
		float iw;
		float ih;
		TreeNode node;
		while (lsit.hasNext()) {
			node = items.node(lsit.next());
			String state = node.get("state");
			// Items without a state are skipped. A later item with the same state replaces the
			// earlier one in both maps.
			if (!state.isEmpty()) {
				float w = node.getFloat("width");
				float h = node.getFloat("height");
				// The width is computed before top and height because getY and getH take it as an
				// argument.
				il = _layout.getX(node.getFloat("left"), w, h);
				iw = _layout.getW(w, w, h);
				it = _layout.getY(node.getFloat("top"), iw, w, h);
				ih = _layout.getH(h, iw, w, h);
				pitem = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				pitem.width = (int) iw;
				pitem.height = (int) ih;
				pitem.leftMargin = (int) il;
				pitem.topMargin = (int) it;
				img = new ImageView(_root.getContext());
				img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_root.getContext(),
						node.get("image.init")));
				_layout.addView(img, pitem);
				// Each state image starts hidden, and updateImage makes it visible the first time
				// that state is drawn.
				img.setVisibility(View.GONE);
				_imgs.put(state, img);
				_cfgs.put(state, node);
			}
		}
	}

	public void initDefault() {

	}

	/**
	 * Called on each timer tick. A tick with _flag false shows the normal image; the following
	 * tick shows the selected image and counts down _loop. Example: loop 3 shows the selected
	 * image three times, and on the third it switches to next.
	 */
	public void checkStatus() {
		if (_state.isEmpty())
			return;
		else if (_cfgs.get(_state) == null)
			return;

		// The lock is shared with addText, so a state switch cannot interleave with a tick.
		_lock.lock();
		try {
		updateImage(_state, _flag);
		if (_flag) {
			// When the count is used up and next names a state, it switches to that state and
			// shows its normal image; the toggle below makes the following tick show its selected
			// image. With next empty, _loop stays at 1 and the state keeps blinking.
			if ((_loop - 1) == 0) {
				TreeNode cfg = _cfgs.get(_state);
				if (!cfg.get("next").isEmpty()) {
					_state = cfg.get("next");
					// next must name a configured state, because its loop value is read here.
					_loop = _cfgs.get(_state).getInt("loop");
					_flag = false;
					updateImage(_state, _flag);
				}
			} else
				_loop--;
		}
		_flag = !_flag ? true : false;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Restores the default tip and state; _tini returns to 0, so the next showWaiting builds a
	 * fresh dialog.
	 */
	public void initTip() {
		_tini = 0;
		_tips = Lang.get("lang.tips.loading");
		_state = "lang.tips.loading";
		if (_tiptext != null)
			_tiptext.setText(_tips);
	}

	/**
	 * Picks image.selected when flag is true, otherwise image.normal. It does nothing if the state
	 * is unknown, has no view, or that image name is empty.
	 */
	public void updateImage(String st, boolean flag) {
		TreeNode cfg = _cfgs.get(st);
		if (cfg == null)
			return;
		else if (_imgs.get(st) == null)
			return;
		String img;
		if (flag)
			img = cfg.get("image.selected");
		else
			img = cfg.get("image.normal");
		if (img.isEmpty())
			return;
		// The runnable looks up the config and view again when it runs on the UI thread, then
		// makes the view visible and sets its image.
		_act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					TreeNode cfg = _cfgs.get(st);
					String img;
					if (flag)
						img = cfg.get("image.selected");
					else
						img = cfg.get("image.normal");
					ImageView v = _imgs.get(st);
					if (v != null) {
						if (v.getVisibility() == View.GONE)
							v.setVisibility(View.VISIBLE);
						v.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_root.getContext(), img));
					}
				} catch (NullPointerException e) {
				} catch (Exception e) {
				}
			}
		});
	}

	public void initFlag() {
		_tini = 1;
	}

	/**
	 * Marks the view as loaded. If no custom configuration applies, it clears the custom state so
	 * addText takes the tip-text path, which it chooses by checking _bgimg.
	 */
	public void initLoadView() {
		_tini = 2;
        if (!initCustom()) { // 自定义加载界面初始化
            _bgimg = null;
            _bgcfg = null;
            _imgs.clear();
            _cfgs.clear();
            initDefault();
        }
	}

	/**
	 * In custom mode, tip is a state key and unknown keys are ignored. The old state is left on
	 * its selected image, and the new state gets _flag false and its configured loop and shows its
	 * selected image, so the next tick shows its normal image. Otherwise tip is translated with
	 * Lang.get and shown in _tiptext if that view exists.
	 */
	public void addText(final String tip) {
		if (_bgimg != null) {
			if (_cfgs.get(tip) == null)
				return;
			TreeNode cfg = _cfgs.get(tip);

			_lock.lock();
			if (!_state.isEmpty()) {
				updateImage(_state, true);
			}
			_state = tip;
			_flag = false;
			_loop = cfg.getInt("loop");

			updateImage(_state, true);
			_lock.unlock();
		} else if (_tiptext != null) {
			_tips = Lang.get(tip);
			Log.i("lzhtips", Lang.get(tip));
			_act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						_tiptext.setText(_tips);
					} catch (NullPointerException e) {
					} catch (Exception e) {
					}
				}
			});
		}
	}

	// 初始化动画
	public void initView() {
		// Starts the loading animation on _img unless the indicator setting is 0; _img comes from
		// createLoadingDialog.
		if (!MyApplication.gsAppCfg().get("widget.root.loading.indicator").equals("0")) {
			// 加载动画
			Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(_act, R.anim.loading_animation);
			// 使用ImageView显示动画
			_img.startAnimation(hyperspaceJumpAnimation);
		}
	}

	/**
	 * 得到自定义的progressDialog
	 *
	 */
	public Dialog createLoadingDialog() {
		// Inflates dialog_loading and keeps its root, tip view and indicator image for the other
		// methods. The dialog is shown here and then returned.
		LayoutInflater inflater = LayoutInflater.from(_act);
		_v = inflater.inflate(R.layout.dialog_loading, null);// 得到加载view
		_root = (RelativeLayout) _v.findViewById(R.id.dialog_view);// 加载布局
		LinearLayout layout = (LinearLayout) _v.findViewById(R.id.dialog_loading_view);//
		// 加载布局
		_tiptext = (TextView) _v.findViewById(R.id.tipTextView);
		_img = (ImageView) _v.findViewById(R.id.img);

		_tiptext.setVisibility(View.GONE); // 取消提示框
		// With indicator 0 the whole dialog_loading row is hidden; otherwise an optional icon
		// asset replaces the indicator image.
		if (!MyApplication.gsAppCfg().get("widget.root.loading.indicator").equals("0")) {
			String str = MyApplication.gsAppCfg().get("widget.root.loading.icon");
			if (!str.isEmpty()) {
				_img.setImageDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
						ConfigActivity._mainActivity, str));
			}
		} else {
			LinearLayout lly = (LinearLayout) _v.findViewById(R.id.dialog_loading);
			lly.setVisibility(View.GONE);
		}

		MyApplication.gsAppCfg().get("widget.root.loading.text");
		// With _tiptext cleared, initTip and addText never write to the hidden tip view.
		_tiptext = null;
		initTip();

        initView();
		// Set after initTip, which cleared _tini to 0.
		_tini = 1;
		Dialog loadingDialog = new Dialog(_act, R.style.MyDialogStyle);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(_root, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));// 设置布局
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);

		loadingDialog.show();

		return loadingDialog;

	}

	/**
	 * Exits on a double press. A second key event more than 150 ms and less than 2000 ms after the
	 * recorded one sets the login flag to 0 via UtilsField.setLogin and finishes the activity. Any
	 * other event shows the exit tooltip, records its time and consumes the event.
	 */
	DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
			long tm = System.currentTimeMillis();
			Log.i("lzhOnKeyListener", "" + tm);
			if (tm - currentTime < 2000 && tm - currentTime > 150) {
				UtilsField.setLogin(0);
				_act.finish();
				return false;
			}
			ToastUtil.makeText(_act, Lang.get("lang.tooltip.exit"), Toast.LENGTH_SHORT, Color.WHITE);
			currentTime = tm;
			return true;
		}
	};

}
