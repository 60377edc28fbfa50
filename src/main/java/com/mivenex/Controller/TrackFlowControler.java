/*
 * Shows a map screen for the current device's track: viewDidLoad inflates the layout, wires the
 * five map buttons, sizes the title bar, builds config-driven fields below it, then gets the IMap,
 * sets its mode and listens to its events. findView must run before initView and initTitleView,
 * since both use the views it stores. While the screen is visible it is registered for updates,
 * and each refreshData repaints the map flow, the fields, a distance value and the title on the UI
 * thread. Android lifecycle calls are passed on to the map once it exists.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class TrackFlowControler extends ConfigController implements IMap.OnMapEvent {

	protected Context _context;

	protected View _baseView;
	protected RelativeLayout _root;
	protected ImageButton mPhone;
	protected ImageButton mCar;
	protected ImageButton mSatellite;
	protected ImageButton mTraffic;
	protected ImageButton mNavi;

	protected MyRelativeLayout _layout;

	public TrackFlowControler(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * The view is inflated with no parent and attached by addView. The size comes from
	 * ConfigActivity._bwidth and getAheight, which overwrite the MATCH_PARENT given to the
	 * constructor. Each button's normal background is an asset whose path is read from the app
	 * config.
	 */
	private void findView() {
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track_flow, null);
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_root = (RelativeLayout) _baseView.findViewById(R.id.root);
		RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = ConfigActivity.getAheight();

		mPhone = (ImageButton) _baseView.findViewById(R.id.phone);
		mCar = (ImageButton) _baseView.findViewById(R.id.carpos);
		mSatellite = (ImageButton) _baseView.findViewById(R.id.satellite);
		mTraffic = (ImageButton) _baseView.findViewById(R.id.traffic);
		mNavi = (ImageButton) _baseView.findViewById(R.id.navi);
		_layout = (MyRelativeLayout) _baseView.findViewById(R.id.frame);

		mPhone.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.phone.normal")));
		mCar.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.car.normal")));
		mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
		mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
		mNavi.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.navi.normal")));

		addView(_baseView, ptitle);
	}

	/**
	 * The listeners read _map only when clicked, so they can be attached before viewDidLoad
	 * assigns it.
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
		mSatellite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's selected flag is the toggle state. From false, the icon becomes the
				// selected asset, the flag turns true and the map gets setSatellite(true); a
				// second click reverses all three.
				boolean s = mSatellite.isSelected();
				if (s) {
					mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
				} else {
					mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
				}
				mSatellite.setSelected(!s);
				_map.setSatellite(!s);
			}
		});
		mTraffic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean s = mTraffic.isSelected();
				if (s) {
					mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
				} else {
					mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
				}
				mTraffic.setSelected(!s);
				_map.setTraffic(!s);
			}
		});
		mNavi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IMap.onNaviClick();
			}
		});
	}

	private void initTitleView() {
		Rect rect = new Rect();
		// hst starts as the resource height and is replaced only by a larger configured height.
		// For example, a 48 px resource and a 40 dip setting at density 2 (80 px) give an 80 px
		// title and hst of 80.
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if (_vcfg.has("titlebar.layout.height")) {
			int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (height > hst) {
				RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				ptitle.leftMargin = 0;
				ptitle.topMargin = 0;
				ptitle.width = ConfigActivity._bwidth;
				ptitle.height = height;
				_titleView.setLayoutParams(ptitle);
				hst = height;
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
				// The back button first tries popController; ControllerHelper.popControler(true)
				// runs only when that returns false.
				if (!popController()) {
					ControllerHelper.popControler(true);
				}
			}
		});

		// The content area starts right under the title, at top margin hst, and fills the rest of
		// _loadheight. Its width is _awidth, while the title uses _bwidth.
		RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		plabel.leftMargin = 0;
		plabel.topMargin = hst;
		plabel.width = ConfigActivity._awidth;
		plabel.height = _activity._loadheight - hst;

		_layout._width = plabel.width;
		_layout._height = plabel.height;
		// The layout holds both its real pixel size and the configured width and height.
		_layout._w = _vcfg.getInt("width");
		_layout._h = _vcfg.getInt("height");

		rect.set(0, 0, plabel.width, plabel.height);
		// ViewHelper.create builds the configured fields into _layout. The _vid it returns is what
		// refreshData later passes to updateField.
		_vid = ViewHelper.create(_vcfg, _layout, rect);
	}

	public IMap _map;

	/**
	 * flag and vals are not read. The device is checked here and again inside the Runnable,
	 * because it can change before the UI thread runs it; nothing is posted while _title is null.
	 */
	@Override
	public void refreshData(final int flag, final TreeNode vals) {
		TreeNode dev = UtilsField.curdev();
		if (dev == null)
			return;
		if (_title != null) {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TreeNode dev = UtilsField.curdev();
					if (dev != null) {
						if (_map != null) {
							_map.updateFlow();
						}
						ViewHelper.updateField(_vid, dev);
						// The distance from the device's last location to IMap._plat/_plng is
						// divided by 1000 and kept to two decimals, e.g. 1234.5 becomes "1.23". It
						// is stored as lloc.pcdis before the title refresh, so the title can show
						// it.
						Double dis = MapUtils.getDistance(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"), IMap._plat, IMap._plng);
						dev.set("lloc.pcdis", String.format("%.2f", dis / 1000));
						if (_titleView != null)
							_titleView.refreshData(dev);
					}
				}
			});
		}
	}

	@Override
	public void viewDidLoad() {
		findView();
		initView();
		initTitleView();
		// The map is created only after the buttons are wired. _activity supplies both the map
		// type and the host map view.
		_map = MapUtils.getMapView(_activity._maptype, _activity.getMapView());
		_map.setMode(6);
		_map.setMapEventListener(this);
	}

	@Override
	public void viewDidAppear() {
		// The update registration comes back on every appearance, as viewDidDisappear drops it.
		// The recentring is throttled to once per 3000 ms. queryTime starts at 0, so the first
		// appearance always passes.
		UtilsField.regUpdate(this);
		if (System.currentTimeMillis() - queryTime > 3000) {
			queryTime = System.currentTimeMillis();
			if (_map != null) {
				_map.onCar();
				// _loaded makes the first appearance that passes the throttle set mode 6 again,
				// once only.
				if (_loaded == 0) {
					_loaded = 1;
					_map.setMode(6);
				}
			}
		}
	}

	@Override
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
	}

	protected boolean _setbg = false;
	/**
	 * Holds the time in milliseconds of the last recentring, which viewDidAppear compares against.
	 */
	public long queryTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Each lifecycle forward checks for null, since _map is assigned only in viewDidLoad.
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

	@Override
	public void OnMarkClick(TreeNode tree) {

	}

	@Override
	public void OnMapClick(TreeNode tree) {
	}

	@Override
	public void OnGetAddress(TreeNode tree) {
		TreeNode dev = UtilsField.curdev();
		if (dev != null) {
			// The resolved address is written into the current device's lloc.addr, and
			// refreshData(0, null) repaints with it. The address is dropped when there is no
			// current device.
			dev.set("lloc.addr", tree.get("addr"));
			refreshData(0, null);
		}
	}

}
