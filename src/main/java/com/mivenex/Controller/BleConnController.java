/*
 * Shows Bluetooth LE devices reported through MyApplication.BleCallback and lets the user pick one
 * and enter a connection password. The constructor asks for coarse location permission on API 23
 * and above, then enables BLE. viewDidLoad builds the title bar and a device list sized below it.
 * viewDidAppear registers this screen as the BLE callback and viewDidDisappear removes it, so
 * addBle adds devices only while the screen is shown. Confirming a password of at least four
 * characters stores the device's name, mac and password in UtilsBt, drops the current link and
 * closes the widget.
 */
package com.mivenex.Controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;

public class BleConnController extends ConfigController implements MyApplication.BleCallback {

	protected RelativeLayout _root;
	protected Context _context;
	/**
	 * Name and mac of the last tapped device, read by the dialog's connect button.
	 */
	protected String _btmac,_btname;
	
	protected MyApplication _app;
	protected View _baseView;

	protected ListView _list;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	
	protected boolean _setbg = false;
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	public BleConnController(Context context) {
		super(context);
		_context = context;
		// On Android 6.0 and later, BLE scan results need location permission. The request is
		// asynchronous, and 705 identifies it in the activity's permission result.
		if (Build.VERSION.SDK_INT >= 23) {
		    if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
			    ConfigActivity.topActivity().requestPermissions(new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, 705);
			}
		}		
		
		// Runs straight after the permission request, without waiting for the user's answer.
		BluetoothControl.enableBLE(context);
	}
	
	protected void findView() {
		// Removing all children first means the page is rebuilt from scratch with a fresh title
		// bar each time this runs.
		removeAllViews();
		
		_root = this;
		_titleView = new TitleBarView(getContext());
		this.addView(_titleView);
		
		RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		play.leftMargin = 0;
		play.topMargin = 0;
		play.width = ConfigActivity._bwidth;
		play.height = ConfigActivity.getAheight();
		setLayoutParams(play);
		setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button removes the widget from the top activity instead of popping a
				// controller.
				ConfigActivity.topActivity().removeWidget();
			}
		});

		_titleView.setBtnRightOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	protected void checkView() {
		Rect rect = new Rect();
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);

		if (_context == null) {
			Log.i("lzhTrackFragment gmap", "null");
		} else {

			// A _vid other than -1 means the list is already built, so repeated calls add nothing.
			// release resets it to -1 so the list can be built again.
			if (_vcfg == null || _vid != -1)
				return;

			if (_vcfg.has("titlebar.layout.height")) {
				int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
				if (height > hst)
					hst = height;
			}
			
			RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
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

			String img = _vcfg.get("background.image");
			if (!img.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,img));
			}

			_vid = ViewHelper.getViewId();

			RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			plabel.leftMargin = 0;
			plabel.topMargin = 0;
			plabel.width = ConfigActivity._awidth;
			plabel.height = ConfigActivity.getAheight() - hst;

			rect.set(0, 0, ConfigActivity._awidth, plabel.height);


			_list = new ListView(getContext());
			RelativeLayout.LayoutParams psrcoll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			psrcoll.leftMargin = 0;
			// The list sits below the title bar and fills the rest of the height. For example,
			// getAheight 1800 and hst 120 give a list 1680 high.
			psrcoll.topMargin = hst;
			psrcoll.width = ConfigActivity._awidth;
			psrcoll.height = ConfigActivity.getAheight() - hst;


			mLeDeviceListAdapter = new LeDeviceListAdapter();
			_list.setAdapter(mLeDeviceListAdapter);
			_list.setOnItemClickListener(new OnItemClickListenerImpl());
			_list.setBackgroundColor(getResources().getColor(R.color.white));
			mLeDeviceListAdapter.notifyDataSetChanged();

			addView(_list, psrcoll);

			_titleView.setConfig(_vcfg);

		}
	}
	
	protected void release()
	{
		if(_vid!=-1)
		{
			ViewHelper.release(_vid);
			_vid  = -1;
		}
	}
	
	@Override
	public void viewDidLoad() {
		findView();
		// checkView needs the _titleView that findView has just created; initTitleView then
		// attaches its listeners.
		checkView();
		
		initTitleView();
	}

	@Override
	public void viewDidAppear() {
		MyApplication.getInstance().setBleCallback(this);
		// The offline flag is set to 1 both when the screen appears and when it disappears.
		UtilsField.setBtOffline(1);
	}

	@Override
	public void viewDidDisappear() {
		MyApplication.getInstance().setBleCallback(null);
		UtilsField.setBtOffline(1);
	}

	@Override
	public void refreshData(int flag, TreeNode vals) {

	}

	@Override
	public void addBle(final String name, final String mac) {
		 // The device is stored and the list redrawn together on the UI thread.
		 ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 // Changing the adapter data and notifying on the main thread keeps the ListView's
				 // item count in step with the adapter. A change from a scan thread could make it
				 // report a data mismatch.
				 mLeDeviceListAdapter.addDevice(name,mac);
				 mLeDeviceListAdapter.notifyDataSetChanged();
			 }
		 });		
	}
	
	private  class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<Item> mLeDevices = new ArrayList<>();
        private LayoutInflater mInflator;

        class Item {
        	String name="";
        	String mac="";
        	public Item(String name, String mac)
        	{
        		this.name=name;
        		this.mac =mac;
        	}
        }
        public LeDeviceListAdapter() {
            super();
            mInflator = ConfigActivity.topActivity().getLayoutInflater();
        }

        /**
         * Devices are unique by mac: a second report with a known mac is ignored and the first
         * name is kept. A null name is stored as "", which getView shows as the unknown-device
         * text.
         */
        public void addDevice(String name, String mac) {
        	for (Item i : mLeDevices) {
        		String m = i.mac;
        		if ( m != null && m.equals(mac) ) {
        			return;
        		}
        	}
        	
        	if (name == null){
        		name = "";
        	}
        	
            mLeDevices.add(new Item(name,mac));
            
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
            return i;
        }

        /**
         * Reuses the recycled row view and its ViewHolder when one is passed in, so the row layout
         * is inflated only once per view.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Item device = mLeDevices.get(i);
            final String deviceName = device.name;
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(device.mac);

            return view;
        }
    }


	
    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
    	@Override
    	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {		
    			// The selection is stored in fields before the dialog opens, because the connect
    			// button runs later and reads it from there.
    			final BleConnController.LeDeviceListAdapter.Item device = mLeDeviceListAdapter.getDevice(position);
    			if (device != null) {
    				_btname = device.name;
    				_btmac = device.mac;
    				
    				final EditText inputServer = new EditText(getContext());
    				// The password is typed into a text field whose characters are hidden.
    				inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    				builder.setTitle("请输入连接密码").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer).setNegativeButton("取消", null);
    				
    				builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) 
    	                {
    	      				String paswd = inputServer.getText().toString();
    	      				// A password shorter than four characters only shows an alert; nothing
    	      				// is stored, and the picker stays open.
    	      				if(paswd.length() < 4)
    	      				{
    	      					UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
    	      				}
    	      				else
    	      				{
    	      		            // The chosen device and password are saved first, then the current
    	      		            // link is dropped and marked unconnected. The callback is cleared
    	      		            // so no more scan results arrive, and the widget is closed.
    	      		            UtilsBt.setBTName(_btname);
    	      		            UtilsBt.setBTMac(_btmac);
    	      		            UtilsBt.setPaswd(paswd);
    	
    	      					BluetoothControl.disconnect();
    	      					BLESend.setConnect(false);
    	      		            MyApplication.getInstance().setBleCallback(null);
    	      		            ConfigActivity.topActivity().removeWidget();
    	      				}
    	                }
    	            });		
    				
    				builder.show();
    			}
    	}
    }
    
    /**
     * Holds the two text views of a device row so they are looked up only when the row is first
     * inflated.
     */
    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }


}
