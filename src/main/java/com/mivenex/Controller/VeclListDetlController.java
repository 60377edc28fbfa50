/*
 * Shows a filterable list of devices inside a config controller: it inflates a layout with a
 * search field, four status tabs and a ListView, and fills the list from the device tree returned
 * by UtilsField.devices(). viewDidLoad runs findView, checkView and showList in that order, and
 * showList sorts the device keys into status lists before binding the adapter. Typing in the
 * search field builds a separate list of matching keys, and tab clicks switch _cur. The adapter,
 * row builder and click handlers all choose keys from the same state: non-empty query text comes
 * first, otherwise the tab held in _cur. Tapping a row removes the widget and passes that device
 * to UtilsField.updateSelDev.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VeclListDetlController extends ConfigController {

	private MyApplication _app;
	public static VeclListDetlController.OnVeclChange mChange = null;
	/**
	 * Device tree filled by initList; every key in the lists below is looked up here with
	 * node(key). It stays null until showList has run, so initQuery and row clicks depend on that
	 * call coming first.
	 */
	private TreeNode _rows = null;

	/**
	 * Key lists: all devices, devst 1 or 2, devst 0, any other devst, and current search matches.
	 * A position in the ListView indexes whichever list currentKeys picks.
	 */
	private List<String> _list = new ArrayList<String>();
	private List<String> _lonl = new ArrayList<String>();
	private List<String> _lofl = new ArrayList<String>();
	private List<String> _lidl = new ArrayList<String>();
	private List<String> _lqry = new ArrayList<String>();

	protected MyAdapter _adapter;

	protected int mQueryIndex;

	public TitleBarView mTitle;

	private View _baseView;
	protected ImageView _img;
	protected EditText _query;
	protected Button _qbtn;
	protected Button _all;
	protected Button _onl;
	protected Button _ofl;
	protected Button _idle;
	protected ListView _listView;
	protected Button _cur;

	private RelativeLayout mBg;

	/**
	 * Per-status counts that initList writes into the tab labels.
	 */
	int _nall;
	int _nonl;
	int _nofl;
	int _nidl;

	protected Context _context;

	public VeclListDetlController (Context context) {
		super(context);

		_context = context;
	}

	@Override
	public String getName() { return getClass().getSimpleName(); }

	@Override
	public void viewDidLoad() {
		// findView must come first because checkView uses _titleView, and showList uses mBg, the
		// tab buttons and _listView.
		findView();

		checkView();

		showList();

		_listView.startAnimation(ConfigActivity.getPopDownAnimation());

	}

	protected void findView() {

		// Inflated without a parent. The layout params are applied by addView at the end of this
		// method.
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_vecl_list, null);

		_titleView = (TitleBarView)_baseView.findViewById(R.id.title_bar);

		_listView = (ListView) _baseView.findViewById(R.id.vecl_list);
		_query    = (EditText) _baseView.findViewById(R.id.text);
		_img      = (ImageView) _baseView.findViewById(R.id.image);
		_qbtn     = (Button)   _baseView.findViewById(R.id.query);
		_all      = (Button)   _baseView.findViewById(R.id.all);
		_onl      = (Button)   _baseView.findViewById(R.id.onl);
		_ofl      = (Button)   _baseView.findViewById(R.id.ofl);
		_idle     = (Button)   _baseView.findViewById(R.id.idle);

		mBg       = (RelativeLayout) _baseView.findViewById(R.id.vecl_list_lay);

		mBg.setAlpha(0.8f);

		// The position is resolved against currentKeys at click time, so it refers to the list as
		// currently filtered.
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
									long id) {
				ConfigActivity.topActivity().removeWidget();

				TreeNode dev = _rows.node(currentKeys().get(position));
				UtilsField.updateSelDev(dev);
			}
		});

		_img.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(MyApplication.getInstance(), "images/search.png"));

		_query.setPadding(DensityUtil.dip2px(getContext(), 36),0,0,0);

		_qbtn.setText(Lang.get("lang.common.finish"));
		_query.setHint(Lang.get("lang.dev.info.qryhint"));

		// The "all" tab starts selected and gets the selected colours. Tabs are compared to _cur
		// by identity, not by their text.
		_cur = _all;

		_cur.setTextColor(getResources().getColor(R.color.white));
		_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));

		_query.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// Gaining focus clears the field. That fires onTextChanged with empty text, so the
				// list goes back to the selected tab's keys.
				if (b) {
					_query.setText("");
				}
			}
		});

		_query.addTextChangedListener (new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Empty text skips initQuery and leaves stale matches in _lqry. That is harmless
				// because currentKeys and getCount ignore _lqry while the field is empty.
				if (charSequence.toString().length() > 0)
					initQuery(charSequence.toString());
				updateData();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// Each tab handler follows the same sequence: restore the unselected look on the previous
		// tab, point _cur at this tab, apply the selected look, then refresh the adapter.
		_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);

				_cur = _all;

				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});

		_onl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);

				_cur = _onl;

				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});

		_ofl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);

				_cur = _ofl;

				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});

		_idle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);

				_cur = _idle;

				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});

		// FILL_PARENT is overridden by an explicit width of ConfigActivity._bwidth and a height of
		// getAheight().
		RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = ConfigActivity.getAheight();

		addView(_baseView, ptitle);
	}

	public void showList() {
		_list.clear();

		mBg.setVisibility(View.VISIBLE);

		initList();

		updateData();
	}

	protected void checkView() {
		Rect rect = new Rect();
		// Default title height in pixels, taken from the dimension resource. It becomes the bottom
		// of the title rect unless the config asks for more.
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);

		if (_context == null) {
			Log.i("lzhTrackFragment", "null");
		} else {
			// The title is only configured when _cfg is set and _vid is -1.
			if (_cfg != null && _vid == -1) {
				if(_vcfg.has("titlebar.layout.height")) {
					int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));

					// The configured height is given in dip, converted to px, and applied only if
					// it is taller than the default. For example, a 48 px default and 40 dip at
					// density 2 give 80 px, so the title becomes 80 px tall and rect.bottom is 80.
					if (height > hst) {

						RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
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
			}
		}
	}

	public void initQuery(String query) {
		// The whole query list is rebuilt from every device key on each text change.
		Set<String> lst =  _rows.enumerator(-1);
		Iterator<String> it = lst.iterator();

		TreeNode dev;
		_lqry.clear();

		while(it.hasNext()) {
			String key = it.next();
			dev = _rows.node(key);
			// Case-sensitive substring match on the name, then on the id. The else-if keeps a key
			// from being added twice when both match. For example, "12" matches a name "Car12" or
			// an id containing "12".
			if(UtilsField.getTName(dev).indexOf(query) >= 0) {
				_lqry.add(key);
			} else if(UtilsField.getTid(dev).indexOf(query) >= 0){
				_lqry.add(key);
			}
		}
	}

	public void initList() {

		TreeNode dev;
		_rows = UtilsField.devices();

		Set<String> lst =  _rows.enumerator(-1);
		Iterator<String> it = lst.iterator();

		while(it.hasNext()) {
			String key = it.next();
			dev = _rows.node(key);
			_list.add(key);
			_nall++;
			// Status mapping: 0 goes to offline, 1 and 2 go to online, and any other value goes to
			// idle. A device with devst 2 is therefore counted in both "all" and "online".
			switch(dev.getInt("lloc.devst")) {
				case 0:
					_nofl++;
					_lofl.add(key);
					break;
				case 1:
				case 2:
					_lonl.add(key);
					_nonl++;
					break;
				default:
					_lidl.add(key);
					_nidl++;
					break;
			}
		}

		// Labels take the form of the translated name plus the count in brackets, for example five
		// devices give "...(5)".
		_all.setText(Lang.get("lang.dev.devst.all") + "(" + _nall + ")");
		_onl.setText(Lang.get("lang.dev.devst.onl") + "(" + _nonl + ")");
		_ofl.setText(Lang.get("lang.dev.devst.ofl") + "(" + _nofl + ")");
		_idle.setText(Lang.get("lang.dev.devst.idl") + "(" + _nidl + ")");
	}


	public void updateData() {
		// The adapter is created lazily on the first call. Later calls only notify it so the
		// ListView re-reads getCount and the rows.
		if(_adapter == null) {
			_adapter=new MyAdapter(_context);
			_listView.setAdapter(_adapter);
		}
		_adapter.notifyDataSetChanged();
	}

	// Keys of the rows currently shown: query result or the selected status tab.
	private List<String> currentKeys() {
		if(!_query.getText().toString().isEmpty()) {
			return _lqry;
		} else if(_cur == _onl) {
			return _lonl;
		} else if(_cur == _ofl) {
			return _lofl;
		} else if(_cur == _idle) {
			return _lidl;
		}
		return _list;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if(!_query.getText().toString().isEmpty()) {
				return _lqry.size();
			} else if(_cur == _all){
				return _list.size();
			} else if(_cur == _onl) {
				return _lonl.size();
			} else if(_cur == _ofl) {
				return _lofl.size();
			} else if (_cur == _idle){
				return _lidl.size();
			} else
				return _list.size();
		}

		@Override
		public Object getItem(int arg0) {
			// No item objects or ids are used here; rows are resolved by position through the key
			// lists.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent, mInflater);
		}
	}

	public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater) {
		VeclListDetlController.ViewHolder holder=null;
		// A recycled row already carries its ViewHolder in the tag, so findViewById runs only for
		// newly inflated rows.
		if(convertView == null) {
			holder = new VeclListDetlController.ViewHolder();

			convertView = mInflater.inflate(R.layout.fragment_vecl_list_item, null);

			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout);
			holder.info1 = (TextView)convertView.findViewById(R.id.info1);
			holder.info2 = (TextView)convertView.findViewById(R.id.info2);
			holder.st    = (TextView)convertView.findViewById(R.id.st1);
			holder.st2   = (TextView)convertView.findViewById(R.id.st2);

			convertView.setTag(holder);
		}else {
			holder = (VeclListDetlController.ViewHolder)convertView.getTag();
		}

		TreeNode dev;

		// This repeats the key-list choice of getCount, so position is always below the size of
		// the list chosen here.
		if(!_query.getText().toString().isEmpty()) {
			dev = _rows.node(_lqry.get(position));
		} else if(_cur == _all){
			dev = _rows.node(_list.get(position));
		} else if(_cur == _onl) {
			dev = _rows.node(_lonl.get(position));
		} else if(_cur == _ofl) {
			dev = _rows.node(_lofl.get(position));
		} else if (_cur == _idle){
			dev = _rows.node(_lidl.get(position));
		} else
			dev = _rows.node(_list.get(position));

		// A new listener is attached on each bind because a recycled row may now show a different
		// position.
		holder.layout.setOnClickListener( new MyOnClickListener(position));

		holder.icon.setBackground(AssetsUtil.getIconCar(dev));
		holder.info1.setText(UtilsField.getTName(dev) + "(IMIE:" + UtilsField.getTid(dev) + ")");
		// Only values above 1000000000 are formatted as a "Y-m-d" date. Smaller or missing values
		// leave the second line empty.
		if(dev.getFloat("expire_date") > 1000000000f) {
			holder.info2.setText(Lang.get("lang.sim.sim_expire") + ": "+ DateTime.format(dev.getLong("expire_date"), "Y-m-d", 0));
		} else {
			holder.info2.setText("");
		}
		// The status label is a dictionary lookup keyed by the raw devst value. The extra status
		// text comes straight from the device.
		holder.st.setText(Lang.getDict("lang.dev.devst", dev.get("lloc.devst")));
		holder.st2.setText(dev.get("lloc.devst_info"));

		return convertView;
	}

	/**
	 * Click handler for a row's inner layout. It keeps the bind-time position and maps it through
	 * currentKeys when clicked.
	 */
	class MyOnClickListener implements View.OnClickListener {
		int _pos;

		MyOnClickListener(int pos) {
			_pos = pos;
		}

		public void onClick(View arg0) {
			ConfigActivity.topActivity().removeWidget();
			// The previously current device gets track_info "0" before the tapped device is marked
			// with ontrack and track_info "1".
			if (UtilsField.curdev() != null) {
				UtilsField.curdev().set("track_info", "0");
			}

			TreeNode dev = _rows.node(currentKeys().get(_pos));
			// Skips the marking and selection when the key has no node in the tree.
			if(dev != null ) {
				dev.set("ontrack", "1");
				dev.set("track_info", "1");
				UtilsField.updateSelDev(dev);
			}
		}
	}

	/**
	 * Cached child views of one row, stored in the row's tag by getListView.
	 */
	public final class ViewHolder{
		public ImageView icon;
		public RelativeLayout layout;
		public TextView info1;
		public TextView info2;
		public TextView st;
		public TextView st2;
	}

	/**
	 * Single-method callback type. The static mChange field holds one instance.
	 */
	public interface OnVeclChange {
		public void onChange();
	}
}
