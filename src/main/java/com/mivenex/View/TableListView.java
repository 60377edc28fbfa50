/*
 * Shows a menu-style list built from the items child of a config node, one row per item with a
 * title, optional icon and arrow, background, text colour and font. listInit stores the config and
 * calls updateData, which reloads the item keys, applies section height, spacing and list
 * background, and creates the adapter on first use; viewDidAppear repeats that refresh once the
 * adapter exists. listHeight reports the total height the rows need. Tapping a row removes the top
 * activity's widget and executes that item's command.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TableListView extends ListView
{
	protected MyAdapter _adapter;

	TreeNode _cfg;
	Context _context;
	
	public TableListView(Context context)
	{
		super(context);
		_context = context;
	}

	/**
	 * Replaced by the items node on every updateData; rows are read from it by key.
	 */
	private TreeNode _rows = null;
	private List<String> _list = new ArrayList<String>();
	/**
	 * Pixel height of one row including its spacing, set by updateData only when section.height is
	 * positive.
	 */
	private int	_iheight = 0;
	private int _lheight = 0;
	/**
	 * Not set in this class; getListView applies it as the width of each sized row.
	 */
	public int _width = 0;
	
	public void listInit(TreeNode node) {
		_cfg = node;
		updateData();
	}

	public float listHeight() {
		// Example: if dip2px turns section.height 40 and section.space 4 into 80 and 8 pixels,
		// _iheight is 88 and five items give 440. Without a section height, the count times
		// table_list_item_height is used, which needs the adapter created through listInit.
		float h;
		if (_iheight>0) {
			h = (float) (_list.size() * _iheight + _lheight);
		} else {
			h = _adapter.getCount() * getResources().getDimension(R.dimen.table_list_item_height);
		}
		
		return h;
	}
	
	public void viewDidAppear() {
		// Skips the refresh until listInit has run, since updateData needs the config that
		// listInit stores.
		if (_adapter != null) {
			updateData();
		}
	}
	
	public void updateData() {
		_list.clear();
		
		_rows = _cfg.node("items");
		Set<String> lst=_rows.enumerator(-1);
		for(Iterator<String> it=lst.iterator(); it!=null && it.hasNext();) {
			String key=it.next();
			_list.add(key);
		}
		
		// Dividers are removed; spacing between rows comes from section.space added to each row's
		// height instead.
		setDivider(null);
        String bg = _cfg.get("section.background");
        int height = _cfg.getInt("section.height");
        int sapce = _cfg.getInt("section.space");
        // Heights are configured in dp and converted to pixels here and in getListView, so both
        // compute the same row size.
        if (height>0) {
        	height = DensityUtil.dip2px(this.getContext(),height);
        	sapce = DensityUtil.dip2px(this.getContext(),sapce);
        	_iheight = height + sapce;
        	_lheight = 0;
        }
       	// A section.background value is always read as an asset image, with no transparent or
       	// resource form.
       	if (!bg.isEmpty()) {
    	    this.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
        }

		if (_adapter==null) {
			_adapter = new MyAdapter(_context);
			setAdapter(_adapter);
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	static class ViewHolder 
	{ 
	    public ImageView img; 
	    public TextView title;
	    public ImageView arrow;
	    public View line;
	    public RelativeLayout root;
	    public RelativeLayout layout;
	    public RelativeLayout lay_layout1;
	}
	
	public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.fragment_table_list_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			holder.line = convertView.findViewById(R.id.div_line);
			holder.root = (RelativeLayout) convertView.findViewById(R.id.lroot);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
			holder.lay_layout1 = (RelativeLayout) convertView.findViewById(R.id.lay_layout1);
			
	        // Sizing is applied only when the view is first inflated; the inner layer gets the
	        // section height while the row and outer layout get height plus space, leaving the
	        // extra space outside the inner layer.
	        int height = _cfg.getInt("section.height");
	        _cfg.getInt("section.width");
	        int sapce = _cfg.getInt("section.space");
	        if (height>0) {
	        	height = DensityUtil.dip2px(this.getContext(),height);
	        	sapce = DensityUtil.dip2px(this.getContext(),sapce);
	        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
	        	params.leftMargin = 0;
	        	params.topMargin = 0;
	        	params.width =_width;
	        	params.height =height;
	        	holder.lay_layout1.setLayoutParams(params);
	        	
	        	params = new RelativeLayout.LayoutParams(-1, -1);
	        	params.leftMargin = 0;
	        	params.topMargin = 0;
	        	params.width =_width;
	        	params.height =height+sapce;
	        	holder.layout.setLayoutParams(params);
	        	
	        	android.widget.AbsListView.LayoutParams params2 = new android.widget.AbsListView.LayoutParams(-1, -1);
	        	params2.width =_width;
	        	params2.height =height+sapce;
	        	holder.root.setLayoutParams(params2);
	        } 
	        
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		TreeNode	item = _rows.node(_list.get(position));
		String img = item.get("icon");
		String arrow = item.get("arrow");
		String bg = item.get("background");
        String textcolor = item.get("textcolor");
        String textfont = item.get("textfont");
        
		holder.title.setText(Lang.get(item, "title"));
	    // Icon and arrow are replaced only when the item names an image asset.
	    if (!img.isEmpty()) {
			Bitmap	bitimg=AssetsUtil.getImageFromAssetsFile(parent.getContext(),img);
			holder.img.setImageBitmap(bitimg);
	    }
	    if (!arrow.isEmpty()) {
			Bitmap	bitimg=AssetsUtil.getImageFromAssetsFile(parent.getContext(),arrow);
			holder.arrow.setImageBitmap(bitimg);
	    }
	    // Transparent in any case makes only the inner layer transparent; any other non-empty
	    // value hides the divider line, clears the row layout's background and puts the image on
	    // the inner layer, from a drawable resource when it starts with @ and its id is positive,
	    // otherwise from assets.
	    if (bg.equalsIgnoreCase("transparent")) {
	        holder.lay_layout1.setBackgroundResource(R.drawable.transparent);
	    } else if (!bg.isEmpty()) {
	    	holder.line.setVisibility(View.GONE);
	        holder.layout.setBackgroundResource(0);
	        if (bg.charAt(0)=='@') {
				int id = ResUtil.getDraw(bg);
				if (id>0) holder.lay_layout1.setBackgroundResource(id);
			} else {
				holder.lay_layout1.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
			}
	    }
	    
	    // textcolor is parsed by DensityUtil.getRgb; a font is applied only if FontUtil returns
	    // one for the name.
	    if(!textcolor.isEmpty())
	    {
		  int color = DensityUtil.getRgb(textcolor);
		  holder.title.setTextColor(color);
	    }
	    
	    if(!textfont.isEmpty())
	    {
	    	Typeface typeFace =FontUtil.getFont(parent.getContext(),textfont);
	    	if(typeFace!=null)
	    		holder.title.setTypeface(typeFace);
	    }
	    
	    holder.layout.setOnClickListener(new MyOnClickListener(position));
		
		return convertView;
	}
	
	class MyOnClickListener implements View.OnClickListener{
		int	_pos;
		
		MyOnClickListener(int pos) {
			_pos = pos;
		}
		
		public void onClick(View arg0) {
			TreeNode item = _rows.node(_list.get(_pos));
			// The widget is removed before the item's command runs, with false as execute's second
			// argument, unlike the true used by TableCellView.
			ConfigActivity.topActivity().removeWidget();
			CmdHelper.execute(item, false);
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
