/*
 * Shows a menu list built from the "widget.mainTab.mainMenu" configuration node, placing it in the
 * right 65% of the screen and opening it with a pop-down animation. showList needs findView to
 * have set _listView and mBg. The item keys and the items node are kept in static fields shared by
 * all instances, and both the adapter and the click listener read them by position. A click closes
 * the current widget and then runs the item's configured command through CmdHelper.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MenuListController extends ConfigController {
    /**
     * Static and shared across instances; holds the item keys in enumeration order, so a list
     * position indexes straight into it.
     */
    private static List<String> _list = new ArrayList<String>();
    private static TreeNode     _rows = null;
    protected MyAdapter         _adapter;
    private RelativeLayout      mBg;
    private View                _baseView;
    protected ListView          _listView;
    protected Context           _context;

    public MenuListController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    protected void findView() {
        _listView = _baseView.findViewById(R.id.vecl_list);
        mBg       = _baseView.findViewById(R.id.vecl_list_lay);
    }

    public void showList() {
        // updateData only appends keys, so the list is emptied here to keep a repeated showList
        // from duplicating rows.
        _list.clear();
        _cfg  = MyApplication.gsAppCfg().node("widget.mainTab.mainMenu");
        mBg.setVisibility(View.VISIBLE);
        updateData();
    }

    public void updateData() {
        _rows = _cfg.node("items");
        Set<String> lst = _rows.enumerator(-1);
        Iterator<String> it = lst.iterator();
        while (it != null && it.hasNext()) {
            String  key = it.next();
            _list.add(key);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.topMargin = 0;
        // The left margin is 35% of the width and the list takes the remaining 65%. For example, a
        // width of 1000 gives margin 350 and width 650.
        params.leftMargin = (int)(ConfigActivity._awidth * 0.35);
        params.width = (int)(ConfigActivity._awidth - ConfigActivity._awidth * 0.35);
        // Height is the item count times the item-height dimension in pixels plus 10. For example,
        // 5 items at 48 px give 250.
        params.height = (int)(_rows.size() * getResources().getDimension(R.dimen.table_menu_item_height)) + 10;
        _listView.setLayoutParams(params);
        // The adapter is created once and reused; later calls only notify it that the data
        // changed.
        if (_adapter == null) {
            _adapter = new MyAdapter(_context);
            _listView.setAdapter(_adapter);
        }
        _adapter.notifyDataSetChanged();
        _listView.startAnimation(ConfigActivity.getPopDownAnimation());
    }

    public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater) {
        ViewHolder holder;
        // A new row gets its child views looked up once and stored as a tag, and recycled rows
        // reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragment_menu_list_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.img);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TreeNode one = _rows.node(_list.get(position));
        holder.title.setText(Lang.get(one, "title"));
        String img = one.get("icon");
        holder.title.setText(Lang.get(one, "title"));
        // An empty icon name clears the image, so a recycled row does not keep the previous item's
        // icon.
        if ( !img.isEmpty()) {
            holder.icon.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), img));
        } else {
            holder.icon.setImageDrawable(null);
        }
        // A fresh listener on each bind captures the current position, because recycled rows are
        // rebound to different positions.
        MyOnClickListener myOnClickListener = new MyOnClickListener(position);
        holder.layout.setOnClickListener(myOnClickListener);
        return convertView;
    }

    public final class ViewHolder {
        public ImageView icon;
        public TextView title;
        public RelativeLayout layout;
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getListView(position, convertView, parent, mInflater);
        }

        public int getCount() {
            return _list.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }
    }

    class MyOnClickListener implements View.OnClickListener {
        int _pos;

        MyOnClickListener(int pos) {
            _pos = pos;
        }

        @Override
        public void onClick(View arg0) {
            // The node is looked up at click time from the static fields. The current widget is
            // removed before the item's command is executed.
            TreeNode    one = _rows.node(_list.get(_pos));
            ConfigActivity.topActivity().removeWidget();
            CmdHelper.execute(one, false);
        }
    }
}
