/*
 * Hosts a stack of ConfigController views, a login overlay, one pop-up widget and a tips banner,
 * and keeps the screen sizes the rest of the app reads. pushController adds ordinary controllers
 * to the _push layer and the static _ctrls stack, but sends lock and login screens to showLogin,
 * which keeps them alone in the _login overlay. popController closes the overlay and removes the
 * top of the stack on the UI thread, and calls checkLogin once the stack is empty. checkLogin
 * picks the login page, a pattern lock or a number lock from the app config and stored user
 * fields. topHeight and reinitSize measure the screen into static fields shared through
 * _mainActivity, and a WebView page reaches scan, loading, close and swap actions through the
 * JavaScript interface methods, whose answers return as setSwap calls with escaped arguments.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Cmd.Third18GPS;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsLoding;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.PayUtils;
import com.mivenex.payment.WXPayUtil;
import com.karics.library.zxing.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class ConfigActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {

	public static final int RESULT_OTHER = 0x200;
	public static final int RESULT_FILE  = 0x100;
	public static final int RESULT_LOAC  = 0x2c1;

	/**
	 * These sizes are static, so every activity shares one copy, and writing them through
	 * _mainActivity sets the same values. _aheight2 is the usable height, _bheight2 is that height
	 * less the tab bar, and _height2 is _bheight2 less the title head.
	 */
	public static int _width = 0, _aheight2 = 0, _height2 = 0, _bwidth = 0, _bheight2 = 0;
	public static int _barheight = 0, _awidth = 0, _twidth = 0, _theight = 0;
	public int _loadwidth = 0, _loadheight = 0;
	public long _leaftime = 0;
	/**
	 * topActivity() prefers this over _mainActivity, so an activity that sets it receives the
	 * UI-thread work and the animations that other code routes through topActivity().
	 */
	public static ConfigActivity _topActivity = null;
	public static MainActivity _mainActivity = null;
	public static TreeNode _tcfg = null;
	public ConfigActivity _activity = null;
	/**
	 * Static stack of pushed controllers, with the last element on top, so it is shared by every
	 * activity. The login overlay's controller is never added to it.
	 */
	protected static List<ConfigController> _ctrls = new ArrayList<ConfigController>();
	public List<TabRelativeLayout> _used = new ArrayList<TabRelativeLayout>();
	public List<TabRelativeLayout> _unused = new ArrayList<TabRelativeLayout>();
	public List<RelativeLayout> _arpush = new ArrayList<RelativeLayout>();
	public List<RelativeLayout> _arpop = new ArrayList<RelativeLayout>();
	public String _maptype = "";
	public boolean _resume = false;
	public boolean _loaded = false;
	public boolean _forceground = false;
	/**
	 * _push holds the stacked controllers, _pop holds the single widget, and _login is the overlay
	 * used by showLogin. popController tests _login's visibility to tell whether the overlay is
	 * open.
	 */
	public RelativeLayout _root, _main, _pop, _push, _tabbg, _tab, _login;
	public TabRelativeLayout _layout0, _layout1, _layout2, _layout3, _lmap;
	public Bundle _savedInstanceState = null;
	public Context _context = null;
	public View _map = null;
	/**
	 * _mapctrl is the only controller that onDestroy tells to clean up.
	 */
	public ConfigController _ctrl = null, _mapctrl = null;
	/**
	 * _ctrlpush is whichever controller was shown last, either the top of the stack or the
	 * overlay's controller. _ctrlpop is the widget in _pop, or null when none is shown.
	 */
	protected ConfigController _ctrlpop = null, _ctrlpush = null;
    public TextView _tips;
	public WebView _webview;
	public FrameLayout framelayout = null;
	/**
	 * Empties both tab-layout lists without touching any views.
	 */
	public void resetUI() {
		_used.clear();
		_unused.clear();
	}
	public void reshowMain() {}
	public void onUpdateStatus() {};
	public boolean isForceground() {return _forceground;}
	public static int getAheight() {return _aheight2;}
	public static int getheight() {return _height2;}
	public static int getBheight() {return _bheight2;}
	public static int get_aheight2() {return _aheight2;}
	public void viewDidAppear() {};
	public void viewDidDisappear() {};
    /**
     * Fades from 20% to full opacity over 500 ms. fillBefore and fillAfter keep the start and end
     * alpha applied outside the run, so the view does not flash at full opacity first.
     */
    public static Animation getShowAlphaAnimation() {
    	AlphaAnimation mShowAction = new AlphaAnimation(0.2f, 1.0f);
    	mShowAction.setDuration(500);
    	mShowAction.setFillAfter(true);
    	mShowAction.setFillBefore(true);
    	mShowAction.setRepeatCount(0);
    	return mShowAction;    	
    }
    public static Animation getHideAlphaAnimation() {
    	AlphaAnimation mShowAction = new AlphaAnimation(1.0f, 0.2f);
    	mShowAction.setDuration(500);
    	mShowAction.setFillAfter(true);
    	mShowAction.setFillBefore(true);
    	mShowAction.setRepeatCount(0);
    	return mShowAction;    	
    }
	/**
	 * Slides in from one own-width to the right until it reaches its place. getShowMainAnimation
	 * below builds the same motion.
	 */
	public static Animation getShowAnimation() { 
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500); // 动画持续时间
		return mShowAction;
    }
	/**
	 * Slides from its place to one own-width to the right, the reverse of getShowAnimation.
	 * getLeftHideMainAnimation builds the same motion.
	 */
	public static Animation getHideAnimation() { 
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500); // 动画持续时间
		return mShowAction;
    }
	/**
	 * Slides out leftward by one own-width.
	 */
	public static Animation getHideMainAnimation() { 
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500); // 动画持续时间
		return mShowAction;
    }
	public static Animation getShowMainAnimation() { 
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500); // 动画持续时间
		return mShowAction;
    }
	public static Animation getLeftHideMainAnimation() { 
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500); // 动画持续时间
		return mShowAction;
    }
	/**
	 * Enters from one own-width to the left.
	 */
	public static Animation getLeftShowMainAnimation() { 
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500); // 动画持续时间
		return mShowAction;
    }
    /**
     * Drops down from one own-height above into place, a little faster at 390 ms. showTips uses
     * it.
     */
    public static Animation getPopDownAnimation() {
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(390); // 动画持续时间
		return mShowAction;
    }
    /**
     * Rises from one own-height below into place over 390 ms. hideTips plays it after the banner
     * is already set to GONE.
     */
    public static Animation getPopUpAnimation() {
		Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(390); // 动画持续时间
		return mShowAction;
    }
	public static ConfigActivity topActivity() {
        return _topActivity != null ? _topActivity : _mainActivity;
    }
    public View getMapView() {
        return _map;
    }
	/**
	 * Runs only until a status-bar height has been stored, then hands over to reinitSize. Later
	 * calls do nothing while UtilsVar keeps a positive top.
	 */
	public void topHeight(Activity context) {
		if (UtilsVar.getTop() <= 0) {
			int stausbar = 0;
			int button = DensityUtil.getBottomStatusHeight(context);
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			
			// Three sources are tried in order and the first positive one wins: the content view's
			// top offset, the framework's status_bar_height dimension, and the same dimension read
			// by reflection. If none is positive, the stored top is 0.
			int top = context.getWindow().findViewById(android.R.id.content).getTop();
			int statusBarHeight1 = -1;
			// 获取status_bar_height资源的ID
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				// 根据资源ID获取响应的尺寸值
				statusBarHeight1 = context.getResources().getDimensionPixelSize(resourceId);
			}
			
			int statusBarHeight2 = -1;
			try {
				Class<?> clazz = Class.forName("com.android.internal.R$dimen");
				Object object = clazz.newInstance();
				int height2 = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
				statusBarHeight2 = context.getResources().getDimensionPixelSize(height2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (top > 0)
				stausbar = top;
			else if (statusBarHeight1 > 0)
				stausbar = statusBarHeight1;
			else if (statusBarHeight2 > 0)
				stausbar = statusBarHeight2;
			Log.e("lzhtop height", stausbar + " " + button);
			UtilsVar.setTop(stausbar);
			reinitSize(context);
		}
	}
	/**
	 * Recomputes the shared heights from a total height. For example, a height of 1920 with a
	 * stored top of 72 gives _aheight2 1848, and then the two dimension resources are subtracted
	 * in turn.
	 */
	public void reinitHeight(int height) {
		int stausbar = UtilsVar.getTop();
		_aheight2 = height - stausbar;

        UtilsVar.setWidth(_width);
        UtilsVar.setHeight(_aheight2);
		UtilsVar.save();

    	// An absent tabheight setting counts as having a tab bar. Only an explicit 0 removes the
    	// bar and title deductions, which leaves all three heights equal.
    	if (_tcfg.get("tabheight").isEmpty() || _tcfg.getInt("tabheight") != 0) {
			_bheight2 = (int) (_aheight2 - getResources().getDimension(R.dimen.main_bar_height));
			_height2 = (int) (_bheight2 - getResources().getDimension(R.dimen.fragment_title_head));
		} else {
			_bheight2 = _aheight2;
			_height2 = _bheight2;
    	}
		_mainActivity._loadheight = _aheight2;
	}
	/**
	 * Calling topHeight first ensures a status-bar height exists before any sizes are derived.
	 * Nothing is updated while that height is still 0.
	 */
	public void reinitSize(Activity context) {
		topHeight(context);
		if (UtilsVar.getTop() > 0) {
			_tcfg = MyApplication.gsAppCfg().node("widget.root.tabbar");
			boolean reload = false;
			View activityRootView = _mainActivity.findViewById(R.id.root);
			int height = activityRootView.getHeight();
			int width = activityRootView.getRootView().getWidth();
			int stausbar;
			// Once the root view is laid out, its own height is used as the usable height. Before
			// layout, the display metrics less the status bar stand in for it.
			if (height > 0 && width > 0) {
				stausbar = UtilsVar.getTop();
				_mainActivity._bwidth = width;
				_mainActivity._awidth = width;
				_mainActivity._width = width;
				// A change from an earlier nonzero height, such as 1848 turning into 1700, marks
				// the layout for a reload. The first measurement never does.
				if (_mainActivity._aheight2 > 0 && _mainActivity._aheight2 != height)
					reload = true;
				_mainActivity._aheight2 = height;
			} else {
				DisplayMetrics dm = new DisplayMetrics();
				context.getWindowManager().getDefaultDisplay().getMetrics(dm);
				width = dm.widthPixels;
				height = dm.heightPixels;
				stausbar = UtilsVar.getTop();
				_mainActivity._bwidth = width;
				_mainActivity._awidth = width;
				_mainActivity._width = width;
				if (_mainActivity._aheight2 > 0 && _mainActivity._aheight2 != (height - stausbar))
					reload = true;
				_mainActivity._aheight2 = height - stausbar;
			}
			Log.i("lzhstausbar", stausbar + " width:" + _mainActivity._width + "height:" + _mainActivity._aheight2);
			UtilsVar.setWidth(_width);
			UtilsVar.setHeight(_aheight2);
			UtilsVar.save();

	    	if (_tcfg.get("tabheight").isEmpty() || _tcfg.getInt("tabheight") != 0) {
				_mainActivity._bheight2 = (int) (_mainActivity._aheight2 - context.getResources().getDimension(R.dimen.main_bar_height));
				_mainActivity._height2 = (int) (_mainActivity._bheight2 - context.getResources().getDimension(R.dimen.fragment_title_head));
			} else {
				_mainActivity._bheight2 = _mainActivity._aheight2;
				_mainActivity._height2 = _mainActivity._bheight2;
	    	}		
			
			_mainActivity._loadwidth = _awidth;
			_mainActivity._loadheight = _aheight2;
			Log.i("lzhreinitSize width"," width="+_mainActivity._width+"  height="+_mainActivity._height2);
			
			// After a reload, checkLogin(true) runs. checkLogin does not read its flag, so this is
			// the same check as any other call.
			if (reload) {
				this.initMain();
				this.checkLogin(true);
			}
		}
	}
	private void initMain() {

	}
	/**
	 * A tap on the widget backdrop closes the widget.
	 */
	public void initView() {
		if (_pop != null)
			_pop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removeWidget();
				}
			});
	}
	/**
	 * Clears the loading view and the widget, then pops one controller with animation.
	 */
	public void showMain() {
		hideWaiting();
		removeWidget();
		popController(true);
	}
	/**
	 * Created lazily by whichever of the four loading methods runs first, and shared by all of
	 * them afterwards.
	 */
	private UtilsLoding _loading = null;

	public void showWaiting() {
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.showWaiting();
	}
	public void hideWaiting() {
		if (_loading != null) {
			_loading.hideWaiting();
		}
	}
	public void addText(String text) {
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.addText(text);
	}
	public void initLoadView() {
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.initLoadView();
	}
	public void initFlag() {
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.initFlag();
	}
	//============== push ================
	public void popController(final boolean animated) {
		// All work runs on the top activity's UI thread, so this method can be called from any
		// thread. Nothing happens unless _activity and _login are both set.
		topActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (_activity != null && _login != null) {
					boolean relogin = false;
					// With the overlay open and the user not logged in, only a FormController on
					// top may close it, and that case asks for a login again later. Otherwise the
					// overlay stays up and the stack is left untouched.
					if (_login.getVisibility() == View.VISIBLE) {
						if (UtilsField.login() <= 0) {
							if (_ctrlpush != null && _ctrlpush._title.equals("FormController")) {
								relogin = true;
							} else {
								return;
							}
						}
						if (animated) {
							_login.startAnimation(getHideAnimation());
							_login.setVisibility(View.GONE);
						} else {
							_login.setVisibility(View.GONE);
						}
					}
					// The overlay is not part of _ctrls, so closing it does not end the call. If
					// the stack is not empty, the same call also pops the top pushed controller.
					if (_ctrlpush != null) {
						_ctrlpush = null;
					}
					int idx = _ctrls.size() - 1;
					if (idx >= 0 && _mainActivity != null) {
						ConfigController ctrl = _ctrls.get(idx);

						ctrl.getTitle();
						if (animated) {
							ctrl.startAnimation(getHideAnimation());
						}
						ctrl.viewDidDisappear();
						_push.removeView(ctrl);
						_ctrls.remove(idx);
						ctrl.setVisibility(View.GONE);
						// When the stack becomes empty, the main layer shows again and checkLogin
						// decides whether a lock or login screen must appear.
						if (_ctrls.size() == 0) {
							_main.setVisibility(View.VISIBLE);
							viewDidAppear();
							checkLogin(false);
						} else {
							idx = _ctrls.size() - 1;
							_ctrlpush = _ctrls.get(idx);
							_ctrlpush.viewDidAppear();
							//隐藏键盘
							View view = _mainActivity.getWindow().peekDecorView();
							if (view != null) {
								InputMethodManager inputmanger = (InputMethodManager) _mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
								// 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user
								// opened explicitly stays up.
								inputmanger.hideSoftInputFromWindow(view.getApplicationWindowToken(), 2);
							}
							// The login request is sent only when a controller remains under the
							// popped one.
							if (relogin) {
								SendAction.login();
							}
						}
					}
				}
			}
		});
	}
	public void pushController(final ConfigController ctrl, boolean animated) {
		if (_push == null || _mainActivity == null)
			return;
		// These titles go to the login overlay, which holds one screen at a time and is never
		// stacked. Any other title is pushed onto _ctrls.
		String title = ctrl.getTitle();
		if (title.equals("LoginController") || title.equals("RegisgerController")
			|| title.equals("UnLockController") || title.equals("DrawLock")
			|| title.equals("NumberLock") || title.equals("ResetPaswdController") || title.equals("UnLockNumberController")) {
			topActivity().showLogin(ctrl, animated);
		} else {
			ctrl._activity = this;
			_push.addView(ctrl);
			ctrl.startAnimation(getShowAlphaAnimation());

			ctrl.viewDidAppear();
			ctrl.setClickable(true);
			_ctrlpush = ctrl;
			_ctrls.add(ctrl);
			// Only the first push tells the main activity that it has disappeared. popController
			// makes _main visible again when the stack empties.
			if (_ctrls.size() == 1) {
				_mainActivity.viewDidDisappear();
			}
		}
	}
	/**
	 * Puts ctrl into the _login overlay in place of whatever it held, after first closing any
	 * widget. Nothing happens when _activity is null.
	 */
	public void showLogin(ConfigController ctrl, boolean animated) {
		if (_activity != null) {
			removeWidget();
			ctrl._activity = this;
			// While a reset-password or registration screen is showing, a new overlay request is
			// ignored, so those flows are not cut off by a lock screen.
			if (_ctrlpush != null) {
				String title = _ctrlpush.getTitle();
				if (title.equals("LoginController") || title.equals("RegisgerController") || title.equals("UnLockController")
					|| title.equals("DrawLock") || title.equals("NumberLock") || title.equals("ResetPaswdController") || title.equals("UnLockNumberController")) {
					if (title.equals("ResetPaswdController") || title.equals("RegisgerController")) {
						return;
					}
				}
			}
			RelativeLayout login = _login;
			if (_login != null) {
				// The controller the overlay held is told it has gone before the new one appears.
				if (login.getChildCount() > 0)
					((ConfigController) login.getChildAt(0)).viewDidDisappear();
				ctrl.viewDidAppear();
				_ctrlpush = ctrl;
				login.removeAllViews();
				login.addView(ctrl);
				login.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * A tap on the banner sends 0 to the waiting caller's handler and drops it. As a result, the
	 * pending auto-hide in showTips no longer matches and sends nothing.
	 */
	public View.OnClickListener tipsClick=new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			//点击时结束前一个
			if(_htips!=null){
				_htips.sendEmptyMessage(0);
				_htips = null;
			}
			hideTips(true);
		}
	};
	/**
	 * These are static and shared by every activity. _htips is the handler of the tip currently
	 * shown, _r is its pending auto-hide, and _h runs that auto-hide on the main looper.
	 */
	static Handler _htips = null;
	static Runnable _r = null;
	static Handler _h = new Handler(Looper.getMainLooper());
	/**
	 * Each call replaces the tip on screen. The caller's handler h later gets 1 when the tip times
	 * out, 0 when it is tapped, or -1 when a newer tip replaces it. A delay of 0 or less keeps the
	 * tip until it is tapped or replaced.
	 */
	public void showTips(final String tips, final Handler h, final int delay) {
		if ( _tips == null) {
			return ;
		}
		topActivity().runOnUiThread(new Runnable() {
			public void run() {
		        _tips.setVisibility(View.GONE);
				_tips.setText(tips);
				_tips.setVisibility(View.VISIBLE);
				_tips.startAnimation(getPopDownAnimation());
				
				// The replaced tip's handler learns it was superseded before h takes its place.
				if (_htips!=null) {
					_htips.sendEmptyMessage(-1);
				}
				_htips = h;
				// Cancelling the old auto-hide stops it from hiding the new text early.
				if (_r!=null) {
					_h.removeCallbacks(_r);
				}
				_r = new Runnable() {
					public void run() {
						// This guard makes a stale auto-hide do nothing when a tap or a newer tip
						// has changed _htips.
						if (h == _htips) {
							hideTips(true);
							if (h != null) {
								h.sendEmptyMessage(1);
							}
						}
					}
				};
				if (delay>0) {
					_h.postDelayed(_r, delay);
				}
			}
		});
	}

	/**
	 * Needs _tips to be set. If the banner is already GONE the call does nothing, so a repeated
	 * hide does not replay the animation.
	 */
	public void hideTips(boolean animated) {
		if (_tips.getVisibility() != View.GONE) {
			_tips.setVisibility(View.GONE);
			if (animated) {
				_tips.startAnimation(getPopUpAnimation());
			}
		}
	}
	/**
	 * Works as a toggle. Passing a widget with the same title as the current one closes it, and
	 * any other widget replaces the current one.
	 */
	public void addWidget(ConfigController ctrl, boolean animated) {
		if (_ctrlpop != null && ctrl.getTitle().equals(_ctrlpop.getTitle())) {
			_ctrlpop.viewDidDisappear();
			_ctrlpop = null;
			_pop.setVisibility(View.GONE);
		} else {
			if (_ctrlpop != null) {
		        _ctrlpop.viewDidDisappear();
				_ctrlpop = null;
				_pop.setVisibility(View.GONE);
			}
			_pop.removeAllViews();
			_pop.addView(ctrl);
			ctrl.viewDidAppear();
			_pop.setVisibility(View.VISIBLE);
			// A widget lies above the login overlay too (showLogin removes it); the tips stay on top.
			_pop.bringToFront();
			if (_tips != null)
				_tips.bringToFront();
			if (animated) {
				Animation animation = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_out);
				_pop.startAnimation(animation);
			}
	        _ctrlpop = ctrl;
		}		
	}
	/**
	 * Safe to call when no widget is shown. As long as _pop exists it is still set to GONE and its
	 * animation still plays.
	 */
	public void removeWidget() {
		if (_ctrlpop != null) {
	        _ctrlpop.viewDidDisappear();
	        _ctrlpop.removeAllViews();
	        _ctrlpop = null;
		}
		if (_pop != null) {
			_pop.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_in);
			_pop.startAnimation(animation);
		}
	}
	/**
	 * Returns true only while this activity's login overlay is on screen. checkLogin skips all of
	 * its work in that case.
	 */
	public boolean lockView() {
		int lastIndex = _used.size() - 1;
		return (_activity != null && _login != null && _login.getVisibility() == View.VISIBLE);
	}
	public boolean isLocked() {
		return (_login != null && _login.getVisibility() == View.VISIBLE);
	}
	public int getIcon() {return R.drawable.loading;}
	public Class getMainClass() {return MainActivity.class;}
	/**
	 * Returns false when it has just shown a lock or login screen, and true otherwise, including
	 * the case where the overlay is already open and nothing is checked.
	 */
	public boolean checkLogin(boolean force) {
		boolean ok = true;
	    boolean login = true, res = true, pay = false;
		if (!lockView()) {
	    	// A pending payment jump is used up once. It resets the flag, counts the user as
	    	// logged in, finishes the payment response, and leads to an expiry query below.
	    	if (UtilsVar.payJump() > 0) {
	    		UtilsVar.setPayJump("0");
	    		UtilsField.setLogin(1);
	    		login = pay = true;
	    		WXPayUtil.payRsp();
	    	}
			
			MyApplication.getInstance().checkLoadFile();
			MyApplication.getInstance().checkConfig();
			// With lockapp set to "0", a stored uid is enough to count as logged in. Without one,
			// the login page is shown.
			if (MyApplication.gsAppCfg().get("application.sys.lockapp").equals("0")) {
				String username = UtilsField.uid();
				if (username.isEmpty()) {
					login = false;
				    res = false;
				    ControllerHelper.showLogin("LoginController");
				} else {
					UtilsField.setLogin(1);
				}
			} else if (UtilsField.login() <= 0 && (_login == null || _login.getVisibility() != View.VISIBLE)) {
				// A lock screen is used only when its secret is stored. For example, mode 2 with
				// an empty lock number falls through to the login page. login stays true for the
				// lock screens because the user is already known.
				int locCheck = UtilsField.locCheckMode();
				if (locCheck == 1 && !UtilsField.pattern().isEmpty()) {
				    res = false;
				    ControllerHelper.showLogin("DrawLock");
				} else if (locCheck == 2 && !UtilsField.locknumber().isEmpty()) {
				    res = false;
				    ControllerHelper.showLogin("NumberLock");
				} else {
					login = false;
				    res = false;
					ControllerHelper.showLogin("LoginController");
				}
			}
			if (login) {
				System.currentTimeMillis();
				UtilsVar.getLong("device.expquery");
				if (pay)
					SendAction.devExpireQry(null);
				// _resume is used once, so checkExpire runs on the first successful check after it
				// is set.
				if (_resume) {
					_resume = false;
					PayUtils.checkExpire();
				}
			}
			ok = res;
		}
		return ok;
	}
	/**
	 * Runs only after _loaded is set and while the user is logged out. The licence dialog follows
	 * any login screen this shows.
	 */
	public void checkShowLogin() {
		if (UtilsField.login() <= 0 && _loaded) {
			checkLogin(false);
			if (MyApplication.gsAppCfg().has("application.user.license")) {
				UtilsDialog.showLience();
			}
		}
	}
	private boolean mLayoutComplete = false;
	@Override
	public void onGlobalLayout() {
		// Layout passes before the first post in onCreate has run are ignored, so the hook only
		// sees changes after the first layout.
		if (mLayoutComplete) {
			onNavigationBarStatusChanged();
		}
	}
	/**
	 * Empty hook for subclasses, called on each global layout once the first layout is done.
	 */
	protected void onNavigationBarStatusChanged() {
	}
	/**
	 * Selects what devQruery asks for: 1 requests device status, 2 requests map data, and any
	 * other value sends no device query.
	 */
	public int _updst = 0;
	Handler _hp2 = null;
	Runnable _hpr = null;

    /**
     * Extra key under which the scanner returns its decoded text.
     */
    public final String DECODED_CONTENT_KEY = "codedContent";   
    /**
     * When the system closes its dialogs because of the home or recent-apps key, the user is
     * marked logged out and the leave time is recorded. Only the home key also clears
     * _forceground.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {  
        String SYSTEM_REASON = "reason";  
        String SYSTEM_HOME_KEY = "homekey";  
        String SYSTEM_HOME_KEY_LONG = "recentapps";  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {  
                String reason = intent.getStringExtra(SYSTEM_REASON);  
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {  
                    /** 
                     * 短按Home键 
                     */
                	_forceground = false;
                    _leaftime = System.currentTimeMillis();  
                    UtilsField.setLogin(0);
                }  
                else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {  
                    /*** 
                     * 长按Home键 或者 activity切换键 
                     */
                    _leaftime = System.currentTimeMillis();  
                    UtilsField.setLogin(0);
                }  
            }  
        }  
    };  
    /**
     * Any message pops the top controller. actionFromJsCloseWnd(title, msg) passes it to the
     * alert, so the window closes after the alert.
     */
    Handler hClose = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			popController(true);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		_activity = this;		
		_savedInstanceState = savedInstanceState;
		//注册广播  
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		// The posted runnable runs after the first layout pass, which opens onGlobalLayout to real
		// changes from then on.
		final FrameLayout framelayout = (FrameLayout) findViewById(android.R.id.content);
		framelayout.post(new Runnable() {
			@Override
			public void run() {
				mLayoutComplete = true;
				Log.e("lzhonGlobalLayout","content 布局完成");
			}
		});
		framelayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	/**
	 * Stores the query mode and sends one query at once, without waiting for the polling loop.
	 */
	public void setDevQuery(int flg) {
		_updst = flg;
		devQruery();
	}
	/**
	 * Starts at most one loop, because _hp2 stays set until stopDevQuery clears it. The first run
	 * comes after 10 s and each later one 6 s after the previous.
	 */
	public void poststCheck() {
		if (_hp2 == null) {
			_hp2 = new Handler(Looper.getMainLooper());
			_hpr = new Runnable() {
				public void run() {
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							// The next run is scheduled before the check, so polling keeps going
							// while the user is logged out or the app is in the background and
							// resumes querying once both conditions allow it.
							_hp2.postDelayed(_hpr, 6000);
							if (UtilsField.login() > 0 && !UtilsField.background()) {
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
	 * The third-party GPS path needs neither a uid nor a mode. In the other path an empty uid
	 * returns early, which also skips the app-settings save.
	 */
	public synchronized void devQruery() {
		if (UtilsField.thirdGps()) {
			Third18GPS.queryDetail();
		} else {
			if (UtilsField.uid().isEmpty()) {
				return;
			}
			if (_updst == 1) {
				SendAction.queryDevSt();
			} else if (_updst == 2) {
				SendAction.queryDevMap();
			}
		}
		if (UtilsVar.appSave().equals("1")) {
			SendAction.appSetSave();
		}
	}
	public void startDevQuery() {
		synchronized (this) {
			poststCheck();
		}
	}
	/**
	 * Clearing both fields lets the next startDevQuery build a new loop. onPause calls this, so
	 * polling stops whenever the activity leaves the foreground.
	 */
	public void stopDevQuery() {
		synchronized (this) {
			if (_hp2 != null && _hpr != null) {
				_hp2.removeCallbacks(_hpr);
				_hp2 = null;
				_hpr = null;
			}
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs when focus is gained and also when it is lost.
		MyApplication.getInstance().checkConfig();
	}
	@Override
	protected void onResume() {
		super.onResume();
		_forceground = true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		_forceground = false;
		stopDevQuery();
	}
	@Override  
	public void onDestroy() {
		super.onDestroy();
		// 解除Home键的注册监听器
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Swallowing it keeps onDestroy running to its remaining steps.
			unregisterReceiver(mHomeKeyEventReceiver);
        } catch (IllegalArgumentException e){
        }
		UtilsDialog.hideWaiting();
		if (_mapctrl != null) {
			_mapctrl.onDestroy();
		}
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i("lzhrestore", "onSaveInstanceState");
		MyApplication.getInstance().onSaveInstanceState(outState);
		// Only these six static sizes are saved, under their own names as keys.
		// onRestoreInstanceState reads them back into the shared statics.
		outState.putInt("_width", _width);
		outState.putInt("_bheight2", _bheight2);
		outState.putInt("_aheight2", _aheight2);
		outState.putInt("_height2", _height2);
		outState.putInt("_twidth", _twidth);
		outState.putInt("_theight", _theight);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("lzhrestore", "onRestoreInstanceState");
		MyApplication.getInstance().onRestoreInstanceState(savedInstanceState);
		_width = savedInstanceState.getInt("_width");
		_bheight2 = savedInstanceState.getInt("_bheight2");
		_aheight2 = savedInstanceState.getInt("_aheight2");
		_height2  = savedInstanceState.getInt("_height2");
		_twidth   = savedInstanceState.getInt("_twidth");
		_theight  = savedInstanceState.getInt("_theight");
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	/**
	 * One-shot receiver for the next scanned text, set just before the scanner starts.
	 */
	public IViewCreator _callView = null;
	public void setCallView(IViewCreator v) {
		_callView = v;
	}
	/**
	 * The callback is cleared after one delivery, so a later scan cannot reach a view that no
	 * longer waits for it.
	 */
	public void invCallView(String val) {
		if (_callView != null) {
			_callView.setField(val);
			_callView = null;
		}
	}

	/**
	 * Receives the chosen file's URI, or null when the result carries none. It is not called when
	 * the picker returns anything but RESULT_OK.
	 */
	public FileSelectUtils.Call _fileCall = null;
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
		Log.e("lzhonActivityResult", "@Override");
        switch (requestCode) {  
	        // The scanner's request code: the scanned text goes to the view that started it.
	        case 0:
	            if (resultCode == Activity.RESULT_OK)
	                invCallView(data.getStringExtra(DECODED_CONTENT_KEY));
	            break;
	        // RESULT_FILE is used here as a request code, matching the file picker's launch.
	        case RESULT_FILE: {
	            switch (resultCode) {
	                case Activity.RESULT_OK:
	            		Uri uri = data.getData();
	            		if (uri!=null) {
	            			if (_fileCall!=null) {
	        					_fileCall.onFileSelect(uri);
			            	}
	            		}else if (_fileCall!=null) {
		        			_fileCall.onFileSelect(null);
		            	}
	                    break;
	            }
	            break;
	        }
        }  
    }

    /**
     * WebView calls these methods on a background thread, so UI work is posted to the UI thread.
     * The scan starts the scanner as the scancode step does; the scanned text goes back to the page
     * through its setSwap('scancode', value).
     */
    @JavascriptInterface
    public void actionFromJsScanCode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The callback is stored before the scanner starts, so onActivityResult finds it
				// when request code 0 returns.
				setCallView(new IViewCreator() {
					@Override
					public void setField(String val) {
						if (_webview != null) {
							_webview.loadUrl("javascript:setSwap('scancode','"+jsLiteral(val)+"')");
						}
					}
				});
				startActivityForResult(new Intent(ConfigActivity.this, CaptureActivity.class), 0);
			}
		});
	}
    @JavascriptInterface
    public void actionFromJsShowLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showWaiting();
			}
		});
    }
    @JavascriptInterface
    public void actionFromJsHideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideWaiting();
			}
		});
    }
    //关闭webView窗口
    @JavascriptInterface
    public void actionFromJsCloseWnd() {
		// Pops the top pushed controller, the same as the back action in popController.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				popController(true);
			}
		});
	}
    @JavascriptInterface
    public void actionFromJsCloseWnd(final String title, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The alert's handler is hClose, so the window closes once the alert sends its
				// message.
				UtilsDialog.showAlert(title, msg, Lang.get("lang.common.ok"), hClose);
			}
		});
	}
    @JavascriptInterface
    public void actionFromJsGetSwap(final String key) {//获取全局参数
		// The keys llat and llng answer with the phone's runtime location. Every other key is
		// looked up in the swap store. Key and value are both escaped before they go into the
		// script.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webview != null) {
					if (key.equals("llat")) {
						_webview.loadUrl("javascript:setSwap('"+jsLiteral(key)+"','"+jsLiteral(MyApplication.gsRuntime().get("location.phlat"))+"')");
					} else if (key.equals("llng")) {
						_webview.loadUrl("javascript:setSwap('"+jsLiteral(key)+"','"+jsLiteral(MyApplication.gsRuntime().get("location.phlng"))+"')");
					} else {
						_webview.loadUrl("javascript:setSwap('"+jsLiteral(key)+"','"+jsLiteral(MyApplication.gsSwap().get(key))+"')");
					}
				}
			}
		});
	}
	private static String jsLiteral(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '.' || c == '_' || c == '-' || c == ' ') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
}
