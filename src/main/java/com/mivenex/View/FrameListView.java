/*
 * A ListView that shows exactly one row holding the MyRelativeLayout passed to initList, and no
 * rows until one is given. The single row inflates fragment_form_panel and puts the layout into
 * its container, sized to the configured width and the given bottom height. Before that, the
 * layout is detached from the container used last time, since a view can have only one parent.
 * updateData creates the adapter once and afterwards only asks for a redraw.
 */
package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

public class FrameListView extends ListView {
    protected MyAdapter _adapter;
    protected MyRelativeLayout _layout;
    protected RelativeLayout _parent;
    protected int _bottom;
    TreeNode _cfg;
    Context _context;

    public FrameListView(Context context) {
        super(context);
        _context = context;
    }

    public FrameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public void initList(MyRelativeLayout layout, int bottom) {
        _layout = layout;
        _bottom = bottom;
        // Rows appear only after this; until _layout is set getCount returns 0.
        updateData();
    }

    public void updateData() {
        this.setDivider(null);
        if (_adapter == null) {
            _adapter = new MyAdapter(_context);
            this.setAdapter(_adapter);
        }
        _adapter.notifyDataSetChanged();
    }

    public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater) {
        ViewHolder holder;
        holder = new ViewHolder();
        // A new row is inflated on every call and convertView is not reused, so each redraw builds
        // a fresh container.
        convertView = mInflater.inflate(R.layout.fragment_form_panel, null);
        holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
        android.widget.RelativeLayout.LayoutParams plabel = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        plabel.leftMargin = 0;
        plabel.topMargin = 0;
        // The height is _bottom in both branches below.
        plabel.width = ConfigActivity._bwidth;
        if (_bottom > ConfigActivity.getBheight())
            plabel.height = _bottom;
        else
            plabel.height = _bottom;
        holder.layout.setLayoutParams(plabel);
        // Clearing the previous container detaches _layout so the addView below succeeds; Android
        // throws if a view that still has a parent is added again.
        if (_parent != null)
            _parent.removeAllViews();
        holder.layout.addView(_layout);
        _parent = holder.layout;
        return convertView;
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            if (_layout == null)
                return 0;
            return 1;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getListView(position, convertView, parent, mInflater);
        }
    }

    static class ViewHolder {
        public TextView title;
        public ImageView img;
        public MyRelativeLayout layout;
    }
}
