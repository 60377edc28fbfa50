/*
 * Shows one day's trip list, lets the user pick a day or step a day back or forward, and hands a
 * tapped trip's time range to the HistoryController. viewDidLoad inflates the layout and sets
 * mQryDate to today's local midnight in epoch seconds. getRptInfo clears the list and sends a
 * request for [mQryDate, mQryDate + 86400) under the command code in _cfg "txncode". queryDelegate
 * then stores the reply rows in _rows and their keys, in order, in _list. The adapter and the
 * click handler index _list and look rows up in _rows, so the two must change together.
 */
package com.mivenex.map;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.HistoryController;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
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

@SuppressLint("ValidFragment")
public class HistoryListView extends ConfigController {
	/**
	 * Modes for getRptInfo: MODE_QUERY keeps mQryDate, while PREV and NEXT shift it by one day
	 * first.
	 */
	final static int MODE_QUERY = 1;
	final static int MODE_PREV = 2;
	final static int MODE_NEXT = 3;

	private MyListAdapter _adapter;
	protected RelativeLayout _root;

	private View mBaseView;
	private ListView mListView;
	private RelativeLayout mCur;
	private RelativeLayout mPrev;
	private RelativeLayout mNext;
	private TextView mDate;
	private int mIndex;
	/**
	 * Seconds in one day (86400), matching mQryDate, which is in seconds rather than milliseconds.
	 */
	private final int mDayUsec = 24 * 60 * 60;
	private final int mDayRange = mDayUsec * 90;
	private int mOffset = 0;

	int _mode;
	/**
	 * Replaced by the reply's "body.rows" node on each successful query.
	 */
	protected TreeNode _rows = new TreeNode();
	private List<String> _list = new ArrayList<String>();
	/**
	 * Start of the queried day as epoch seconds; the request's begin and end times and the date
	 * label all derive from it.
	 */
	private long mQryDate;
	/**
	 * Formats in the device's default time zone, like the Date set up in initView.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	Calendar dateAndTime = Calendar.getInstance();

	private HistoryController hisctrl;

	/**
	 * The layout is not built here; viewDidLoad must run before any query or click handler touches
	 * the views.
	 */
	public HistoryListView(Context context, HistoryController his) {
		super(context);
		hisctrl = his;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void viewDidLoad() {
		findView();
		initView();
	}

	@Override
	public void refreshData(int mode, TreeNode cfg) {

	}

	/**
	 * The inflated content is sized to ConfigActivity's width and available height rather than
	 * wrapping its contents.
	 */
	private void findView() {
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_report_list_view, null);
		mListView = (ListView) mBaseView.findViewById(R.id.list);
		mDate = (TextView) mBaseView.findViewById(R.id.lab_date);
		mCur = (RelativeLayout) mBaseView.findViewById(R.id.date);
		mPrev = (RelativeLayout) mBaseView.findViewById(R.id.prev);
		mNext = (RelativeLayout) mBaseView.findViewById(R.id.next);
		RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(-1, -1);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = ConfigActivity.getAheight();
		addView(mBaseView, ptitle);

		_root = this;
	}

	/**
	 * Sets up the adapter, today's start date and all click handlers; mQryDate must be set here
	 * before any query runs.
	 */
	private void initView() {
		Rect r = new Rect();
		int height = (int) getResources().getDimension(R.dimen.fragment_title_head);

		_adapter = new MyListAdapter(getContext());
		mListView.setAdapter(_adapter);

		TimeZone tz = TimeZone.getDefault();
		mOffset = tz.getRawOffset();
		Date dt = new Date();
		// setHours/setMinutes/setSeconds leave milliseconds, e.g. 10:25:30.750 becomes
		// 00:00:00.750; the integer division by 1000 below drops the .750, and setTime writes back
		// the exact midnight.
		dt.setHours(0);
		dt.setMinutes(0);
		dt.setSeconds(0);
		mQryDate = dt.getTime() / 1000;
		dt.setTime(mQryDate * 1000);
		mDate.setText(mFormat.format(dt));

		// The picker opens on the day currently in mQryDate.
		mCur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date dt = new Date();
				dt.setTime(mQryDate * 1000);
				dateAndTime.setTime(dt);
				DatePickerDialog dateDlg = new DatePickerDialog(ConfigActivity.topActivity(), dateSetListener,
						dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
						dateAndTime.get(Calendar.DAY_OF_MONTH));
				dateDlg.show();
			}
		});

		mPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToPrevPage();
			}
		});

		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToNextPage();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				onItemClickHis(position);
			}
		});
		// Consumes the long press only when _vcfg has a "longClick" value.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				return !_vcfg.get("longClick").isEmpty();
			}
		});
	}

	/**
	 * dateAndTime was seeded from mQryDate when the dialog opened, so only the date fields change
	 * and the time of day stays at the midnight held there.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mQryDate = dateAndTime.getTime().getTime() / 1000;
			String dt = mFormat.format(dateAndTime.getTime());
			mDate.setText(dt);

			getRptInfo(MODE_QUERY);
		}
	};

	/**
	 * position indexes _list; the trip's "bgtdt" and "edtdt" are passed on, not the
	 * "bgsdt"/"edsdt" times shown in the row.
	 */
	protected void onItemClickHis(int position) {
		TreeNode row = _rows.node(_list.get(position));
		hisctrl.onQueryHis(row.getLong("bgtdt"), row.getLong("edtdt"));
	}

	public void goToPrevPage() {
		getRptInfo(MODE_PREV);
	}

	public void goToNextPage() {
		getRptInfo(MODE_NEXT);
	}

	/**
	 * Example: with mQryDate = 1700000000, MODE_PREV sets it to 1699913600, so bgdt = "1699913600"
	 * and eddt = "1700000000", exactly one day.
	 */
	public void getRptInfo(int mode) {
		String suffix = "";
		String pos = "0";
		_mode = mode;
		if (mode == MODE_PREV) {
			suffix = "";
			mQryDate -= mDayUsec;
		} else if (mode == MODE_NEXT) {
			suffix = "";
			mQryDate += mDayUsec;
		}
		String bgdt = mQryDate + "";
		String eddt = (mQryDate + mDayUsec) + "";
		String dt = DateTime.format(mQryDate, "Y-m-d", 0);
		mDate.setText(dt);

		// The old rows are cleared before the txncode check, so with no command code the date
		// still moves but the list stays empty.
		if (_rows != null) {
			_rows.clear();
		}
		_list.clear();
		_adapter.notifyDataSetChanged();

		// check params
		if (_cfg.get("txncode").isEmpty()) return;

		// Hidden again in queryDelegate's finishExecute or exceptinExecute.
		UtilsDialog.showWaiting();

		TreeNode json = new TreeNode();
		json.set("tid", UtilsField.tid());
		json.set("lname", UtilsField.lname());
		json.set("uid", UtilsField.uid());
		// mode, pos and page_size are fixed; suffix is empty on every path above.
		json.set("mode", "10");
		json.set("suffix", suffix);
		json.set("pos", pos);
		json.set("bgdt", bgdt);
		json.set("eddt", eddt);
		json.set("page_size", "50");
		// The slot stays registered until finishExecute removes it. A query still waiting is
		// dropped first, so its late answer can't fill the list under the new date.
		CmdHelper.delSlot(_slot);
		_slot = CmdHelper.getSlot(queryDelegate, true);
		Command.send(_cfg.get("txncode"), json, json, 0, _slot);
	}

	protected void playHistory() {

	}

	/**
	 * Receives the reply to getRptInfo's request on the slot stored in _slot.
	 */
	IAction.Delegate queryDelegate = new IAction.Delegate() {
		public void beginExecute(int code, TreeNode msg) {
		}

		public void finishExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			// _list is emptied even on a non-zero code, and _rows was already cleared at request
			// time, so a failed query shows an empty list.
			_list.clear();

			// update data
			if (code == 0) {
				// Keys come from enumerator(-1) in the order it returns them, which becomes the
				// display order.
				_rows = msg.node("body.rows");
				Set<String> lst = _rows.enumerator(-1);
				Iterator<String> it = lst.iterator();
				while (it != null && it.hasNext()) {
					String key = it.next();
					_list.add(key);
				}
			}

			_adapter.notifyDataSetChanged();
		}

		public void exceptinExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
		}

		public void endExecute(int code, TreeNode msg) {
		}
	};

	/**
	 * On success it drops the key at _pos from _list only; the row stays in _rows but is no longer
	 * shown.
	 */
	class DeleteDelegate implements IAction.Delegate {
		int _pos;

		public DeleteDelegate(int pos) {
			_pos = pos;
		}

		public void beginExecute(int code, TreeNode msg) {
		}

		public void finishExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);

			if (code == 0) {
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}

		public void exceptinExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
		}

		public void endExecute(int code, TreeNode msg) {
		}
	};

	/**
	 * Reads _list and _rows directly; getItem and getItemId return placeholders, so callers must
	 * go through _list.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return _list == null ? 0 : _list.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses a recycled row through the ListHolder stored in its tag, so findViewById and the
		 * part label run only when a new row is inflated.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			ListHolder holder;
			if (v == null) {
				holder = new ListHolder();
				v = mInflater.inflate(R.layout.fragment_map_history_list_item, null);
				holder.startTime = (TextView) v.findViewById(R.id.startTime);
				holder.startAddr = (TextView) v.findViewById(R.id.startAddr);
				holder.endTime = (TextView) v.findViewById(R.id.endTime);
				holder.endAddr = (TextView) v.findViewById(R.id.endAddr);
				holder.Mileage = (TextView) v.findViewById(R.id.Mileage);
				holder.AvgMPG = (TextView) v.findViewById(R.id.AvgMPG);
				holder.TopSpeed = (TextView) v.findViewById(R.id.TopSpeed);
				holder.partLable = (TextView) v.findViewById(R.id.partLable);
				holder.partLable.setText(Lang.get("lang.map.history.part"));
				v.setTag(holder);
			} else {
				holder = (ListHolder) v.getTag();
			}

			// An out-of-range position returns the view unchanged, so a recycled row keeps its old
			// text.
			if (position < _list.size() && position >= 0) {
				TreeNode row = _rows.node(_list.get(position));

				holder.startTime.setText(DateTime.fomatGmtDate(row.getLong("bgsdt"), "yyyy-MM-dd HH:mm:ss"));
				// Falls back to "lat,lng" when the row has no address, e.g. "31.2,121.5".
				if (row.has("bgaddr")) holder.startAddr.setText(row.get("bgaddr"));
				else holder.startAddr.setText(row.getDouble("bglat") + "," + row.getDouble("bglng"));

				holder.endTime.setText(DateTime.fomatGmtDate(row.getLong("edsdt"), "yyyy-MM-dd HH:mm:ss"));
				if (row.has("edaddr")) holder.endAddr.setText(row.get("edaddr"));
				else holder.endAddr.setText(row.getDouble("edlat") + "," + row.getDouble("edlng"));

				// trip is divided by 1000 and shown in km, and fuel by 10 in litres, e.g. trip
				// 12500 gives 12.5 and fuel 85 gives 8.5.
				String mil = Lang.get("lang.map.history.trip_prefix") + (row.getDouble("trip") / 1000) + Lang.get("lang.unit.km");
				String ful = Lang.get("lang.map.history.mpg_prefix") + (row.getDouble("fuel") / 10) + Lang.get("lang.unit.L");

				String spd = Lang.get("lang.map.history.topspeed_prefix") + row.getDouble("top") + Lang.get("lang.unit.hkm");

				// Start/end fuel is appended only if either value is above zero; the test uses
				// getInt while the text uses getDouble / 10.
				if (row.getInt("bgfuel") > 0 || row.getInt("edfuel") > 0) {
					ful += "(";
					ful += Lang.get("lang.map.history.fuel_bg") + (row.getDouble("bgfuel") / 10) + Lang.get("lang.unit.L");
					ful += "-";
					ful += Lang.get("lang.map.history.fuel_ed") + (row.getDouble("edfuel") / 10) + Lang.get("lang.unit.L");
					ful += ")";
				}
				// Start/end distance works the same way, divided by 1000 and shown in km.
				if (row.getInt("bgdis") > 0 || row.getInt("eddis") > 0) {
					mil += "(";
					mil += Lang.get("lang.map.history.trip_bg") + (row.getDouble("bgdis") / 1000) + Lang.get("lang.unit.km");
					mil += "-";
					mil += Lang.get("lang.map.history.trip_ed") + (row.getDouble("eddis") / 1000) + Lang.get("lang.unit.km");
					mil += ")";
				}
				holder.Mileage.setText(mil);
				holder.AvgMPG.setText(ful);
				holder.TopSpeed.setText(spd);

				holder.row = row;
			}

			return v;
		}
	}

	public final class ListHolder {
		public TextView partLable;
		public TextView startTime;
		public TextView startAddr;
		public TextView endTime;
		public TextView endAddr;
		public TextView Mileage;
		public TextView AvgMPG;
		public TextView TopSpeed;

		public TreeNode row;
	}

	private Handler handler = new Handler();

	/**
	 * Requeries with MODE_QUERY (1) for the current mQryDate each time the view appears, provided
	 * _vcfg has a "list.action" value.
	 */
	@Override
	public void viewDidAppear() {
		if (_vcfg != null) {
			String path = _vcfg.<String> get("list.action");
			if (!path.isEmpty()) {
				getRptInfo(1);
			}
		}
	}

	/**
	 * Shows the waiting dialog on the main thread for any message posted to it.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();
		}

	};

	@Override
	public void viewDidDisappear() {
	}

	public onHisListCallback mCall = null;

	public interface onHisListCallback {
		public void playHistory();
	}

	/**
	 * Hides only the inflated content; this view itself stays attached.
	 */
	public View.OnClickListener onBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mBaseView.setVisibility(GONE);
		}
	};

	View.OnClickListener onList = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

}
