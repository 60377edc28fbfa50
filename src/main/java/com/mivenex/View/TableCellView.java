/*
 * Shows a list whose rows are each a widget built from app configuration and filled from one entry
 * of a row node. listInit stores the config and size and creates the adapter; updateData then
 * loads the rows and their key order, so listInit must come first. The adapter hands every row to
 * getListView, which builds the configured widget into a new panel or reuses a recycled one, then
 * fills it from the row. Tapping a row copies its entry into the shared swap node and runs the
 * list's own config command.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TableCellView extends ListView
{
	/**
	 * Created on the first listInit and kept for later calls, so calling init again does not
	 * replace the adapter attached to the list.
	 */
	protected MyAdapter _adapter;

	TreeNode _cfg;
	Context _context;
	
	public TableCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
	}

	public TableCellView(Context context)
	{
		super(context);
		_context = context;
	}

	/**
	 * Each TableCellView instance keeps its own rows and key order.
	 * Calling updateData on one replaces only what that one displays.
	 */
	private TreeNode _rows = new TreeNode();
	private String _wpath = "";
	private TreeNode _widget = null;
	/**
	 * Row keys in the order enumerator(-1) gives them; a list position indexes this list, and
	 * getCount is its size.
	 */
	private List<String> _list = new ArrayList<String>();

	public void listInit(TreeNode node, int w, int h) {
		_cfg = node;
		_width = w;
		_height = h;
		_wpath = _cfg.get("widget");
		
		if (_adapter==null) {
			_adapter = new MyAdapter(_context);
			setAdapter(_adapter);
		}
	}

	public void updateData(TreeNode node) {
		_rows.copy(node);
		_list.clear();
		
		Set<String> lst=_rows.enumerator(-1);
		// Rebuilt from _rows after each copy, so positions follow its current key order.
		for(Iterator<String> it=lst.iterator(); it!=null && it.hasNext();) {
			String key=it.next();
			_list.add(key);
		}
		_adapter.notifyDataSetChanged();
	}
	
	static class ViewHolder 
	{ 
	    public MyRelativeLayout layout; 
		/**
		 * Handle returned by ViewHelper.create for this row's widget, later passed to updateField;
		 * -1 before creation.
		 */
		public int vid = -1;
	}

	int 	_width;
	int	_height;
	
	private View.OnClickListener btnClick = new View.OnClickListener() 
    { 
		public void onClick(View v) 
		{ 
		} 
    };
    
    public int listHeight() {
    	return 0;
    }
    
    public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater) {
		View	fv = null;
		Rect	rect = new Rect();
		ViewHolder holder;
		
		// Only a fresh view builds the widget and background; a recycled one keeps them and is
		// just refilled below.
		if (convertView == null) {
			String wnd = _cfg.get("widget");
			if (wnd.isEmpty()) return fv;
			
			TreeNode widget = MyApplication.gsAppCfg().node(wnd);
			
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
			holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
			
			holder.vid = ViewHelper.create(widget, holder.layout, rect);
			convertView.setTag(holder);
			
		    String image = _cfg.get("background.image");
	        // Background from background.image: transparent in any case gives the transparent
	        // drawable, a leading @ names a drawable resource used only when its id is positive,
	        // and anything else is read as an asset image. An empty value leaves the panel's own
	        // background.
	        if (image.equalsIgnoreCase("transparent")) {
	        	holder.layout.setBackgroundResource(R.drawable.transparent);
		    } else if (!image.isEmpty()) {			   
				holder.layout.setBackgroundResource(0);
				if (image.charAt(0)=='@') {
					int id = ResUtil.getDraw(image);
					if (id>0) holder.layout.setBackgroundResource(id);
				} else {
				    holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
			    }
		    }
		} else {
			holder = (ViewHolder) convertView.getTag();
			if (holder.vid == -1) ViewHelper.release(holder.vid);
		}

		// Runs for new and recycled views alike, so a reused row shows the entry at its current
		// position.
		ViewHelper.updateField(holder.vid, _rows.node(_list.get(position)));
		holder.layout.setOnClickListener(new MyOnClickListener(position));
		fv = convertView;
		
		return fv;
    }
    
    class MyOnLongClickListener implements View.OnLongClickListener{
		int	_pos;

		MyOnLongClickListener(int pos) {
			_pos = pos;
		}
		
		public boolean onLongClick(View arg0) {
			return false;
		}
		
	}

	class MyOnClickListener implements View.OnClickListener{
		int	_pos;
	
		MyOnClickListener(int pos) {
			_pos = pos;
		}
		
		public void onClick(View arg0) {
			TreeNode item = _rows.node(_list.get(_pos));
			MyApplication.gsSwap().copy(item);
			// The row entry reaches the command only through the swap node; execute is given the
			// list's own config, not the row.
			CmdHelper.execute(_cfg, true);
		}
	}

	public class MyAdapter extends BaseAdapter {   
	    private LayoutInflater mInflater;   
		
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent, mInflater);
		}
	}
}
