/*
 * Shows the list of scheduled tasks and lets the user delete one by swiping a row or add one from
 * the title bar. viewDidLoad builds the screen in order: findView inflates the layout and installs
 * the swipe menu, initView sizes the title bar and attaches the adapter, and initTitleView wires
 * the bar's buttons. viewDidAppear registers for notifications and may send the configured load
 * action. onNotify hands matching responses to setData, which refills the row tree and the ordered
 * key list that MyListAdapter reads. Delete and add reach the rest of the app only through the
 * shared swap tree and commands named in the view config.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

@SuppressLint("ValidFragment")
public class ScheduleController extends ConfigController {

    private LinearLayout allLayout;
    private SwipeMenuListView mListView;
    private RelativeLayout _root;
    private SwitchButton _switch;
    private MyListAdapter _adapter;
    private View mBaseView;
    /**
     * Row data keyed by child name; each row holds fields such as task_id, hour, min, week and
     * last_run, which the adapter and the delete handler read.
     */
    protected TreeNode _rows = new TreeNode();
    /**
     * Child keys of _rows in enumeration order; list position n shows the row
     * _rows.node(_list.get(n)), so both stores must be refilled together, as setData does.
     */
    private ArrayList<String> _list = new ArrayList<String>();
    private int mIndex = 0;
    public onHisListCallback mCall = null;
    /**
     * Time in milliseconds of the last load request; because it starts at 0, the first
     * viewDidAppear always sends one.
     */
    public long queryTime = 0;
    public interface onHisListCallback {
        public void playHistory();
    };

    public ScheduleController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void viewDidLoad() {
        findView();
        initView();
        initTitleView();
    }

    private void findView() {
        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_schedule_list, null);
        allLayout = (LinearLayout) mBaseView.findViewById(R.id.all_layout);
        mListView = (SwipeMenuListView) mBaseView.findViewById(R.id.hisList);
        _root = (RelativeLayout) mBaseView.findViewById(R.id.root);
        _titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);

        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity.getAheight();
        this.addView(mBaseView, ptitle);

        // Every row gets one red delete button, 80 dip wide and labelled with the localized delete
        // text; it sits at menu index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                //创建删除一列
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        _context.getApplicationContext());
                deleteItem.setWidth(DensityUtil.dip2px(_context, 80));
                // item title
                deleteItem.setTitle(Lang.get("lang.common.delete"));
                // item title font size
                deleteItem.setTitleSize(18);
                // set item title background color
                deleteItem.setBackground(new ColorDrawable(Color.RED));
                //set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the position of the tapped button within the row's menu, and the
                // creator above adds only the delete item at index 0.
                switch (index) {
                    case 0:
                        // Delete passes the row's task_id through the cleared swap tree, then runs
                        // the command configured under diddel. The row is not removed here, so the
                        // list changes only when a new response reaches setData.
                        TreeNode item = _rows.node(_list.get(position));
                        MyApplication.gsSwap().clear();
                        MyApplication.gsSwap().set("task.task_id", item.get("task_id"));
                        CmdHelper.execute(_vcfg.node("diddel"), true);
                        break;
                    case 1:
                        Toast.makeText(MyApplication.getInstance().getApplicationContext(), "Delete", Toast.LENGTH_SHORT).show();
                        break;
                }
                return false;
            }
        });

        mListView.setMenuCreator(creator);
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
    }

    private void initView() {
        Rect rect = new Rect();
        // Title height starts as the default dimension. A configured titlebar.layout.height, given
        // in dip, replaces it only when it converts to more pixels, so the bar can grow but never
        // shrink.
        int hst = (int) this.getResources().getDimension(R.dimen.fragment_title_head);
        if (_vcfg.has("titlebar.layout.height")) {
            int height = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (height > hst) {
                RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ptitle.leftMargin = 0;
                ptitle.topMargin = 0;
                ptitle.width = ConfigActivity._bwidth;
                ptitle.height = height;
                _titleView.setLayoutParams(ptitle);
                hst = height;
            }
        }

        // The rect given to the title bar spans the base width and the chosen height, so the title
        // contents follow an enlarged bar.
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        rect.bottom = hst;
        _titleView.initView(rect);
        _titleView.setConfig(_vcfg);

        String img = _vcfg.get("background.image");
        // An asset background replaces the layout's own backgrounds: the resource ids of the list
        // and root are cleared first, then the asset image is set on root and on the base view.
        if (!img.isEmpty()) {
            mListView.setBackgroundResource(0);
            _root.setBackgroundResource(0);
            _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
            mBaseView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
        }
        _adapter = new MyListAdapter(_context);
        mListView.setAdapter(_adapter);
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    }
                });
    }

    protected void initTitleView() {
        // The left button closes this screen; the right button runs the command configured under
        // didadd.
        this._titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }

        });
        this._titleView.setBtnRightOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CmdHelper.execute(_vcfg.node("didadd"), true);
            }
        });
    }

    @Override
    public void onNotify(TreeNode cfg, TreeNode keys) {
        TreeNode body = keys.node("body");
        // Only these four response codes load the list, and their body.rows replace the current
        // data; any other notification is ignored.
        String code = keys.get("sys_head.code");
        if (code.equals("101050") || code.equals("101051") || code.equals("101052") || code.equals("101053")) {
            setData(keys.node("body.rows"));
        }
    }

    /**
     * Rebuilds both stores from r: the rows are cleared and copied, then every child key returned
     * by enumerator(-1) is appended to _list. Setting the same adapter again makes the list view
     * call getCount and getView afresh.
     */
    public void setData(TreeNode r) {
        _list.clear();
        _rows.clear();
        _rows.copy(r);
        Set<String> lst = _rows.enumerator(-1);
        Iterator<String> it = lst.iterator();
        while (it != null && it.hasNext()) {
            String key = it.next();
            _list.add(key);
        }
        mListView.setAdapter(_adapter);
    }

    @Override
    public void viewDidAppear() {
        // Registering here and unregistering in viewDidDisappear keeps onNotify active only while
        // the screen is visible.
        ControllerHelper.regNotify(this);
        if (_vcfg != null) {
            // Loads are throttled. If the screen reappears within 3000 ms of the last request, for
            // example at 2500 ms, nothing is sent and the earlier rows stay on screen.
            if (System.currentTimeMillis() - queryTime > 3000) {
                queryTime = System.currentTimeMillis();
                String path = _vcfg.get("didAppear");
                if (!path.isEmpty()) {
                    CmdHelper.ctrlAction(path, -1);
                }
            }

            // tips names a language key, and its text is shown for 7000 ms on every appearance.
            String tips = _vcfg.get("tips");
            if (!tips.isEmpty()) {
                this._activity.showTips(Lang.get(tips), null, 7000);
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        ControllerHelper.unregNotify(this);
    }

    /**
     * Binds one list row per key in _list. getItem and getItemId return placeholders, so row data
     * must be read through _rows by position.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return _list == null ? 0 : _list.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Takes the ListHolder from the tag of a recycled row view, or inflates a new view and
         * tags it, then fills it from the row at this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListHolder holder = null;
            int pixel = DensityUtil.dip2px(_context, 50);
            if (convertView == null) {
                holder = new ListHolder();
                convertView = mInflater.inflate(R.layout.fragment_schedule_list_item, null);

                holder.tv_date = (TextView) convertView.findViewById(R.id.date_tv);//日期
                holder.tv_repeat = (TextView) convertView.findViewById(R.id.tv_repeat);//提醒循环
                holder.tv_created = (TextView) convertView.findViewById(R.id.tv_created);//任务状态

                holder.tv_date_value = (TextView) convertView.findViewById(R.id.tv_date_value);//日期
                holder.tv_repeat_value = (TextView) convertView.findViewById(R.id.tv_repeat_value);//提醒循环
                holder.tv_created_value = (TextView) convertView.findViewById(R.id.tv_created_value);//任务状态
                convertView.setTag(holder);
            } else {
                holder = (ListHolder) convertView.getTag();
            }
            // A position outside _list leaves the view with whatever text it already had.
            if (position >= _list.size() || position < 0)
                return convertView;

            holder.tv_created.setText(Lang.get("lang.schedule.lastrun"));//设置任务状态标题
            TreeNode row = _rows.node(_list.get(position));
            // An empty last_run means the task has never run and shows the notrun text. Otherwise
            // the value is read as a long and formatted with the given date pattern.
            if (!row.get("last_run").isEmpty()) {
                holder.tv_created_value.setText(DateTime.fomatGmtDate(row.getLong("last_run"), "yyyy-MM-dd HH:mm:ss"));//任务状态值
            } else {
                holder.tv_created_value.setText(Lang.get("lang.schedule.notrun"));//任务状态值
            }
            // Hour and minute are zero-padded to two digits; for example, hour 7 and min 5 give
            // 07:05.
            holder.tv_date_value.setText(String.format("%02d:%02d", row.getInt("hour"), row.getInt("min") ));//日期值
            // week is a weekday bitmask, turned into day names by
            // ScheduleSetController.parseRepeat in text mode.
            holder.tv_repeat_value.setText(ScheduleSetController.parseRepeat(row.getInt("week"),0));//提醒循环值

            return convertView;
        }
    }

    /**
     * Caches the six text views of one row so that getView skips findViewById when it reuses a
     * view.
     */
    public final class ListHolder {
        private TextView tv_date, tv_repeat, tv_created, tv_date_value, tv_repeat_value, tv_created_value;
        public TreeNode row;
    }

    @Override
    public void refreshData(int flag, TreeNode vals) {

    }
}
