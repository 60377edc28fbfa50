/*
 * Shows a swipeable list of modules for the current device. The list is built from the language
 * catalogue under lang.ntx.module, and each row is drawn through a configured widget. viewDidLoad
 * inflates and sizes the list and title bar. viewDidAppear then either rebuilds the list from the
 * catalogue alone in "info" mode, or, when didAppear is set and at most once every 3 seconds,
 * sends the txncode query; its reply, like matching notifications in onNotify, goes through
 * setData. Tapping a row starts a pay or info-page action, and outside info mode a swipe offers a
 * delete command whose success drops the row from _list.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class ModelListController extends ConfigController
{
    protected RelativeLayout _root;
    protected TreeNode _models = new TreeNode();
    /**
     * Working copy of the module catalogue, keyed by module id; setData and setInfo rebuild it and
     * stamp bound entries with bind, dates, tid and serial.
     */
    protected TreeNode _rows = new TreeNode();

    private MyListAdapter _adapter;
    /**
     * Keys of _rows in display order; the adapter and both click handlers turn a list position
     * into a row through this list, so it must only hold keys present in _rows.
     */
    private List<String> _list = new ArrayList<String>();
    private SwipeMenuListView mListView;
    private int mIndex;
    private long mQryDate;
    private View mBaseView;

    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
    Calendar dateAndTime = Calendar.getInstance();

    public onHisListCallback mCall = null;
    static final int MODE_QUERY = 1;
    static final int MODE_PREV = 2;
    static final int MODE_NEXT = 3;
    int _mode;

    private Handler handler = new Handler();

    /**
     * The context is also kept in _context, which initView checks before building anything and
     * hands to the list adapter.
     */
    public ModelListController(Context context)
    {
        super(context);
        _context = context;
    }

    @Override
    public String getName()
    {
        // Uses the runtime class, so a subclass reports its own simple name rather than this one.
        return this.getClass().getSimpleName();
    }

    @SuppressLint("InflateParams")
    @Override
    public void viewDidLoad()
    {
        // findView must run first because initView and initTitleView use the list and title bar it
        // looks up.
        findView();
        initView();
        initTitleView();
        // Reset here and set to 1 by the query reply handler, so it records whether a query answer
        // has arrived since the view was loaded.
        _loaded = 0;
    }

    private void findView()
    {
        // The inflated layout is sized to ConfigActivity._bwidth by getAheight() and added to this
        // controller, which then acts as its own root.
        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_list_view, null);
        _titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
        mListView = (SwipeMenuListView) mBaseView.findViewById(R.id.list);

        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity.getAheight();
        addView(mBaseView, ptitle);
        _root = this;
    }

    @SuppressWarnings("deprecation")
    protected void initTitleView()
    {
        _titleView.setBtnLeftOnclickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back button pops this controller off the controller stack.
                ControllerHelper.popControler(false);
            }
        });
    }

    private void initView()
    {
        Rect rect = new Rect();
        // The title height starts at the dimension resource; a larger configured
        // titlebar.layout.height, after DensityUtil.dip2px, replaces it, so the bar never gets
        // shorter than the resource.
        int hst = (int) getResources().getDimension(
                R.dimen.fragment_title_head);
        ;
        if (_context == null)
            return;
        if (_vcfg.has("titlebar.layout.height"))
        {
            int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (height > hst)
            {
                hst = height;
            }
        }
        // An empty background.image leaves the list's layout background unchanged; otherwise the
        // image is loaded from the assets folder.
        String img = _vcfg.get("background.image");
        if (!img.isEmpty())
        {
            mListView.setBackgroundResource(0);
            mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
        }
        LinearLayout.LayoutParams ptitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = hst;
        _titleView.setLayoutParams(ptitle);
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        rect.bottom = hst;
        // The title bar gets the same width and height both as layout params and as the rect
        // passed to its own initView before it applies the view config.
        _titleView.initView(rect);
        _titleView.setConfig(_vcfg);

        _adapter = new MyListAdapter(_context);
        mListView.setDividerHeight(0);
        mListView.setAdapter(_adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
            {
                onItemClickHis(position);
            }
        });
        // Info mode shows catalogue entries that cannot be deleted, so the swipe menu and its
        // handler are set up only in the other modes.
        if (!_vcfg.get("mode").equals("info"))
        {
            SwipeMenuCreator creator = new SwipeMenuCreator()
            {
                @Override
                public void create(SwipeMenu menu)
                {
                    // create "open" item
                    SwipeMenuItem openItem = new SwipeMenuItem(MyApplication.getInstance().getApplicationContext());
                    // set item background
                    openItem.setBackground(new ColorDrawable(Color.RED));
                    // set item width
                    openItem.setWidth(DensityUtil.dip2px(ConfigActivity.topActivity(), 90));
                    // set item title
                    openItem.setTitle(Lang.get("lang.common.delete"));
                    // set item title fontsize
                    openItem.setTitleSize(18);
                    // set item title font color
                    openItem.setTitleColor(Color.WHITE);
                    // add to menu
                    menu.addMenuItem(openItem);
                }
            };
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
                {
                    switch (index)
                    {
                        case 0:
                            // The row at the swiped position is copied into the shared swap node
                            // so the command under "diddel" can read its fields; the
                            // DeleteDelegate keeps the position to remove once the command reports
                            // success.
                            MyApplication.gsSwap().clear();
                            MyApplication.gsSwap().copy(_rows.node(_list.get(position)));
                            TreeNode item = _rows.node(_list.get(position));
                            MyApplication.gsSwap().clear();
                            MyApplication.gsSwap().copy(item);
                            CmdHelper.execute(_vcfg.node("diddel"), -1, new DeleteDelegate(position), true);
                            break;
                        case 1:
                            Toast.makeText(MyApplication.getInstance().getApplicationContext(),
                                    "Delete", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    return false;
                }
            });
            mListView.setMenuCreator(creator);
        }
    }

    protected void onItemClickHis(int position)
    {
        // Any current device has its track_info reset to "0" before a row is handled.
        if (UtilsField.curdev() != null)
        {
            UtilsField.curdev().set("track_info", "0");
        }
        // Positions past the end of _list are ignored.
        if (position < _list.size())
        {
            TreeNode dev = _rows.node(_list.get(position));
            if (dev != null)
            {
                // Bound rows start a payment: their type, tid, module id and serial go into the
                // swap node under pay.*. A row with its own "pay" action has all its fields copied
                // under "pay" and runs that action; otherwise the controller's configured "pay"
                // action runs.
                if (dev.get("bind").equals("1"))
                {
                    MyApplication.gsSwap().set("pay.dtype", dev.get("dtype"));
                    MyApplication.gsSwap().set("pay.tid", dev.get("tid"));
                    MyApplication.gsSwap().set("pay.module_id", dev.get("module_id"));
                    MyApplication.gsSwap().set("pay.serial", dev.get("serial"));
                    if (!dev.get("pay").isEmpty())
                    {
                        MyApplication.gsSwap().node("pay").copy(dev);
                        Log.e("lzhpay", MyApplication.gsSwap().node("pay").toJson());
                        CmdHelper.ctrlAction(dev.get("pay"), -1);
                    }
                    else
                    {
                        CmdHelper.ctrlAction(_vcfg.get("pay"), -1);
                    }
                }
                else
                {
                    // Unbound rows open a help page whose URL is the Server.getHelp() base plus
                    // the row's dtype and "/info.html"; a dtype of "abc" gives base +
                    // "abc/info.html". The configured "info" action then shows it.
                    String title = dev.get("title");
                    MyApplication.gsSwap().set("web.title", dev.get("title"));
                    MyApplication.gsSwap().set("web.loadurl",Server.getHelp() + dev.get("dtype") + "/info.html");
                    CmdHelper.ctrlAction(_vcfg.get("info"), -1);
                }
            }
        }
    }

    // "mode" "info" lists the enabled modules; any other mode lists only the bound ones
    public void setData(TreeNode r)
    {
        // The server rows in r are matched to catalogue entries by module_id. For example, a row
        // with module_id "5" marks _rows["5"] as bound only when the catalogue has "5.enable" =
        // "1"; rows for modules that are not enabled are skipped.
        String mdl;
        _list.clear();
        _rows.clear();
        _rows.copy(Lang.node("lang.ntx.module"));
        Set<String> lst = r.enumerator(-1);
        Iterator<String> it = lst.iterator();
        TreeNode modules = UtilsField.modules();
        TreeNode row = UtilsField.curdev();
        // Without a current device, nothing is stored or merged and the adapter is refreshed over
        // the already cleared list, so an empty list shows.
        if (row == null)
            _adapter.notifyDataSetChanged();
        else
        {
            // The raw rows are stored under the current tid in the module table and saved before
            // any filtering.
            modules.node(UtilsField.tid()).copy(r);

            UtilsField.saveDevs();
            if (!_vcfg.get("mode").equals("info"))
            {
                while (it != null && it.hasNext())
                {
                    String key = it.next();
                    row = r.node(key);
                    mdl = row.get("module_id");
                    if (_rows.get(mdl + ".enable").equals("1"))
                    {
                        TreeNode item = _rows.node(mdl);
                        item.set("bind", "1");
                        // The server's active_time feeds active_date, and dev_name takes the
                        // catalogue entry's title.
                        item.set("active_date", row.get("active_time"));
                        item.set("expire_date", row.get("expire_date"));
                        item.set("tid", row.get("tid"));
                        item.set("module_id", row.get("module_id"));
                        item.set("serial", row.get("serial"));
                        item.set("dev_name", item.get("title"));
                    }
                }
                // Catalogue entries "21" and "22" are marked bound from the current device record
                // rather than from r, with the device tid as serial; "21" takes the device name
                // and "22" the tid as its dev_name.
                row = UtilsField.curdev();
                if (row != null)
                {//系统设备绑定日期用device的绑定日期处理
                    if (_rows.get("21.enable").equals("1"))
                    {
                        TreeNode item = _rows.node("21");
                        item.set("bind", "1");
                        item.set("active_date", row.get("active_date"));
                        item.set("expire_date", row.get("expire_date"));
                        item.set("tid", row.get("tid"));
                        item.set("module_id", row.get("module_id"));
                        item.set("serial", UtilsField.tid());
                        item.set("dev_name", row.get("dev_name"));
                    }
                    if (_rows.get("22.enable").equals("1"))
                    {
                        TreeNode item = _rows.node("22");
                        item.set("bind", "1");
                        item.set("active_date", row.get("active_date"));
                        item.set("expire_date", row.get("expire_date"));
                        item.set("tid", row.get("tid"));
                        item.set("module_id", row.get("module_id"));
                        item.set("serial", UtilsField.tid());
                        item.set("dev_name", row.get("tid"));
                    }
                }
            }
            // The displayed keys are picked in a second pass over the merged catalogue: info mode
            // keeps enabled entries, other modes erase unbound entries from _rows and keep the
            // rest.
            it = _rows.enumerator(-1).iterator();
            if (_vcfg.get("mode").equals("info"))
            {
                while (it != null && it.hasNext())
                {
                    String key = it.next();
                    if (_rows.node(key).get("enable").equals("1"))
                        _list.add(key);
                }
            }
            else
            {
                while (it != null && it.hasNext())
                {
                    String key = it.next();
                    if (!_rows.node(key).get("bind").equals("1"))
                    {
                        _rows.erase(key);
                        continue;
                    }
                    _list.add(key);
                }
            }
            // The adapter is notified only after both _rows and _list are rebuilt, so getView
            // never sees a key missing from _rows.
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the list from the catalogue alone, with no server rows. In modes other than "info",
     * an entry survives only if the catalogue itself carries bind "1".
     */
    public void setInfo()
    {
        String mdl;
        _list.clear();
        _rows.clear();
        _rows.copy(Lang.node("lang.ntx.module"));
        Set<String> lst = _rows.enumerator(-1);
        Iterator<String> it = lst.iterator();
        if (_vcfg.get("mode").equals("info"))
        {
            while (it != null && it.hasNext())
            {
                String key = it.next();
                if (_rows.node(key).get("enable").equals("1"))
                    _list.add(key);
            }
        }
        else
        {
            while (it != null && it.hasNext())
            {
                String key = it.next();
                if (!_rows.node(key).get("bind").equals("1"))
                {
                    _rows.erase(key);
                    continue;
                }
                _list.add(key);
            }
        }
        _adapter.notifyDataSetChanged();
    }

    public void getRptInfo(int mode)
    {
        String suffix = "";
        // The old rows and keys are dropped and the adapter notified at once, so the screen
        // empties while the query is pending.
        if (_rows != null)
        {
            _rows.clear();
        }
        _list.clear();
        _adapter.notifyDataSetChanged();
        // Without a configured txncode the list just stays empty and no request is sent.
        if (!_vcfg.get("txncode").isEmpty())
        {
            UtilsDialog.showWaiting();
            TreeNode json = new TreeNode();
            json.set("uid", UtilsField.uid());
            json.set("tid", UtilsField.tid());
            json.set("suffix", suffix);
            // The request carries the user id, the device tid, an empty suffix and a page size of
            // 200.
            json.set("page_size", "200");
            // The slot ties the reply to hQry, which frees it again in finishExecute.
            _slot = CmdHelper.getSlot(hQry, true);
            Command.send(_vcfg.get("txncode"), json, json, 0, _slot);
        }
    }

    /**
     * Receives the txncode query result on the slot taken in getRptInfo.
     */
    IAction.Delegate hQry = new IAction.Delegate()
    {
        @Override
        public void beginExecute(int code, TreeNode msg)
        {
        }

        public void finishExecute(int code, TreeNode msg)
        {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            _list.clear();
            _loaded = 1;
            // Code 0 rebuilds the list from body.rows; any other code just refreshes the adapter
            // over the list cleared above.
            if (code == 0)
            {
                setData(msg.node("body.rows"));
            }
            else
            {
                _adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void exceptinExecute(int code, TreeNode msg)
        {
            // On an exception only the waiting dialog is hidden; the list stays as getRptInfo left
            // it.
            UtilsDialog.hideWaiting();
        }

        @Override
        public void endExecute(int code, TreeNode msg)
        {
        }
    };
    Handler mDel = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            UtilsDialog.showWaiting();
        }
    };

    /**
     * Handles the reply to the delete command for the row at the position captured when the swipe
     * menu was used.
     */
    class DeleteDelegate implements IAction.Delegate
    {
        int _pos;

        public DeleteDelegate(int pos)
        {
            _pos = pos;
        }

        @Override
        public void beginExecute(int code, TreeNode msg)
        {
        }

        public void finishExecute(int code, TreeNode msg)
        {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            // Only code 0 drops the key from _list; the entry stays in _rows until the next
            // rebuild.
            if (code == 0)
            {
                _list.remove(_pos);
                _adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void exceptinExecute(int code, TreeNode msg)
        {
            UtilsDialog.hideWaiting();
        }

        @Override
        public void endExecute(int code, TreeNode msg)
        {
        }
    }

    @Override
    public void viewDidAppear()
    {
        // Registers for notifications so onNotify can refresh the list while the view is shown;
        // viewDidDisappear undoes this.
        ControllerHelper.regNotify(this);
        if (_vcfg != null)
        {
            if (_vcfg.get("mode").equals("info"))
            {
                _init = 1;
                setInfo();
            }
            else
            {
                // Queries are throttled to one per 3000 ms. Appearing at t = 10000 ms sets
                // queryTime and sends the query; appearing again at t = 12000 ms gives a
                // difference of 2000 and nothing is sent.
                if ((System.currentTimeMillis() - queryTime) > 3000)
                {
                    queryTime = System.currentTimeMillis();
                    String path = _vcfg.get("didAppear");
                    // An empty didAppear setting turns the automatic query off.
                    if (!path.isEmpty())
                    {
                        getRptInfo(MODE_QUERY);
                    }
                }
            }
        }
    }

    /**
     * Time in milliseconds of the last query started from viewDidAppear; 0 lets the first
     * appearance query straight away.
     */
    public long queryTime = 0;
    /**
     * Set to 1 when the info-mode list is built from the catalogue.
     */
    public long _init = 0;

    @Override
    public void viewDidDisappear()
    {
        ControllerHelper.unregNotify(this);
    }

    /**
     * Holds the panel layout of a recycled row and the id of the ViewHelper view built into it; -1
     * means there is nothing to release.
     */
    static class ViewHolder
    {
        public int vid = -1;
        public MyRelativeLayout layout;
    }

    /**
     * Draws each key in _list as a panel built from the widget config for its bind state.
     */
    public class MyListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return (_list == null) ? 0 : _list.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            // Rows are addressed by position through _list and _rows, so no item object or id is
            // supplied.
            return null;
        }


        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2)
        {
            Rect rect = new Rect();
            TreeNode row = _rows.node(_list.get(position));
            ViewHolder holder;
            // A recycled panel first has its previous ViewHelper view released and its children
            // removed, so each panel holds only one widget.
            if (convertView != null)
            {
                holder = (ViewHolder) convertView.getTag();
                if (holder.vid != -1)
                {
                    ViewHelper.release(holder.vid);
                }
                holder.layout.removeAllViews();
            }
            else
            {
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder = new ViewHolder();
                holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
                holder.layout._width = ConfigActivity._awidth;
            }
            String wnd;
            TreeNode widget;
            // _w and _h keep the widget's design size for the rect given to ViewHelper.create,
            // while _height scales it to the screen width as height × _awidth / width. A 720 × 120
            // widget with _awidth 1080 gives 120 × 1080 / 720 = 180; the multiplication comes
            // first to keep integer precision, and the widget's width is expected to be nonzero.
            if (row.get("bind").equals("1"))
            {
                wnd = _vcfg.get("table.sections.wndbind");
                widget = MyApplication.gsAppCfg().node(wnd);
                if (!wnd.isEmpty())
                    holder.layout._height = widget.getInt("height") * ConfigActivity._awidth / widget.getInt("width");
                holder.layout._w = widget.getInt("width");
                holder.layout._h = widget.getInt("height");
            }
            else
            {
                wnd = _vcfg.get("table.sections.widget");
                widget = MyApplication.gsAppCfg().node(wnd);
                // An unbound row with a positive height of its own overrides the widget height. A
                // row height of 200 with a widget width of 720 and _awidth 1080 gives _height 300,
                // while _h stays 200.
                if (row.getInt("height") > 0)
                {
                    if (!wnd.isEmpty())
                        holder.layout._height = row.getInt("height") * ConfigActivity._awidth / widget.getInt("width");
                    holder.layout._w = widget.getInt("width");
                    holder.layout._h = row.getInt("height");
                }
                else
                {
                    if (!wnd.isEmpty())
                        holder.layout._height = widget.getInt("height") * ConfigActivity._awidth / widget.getInt("width");
                    holder.layout._w = widget.getInt("width");
                    holder.layout._h = widget.getInt("height");
                }
            }
            // With no widget configured for this kind of row, no height is worked out from it and
            // the panel is returned empty.
            if (wnd.isEmpty())
            {
                holder.vid = -1;
                convertView.setTag(holder);
            }
            else
            {
                rect = new Rect(0, 0, (int) holder.layout._w, (int) holder.layout._h);
                holder.vid = ViewHelper.create(widget, holder.layout, rect);
                convertView.setTag(holder);
                String image = widget.get("background.image");
                // "transparent" (any case) selects the transparent drawable, a value starting with
                // '@' is looked up with ResUtil.getDraw and applied only for an id above 0, and
                // anything else is loaded from the assets folder.
                if (image.equalsIgnoreCase("transparent"))
                {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                }
                else if (!image.isEmpty())
                {
                    holder.layout.setBackgroundResource(0);
                    if (image.charAt(0) == '@')
                    {
                        int id = ResUtil.getDraw(image);
                        if (id > 0)
                        {
                            holder.layout.setBackgroundResource(id);
                        }
                    }
                    else
                    {
                        holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
                    }
                }
                // Any exception from building or setting these layout params is ignored, and the
                // panel keeps its previous params.
                try
                {
                    RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    ptitle.leftMargin = 0;
                    ptitle.topMargin = 0;
                    ptitle.width = holder.layout._width;
                    ptitle.height = holder.layout._height;
                    holder.layout.setLayoutParams(ptitle);
                }
                catch (Exception e)
                {
                }

                // The row's node is passed to the newly created view through
                // ViewHelper.updateField.
                ViewHelper.updateField(holder.vid, row);
            }
            return convertView;
        }
    }

    public interface onHisListCallback
    {
        void playHistory();
    }

    @Override
    public void onNotify(TreeNode cfg, TreeNode keys)
    {
        TreeNode body = keys.node("body");
        String code = keys.get("sys_head.code");
        // Only these four sys_head.code values rebuild the list, using body.rows the same way a
        // query reply does; other notifications are ignored.
        if (code.equals("100101") || code.equals("100102") || code.equals("100103") || code.equals("100104"))
        {
            setData(keys.node("body.rows"));
        }
    }

    @Override
    public void refreshData(int flag, TreeNode vals)
    {
    }
}
