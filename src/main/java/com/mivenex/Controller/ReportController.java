/*
 * Shows a list of report rows for one period (day, month, season, year or date-time) and lets the
 * user step to the previous or next period or pick a date. The "mode" entry of _vcfg sets the
 * picker columns, the label format and the step length. Any date change updates mQryDate, then
 * getRptInfo turns it into a bgdt/eddt range and sends it under the configured txncode. hQry puts
 * the reply's row keys into _list, and MyListAdapter looks each key up in _rows. viewDidLoad must
 * run findView before initView, because initView uses the found views and builds the adapter that
 * getRptInfo needs.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * _vcfg, _cfg, _slot and _titleView are not declared here, so they come from ConfigController.
 */
@SuppressLint("ValidFragment")
public class ReportController extends ConfigController {
	private View mBaseView = null;
	private ListView mListView;
	private TextView mDate;
	private RelativeLayout mCur, mPrev, mNext;
	/**
	 * Holds seconds, not milliseconds. It is both the prev/next step and the length of the queried
	 * range, and initView multiplies it by the chosen mode's day count.
	 */
	private int mDayUsec = 24 * 60 * 60;
	private final int mDayRange = 90 * 24 * 60 * 60;
	private int mOffset = 0;
	/**
	 * Start of the shown period in Unix seconds. Every query and label is built from it.
	 */
	private long mQryDate;
	private MyListAdapter _adapter;
	/**
	 * Reply rows keyed by name. _list holds those keys in display order and sets the adapter's
	 * count.
	 */
	protected TreeNode _rows = new TreeNode();
	private List<String> _list = new ArrayList<String>();
	/**
	 * Formats the label after a picker choice. initView replaces it for month, season and year.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	Calendar dateAndTime = Calendar.getInstance();
	TimePickerView _pvTime;
	
	/**
	 * Format passed to DateTime.format for the label that getRptInfo sets after each query.
	 */
	String _dfmt = "Y-m-d";
	int _unit = mDayUsec;
	
	static final int MODE_UNKNOWN = 0;
	static final int MODE_QUERY = 1;
	static final int MODE_DATETIME = 1;
	static final int MODE_PREV = 2;
	static final int MODE_NEXT = 3;
	
	static final int MODE_DAY = 10;
	static final int MODE_MON = 11;
	static final int MODE_SEASON = 12;
	static final int MODE_YEAR = 13;
	
	int _mode;
	
	public ReportController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
	
	private Handler handler = new Handler();
	@Override
	public void viewDidLoad() {
		findView();
		initView();
		initTitleView();
	}

	protected RelativeLayout _root;
	private void findView(){
		// Inflated with no parent, then added to this view with the full width from _bwidth and
		// the height from getAheight().
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_report_list, null);
		
		_titleView = (TitleBarView)mBaseView.findViewById(R.id.title_bar);
		mListView = (ListView)mBaseView.findViewById(R.id.list);
		mDate = (TextView)mBaseView.findViewById(R.id.lab_date);
		mCur = (RelativeLayout)mBaseView.findViewById(R.id.date);
		mPrev = (RelativeLayout)mBaseView.findViewById(R.id.prev);
		mNext = (RelativeLayout)mBaseView.findViewById(R.id.next);
		
		RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(-1, -1);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = ConfigActivity.getAheight();
				
		this.addView(mBaseView, ptitle);
		_root = this;
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void initView() {
		Rect rect = new Rect();
		// Title height is the larger of this dimension and the configured dip height in pixels.
		// With 48px here and 40dip at density 2, 80px wins.
		int hst = (int)this.getResources().getDimension(R.dimen.fragment_title_head);
		if (_context != null) {
	    	String mode = _vcfg.get("mode");
	    	
			TimePickerView.Builder tbld = new TimePickerView.Builder(this.getContext(), new TimePickerView.OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date date, View v) {//选中事件回调
					dateAndTime.setTime(date);
	        		// Picker dates arrive in milliseconds and are stored as seconds. MODE_QUERY
	        		// then reloads without shifting the date.
	        		mQryDate = date.getTime()/1000;
	        		String dt = mFormat.format(date.getTime());
	        		mDate.setText(dt);
	        		getRptInfo(MODE_QUERY);
				}

				@Override
				public void onCancel() {
				}
			});
	        
	    	// Any other mode string falls to the last branch: day columns with MODE_UNKNOWN, which
	    	// steps 86400 seconds and sends raw seconds as the range.
	    	if(mode.equals("datetime")) {
	    		tbld.setType(new boolean[]{true,true,true, true,true,true});
	    		_mode = MODE_DATETIME;
	    	} else if(mode.equals("day")) {
	    		tbld.setType(new boolean[]{true,true,true, false,false,false});
	    		_mode = MODE_DAY;
	    	} else if(mode.equals("month")) {
	    		tbld.setType(new boolean[]{true,true,false,false,false,false});
	    		_mode = MODE_MON;
	    		
	    		mFormat = new SimpleDateFormat("yyyy-MM");
	    		_dfmt = "Y-m";
	    		// 86400 * 31 = 2678400. With month mode, prev/next move by calendar month instead,
	    		// but the range end still adds this span.
	    		mDayUsec *= 31;
	    	} else if(mode.equals("season")) {
	    		tbld.setType(new boolean[]{true,true,false,false,false,false});
	    		_mode = MODE_SEASON;
	    		
	    		mFormat = new SimpleDateFormat("yyyy-MM");
	    		_dfmt = "Y-m";
	    		mDayUsec *= 93;
	    	} else if(mode.equals("year")) {
	    		tbld.setType(new boolean[]{true,false,false,false,false,false});
	    		_mode = MODE_YEAR;
	    		
	    		mFormat = new SimpleDateFormat("yyyy");
	    		_dfmt = "Y";
	    		mDayUsec *= 365;
	    	} else {	//new boolean[]{年，月，日，时，分，秒}
	    		tbld.setType(new boolean[]{true,true,true, false,false,false});
	    		_mode = MODE_UNKNOWN;
	    	}
	        
	        _pvTime = tbld.build();
	        if(_vcfg.has("titlebar.layout.height")) {
				int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
				if(height > hst) hst = height;
			}
			
			String img = _vcfg.get("background.image");
			if (!img.isEmpty()) {
				mListView.setBackgroundResource(0);
				mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
			}
			
			LinearLayout.LayoutParams ptitle = new LinearLayout.LayoutParams(-1, -1);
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
			_titleView.setConfig(_vcfg);
			
			_adapter = new MyListAdapter(_context);
			mListView.setAdapter(_adapter);
			
			// Only the hour, minute and second are zeroed. The leftover milliseconds are dropped
			// by the division by 1000, so mQryDate is today's local midnight.
			TimeZone tz = TimeZone.getDefault();
			mOffset = tz.getRawOffset();
			Date dt = new Date();
    		dt.setHours(0);
    		dt.setMinutes(0);
    		dt.setSeconds(0);
    		
			mQryDate = dt.getTime()/1000;
			dt.setTime(mQryDate*1000);
    		mDate.setText(mFormat.format(dt));
    		
    		mCur.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Opens the picker on the current period rather than on the last picked date.
    				dateAndTime.setTimeInMillis(mQryDate * 1000);
    				_pvTime.setDate(dateAndTime);
    				_pvTime.show();
    			}
            });
			
			mPrev.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				goToPrevPage();
    			}
            });
    	    
    		mNext.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				goToNextPage();
    			}
            });
    		
    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					onItemClickHis(position);
				}
    		});
    		
    		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					String action = _vcfg.get("longClick");
					// Returning true consumes the long press when "longClick" is configured, so no
					// item click follows it. That action deletes the row, which it reads from the swap.
					if (!action.isEmpty()) {
						MyApplication.gsSwap().clear();
						MyApplication.gsSwap().copy(_rows.node(_list.get(position)));
						CmdHelper.ctrlAction(action, new DeleteDelegate(position), -1);
						return true;
					}
					return false;
				}
    		});
		}
	}
	
	protected void onItemClickHis(int position) {
	}
	
	public void goToPrevPage() {
		getRptInfo(MODE_PREV);
	}
    
	public void goToNextPage() {
		getRptInfo(MODE_NEXT);
	}
	
	public void getRptInfo(int mode) {
		String bgdt;
		String eddt;
		String suffix = "";
		String pos = "0";
		
		// Month steps by one calendar month. Other modes step by a fixed number of seconds: 86400
		// for day, 8035200 (93 days) for season, 31536000 (365 days) for year.
		if(_mode == MODE_MON && (mode == MODE_PREV || mode == MODE_NEXT)) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mQryDate * 1000);
			cal.add(Calendar.MONTH, mode == MODE_PREV ? -1 : 1);
			mQryDate = cal.getTimeInMillis() / 1000;
		} else if(mode == MODE_PREV)
			mQryDate -= mDayUsec;
		else if(mode == MODE_NEXT)
			mQryDate += mDayUsec;
		
		switch(_mode) {
		case MODE_DAY:
			bgdt = DateTime.format(mQryDate, "Ymd", 0);
			// The day range ends at the day formatted from start plus 86400 seconds, which is the
			// next day.
			eddt = DateTime.format(mQryDate + mDayUsec, "Ymd", 0);
			break;
		case MODE_MON:
			bgdt = DateTime.format(mQryDate, "Ym", 0);
			eddt = DateTime.format(mQryDate + mDayUsec, "Ym", 0);
			break;
		case MODE_SEASON:
			bgdt = DateTime.format(mQryDate, "Ym", 0);
			eddt = DateTime.format(mQryDate + mDayUsec, "Ym", 0);
			break;
		case MODE_YEAR:
			bgdt = DateTime.format(mQryDate, "Y", 0);
			eddt = DateTime.format(mQryDate + mDayUsec, "Y", 0);
			break;
		// Date-time mode sends plain Unix seconds: start and start + 86400.
		case MODE_DATETIME:
			bgdt = ""+ mQryDate;
			eddt = "" + (mQryDate + mDayUsec);
			break;
		default:
			bgdt = ""+ mQryDate;
			eddt = "" + (mQryDate + mDayUsec);
			break;
		}
		
		String dt = DateTime.format(mQryDate, _dfmt, 0);
		mDate.setText(dt);
		
		if(_rows != null) {
			_rows.clear();
		}
		
		// Old rows are cleared before sending, so they don't show while waiting. With no txncode
		// configured, the list just stays empty.
		_list.clear();
		_adapter.notifyDataSetChanged();
		
		if (!_cfg.get("txncode").isEmpty()) {
			UtilsDialog.showWaiting();
			TreeNode json = new TreeNode();
			json.set("tid", UtilsField.tid());
			json.set("lname", UtilsField.lname());
			json.set("uid", UtilsField.uid());
			json.set("mode", "10");
			
			json.set("suffix", suffix);
			json.set("pos", pos);
			
			json.set("bgdt", bgdt);
			json.set("eddt", eddt);
			
			// pos stays "0" and suffix stays empty, so every call asks for the first page of 50.
			json.set("page_size", "50");
			// The slot ties the reply to hQry and is released in finishExecute. A query still
			// waiting is dropped first, so its late answer can't fill the list under the new date.
			CmdHelper.delSlot(_slot);
			_slot = CmdHelper.getSlot(hQry, true);
			Command.send(_cfg.get("txncode"), json, json, 0, _slot);
		}
	}
	
	IAction.Delegate hQry = new IAction.Delegate() {
		@Override
		public void beginExecute(int code, TreeNode msg) {}
		@Override
		public void finishExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			_list.clear();
			if(code == 0) {
				// _rows is replaced by the reply's body.rows node, and its keys become _list in
				// enumeration order.
				_rows = msg.node("body.rows");
				Set<String> lst = _rows.enumerator(-1);
				Iterator<String> it = lst.iterator();
				while(it!=null && it.hasNext()) {
					String key = it.next();
					_list.add(key);
				}
			}
			_adapter.notifyDataSetChanged();
		}
		
		@Override
		public void exceptinExecute(int code, TreeNode msg) {
			// Only closes the waiting dialog. The list stays as getRptInfo left it, which is
			// empty.
			UtilsDialog.hideWaiting();
		}
		
		@Override
		public void endExecute(int code, TreeNode msg) {}
	};
	
	public interface onHisListCallback {
	     public abstract void playHistory();
    }
	 
	 public onHisListCallback mCall = null;
	 
	 /**
	  * Does nothing here. mCall is never called in this class.
	  */
	 protected void playHistory() {
	 }
	
	@Override
	public void viewDidAppear() {
		UtilsField.regUpdate(this);
		
		// skip re-querying if the last query was less than 3 seconds ago
		if (_vcfg != null && System.currentTimeMillis() - queryTime > 3000) {
			queryTime = System.currentTimeMillis();
		String path = _vcfg.get("didAppear");
	    	if (!path.isEmpty()) {
	    		getRptInfo(MODE_QUERY);
	    	}
		}
	}
	
	@Override
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
	}
	
	public long queryTime = 0;
	@Override
	public void refreshData(int flag, TreeNode cfg) {
	}
	
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public MyListAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Count comes from _list only, so rows in _rows without a key in _list are never
			// drawn.
			return _list == null? 0 : _list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListHolder holder = null;
			// Recycled views carry their ListHolder in the tag, so findViewById runs once per
			// inflated row.
			if (convertView == null) {
				holder = new ListHolder();
				convertView = mInflater.inflate(R.layout.fragment_report_list_item, null);
				
				holder.title =(TextView)convertView.findViewById(R.id.title);
				holder.date =(TextView)convertView.findViewById(R.id.date);
				holder.message =(TextView)convertView.findViewById(R.id.message);
				
				convertView.setTag(holder);
			} else {
				holder = (ListHolder)convertView.getTag();
			}
			
			// Guards against a position outside _list, which can happen if the list changed before
			// the view is drawn.
			if (position < _list.size() && position >= 0) {
				TreeNode row = _rows.node(_list.get(position));
				
				holder.title.setText(row.get("title"));
				// Date source order: sdt when positive, then the txndate text, else create_date.
				// The two numeric fields are formatted as Y-m-d h:i:s.
				if (row.getLong("sdt") > 0) {
					holder.date.setText(DateTime.format(row.getLong("sdt"), "Y-m-d h:i:s", 0));
				} else if (!row.get("txndate").isEmpty()){
					holder.date.setText(row.get("txndate"));
				} else {
					holder.date.setText(DateTime.format(row.getLong("create_date"), "Y-m-d h:i:s", 0));
				}
				holder.message.setText(row.get("msg"));
				
				holder.row = row;
			}
			return convertView;
		}
	}

	public final class ListHolder{
		public TextView title;
		public TextView date;
		public TextView message;
		public TreeNode row;
	}
	
	/**
	 * Any message posted here shows the waiting dialog on the main thread.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
        public void handleMessage(Message msg) {
        	UtilsDialog.showWaiting();
		}
	};
	
	/**
	 * Result handler for the long-press action. It holds the list position that was pressed.
	 */
	class DeleteDelegate implements IAction.Delegate {
		int _pos = 0;
		
		public DeleteDelegate(int pos) {
			_pos = pos;
		}
		
		@Override
		public void beginExecute(int code, TreeNode msg) {
		}

		@Override
		public void finishExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			if (code == 0) {
				// Only the key is removed from _list. _rows still holds the row until the next
				// query replaces it.
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void exceptinExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
		}

		@Override
		public void endExecute(int code, TreeNode msg) {
		}
	}
	
	public OnClickListener onBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the whole inflated screen but leaves it attached to this view.
			mBaseView.setVisibility(View.GONE);
		}
	};
	
	OnClickListener onList = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
}
