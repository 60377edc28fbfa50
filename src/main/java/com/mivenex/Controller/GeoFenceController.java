/*
 * Shows a geofence screen over a map: a title bar, a swipe-to-delete list of saved fences, and a
 * control panel with a radius slider, a distance label and buttons built from config. Picking a
 * row or pressing the right title button loads "geo.*" keys into the shared swap store, which the
 * slider, label, ViewHelper form fields and the map then read. Submit packs those keys into
 * geo.path and geo.type and runs an add or save action. Server replies reach onNotify, which
 * rebuilds _rows and _list on the UI thread. viewDidLoad must run first because it creates the
 * views, the adapter and _mapview.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class GeoFenceController extends ConfigController {
	private View				mBaseView;
	protected MyRelativeLayout	_maplayout;
	protected MyRelativeLayout	_mapctrl;	
	public IMap					_mapview;

	/**
	 * Fence rows keyed by the names in _list; an adapter position indexes _list, and that key then
	 * finds the row here.
	 */
	protected TreeNode			_rows	= new TreeNode(); 
	private List<String>		_list	= new ArrayList <String>();
	private MyListAdapter		_adapter;
	private RelativeLayout		_root;
	private SwipeMenuListView	_listview;
	TextView					_vdis;
	SeekBar						_slider;	
	View						_car;
	View						_phone;
	View						_commit;
	/**
	 * List config; when the screen appears with the list visible, its "action" is run to fetch the
	 * rows.
	 */
	TreeNode					_lcfg;

	public GeoFenceController(Context context) {
		super(context);
		_context=context;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public void viewDidLoad() {
		// Both config nodes are read before findView and initView, because initView sizes the
		// title and builds the panel from _vcfg.
		_vcfg=MyApplication.gsAppCfg().node("widget.map.geofence_set");
		_lcfg=MyApplication.gsAppCfg().node("widget.map.geofence_list");
		findView();
		initView();
		initTitleView();
		
		_mapview=MapUtils.getMapView(_activity._maptype, _activity.getMapView());
		_mapview.setMode(5);
	}

	private void findView() {
		_root=this;
		Rect rt=new Rect();
		_titleView=new TitleBarView(getContext());
		_listview=new SwipeMenuListView(getContext());
		_maplayout=new MyRelativeLayout(getContext());
		_mapctrl=new MyRelativeLayout(getContext());
		_vdis=new AutoFitTextView(getContext());
		// Inflated with a null parent, so its layout params come from the addView call in
		// initView.
		_slider=(SeekBar) ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.widget_slider, null);

		// Each list row gets one red delete item; its click is handled by the
		// OnMenuItemClickListener set in initView.
		SwipeMenuCreator creator=new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem=new SwipeMenuItem(MyApplication.getInstance().getApplicationContext());

				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(DensityUtil.dip2px(_root.getContext(), 90));
				deleteItem.setTitle(Lang.get("lang.common.delete"));
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		_listview.setMenuCreator(creator);

		RelativeLayout.LayoutParams play=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		play.leftMargin=0;
		play.topMargin=0;
		play.width=ConfigActivity._bwidth;
		play.height=ConfigActivity.getAheight() ;
		setLayoutParams(play);

		// Later children draw on top. The list shares its bounds with _mapctrl, so a visible list
		// covers the panel.
		addView(_maplayout);
		addView(_mapctrl);
		addView(_titleView);
		addView(_listview);
	}

	private void initView() {
		Rect rt=new Rect();

		// The title height starts at the dimension resource and is raised only if the config
		// height in dp converts to more pixels. For example, 40dp at density 2 gives 80px, which
		// replaces a 48px default.
		int hst=(int) getResources().getDimension(R.dimen.fragment_title_head); 

		// Returning here leaves _adapter and _vid unset, while the listeners and lifecycle methods
		// expect them.
		if (_context == null) {
			return;
		}
		if(_vcfg.has("titlebar.layout.height")){
			int h=DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if(h>hst){
				hst=h;
			}
		}

		RelativeLayout.LayoutParams ptitle=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ptitle.leftMargin=0;
		ptitle.topMargin=0;
		ptitle.width=ConfigActivity._bwidth;
		ptitle.height= hst;
		_titleView.setLayoutParams(ptitle);
		rt.left=0;
		rt.top=0;
		rt.right=ConfigActivity._bwidth;
		rt.bottom= hst;
		_titleView.initView(rt);
		_titleView.setConfig(_vcfg);

		// The list and the map panel use these same bounds: everything below the title, down to
		// the app height.
		RelativeLayout.LayoutParams plabel=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		plabel.leftMargin=0;
		plabel.topMargin=hst;
		plabel.width=ConfigActivity._awidth;
		plabel.height=ConfigActivity.getAheight()-hst ;
		
		_listview.setLayoutParams(plabel);
		_mapctrl.setLayoutParams(plabel);

		_adapter=new MyListAdapter(_context);
		_listview.setAdapter(_adapter);
		_listview.setDividerHeight(0);
		_listview.setBackgroundColor(getResources().getColor(R.color.white));

		_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView <?> arg0, View v,final int position, long id) {
				// Copies the chosen row into the swap keys that the form, the slider and the map
				// read. geo.add "0" makes submit send the save action rather than add.
				TreeNode row=_rows.node(_list.get(position));
				MyApplication.gsSwap().set("geo.circle.radius", row.get("radius"));
				MyApplication.gsSwap().set("geo.add", "0");
				MyApplication.gsSwap().set("geo.circle.lat", row.get("lat"));
				MyApplication.gsSwap().set("geo.circle.lng", row.get("lng"));
				MyApplication.gsSwap().set("geo.geoname", row.get("gis_name"));
				MyApplication.gsSwap().set("geo.gis_id", row.get("gis_uuid"));
				MyApplication.gsSwap().set("geo.circle.reset", "1");
				
				// A two-character gis_type is split into its two characters, so "12" gives "1" and
				// "2". Any other length falls back to "0" and "1". onSaveGeo joins them back into
				// geo.type.
				String type=row.get("gis_type");
				if(type.length()==2){
					MyApplication.gsSwap().set("geo.301502", type.substring(0,1));	
					MyApplication.gsSwap().set("geo.301503", type.substring(1));	
				}else{
					MyApplication.gsSwap().set("geo.301502", "0");	
					MyApplication.gsSwap().set("geo.301503", "1");	
				}

				// Integer division by 100: a radius of 2500 gives progress 25. If the progress
				// changes, onProgressChanged rewrites the radius as progress*100, so 2550 becomes
				// 2500. Values above 50000 are clamped by the max of 500.
				_slider.setProgress(row.getInt("radius")/100);
				// The radius is divided by 1000 as a float, so 2500 shows as "2.5" followed by the
				// km unit.
				_vdis.setText(MyApplication.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.unit.km"));
				ViewHelper.updateField(_vid, MyApplication.gsSwap());
				_listview.setVisibility(View.GONE);
				_listview.setAnimation(ConfigActivity.getHideAnimation());

				_mapview.setMode(5);
				_mapview.onGeoFence(2);
				
			}
		});

		_listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
				// Only the uuid is needed for deletion. The reply to action 101322 comes back
				// through onNotify, which reloads the rows.
				TreeNode row=_rows.node(_list.get(position));
				MyApplication.gsSwap().set("geo.gis_id", row.get("gis_uuid"));
				CmdHelper.ctrlAction("actions.map.101322", _vid);
				return false;
			}
		});

		// Gives the panel its real pixel size and the config's width and height before
		// ViewHelper.create builds the configured views into it. The returned _vid is the handle
		// later used for field updates and actions.
		_mapctrl._width=plabel.width;
		_mapctrl._height=plabel.height;
		_mapctrl._w=_vcfg.getInt("width"); 
		_mapctrl._h=_vcfg.getInt("height");
		
		rt.set(0, 0, plabel.width, plabel.height);
		_vid=ViewHelper.create(_vcfg, _mapctrl, rt);
		
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The slider is centred at 90% of the panel width. On a 1000px panel it is 900px wide with
		// a 50px left margin.
		params.leftMargin=(int) (plabel.width *0.05);
		params.topMargin=DensityUtil.dip2px(getContext(), 10);
		params.width=(int) (plabel.width *0.9);
		params.height=DensityUtil.dip2px(getContext(), 50);
		_mapctrl.addView(_slider, params);
		// slider progress is the radius in steps of 100
		_slider.setMax(500);
		
		// Each button is looked up by name and is optional; if the config has no such view, the
		// field stays null and no listener is set.
		IViewCreator c=ViewHelper.getCreator(_vid, "onphone");
		if (c != null) {
			_phone=c.getView();
			if(_phone!=null){
				_phone.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(_mapview!=null){
							_mapview.onPhone(true);
						}
					}
				});
			}
		}
		
		c=ViewHelper.getCreator(_vid, "oncar");
		if (c != null) {
			_car=c.getView();
			if(_car!=null){
				_car.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(_mapview!=null){
							_mapview.onCar();
						}
					}
				});
			}
		}

		c=ViewHelper.getCreator(_vid, "submit");
		if (c != null) {
			_commit=c.getView();
			if(_commit!=null){
				_commit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// onSaveGeo runs first so that geo.path and geo.type are in the swap store
						// before the action reads it. geo.add "1" comes only from the right title
						// button, meaning a new fence.
						onSaveGeo();
						if(MyApplication.gsSwap().get("geo.add").equals("1")){
							CmdHelper.viewAction(_vid, _vcfg.node("add"), null);
						}else{
							CmdHelper.viewAction(_vid, _vcfg.node("save"), null);
						}
						
					}
				});
			}
		}
		
		RelativeLayout.LayoutParams ptext=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Centres the 100dp-wide label by placing its left edge 50dp left of the panel midpoint.
		ptext.leftMargin= plabel.width/2-DensityUtil.dip2px(getContext(), 50);
		ptext.topMargin=DensityUtil.dip2px(getContext(), 60);
		ptext.width=DensityUtil.dip2px(getContext(), 100);
		ptext.height=DensityUtil.dip2px(getContext(), 30);
		_mapctrl.addView(_vdis, ptext);
		
		_vdis.setBackgroundColor(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.label.background.color")));
		_vdis.setTextColor(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.label.text.color")));
		_vdis.setTextSize(DensityUtil.dip2px(getContext(),10));
		_vdis.setGravity(Gravity.CENTER);
		_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
				// Progress 0..500 maps to a radius of 0..50000. For example, 37 gives "3700",
				// shown as 3.7 km. The map is then told to redraw the circle.
				MyApplication.gsSwap().set("geo.circle.radius",""+arg1*100);
				MyApplication.gsSwap().set("geo.circle.reset", "1");
				_vdis.setText(MyApplication.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.unit.km"));
				_mapview.onGeoFence(1);
			}
		});
	}

	protected void initTitleView() {
		_titleView.setCommonTitle(0, 0, 8, 0);
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the list is hidden (editing a fence), the back button brings the list
				// back; only from the list does it leave the screen.
				if (_listview.getVisibility() == View. GONE) {
					
					String nor=MyApplication.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add");
					String sel=MyApplication.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add_sel");
			        
					_listview.setVisibility(View.VISIBLE);
					_listview.setAnimation(ConfigActivity.getShowAnimation());
				} else {
					ControllerHelper.popControler(true);
				}
			}
		});
		String nor=MyApplication.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add");
		String sel=MyApplication.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add_sel");
        _titleView.setRightImage(nor, sel);
		
		_titleView.setBtnRightOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Defaults for a new fence: radius 5000 and slider progress 50, which matches
				// 5000/100. A fresh UUID becomes the gis_id, and geo.add "1" makes submit send the
				// add action.
				MyApplication.gsSwap().set("geo.circle.radius","5000");
				MyApplication.gsSwap().set("geo.301502", "0");	
				MyApplication.gsSwap().set("geo.301503", "1");	
				MyApplication.gsSwap().set("geo.add","1");
				MyApplication.gsSwap().set("geo.geoname","");
				MyApplication.gsSwap().set("geo.gis_id", UtilsUUID.getUUID());
				MyApplication.gsSwap().set("geo.circle.lat","0");
				MyApplication.gsSwap().set("geo.circle.lng","0");
				MyApplication.gsSwap().set("geo.circle.reset", "1");
				_vdis.setText(MyApplication.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.unit.km"));
				_slider.setProgress(50);
			    if(_listview.getVisibility()==View.VISIBLE){
			    	_listview.setVisibility(View.GONE);
			    	_listview.setAnimation(ConfigActivity.getHideAnimation());
			    }
			    _mapctrl.setVisibility(View.VISIBLE);
				_mapview.setMode(5);
				// Pushes the reset swap values into the form fields before the map is told to
				// start a new fence.
				ViewHelper.updateField(_vid,MyApplication.gsSwap());
				_mapview.onCar();
				_mapview.onGeoFence(0);
			}
		});
	}
	
	/**
	 * Reads the form fields back into the swap store, then builds "lat,lng,radius". getView splits
	 * that format back into three parts, so the order matters.
	 */
	public void onSaveGeo(){
		ViewHelper.setField(_vid,MyApplication.gsSwap());
		
		String path= MyApplication.gsSwap().get("geo.circle.lat")+","
				+MyApplication.gsSwap().get("geo.circle.lng")+","
				+MyApplication.gsSwap().get("geo.circle.radius");
		
		MyApplication.gsSwap().set("geo.path", path);
		MyApplication.gsSwap().set("geo.type",MyApplication.gsSwap().get("geo.301502")+MyApplication.gsSwap().get("geo.301503"));
	}

	/**
	 * Registers this controller for replies. With the list hidden, it refreshes the form and the
	 * map from the swap store. Otherwise it runs the list action, whose reply refills the list in
	 * onNotify.
	 */
	public void viewDidAppear() {
		ControllerHelper.regNotify(this);
		if(_mapview!=null){
		}
		_mapview.setMode(5);
		if(_lcfg!=null){
			if(_listview.getVisibility()==View.GONE){
				ViewHelper.updateField(_vid, MyApplication.gsSwap());
				_mapview.onGeoFence(0);
			}else{
				String path=_lcfg.get("action");
				if (!path.isEmpty()) {
					CmdHelper.ctrlAction(path, _vid);
				}
			}
		}
	}

	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
	}

	/**
	 * Each lifecycle call is passed to the map view only once viewDidLoad has created it.
	 */
	public void onCreate(Bundle savedInstanceState) {

		if (_mapview != null) {
			_mapview.onCreate(savedInstanceState);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		if (_mapview != null) {
			_mapview.onSaveInstanceState(outState);
		}
	}

	public void onResume() {
		if (_mapview != null) {
			_mapview.onResume();
		}
	}


	public void onPause() {
		if (_mapview != null) {
			_mapview.onPause();
		}
	}

	public void onDestroy() {
		if (_mapview != null) {
			_mapview.onDestroy();
		}
	}
	public void refreshData(int flag, TreeNode vals) {
	}

	public void onNotify(TreeNode cfg, TreeNode keys) {
		if (keys == null) {
			return;
		}
		String trcd=cfg.get("code");
		// 101322 is also the action the swipe-delete item sends. Its reply, like 101324, reloads
		// the rows: the old ones are cleared first, as copy merges.
		if (trcd.equals("101324") || trcd.equals("101322")) {
			final TreeNode body=keys.node("body.rows");
			// onNotify can arrive off the UI thread, so the row reload and adapter refresh are posted to it.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_rows.clear();
					// An empty body leaves _rows cleared, so the list shows no items.
					if (body.size()>0) {
						_rows.copy(body);
					}else{
						_rows.clear();
					}
					_list.clear();
					// _list takes the row keys in the order the enumerator returns them, and that
					// order becomes the display order.
					_list.addAll(_rows.enumerator(-1));
					_adapter.notifyDataSetChanged();

				}
			});
		} else if (trcd.equals("101321") || trcd.equals("101323")) {
			final TreeNode body=keys.node("body.rows");
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_listview.setVisibility(View.VISIBLE);
					_listview.setAnimation(ConfigActivity.getShowAnimation());
					_rows.clear();
					_list.clear();
					_rows.copy(body);
					_list.addAll(_rows.enumerator(-1));
					_adapter.notifyDataSetChanged();

				}
			});
		}
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater	mInflater;

		public MyListAdapter(Context context) {
			this.mInflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _list==null?0:_list.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Items are not looked up through the adapter; getView and the click handlers go
			// through _list and _rows instead.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is cached in the view's tag, so a recycled row skips the findViewById
			// calls.
			TreeNode row=_rows.node(_list.get(position));
			ListHolder holder;
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.fragment_map_geo_list_item, null);
				holder=new ListHolder(convertView);
				convertView.setTag(holder);
			}else {
				holder=(ListHolder) convertView.getTag();
			}
			
			// gis_path must hold exactly three comma-separated parts. They are also written back
			// into the row as lat, lng and radius, which onItemClick reads later. For example,
			// "1.5,2.5,3000" shows a radius of 3.0 km.
			String[] fld=row.get("gis_path").split(",");
			if(fld!=null && fld.length==3){
				row.set("lat",fld[0]);
				row.set("lng",fld[1]);
				row.set("radius",fld[2]);
				holder._radius.setText(Lang.get("lang.map.geofence.radius")+":"+row.getFloat("radius")/1000+Lang.get("lang.unit.km"));
				// If there is no address, the coordinates from gis_path are shown instead.
				if(!row.get("addr").isEmpty()){
					holder._addr.setText(Lang.get("lang.map.geofence.addr")+":"+row.get("addr"));
				}else{
					holder._addr.setText(Lang.get("lang.map.geofence.latlng")+":"+fld[0]+new String(",")+fld[1]);
				}
			}
			holder._name.setText(Lang.get("lang.map.geofence.gen_name")+":"+row.get("gis_name"));
			return convertView;
		}
	}

	/**
	 * Holds the child views of one fragment_map_geo_list_item row so that getView can reuse them.
	 */
	public final class ListHolder {
		public RelativeLayout	_root;
		public ImageView _imgName;
		public ImageView _imgCircle;
		public ImageView _imgAddr;
		public TextView	_name;
		public TextView	_radius;
		public TextView	_addr;

		public ListHolder(View convertView) {
			_root=(RelativeLayout) convertView.findViewById(R.id.root);
			_imgName=(ImageView) convertView.findViewById(R.id.nameImage);
			_imgCircle=(ImageView) convertView.findViewById(R.id.radiusImage);
			_imgAddr=(ImageView) convertView.findViewById(R.id.addrImage);
			_name=(TextView) convertView.findViewById(R.id.nameText);
			_radius=(TextView) convertView.findViewById(R.id.radiusText);
			_addr=(TextView) convertView.findViewById(R.id.addrText);
		}
	}
}
