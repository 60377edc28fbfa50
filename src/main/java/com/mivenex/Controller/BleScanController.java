/*
 * Lists nearby BLE devices by name and address. The constructor asks for coarse location on API 23
 * and later and enables Bluetooth through BluetoothControl. viewDidAppear registers this
 * controller as the application's BleCallback and viewDidDisappear clears it, so addBle only gets
 * entries while the screen is shown. Each entry is added on the UI thread to an adapter that drops
 * repeated addresses and feeds the ListView built in checkView.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;

import java.util.ArrayList;

public class BleScanController extends ConfigController implements MyApplication.BleCallback {
	protected Context _context;
	protected ListView _list;
	protected View _baseView;
	protected MyApplication _app;
	protected boolean _setbg = false;
	protected RelativeLayout _root;
	protected String _btname;
	protected String _btmac;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	
	public BleScanController(Context context) {
		super(context);
		_context = context;
		// The request code 705 is not handled anywhere in this class. On older API levels the
		// permission is not checked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				ConfigActivity.topActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},705);
			}
		}
		BluetoothControl.enableBLE(context);
	}

	public String getName(){
		return this.getClass().getSimpleName();
	}
	protected void findView() {
		removeAllViews();

		_root = this;
		_titleView = new TitleBarView(getContext());
		addView(_titleView);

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
		_titleView.setBtnRightOnclickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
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
		// As in the other config screens, the layout is built once: a missing config or an
		// existing view id ends the method.
		if( _vcfg == null || _vid != -1 ) return ;
		
		// The configured height is in dip and replaces the default only when it is taller.
		if( _vcfg.has("titlebar.layout.height" ) ) {
			h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if( h > hst )	hst = h;
		}
		LayoutParams ptitle=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		ptitle.leftMargin=0;
		ptitle.topMargin=0;
		ptitle.width=ConfigActivity._bwidth;
		ptitle.height=hst;
		_titleView.setLayoutParams(ptitle);
		
		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._bwidth;
		rect.bottom = hst;
		_titleView.initView(rect);
		
		String img = _vcfg.get("background.image");
		if( !img.isEmpty() ) {
			_root.setBackgroundResource(0);
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
		}
		
		
		// Only an id is reserved here; no form is created from the config, and release returns the
		// id.
		_vid = ViewHelper.getViewId();
		
		LayoutParams plabel = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		plabel.leftMargin = 0;
		plabel.topMargin = 0;
		plabel.width = ConfigActivity._awidth;
		plabel.height = ConfigActivity.getAheight()-hst;
		
		rect.set(0, 0, ConfigActivity._awidth, plabel.height);
		
		_list = new ListView(getContext());
		LayoutParams psrcoll=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		psrcoll.leftMargin=0;
		// The list is placed below the title bar by its top margin and fills the rest of the
		// available height.
		psrcoll.topMargin=hst;
		psrcoll.width=ConfigActivity._awidth;
		psrcoll.height=ConfigActivity.getAheight()-hst;
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		_list.setAdapter(this.mLeDeviceListAdapter);
		_list.setOnItemClickListener(new OnItemClickListenerImpl());
		_list.setBackgroundColor(getResources().getColor(R.color.white));
		mLeDeviceListAdapter.notifyDataSetChanged();
		addView(_list,psrcoll);
		_titleView.setConfig(_vcfg);
	}
	
	protected void release() {
		if( _vid != -1 ) {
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
		// From here on, the application delivers found devices to addBle.
		MyApplication.getInstance().setBleCallback(this);
	}
	
	@Override
	public void viewDidDisappear() {
		// Clearing the callback stops updates to a list that is no longer shown.
		MyApplication.getInstance().setBleCallback(null);
	}
	
	public void refreshData(int tmode, TreeNode nd) {
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
	}

	/**
	 * This is the BleCallback method the controller receives while it is registered.
	 */
	public void addBle(final String name, final String addr) {
		// The item is added on the UI thread, and ListView is told of the change there too.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLeDeviceListAdapter.addDevice(name,addr);
				mLeDeviceListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private class LeDeviceListAdapter extends BaseAdapter {
		/**
		 * One row of the list: a display name and the address used to tell devices apart.
		 */
		class Item {
			String name = "";
			String mac ="";
			public Item(String n, String m){
				name = n;
				mac = m;
			}
		}
		private ArrayList<Item> mLeDevices;
		private LayoutInflater mInflator;
		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<Item>();
			mInflator = ConfigActivity.topActivity().getLayoutInflater();
		}
		/**
		 * Duplicates are detected by address only. Entries with a null address never match, so
		 * repeated null addresses are all added. A null name is stored as "unknown".
		 */
		public void addDevice(String name, String addr) {
			// 加入设备
			for (Item ii : mLeDevices) {
				if (ii.mac != null && ii.mac.equals(addr)) {
					return;// 已经在列表中
				}
			}
			if (name == null)
				name = "unknown";
			mLeDevices.add(new Item(name,addr));
		}
		public Item getDevice(int position) {
			return mLeDevices.get(position);
		}
		public void clear() {
			mLeDevices.clear();
		}
		@Override
		public int getCount() {
			return mLeDevices.size();
		}
		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}
		@Override
		public long getItemId(int i) {
			// Uses the position as the id, since items are only appended and never reordered here.
			return i;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled row views keep their ViewHolder in the tag, which saves a second
			// findViewById on reuse.
			ViewHolder viewHolder;
			if (view == null) {
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view
						.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			Item device = mLeDevices.get(i);
			final String deviceName = device.name;
			// An empty name falls back to the unknown_device string. A null name cannot reach this
			// point from addDevice, which already replaced it.
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText(R.string.unknown_device);
			viewHolder.deviceAddress.setText(device.mac);
			return view;
		}
	}
	
	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> paramAdapterView,
				View paramView, int paramInt, long paramLong) {
		}
	}
}
