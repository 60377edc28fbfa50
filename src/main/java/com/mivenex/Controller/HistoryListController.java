/*
 * Shows one day of history records in a list and lets the user step a day back or forward or pick
 * a date. viewDidLoad must run first: findView inflates and attaches the layout, initView builds
 * the adapter and sets the query date to today's local midnight, and initTitleView wires the back
 * button. Each date change goes through getRptInfo, which clears the shown rows and sends a
 * command for that day's range; hQry then fills _rows and the key list _list, which the adapter
 * reads to draw each row. mQryDate, in seconds, is the state they all share.
 */
package com.mivenex.Controller;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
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

@SuppressLint("ValidFragment")
public class HistoryListController extends ConfigController {
    protected RelativeLayout _root;
    private View mBaseView; //容器

    private TextView		mDate;
    private RelativeLayout	mCur;
    private RelativeLayout	mPrev;
    private RelativeLayout	mNext;
    private ListView		mListView;
    private MyListAdapter   _adapter;

    /**
     * Start of the queried day in seconds since the epoch; every date change rewrites it, and
     * getRptInfo derives both range ends and the date label from it.
     */
    private long			mQryDate;
    /**
     * 86400 seconds, used to move mQryDate by one day and to end the query range one day after its
     * start.
     */
    private final int		mDayUsec = 24*3600;
    private final int		mDayRange = 90*mDayUsec;
    private int				mOffset = 0;
    /**
     * Rows of the last answer, keyed by record; _list holds their keys, and the adapter looks each
     * row up here by that key.
     */
    protected TreeNode		_rows = new TreeNode();

    private List<String>    _list = new ArrayList<String>();

    private SimpleDateFormat	mFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Reused by the date picker: the date button loads mQryDate into it before opening the dialog,
     * so a picked date keeps that time of day, which is midnight when initView set it.
     */
    Calendar dateAndTime = Calendar.getInstance();

    DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Milliseconds become seconds, and getRptInfo(1) then queries the picked day without
            // shifting it.
            mQryDate = dateAndTime.getTime().getTime()/1000;
            String dt = mFormat.format(dateAndTime.getTime());
            mDate.setText(dt);
            getRptInfo(1);
        }
    };

    IAction.Delegate	  hQry = new IAction.Delegate() {
        @Override
        public void finishExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);

            // The list is emptied before the code is checked, so a failed query leaves an empty
            // list instead of the earlier rows.
            _list.clear();
            if ( code == 0 ) {
                // _rows is replaced by the answer's rows node, and each key from enumerator(-1) is
                // copied into _list in the order the set yields them.
                _rows = body.node("body.rows");
                Set<String> lst = _rows.enumerator(-1);
                Iterator<String> it = lst.iterator();
                while(it != null && it.hasNext()) {
                    String key = it.next();
                    _list.add(key);
                }
            }
            _adapter.notifyDataSetChanged();
        }
        @Override	public void beginExecute(int code, TreeNode body) {}
        // On an exception only the waiting dialog is closed; the slot is not freed here.
        @Override	public void exceptinExecute(int code, TreeNode body) {UtilsDialog.hideWaiting();}
        @Override	public void endExecute(int code, TreeNode body) {}
    };

    private Handler handler = new Handler();
    /**
     * Shows the waiting dialog on the main thread for any message posted to it, whatever its
     * content.
     */
    Handler mDel = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            UtilsDialog.showWaiting();
        }
    };

    public View.OnClickListener onBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only hides the inflated content; the controller itself stays in place.
            mBaseView.setVisibility(View.GONE);
        }
    };

    View.OnClickListener onList = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    public HistoryListController(Context context)
    {
        super(context);
        _context = context;
    }

    @Override public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad()
    {
        findView();
        initView();
        initTitleView();
    }

    private void findView()
    {

        LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
        // Inflated without a parent, so the layout's root parameters are dropped; the explicit
        // width _bwidth and height getAheight() given to addView below size it instead.
        mBaseView = inflater.inflate(R.layout.fragment_report_list, null);

        _titleView = (TitleBarView)mBaseView.findViewById(R.id.title_bar);
        mListView  = (ListView)mBaseView.findViewById(R.id.list);
        mDate 	   = (TextView)mBaseView.findViewById(R.id.lab_date);
        mCur	   = (RelativeLayout)mBaseView.findViewById(R.id.date);
        mPrev	   = (RelativeLayout)mBaseView.findViewById(R.id.prev);
        mNext	   = (RelativeLayout)mBaseView.findViewById(R.id.next);

        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height= ConfigActivity.getAheight();
        addView(mBaseView, ptitle);

        _root = this;
    }

    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ControllerHelper.popControler(true);
            }
        });
    }

    private void initView() {
        Rect rect = new Rect();
        // Title height is the larger of this dimension and titlebar.layout.height converted from
        // dp; e.g. 48 px here and 30 dp at density 2 give 60 px, so hst becomes 60.
        int hst = (int)getResources().getDimension(R.dimen.fragment_title_head);
        // With a null _context none of the setup below runs, so _adapter stays unset and
        // getRptInfo cannot be used.
        if ( _context != null) {
            if ( _vcfg.has("titlebar.layout.height") ) {
                int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
                if ( height > hst)
                    hst = height;
            }

            String img = _vcfg.get("background.image");
            if ( !img.isEmpty() ) {
                mListView.setBackgroundResource(0);
                mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
            }

            LinearLayout.LayoutParams ptitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ptitle.leftMargin = 0;
            ptitle.topMargin = 0;
            ptitle.width = ConfigActivity._bwidth;
            ptitle.height= hst;
            _titleView.setLayoutParams(ptitle);

            rect.left = 0; rect.top = 0; rect.right = ConfigActivity._bwidth; rect.bottom = hst;
            // The same width and height go to the title bar both as layout parameters and as the
            // rect it lays out its own content in.
            _titleView.initView(rect);
            _titleView.setConfig(_vcfg);

            // The adapter reads _list and _rows directly, so after those change only
            // notifyDataSetChanged is needed.
            _adapter = new MyListAdapter(_context);
            mListView.setAdapter(_adapter);

            TimeZone tz = TimeZone.getDefault();
            mOffset = tz.getRawOffset();

            // The deprecated setters zero hours, minutes and seconds in local time; leftover
            // milliseconds are dropped by the division, and setTime then makes the Date match
            // mQryDate exactly before it is formatted.
            Date dt = new Date();
            dt.setHours(0);
            dt.setMinutes(0);
            dt.setSeconds(0);
            mQryDate = dt.getTime()/1000;
            dt.setTime(mQryDate*1000);
            String str = mFormat.format(dt);
            mDate.setText(str);

            mCur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date dt = new Date();
                    dt.setTime(mQryDate*1000);
                    dateAndTime.setTime(dt);
                    // Opens on the currently queried date and reports the choice back through d.
                    DatePickerDialog dateDlg = new DatePickerDialog(ConfigActivity.topActivity(), d,
                        dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
                        dateAndTime.get(Calendar.DAY_OF_MONTH));
                    dateDlg.show();
                }
            });

            mPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPrevPage();
                }
            });

            mNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToNextPage();
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    onItemClickHis(i);
                }
            });

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                   @Override
                   public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                       // Returns true, consuming the long press, only when the config has a
                       // non-empty longClick entry; no other action happens here.
                       return !_vcfg.get("longClick").isEmpty();
                   }
            });
        }
    }
    //点击事件
    protected void onItemClickHis(int i) {
    }

    /**
     * Both paging methods go through getRptInfo, which moves mQryDate by one day before querying.
     */
    public void goToPrevPage() {
        getRptInfo(2);
    }

    public void goToNextPage() {
        getRptInfo(3);
    }

     /**
      * Mode of the latest getRptInfo call, one of the three constants below.
      */
     int _mode;
    final static int MODE_QUERY = 1;
    final static int MODE_PREV  = 2;
    final static int MODE_NEXT  = 3;


    /**
     * Before querying, MODE_PREV moves mQryDate one day back, MODE_NEXT one day forward, and
     * MODE_QUERY keeps it. The date moves even when no txncode is configured; then no request is
     * sent and the list stays empty.
     */
    public void getRptInfo(int mode) {
        String suffix = "";
        String pos = "0";
        _mode = mode;

        if( mode == MODE_PREV ) {
            suffix = "";
            mQryDate -= mDayUsec;
        }
        else if( mode == MODE_NEXT ) {
            suffix = "";
            mQryDate += mDayUsec;
        }

        String bgdt = "" + mQryDate;
        // The range is exactly one day: for mQryDate 1000, bgdt is "1000" and eddt is "87400".
        String eddt = "" + (mQryDate+mDayUsec);
        String dt = DateTime.format(mQryDate, "Y-m-d", 0);
        mDate.setText(dt);

        // Old rows are cleared and the list redrawn empty before sending, so the previous day
        // never shows under the new date label.
        if ( _rows != null )
            _rows.clear();
        _list.clear();
        _adapter.notifyDataSetChanged();

        if ( !_cfg.get("txncode").isEmpty() ) {
            // The waiting dialog opened here is closed by hQry on finish or on exception.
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
            // pos "0", page_size "50", mode "10" and an empty suffix are sent for every mode.
            json.set("page_size", "50");

            // _slot is replaced on each query, and hQry frees whatever _slot holds when it
            // finishes. A query still waiting is dropped first, so its late answer can't fill
            // the list under the new date.
            CmdHelper.delSlot(_slot);
            _slot = CmdHelper.getSlot(hQry, true);
            Command.send(_cfg.get("txncode"), json, json, 0, _slot);
        }
    }

    protected void playHistory() {

    }

    @Override
    public void viewDidAppear() {
        // Undone in viewDidDisappear, so this controller is registered only while shown;
        // refreshData below does nothing with the updates.
        UtilsField.regUpdate(this);
        if (_vcfg != null) {
            String path = _vcfg.get("didAppear");
            // Today's records are loaded on appear only when the view config has a non-empty
            // didAppear entry.
            if ( !path.isEmpty()) {
                getRptInfo(1);
            }
        }
    }
    @Override
    public void viewDidDisappear() {
        UtilsField.unregUpdate(this);
    }
    @Override public void refreshData(int flag, TreeNode data) {
    }

    /**
     * Completion handler for a delete of the row at _pos. On success it removes that key from
     * _list and redraws, while _rows keeps the entry. It frees whatever the controller's _slot
     * holds, the same field hQry uses.
     */
    class DeleteDelegate implements IAction.Delegate
    {
        int _pos;
        public DeleteDelegate(int pos) {
            _pos = pos;
        }
        @Override
        public void finishExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);

            if ( code == 0) {
                // _pos must still index _list or remove throws; rows below it move up one place.
                _list.remove(_pos);
                _adapter.notifyDataSetChanged();
            }
        }
        @Override
        public void beginExecute(int code, TreeNode body) {}
        @Override
        public void exceptinExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
        }
        @Override
        public void endExecute(int code, TreeNode body) {}
    }    
    
    //数据适配器
    public
    class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The count follows _list, not _rows, so only keys copied into _list are drawn.
            return _list == null ? 0 : _list.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int pos) {
            return 0;
        }
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ListHolder holder;

            // A new row view is inflated once and caches its TextViews in a ListHolder tag that
            // recycled views reuse, so the fixed part label is set only here.
            if (convertView == null) {
                holder = new ListHolder();
                convertView = mInflater.inflate(R.layout.fragment_map_history_list_item, null);

                holder.startTime    = (TextView) convertView.findViewById(R.id.startTime);
                holder.startAddr    = (TextView) convertView.findViewById(R.id.startAddr);
                holder.endTime      = (TextView)convertView.findViewById(R.id.endTime);
                holder.endAddr      = (TextView)convertView.findViewById(R.id.endAddr);
                holder.Mileage      = (TextView)convertView.findViewById(R.id.Mileage);
                holder.AvgMPG       = (TextView)convertView.findViewById(R.id.AvgMPG);
                holder.TopSpeed     = (TextView)convertView.findViewById(R.id.TopSpeed);
                holder.partLable    = (TextView)convertView.findViewById(R.id.partLable);
                holder.partLable.setText(Lang.get("lang.map.history.part"));

                convertView.setTag(holder);
            } else {
                holder = (ListHolder) convertView.getTag();
            }

            // When _list has shrunk since the list asked for this position, filling is skipped and
            // a recycled view keeps its old text.
            if ( pos < _list.size() && pos >= 0 ) {
                TreeNode node = _rows.node(_list.get(pos));

                holder.startTime.setText(DateTime.fomatGmtDate(node.getLong("bgsdt"), "yyyy-MM-dd HH:mm:ss"));
                // Without an address field, the coordinates are shown as "lat,lng" instead.
                if ( node.has("bgaddr") )
                    holder.startAddr.setText(node.get("bgaddr"));
                else
                    holder.startAddr.setText(node.getDouble("bglat")+","+node.getDouble("bglng"));

                holder.endTime.setText(DateTime.fomatGmtDate(node.getLong("edsdt"), "yyyy-MM-dd HH:mm:ss"));
                if ( node.has("edaddr") )
                    holder.endAddr.setText(node.get("edaddr"));
                else
                    holder.endAddr.setText(node.getDouble("edlat")+","+node.getDouble("edlng"));

                // trip is divided by 1000 for km and fuel by 10 for L, while top is shown as is;
                // e.g. trip 12500 and fuel 85 display as 12.5 and 8.5.
                String mil = Lang.get("lang.map.history.trip_prefix")+node.getDouble("trip")/1000+Lang.get("lang.unit.km");
                String ful = Lang.get("lang.map.history.item_avgmpg_prefix")+ node.getDouble("fuel")/10+Lang.get("lang.unit.L");
                String spd = Lang.get("lang.map.history.spdmax_prefix")+ node.getDouble("top")+Lang.get("lang.unit.hkm");

                // Start and end readings are appended in parentheses only when either is positive,
                // scaled like the totals; e.g. bgdis 0 and eddis 3000 append 0.0 and 3.0 km.
                if ( node.getInt("bgfuel") > 0 || node.getInt("edfuel") > 0 ) {
                    ful += "(";
                    ful += Lang.get("lang.map.history.fuel_bg")+ node.getDouble("bgfuel")/10+Lang.get("lang.unit.L");
                    ful += "-";
                    ful += Lang.get("lang.map.history.fuel_ed")+node.getDouble("edfuel")/10+Lang.get("lang.unit.L");
                    ful += ")";
                }
                if ( node.getInt("bgdis") > 0 || node.getInt("eddis") > 0 ) {
                    mil += "(";
                    mil += Lang.get("lang.map.history.trip_bg")+node.getDouble("bgdis")/1000+Lang.get("lang.unit.km");
                    mil += "-";
                    mil += Lang.get("lang.map.history.trip_ed")+node.getDouble("eddis")/1000+Lang.get("lang.unit.km");
                    mil += ")";
                }

                holder.Mileage.setText(mil);
                holder.AvgMPG.setText(ful);
                holder.TopSpeed.setText(spd);
                holder.row = node;
            }

            return convertView;
        }
    }
    //列表项控件
    public final class ListHolder {
        /**
         * Held as the row view's tag so getView can skip findViewById on recycled views; row keeps
         * the node shown last.
         */
        public TextView 	startTime;
        public TextView 	startAddr;
        public TextView 	endTime;
        public TextView 	endAddr;
        public TextView 	Mileage;
        public TextView 	AvgMPG;
        public TextView 	partLable;
        public TextView 	TopSpeed;

        public TreeNode     row;
    }

    public interface onHisListCallback
    {
        void playHistory();
    }
    public onHisListCallback mCall = null;
}
