/*
 * Runs a sampling screen that fills six lists of numbers, one per mode code, and turns two of them
 * into four thresholds. viewDidLoad builds the title bar and a config-driven form. checkView wires
 * the check, stop and commit buttons and starts a once-a-second label refresh. The check button
 * toggles capture: the first press passes the list for the form's mode to gsIbeacon().setCapture,
 * and the second passes null and flags every list that holds more than 20 entries. Commit derives
 * in-car and nearby ranges through getDetl and the shared min/max fields, then stores them as one
 * string.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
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
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;

public class BleNetController extends ConfigController {
	protected Context _context;
	protected MyRelativeLayout _layout;
	protected TextView _label;
	protected Button _btnchk;
	protected Button _btncmt;
	protected Button _btnstop;
	protected View _baseView;
	protected MyApplication _app;
	protected boolean _setbg = false;
	protected int _showView = 0;
	protected RelativeLayout _root;
	/**
	 * Empty while no capture runs. Otherwise it holds the mode code read when the check button
	 * started capture, so the next press of that button ends it.
	 */
	private String _mode="";//11,12,13,21,22,23
	private int _finish = 0;
	/**
	 * Mode 11 maps to _carin, 12 to _cardor, 13 to _carnear and 21 to 23 to _carleaf1 to 3. Only
	 * _carin and _carnear feed the committed thresholds, while all six feed the flags written back
	 * to the form.
	 */
	private ArrayList<Double> _carin = new ArrayList<Double>();
	private ArrayList<Double> _cardor = new ArrayList<Double>();
	private ArrayList<Double> _carnear = new ArrayList<Double>();
	private ArrayList<Double> _carleaf1 = new ArrayList<Double>();
	private ArrayList<Double> _carleaf2 = new ArrayList<Double>();
	private ArrayList<Double> _carleaf3 = new ArrayList<Double>();
	
	public BleNetController(Context context) {
		super(context);
		_context = context;
	}

	public String getName(){
		return this.getClass().getSimpleName();
	}
	protected void findView() {
		removeAllViews();

		_root = this;
		_titleView = new TitleBarView(getContext());
		_layout = new MyRelativeLayout(getContext());
		addView(_titleView);
		addView(_layout);

		LayoutParams play = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		play.leftMargin = 0;
		play.topMargin = 0;
		play.width = ConfigActivity._bwidth;
		play.height = ConfigActivity.getAheight();
		this.setLayoutParams(play);

		this.setBackgroundColor(getResources().getColor(R.color.white));
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
		
	}

	@Override
	public void postCheck() {
		// Schedules one run of _hpr a second later on the main looper. _hpr calls this again, so
		// once started the label refresh repeats every second until release or viewDidDisappear
		// removes the callback.
		_hp2.postDelayed(_hpr, 1000);
	}

	Handler _hp2 = new Handler(Looper.getMainLooper());
	Runnable _hpr = new Runnable() {
		public void run() {
			_activity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					if(_label != null){
						_label.setText(String.format("车内样本[%d],周边样本[%d]", _carin.size(),_carnear.size()));
					}
					postCheck();
				}
			});
		}
	};

	public void refreshData(int tmode, TreeNode nd) {
		
	}

	protected void checkView() {
		Rect rect = new Rect();
		int hst = (int) this.getResources().getDimension(
				R.dimen.fragment_title_head);
		int h;

		if (_context == null) {
			Log.i("lzhTrackFragment gmap", "null");
			return;
		}
		// The form is built only once: a missing config, or a view id other than -1 from an
		// earlier build, ends the method here.
		if (_vcfg == null || _vid != -1)
			return;

		// The configured height is in dip. After conversion it replaces the default only when it
		// is more than 20 px.
		if (_vcfg.has("titlebar.height")) {
			h = DensityUtil.dip2px(getContext(),
					_vcfg.getInt("titlebar.height"));
			if (h > 20)
				hst = h;
		}

		LayoutParams ptitle = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = hst;
		_titleView.setLayoutParams(ptitle);

		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._bwidth;
		rect.bottom = hst;
		_titleView.initView(rect);

		// A per-screen "background" entry wins over the app-wide widget.root.form entry. An empty
		// image name keeps the white background set in findView.
		if( _vcfg.has("background") ) {
			String img = _vcfg.get("background.image");
			if( !img.isEmpty() ) {
			_root.setBackgroundResource(0);
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
			}
		} else if( MyApplication.gsAppCfg().has("widget.root.form") ) {
			String img = MyApplication.gsAppCfg().node("widget.root.form").get("background.image");
			if( !img.isEmpty() ) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
			}

		}


		// This id is replaced below by the one ViewHelper.create returns, and that later id is the
		// one the creator lookups, field reads and release use.
		_vid = ViewHelper.getViewId();

		LayoutParams plabel = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		plabel.leftMargin = 0;
		plabel.topMargin = hst;
		plabel.width = ConfigActivity._awidth;
		plabel.height = ConfigActivity.getAheight() - hst;

		rect.set(0, 0, ConfigActivity._awidth, plabel.height);
		_layout._width = ConfigActivity._awidth;
		_layout._height = plabel.height;
		_layout._w = _vcfg.getInt("width");
		_layout._h = _vcfg.getInt("height");
		_layout.setClickable(true);

		rect.set(0, 0, plabel.width, plabel.height);
		_vid = ViewHelper.create(_vcfg, _layout, rect);
		_titleView.setConfig(_vcfg);

		// this compute real height / width of view
		_layout.setLayoutParams(plabel);

		IViewCreator c;
		// Each control is looked up by name in the created form. A name the config lacks leaves
		// its field null and its listener unset.
		c = ViewHelper.getCreator(_vid, "label");
		if (c != null) {
			_label = (TextView) c.getView();
		}
		c = ViewHelper.getCreator(_vid, "check");
		if (c != null) {
			_btnchk = (Button) c.getView();
			if (_btnchk != null) {
				_btnchk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// 未指定, 执行测量
						TreeNode tree = new TreeNode();
						// The new tree is filled from the form's fields, which is how the selected
						// mode is read.
						ViewHelper.setField(_vid, tree);
						String s = tree.get("mode");
						// First press: remember the mode and hand its list to the capture source.
						// A code outside the six still counts as capturing, but it passes no list.
						if (_mode.isEmpty()) {
							_mode = s;
							if (_mode.equals("11")) {
								MyApplication.gsIbeacon().setCapture(_carin);
							} else if (_mode.equals("12")) {
								MyApplication.gsIbeacon().setCapture(_cardor);
							} else if (_mode.equals("13")) {
								MyApplication.gsIbeacon().setCapture(_carnear);
							} else if (_mode.equals("21")) {
								MyApplication.gsIbeacon().setCapture(_carleaf1);
							} else if (_mode.equals("22")) {
								MyApplication.gsIbeacon().setCapture(_carleaf2);
							} else if (_mode.equals("23")) {
								MyApplication.gsIbeacon().setCapture(_carleaf3);
							}
							_btnchk.setText(Lang.get("lang.common.end"));
						} else {
							// 停止采样并保存
							MyApplication.gsIbeacon().setCapture(null);
							tree = new TreeNode();
							ViewHelper.setField(_vid, tree);
							// A list needs more than 20 entries to set its flag, so exactly 20 is
							// not enough. The lists are not emptied here; only the stop button
							// clears them.
							if (_carin.size() > 20) tree.set("dis0", "1");
							if (_cardor.size() > 20) tree.set("dis1", "1");
							if (_carnear.size() > 20) tree.set("dis2", "1");
							if (_carleaf1.size() > 20) tree.set("go1", "1");
							if (_carleaf2.size() > 20) tree.set("go2", "1");
							if (_carleaf3.size() > 20) tree.set("go3", "1");
							ViewHelper.updateField(_vid, tree);
							_mode = "";
							_btnchk.setText(Lang.get("lang.common.learn"));
						}
						
					}
				});
			}
		}
		c = ViewHelper.getCreator(_vid, "stop");
		if (c != null) {
			_btnstop = (Button) c.getView();
			if (_btnstop != null) {
				_btnstop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// 未指定, 执行测量
						TreeNode tree = new TreeNode();
						ViewHelper.setField(_vid, tree);
						String s = tree.get("mode");
						// Clearing works only while no capture runs, so during capture this button
						// does nothing. It empties the list chosen by the form's current mode.
						if (_mode.isEmpty()) {
							if (s.equals("11")) {
								_carin.clear();
							} else if (s.equals("12")) {
								_cardor.clear();
							} else if (s.equals("13")) {
								_carnear.clear();
							} else if (s.equals("21")) {
								_carleaf1.clear();
							} else if (s.equals("22")) {
								_carleaf2.clear();
							} else if (s.equals("23")) {
								_carleaf3.clear();
							}
						}
					}});
			}
		}
		c = ViewHelper.getCreator(_vid, "commit");
		if (c != null) {
			_btncmt = (Button) c.getView();
			if (_btncmt != null) {
				_btncmt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						onClickCommit();
					}
				});
			}
		}
		postCheck();
	}

	private void getDetl(ArrayList<Double> l, double da) {
		// Takes the mean of the list and keeps only values closer to it than mean times da,
		// widening the shared min and max with them. Example: [10, 12, 30] with da 0.5 gives a
		// mean of 17.33 and a band of 8.67, so min is 10 and max is 12. An empty list divides 0 by
		// 0 into NaN, which fails every comparison and leaves min and max untouched.
		double dv = 0;
		for(double v : l) dv+=v;
		dv /= l.size();
		double avl = dv*da;
		for(double v : l) {
			if( Math.abs(dv - v) < avl ) {
				if( v>max ) max=v;
				if( v<min ) min=v;
			}
		}
	}
	/**
	 * Scratch results of getDetl, shared by both calls in onClickCommit.
	 */
	double min,max;
	// 提交参数到硬件
	private void onClickCommit() {
		// 1. 得到车内采样,并计算参数
		TreeNode dev = UtilsField.curdev();
		double imin = 0,imax = 0;
		// The caller must reset min and max before each call. If no sample lands in the band, they
		// stay at 100 and 0, and nothing is committed.
		min = 100;
		max = 0;
		getDetl( _carin, 0.5 );
		imin = min ; imax = max;
		
		// 2. 获取周边采样
		// 3. 生成参数
		min = 100;
		max = 0;
		double omin = 0,omax = 0;
		getDetl( _carnear, 0.45 );
		omin=min; omax=max;
		// Without an in-car and a nearby sample in their bands there is nothing to commit, and
		// the saved thresholds stay.
		if(imin > imax || omin > omax) return;
		
		// A single in-band sample such as 8 gives imin == imax, so the in-car range becomes 4 to
		// 8.
		if(imin == imax) imin=imax/2;
		// These steps order the four values so the in-car range sits below the nearby one. An
		// overlap is closed at its midpoint. Example: in-car 10–12 and nearby 11–20 overlap
		// because 12 > 11, so imax and omin both become 11.5.
		if(omax<imax) { double td=omax; omax=imax; imax=td; }
		if(imin>omin) { double td=imin; imin=omin; omin=td;}
		if(imax>omin) imax=omin=(imax+omin)/2;
		
		// That example is stored as "10.00,11.50,11.50,20.00", which keeps the order imin, imax,
		// omin, omax.
		String fmt = String.format("%2.2f,%2.2f,%2.2f,%2.2f", imin,imax,omin,omax);
		// 4. 保存到应用 pke.bt_dev=imin, imax, omin, omax
		MyApplication.gsSwap().set("pke.bt_dev", fmt);
		CmdHelper.ctrlAction("actions.device.103017", -1);
		// 5. 显示状态
		_finish = 1;
		
		// With no current device, the thresholds go only to the gsSwap store and nothing is saved
		// through UtilsField.
		if(dev != null){
			dev.set("bt_dev", fmt);
			UtilsField.save();
			BluetoothControl.updateDisList();
		}
	}
	protected void release() {
		// Stops the repeating label refresh first, then frees the form so a later checkView can
		// build it again.
		_hp2.removeCallbacks(_hpr);
		if (_vid != -1) {
			_layout.removeAllViews();
			ViewHelper.release(_vid);
			_vid = -1;
		}
	}

	@Override
	public void viewDidLoad() {
		findView();
		checkView();
		initTitleView();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Removing the pending run before posting keeps a single refresh chain, since checkView
		// has already started one.
		_hp2.removeCallbacks(_hpr);
		postCheck();
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		_hp2.removeCallbacks(_hpr);
		ViewHelper.viewDidDisappear(_vid);
	}

	public long queryTime = 0L;

}
