/*
 * Shows a map screen that follows the currently selected vehicle and lets the user act on it.
 * viewDidLoad inflates the layout, wires the fixed map buttons, builds the configured title bar
 * and "nearby" buttons, then obtains an IMap and registers this controller for its events. The
 * current device node from UtilsField.mapcurdev() is the shared state. Button clicks and map
 * callbacks set its "track_info" flag or "lloc.addr" field, and refreshData then pushes that node
 * to the map, fields and title bar on the UI thread. Host lifecycle calls are passed on to the map
 * once it exists.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.NavDriveActivity;
import com.mivenex.Activity.NavWalkActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Cmd.Third18GPS;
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
import com.mivenex.map.MapUtils;

public class TrackGPSControler extends ConfigController implements IMap.OnMapEvent {

	protected RelativeLayout _root;
	protected MyRelativeLayout _layout;
	
	protected boolean _setbg = false;
	/**
	 * Set to 1 the first time the screen appears with third-party GPS enabled, so
	 * Third18GPS.checkLogin runs at most once per controller instance.
	 */
	protected int _login = 0;

	protected View _baseView;
	
	protected ImageButton mPhone;
	protected ImageButton mCar;
	protected ImageButton mCarTrk;
	protected ImageButton mSatellite;
	protected ImageButton mTraffic;
	
	protected TextView mNearLab;
	protected Button mNear;
	
	protected ImageButton mOil;
	protected ImageButton mRepair;
	protected ImageButton mHelp;
	protected ImageButton mPark;
	
	protected ImageButton mHistory;
	protected ImageButton mNavi;
	
	/**
	 * Null until viewDidLoad assigns it, which is why every lifecycle forward below checks it
	 * first.
	 */
	public IMap _map;

	protected Context _context;
	
	Handler idleHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			if (msg.arg1 == -1) {
			}
		}
	};

	/**
	 * Runs on the main looper so startActivity is called on the UI thread. Any message with arg1
	 * other than -1 opens navigation. With the "google" map type it sends an ACTION_VIEW geo URI
	 * built from the device's last location; lat 22.5, lng 113.9 gives "geo:0,0?q=22.5,113.9(
	 * Location vehicle)". Other map types start NavDriveActivity.
	 */
	static Handler navDriveHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if (msg.arg1 != -1) {
				if (UtilsField.getMapType().equals("google")) {
					TreeNode dev = UtilsField.mapcurdev().node("lloc");
					double lat = dev.getDouble("lat");
					double lng = dev.getDouble("lng");

			        String uri = "geo:0,0?q=" + lat + "," + lng + "( Location vehicle)";
			        Uri geoUri = Uri.parse(uri);
					Intent intent = new Intent(Intent.ACTION_VIEW, geoUri);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			        ConfigActivity.topActivity().startActivity(intent);
				}
				else {				
					Intent intent = new Intent();
					intent.setClass(ConfigActivity.topActivity(), NavDriveActivity.class);  
					ConfigActivity.topActivity().startActivity(intent);
				}
			}
		}
    };

	/**
	 * Same branching as navDriveHandler, but the non-google branch starts NavWalkActivity instead.
	 */
	static Handler navWalkHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if (msg.arg1 != -1) {
				if (UtilsField.getMapType().equals("google")) {
					TreeNode dev = UtilsField.mapcurdev().node("lloc");
					double lat = dev.getDouble("lat");
					double lng = dev.getDouble("lng");

			        String uri = "geo:0,0?q=" + lat + "," + lng + "( Location vehicle)";
			        Uri geoUri = Uri.parse(uri);
					Intent intent = new Intent(Intent.ACTION_VIEW, geoUri);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			        ConfigActivity.topActivity().startActivity(intent);
				}
				else {				
					Intent intent = new Intent();
					intent.setClass(ConfigActivity.topActivity(), NavWalkActivity.class);  
					ConfigActivity.topActivity().startActivity(intent);
				}
			}
		}
    };

	@Override
	public String getName() {
		// Uses the runtime class, so a subclass reports its own simple name rather than this one.
		return this.getClass().getSimpleName();
	}
	
	public TrackGPSControler(Context context) {
		super(context);
		_context = context;
	}
	
	private void findView() {
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track_gps, null);
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_root = (RelativeLayout) _baseView.findViewById(R.id.root);
		
		// The inflated screen is sized to the activity's _bwidth by getAheight() and placed at the
		// top-left corner.
		android.widget.RelativeLayout.LayoutParams ptitle = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width=ConfigActivity._bwidth;
		ptitle.height=ConfigActivity.getAheight();
		
        mPhone = (ImageButton) _baseView.findViewById(R.id.phone);
        mCar = (ImageButton) _baseView.findViewById(R.id.carpos);
        mCarTrk = (ImageButton) _baseView.findViewById(R.id.cartrk);
        mSatellite = (ImageButton) _baseView.findViewById(R.id.satellite);
        mTraffic = (ImageButton) _baseView.findViewById(R.id.traffic);

        _layout = (MyRelativeLayout) _baseView.findViewById(R.id.frame);
        
        // Every button starts with its "normal" icon from the app config's asset paths, matching
        // the unselected state that the satellite and traffic toggles read on their first click.
        mPhone.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.phone.normal")));
        mCar.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.car.normal")));
        mCarTrk.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.track.normal")));
        mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
        mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
        addView(_baseView, ptitle);
	}

	public void initView() {
        // Must run after findView, because it dereferences the buttons that findView looks up.
        mCar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_map.onCar();
			}
		});
        
        mPhone.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		_map.onPhone(true);
			}
		});
        
        mCarTrk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Does nothing without a current device. Otherwise it marks the device as tracked
				// and refreshes the views. It then requests a reverse-geocoded address, which
				// comes back through OnGetAddress.
				TreeNode dev = UtilsField.mapcurdev();
				if (dev != null) {
	        		_map.onTrack(true);
					UtilsField.mapcurdev().set("track_info", "1");
					refreshData(0, null);
					_map.getLocalAddress(dev.get("tid"), dev.get("lloc.lat"), dev.get("lloc.lng"));
				}
			}
		});
        
        mSatellite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        		// The selected state is read before it is flipped. From unselected (false), the
        		// button gets the "selected" icon, setSelected(true) is called and
        		// setSatellite(true) turns satellite mode on. The next click reverses all three.
        		boolean s = mSatellite.isSelected();
        		if (s) {
    				mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
        		}
        		else {
    				mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
        		}
        		mSatellite.setSelected(!s);
        		_map.setSatellite(s ? false : true);
			}
		});
        
        mTraffic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        		// Same toggle pattern as satellite, applied to the traffic layer.
        		boolean s = mTraffic.isSelected();
        		if (s) {
    				mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
        		}
        		else {
    				mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mPhone.getContext(), MyApplication.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
        		}
        		mTraffic.setSelected(!s);
        		_map.setTraffic(s ? false : true);
			}
		});
	}

	private void initTitleView()
	{
		Rect rect = new Rect();
		// The title height defaults to the fragment_title_head dimension. A configured
		// "titlebar.layout.height" in dp replaces it only if it is larger once converted to px.
		// For example, 40dp at density 2 is 80px, which beats a 48px default, while a smaller
		// value is ignored.
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if (_vcfg.has("titlebar.layout.height")) {
			int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (height > hst) {
				android.widget.RelativeLayout.LayoutParams ptitle = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				ptitle.leftMargin = 0;
				ptitle.topMargin = 0;
				ptitle.width=ConfigActivity._bwidth;
				ptitle.height=height;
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
		// Back first tries this controller's own popController(). If that returns false, it pops
		// through ControllerHelper instead.
		_titleView.setBtnLeftOnclickListener( new OnClickListener() {
			public void onClick(View arg0) {
				if (!popController()) {
					ControllerHelper.popControler(true);
				}
			}
		});
		
		android.widget.RelativeLayout.LayoutParams plabel = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		plabel.leftMargin = 0;
		// The content layout sits directly under the title and fills the rest of the loaded
		// height. With _loadheight 1200 and hst 80, it is 1120px tall and as wide as _awidth.
		plabel.topMargin = hst;
		plabel.width=ConfigActivity._awidth;
		plabel.height=_activity._loadheight - hst;
		_layout._width=plabel.width;
		_layout._height=plabel.height;
        
		// The overlay widgets always come from "widget.map.track", even when the title config came
		// from "trackmain". The config's width and height give the layout its design size,
		// alongside the real pixel size set just above.
		TreeNode ccfg = MyApplication.gsAppCfg().node("widget.map.track");
		_layout._w=ccfg.getInt("width");
		_layout._h=ccfg.getInt("height");
		rect.set(0, 0, plabel.width, plabel.height);
		// The returned id is how the named creators ("park", "oil", and so on) are looked up
		// below. Each widget is optional: a missing creator or view leaves its field null and no
		// listener attached.
		_vid = ViewHelper.create(ccfg, _layout, rect);

        IViewCreator c;
        c = ViewHelper.getCreator(_vid, "park");
        if (c != null) {
        	mPark = (ImageButton) c.getView();
        	if (mPark != null) {
        		mPark.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
	    				// Searches the city for the localized keyword, sets the runtime "shownear"
	    				// flag to "0" and refreshes the views.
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
        		mOil.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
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
        		mRepair.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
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
        		mHelp.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
	    				MyApplication.gsRuntime().set("shownear", "0");
	    				_map.searchInCity("", Lang.get("lang.map.near.help"), 0, null);
		                refreshData(0, null);
	    			}
	    		});
        	}
        }
        c = ViewHelper.getCreator(_vid, "showclear");
        if (c != null) {
        	mNear = (Button) c.getView();
        	if (mNear != null) {
        		mNear.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
	    				// Removes the map's nearby search results and refreshes the views.
	    				_map.claerNearInfo();
		                refreshData(0, null);
	    			}
	    		});
        	}
        }
	}
	
	@Override
	public void refreshData(int flag, TreeNode vals) {
		// Does nothing unless a device is selected and the superclass _title is set. The update is
		// posted to the UI thread, and the runnable re-reads the current device because the
		// selection may have changed by the time it runs.
		final TreeNode dev = UtilsField.mapcurdev();
		if (dev != null && _title != null) {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					TreeNode dev = UtilsField.mapcurdev();
					if (dev != null) {
						if (_map != null)
							_map.updateLocation();
						ViewHelper.updateField(_vid, dev);
						if (_titleView != null)
							_titleView.refreshData(dev);
					}
				}
			});
		}
	}

	@Override
	public void viewDidLoad() {
        // Only the main activity takes its title config from "widget.map.trackmain". _cfg is
        // always "widget.map.track".
        if (_activity == ConfigActivity._mainActivity)
        	_vcfg = MyApplication.gsAppCfg().node("widget.map.trackmain");
        else
        	_vcfg = MyApplication.gsAppCfg().node("widget.map.track");
		_cfg = MyApplication.gsAppCfg().node("widget.map.track");
		// Order matters: initView needs the views from findView, and initTitleView needs _vcfg and
		// _layout. The map is fetched last, so button listeners use _map only when they are
		// clicked later.
		findView();
		initView();
		initTitleView();
		
		SendAction.queryDevSt();
		
		_map = MapUtils.getMapView(_activity._maptype, _activity.getMapView());
		_map.setMode(1);
		_map.setMapEventListener(this);
	}

	@Override
	public void viewDidAppear() {
		// _updst is set before super.viewDidAppear(), so the superclass sees the new value.
		_updst = 1;
		super.viewDidAppear();
		UtilsField.regUpdate(this);
		if (_map != null) {
			// Centres the map on the car each time the screen appears. The third-party login check
			// is placed inside the _map null check.
			_map.onCar();
	        if (UtilsField.thirdGps() && _login == 0) {
	        	_login = 1;
	            Third18GPS.checkLogin(true);
	        }
		}
		setDevQuery(1);
	}

	@Override
	public void viewDidDisappear() {
		// Mirrors viewDidAppear: stops receiving device updates and turns off device querying.
		UtilsField.unregUpdate(this);
		setDevQuery(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The null check makes a call that arrives before viewDidLoad a no-op. The same applies to
		// the other forwards below.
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
		// A marker of the already selected device just marks it tracked and requests its address.
		// A marker of another known device clears the old device's flag, switches the selection
		// through updateSelDev, and then marks and geocodes the new one. An unknown tid is
		// ignored.
		String tid = tree.get("tid");
		if (tid.equals(UtilsField.tid())) {
			TreeNode dev = UtilsField.mapcurdev();
			dev.set("track_info", "1");
			_map.getLocalAddress(dev.get("tid"), dev.get("lloc.lat"), dev.get("lloc.lng"));
			refreshData(0, null);
		}
		else if (UtilsField.getDevice(tid) != null) {
			if (UtilsField.mapcurdev() != null)
				UtilsField.mapcurdev().set("track_info", "0");
			UtilsField.updateSelDev(tid);
			TreeNode dev = UtilsField.mapcurdev();
			dev.set("track_info", "1");
			_map.getLocalAddress(dev.get("tid"), dev.get("lloc.lat"), dev.get("lloc.lng"));
			refreshData(0, null);
		}
	}

	@Override
	public void OnMapClick(TreeNode tree) {
		// A tap on empty map area resets the current device's "track_info" to "0" and refreshes
		// the views.
		TreeNode dev = UtilsField.mapcurdev();
		if (dev != null) {
			dev.set("track_info", "0");
			refreshData(0, null);
		}
	}

	@Override
	public void OnGetAddress(TreeNode tree) {
		TreeNode dev = UtilsField.mapcurdev();
		if (dev != null) {
			// Stores the geocoded "addr" in the current device's "lloc.addr", then refreshes so
			// the fields and title bar show it. It is dropped if no device is selected.
			dev.set("lloc.addr", tree.get("addr"));
			refreshData(0, null);
		}
	}
}
