/*
 * Builds a device list screen from the tree returned by UtilsField.devices(), sorting each device
 * key into all, online, offline and idle lists by its "lloc.devst" value and showing the counts on
 * four tab buttons. viewDidLoad inflates and wires the views in findView, sizes the title bar in
 * checkView, then fills the lists and binds the adapter in showList. The selected tab held in _cur
 * and the search text in _query together decide which key list the adapter reads: a non-empty
 * query always wins, then the tab. Tapping a row makes that device the selected one; tapping the
 * row's inner layout also sets tracking flags, saves and runs a state update.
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

import com.mivenex.Cmd.CmdHelper;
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

public class VeclListController extends ConfigController {
	
	public TitleBarView mTitle;

	protected ListView _listView;
    protected Button _all;
    protected Button _onl;
    protected Button _ofl;
    protected Button _idle;
    protected Button _qbtn;
    protected ImageView _img;
    protected EditText _query;
    protected MyAdapter _adapter;
    protected Button _cur;
    protected int mQueryIndex;
    protected Context _context;
    
    private MyApplication _app;
    private RelativeLayout mBg;
	private View _baseView;
	/**
	 * Per-status counters filled by initList and shown on the tab labels; showList resets them to
	 * zero first.
	 */
	int _nall;
	int _nonl;
	int _nofl;
	int _nidl;
	/**
	 * Device tree assigned in initList; every key in the lists below is a child key of this node.
	 */
	private TreeNode _rows = null;
    private List<String> _list = new ArrayList<String>();
    private List<String> _lonl = new ArrayList<String>();
    private List<String> _lofl = new ArrayList<String>();
    private List<String> _lidl = new ArrayList<String>();
    /**
     * Keys whose name or tid contains the current search text, rebuilt by initQuery on each
     * non-empty edit.
     */
    private List<String> _lqry = new ArrayList<String>();
	
	public VeclListController(Context context) {
		super(context);
		_context = context;
	}
	
	@Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad() {
        // findView must run first, because checkView uses _titleView and showList uses mBg, the
        // tab buttons and _listView.
        findView();
        checkView();
        showList();
        _listView.startAnimation(ConfigActivity.getPopDownAnimation());
    }
    
    protected void findView() {
    	ConfigActivity mCfgActivity = ConfigActivity.topActivity();
    	// Inflated with no parent; the view is attached to this controller at the end of findView
    	// with explicit size parameters.
    	_baseView = mCfgActivity.getLayoutInflater().inflate(R.layout.fragment_vecl_list, null);
        _titleView = (TitleBarView)_baseView.findViewById(R.id.title_bar);
        _listView = (ListView)_baseView.findViewById(R.id.vecl_list);
        _query = (EditText)_baseView.findViewById(R.id.text);
        _img = (ImageView)_baseView.findViewById(R.id.image);
        _qbtn = (Button)_baseView.findViewById(R.id.query);
        _all = (Button)_baseView.findViewById(R.id.all);
        _onl = (Button)_baseView.findViewById(R.id.onl);
        _ofl = (Button)_baseView.findViewById(R.id.ofl);
        _idle = (Button)_baseView.findViewById(R.id.idle);
        mBg = (RelativeLayout)_baseView.findViewById(R.id.vecl_list_lay);
        mBg.setAlpha(0.8f);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3){
            	ConfigActivity.topActivity().removeWidget();
            	// arg2 is a position in the visible list, and currentList applies the same choice
            	// as the adapter, so the position maps to the key that row shows.
            	TreeNode dev = _rows.node(currentList().get(arg2));
            	UtilsField.updateSelDev(dev);
            }             
        });
        _img.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(MyApplication.getInstance(), "images/search.png"));
        _query.setPadding(DensityUtil.dip2px(getContext(), 36), 0, 0, 0);
        _qbtn.setText(Lang.get("lang.common.finish"));
        _query.setHint(Lang.get("lang.dev.info.qryhint"));
        // The all tab starts as the selected one, so the first render shows every device.
        _cur = _all;
        _cur.setTextColor(this.getResources().getColor(R.color.white));
        _cur.setBackgroundColor(this.getResources().getColor(R.color.hp_blue));
        _query.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing the text fires the TextWatcher, which switches the list back to the
                // current tab.
                if (hasFocus) {
                    _query.setText("");
                }
            }
        });
        _query.addTextChangedListener(new TextWatcher() {  
			@Override  
			public void onTextChanged(CharSequence s, int start, int before,  
			int count) {  
				// An empty text leaves _lqry as it was; currentList ignores _lqry while the text
				// is empty, so its old contents are never shown.
				if(s.toString().length() > 0)
					initQuery(s.toString());
				updateData();
			}  
			@Override  
			public void beforeTextChanged(CharSequence s, int start, int count,  
			int after) {  
			}  
			@Override  
			public void afterTextChanged(Editable s) {  
			}  
        });  
        _all.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tab handler restores the previous tab's normal look before highlighting the
				// new one; the four handlers differ only in which button becomes _cur.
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
        _onl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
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
        _ofl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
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
        _idle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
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
        
        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        // The root view takes the activity's base width and the height from
        // ConfigActivity.getAheight().
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity.getAheight();
        this.addView(_baseView, ptitle);
    }
    
    /**
     * The lists and counters are cleared here because initList appends to them.
     */
    public void showList() {
        	{
                _list.clear();
                _lonl.clear();
                _lofl.clear();
                _lidl.clear();
                _nall = _nonl = _nofl = _nidl = 0;
                mBg.setVisibility(View.VISIBLE);
                
                initList();
                // On the first call this creates and attaches the adapter; later calls only
                // refresh it.
                updateData();
        	}
    }

    protected void checkView() {
    	Rect rect = new Rect();
    	// Default title height in pixels, kept unless the view config asks for a taller bar.
    	int defh = (int) getResources().getDimension(R.dimen.fragment_title_head);
    	int hst = defh;
    	if(_context == null){
    		Log.i("lzhTrackFragment", "null");	
    	}
    	else if(_cfg != null && _vid == -1){
    		if(_vcfg.has("titlebar.layout.height")){
            	// The configured height is in dp and is converted to pixels, then used only if
            	// larger than the default, e.g. 40 dp at density 2 gives 80 px, which replaces a
            	// 48 px default.
            	int height = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
            	if(height > defh){
                	RelativeLayout.LayoutParams pt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                	pt.leftMargin = 0;
                	pt.topMargin = 0;
                	pt.width = ConfigActivity._bwidth;
                	pt.height = height;
                	_titleView.setLayoutParams(pt);
                	hst = height;
            	}
            }
            // The title rect spans the full base width and the chosen height hst.
            rect.left = 0;
            rect.top = 0;
            rect.right = ConfigActivity._bwidth;
            rect.bottom = hst;
            _titleView.initView(rect);
            _titleView.setConfig(_vcfg);
    	}
    }
    
    public void initQuery(String txt) {   
    	// Scans every child of the device tree with a case-sensitive substring match on the name,
    	// then on the tid; the else-if adds a key only once even when both match, e.g. "12"
    	// matches tid "861234".
    	Set<String> lst = _rows.enumerator(-1);
        Iterator<String> it = lst.iterator();
        _lqry.clear();
        while (it.hasNext()) {
			String key = it.next();
			TreeNode dev = _rows.node(key);
			if(UtilsField.getTName(dev).indexOf(txt) >= 0)
				_lqry.add(key);
			else if(UtilsField.getTid(dev).indexOf(txt) >= 0)
				_lqry.add(key);
        }
    }
    
    public void initList() {   
    	// Reloads the device tree, so the lists always reflect the current device data when
    	// showList runs.
    	_rows = UtilsField.devices();
    	Set<String> lst = _rows.enumerator(-1);
        Iterator<String> it = lst.iterator();

        while (it.hasNext()) {
			String key = it.next();
			TreeNode dev = _rows.node(key);
			_list.add(key);
        	_nall++;
        	// Status 0 counts as offline, 1 and 2 as online, and any other value as idle; each key
        	// goes into _list and exactly one status list, so _nall equals the sum of the other
        	// three counters.
        	switch(dev.getInt("lloc.devst")){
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
        // Each tab label is its language text followed by the count in parentheses.
        _all.setText(Lang.get("lang.dev.devst.all") + "(" + _nall + ")");
        _onl.setText(Lang.get("lang.dev.devst.onl") + "(" + _nonl + ")");
        _ofl.setText(Lang.get("lang.dev.devst.ofl") + "(" + _nofl + ")");
        _idle.setText(Lang.get("lang.dev.devst.idl") + "(" + _nidl + ")");
    }
    
    public void updateData() {
    	// The adapter is created lazily, once; it reads the lists live, so a notify is enough
    	// after any list or tab change.
    	if(_adapter == null){
    		_adapter = new MyAdapter(_context);
    		_listView.setAdapter(_adapter);
    	}
		_adapter.notifyDataSetChanged();
    }

    // Keys of the list currently shown (query result or selected tab)
    private List<String> currentList() {
    	// Precedence: a non-empty search text selects the query results, otherwise the selected
    	// tab's list, with _list as the fallback.
    	if(!_query.getText().toString().isEmpty())
    		return _lqry;
    	if(_cur == _onl)
    		return _lonl;
    	if(_cur == _ofl)
    		return _lofl;
    	if(_cur == _idle)
    		return _lidl;
    	return _list;
    }
    
    public interface OnVeclChange {
        public void onChange();
    }
    
    public static OnVeclChange mChange = null;
    
    public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater){
    	ViewHolder holder = null;
        // View holder pattern: a new row view is inflated only when none is recycled, and its
        // child views are cached in the tag for reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragment_vecl_list_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
            holder.info1 = (TextView) convertView.findViewById(R.id.info1);
            holder.info2 = (TextView) convertView.findViewById(R.id.info2);
            holder.st = (TextView) convertView.findViewById(R.id.st1);
            holder.st2 = (TextView) convertView.findViewById(R.id.st2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TreeNode dev = null;
        // Same list choice as currentList, so the row content matches what getCount reported.
        if(!this._query.getText().toString().isEmpty()){
        	dev = _rows.node(_lqry.get(position));
        }
        else if(_cur == _all){
        	dev = _rows.node(_list.get(position));
        }
        else if(_cur == _onl){
            dev = _rows.node(_lonl.get(position));

        }
        else if(_cur == _ofl){
            dev = _rows.node(_lofl.get(position));

        }
        else if(_cur == _idle){
            dev = _rows.node(_lidl.get(position));

        }
        else{
        	dev = _rows.node(_list.get(position));
        }
        // A new listener is bound on every call, because a recycled view may now stand at a
        // different position.
        holder.layout.setOnClickListener(new MyOnClickListener(position));
        holder.icon.setBackground(AssetsUtil.getIconCar(dev));
        holder.info1.setText(UtilsField.getTName(dev) + "(IMIE:" + UtilsField.getTid(dev) + ")");
        // Only an expire_date above 1000000000 produces an expiry line; smaller values, including
        // 0, set empty text so a recycled row does not keep an older device's date.
        if(dev.getFloat("expire_date") > 1000000000)
        	holder.info2.setText(Lang.get("lang.sim.sim_expire") + ": " + DateTime.format(dev.getLong("expire_date"), "Y-m-d", 0));
        else
        	holder.info2.setText("");

        // The status number is turned into text through the "lang.dev.devst" dictionary; the
        // second line shows the raw status info string.
        holder.st.setText(Lang.getDict("lang.dev.devst", dev.get("lloc.devst")));
        holder.st2.setText(dev.get("lloc.devst_info"));
        return convertView;
    }

    public final class ViewHolder {
    	public RelativeLayout layout;
        public ImageView icon;
        public TextView info1;
        public TextView info2;
        public TextView st;
        public TextView st2;
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Mirrors currentList so the row count always matches the list getListView indexes into.
         */
        public int getCount() {
        	if(!_query.getText().toString().isEmpty()){
        		return _lqry.size();
        	}
        	else if(_cur == _all){
                return _list.size();
            }
            else if(_cur == _onl){
                return _lonl.size();
            }
            else if(_cur == _ofl){
                return _lofl.size();
            }
            else if(_cur == _idle){
                return _lidl.size();
            }
            return _list.size();
        }

        /**
         * Rows are looked up through the key lists rather than through item objects or ids, so
         * these return fixed values.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	return getListView(position, convertView, parent, mInflater);
        }
    }
    
    class MyOnClickListener implements View.OnClickListener {
        int _pos;
        MyOnClickListener(int pos){
        	_pos = pos;
        }

        public void onClick(View v) {
        	ConfigActivity.topActivity().removeWidget();
        	// Clears the tracking flag on the previously current device before the tapped one is
        	// marked.
        	if(UtilsField.curdev() != null)
        		UtilsField.curdev().set("track_info", "0");
            TreeNode dev = _rows.node(currentList().get(_pos));
            if(dev != null){
            	// The tapped device is flagged for tracking and made the selected device, then the
            	// tree is saved before the state update command runs.
            	dev.set("track_info", "1");
            	dev.set("ontrack", "1");
                UtilsField.updateSelDev(dev);
            	UtilsField.save();
            	CmdHelper.runUpdateState();

            }
        }
    }
}
