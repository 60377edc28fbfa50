/*
 * Builds a tappable list row. It is a clickable RelativeLayout sized to rect that holds a caption
 * on the left, an optional icon, a right-aligned value text, an optional arrow image and a
 * one-pixel bottom separator. Style entries come from the item node or, when "stylelink" names
 * another path, from that node in the application config; icon, caption and field always come from
 * the item node. A tap first calls removeWidget on the top activity, then CmdHelper.viewAction
 * with the row index and node. updateField refreshes the value text from a map with prefix and
 * suffix, and setField copies it back under "field".
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorListItem extends IViewCreator {

	TextView     _label;
	TextView     _text;
	TreeNode     _node;
	/**
	 * Row container; its children use margins relative to it, starting at 0, while the container
	 * itself is placed at rect in the parent.
	 */
	RelativeLayout _layout;
	int    _vid;
	View   _line;
	public ImageView  _icon;
	public ImageView  _arrow;
	/**
	 * Style source: either _node or the node named by "stylelink".
	 */
	TreeNode tree;
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect,float rate) {
		String val = " ";
		int   offset =0;
		
		_vid = idx;
		_node = node;
		_label = new TextView(parent.getContext());
		_layout = new RelativeLayout(parent.getContext());
		_line = new View(parent.getContext());
		
  		if (_label == null)
  			return -1;
		
		_layout.setClickable(true);
		_layout.setOnClickListener(onClick);
		
  		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
  		// A trailing space is always appended to the caption.
  		_label.setText(Lang.get(node, "label")+val);
  		_label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(),rect.height())*0.32));
  		_label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
 		
  		//判断细节是否继承父Item
  		 
  		if(_node.get("stylelink").isEmpty())
  			tree = _node;
  		else
  			tree = MyApplication.gsAppCfg().node(_node.get("stylelink"));
  		
  		//check if need to offset
  		float fOffset = tree.getFloat("offset");
   		// "offset" is a fraction of the row width. For example, 0.05 on a 400 px row gives 20 px,
   		// which moves the label and icon right and the arrow left.
   		if (fOffset>0) {
   			offset = (int)(rect.width()*fOffset);
   		}

  		RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
  		play.leftMargin = rect.left;
  		play.topMargin = rect.top;
  		play.width = rect.width();
  		play.height = rect.height();

  		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		// The label starts 1.1 row heights in, leaving room for the icon; on a 100 px high row
		// with no offset, that is left 110.
		params.leftMargin = (int) (rect.height() * 1.1)+offset;
  		params.topMargin  = 0;
  		params.width      = rect.width()- offset;
  		params.height     = rect.height();
  		
  		//背景风格		
  		String bminus = tree.get("style.button.background");
   		// Background options are "transparent", an '@' resource, an assets path, a "style.layer"
   		// pair of press and status drawables, or the default selector when none is set.
   		if (bminus.equalsIgnoreCase("transparent")) {
   			_layout.setBackgroundResource(R.drawable.transparent);
   		} else if (!bminus.isEmpty()) {
   			if (bminus.charAt(0) == '@') {
   				int ret = ResUtil.getDraw(bminus);
   				if (ret > 0)
   					_layout.setBackgroundResource(ret);
   			} else {
   				_layout.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bminus));
   			}
   		} else
   			if (tree.has("style.layer")) {
   				 _layout.setOnTouchListener(new View.OnTouchListener() {
   	   	            public boolean onTouch(View view, MotionEvent event) {
   	   	            	// Down, hover-enter and button-press actions show the pressed layer, and
   	   	            	// any other action restores the status layer. Returning false leaves the
   	   	            	// event unconsumed, so the click listener still fires.
   	   	            	if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction() ==  MotionEvent.ACTION_HOVER_ENTER || event.getAction() ==  MotionEvent.ACTION_BUTTON_PRESS)
   	   	            		_layout.setBackgroundDrawable(DensityUtil.getLayerPress(tree.node("style.layer")));
   	   	            	else
   	   	            		_layout.setBackgroundDrawable(DensityUtil.getLayerStatus(tree.node("style.layer")));
   	   	            	
   	   	                return false;}
   	   	        });
   				 _layout.setBackgroundDrawable(DensityUtil.getLayerStatus(tree.node("style.layer")));
   			}
   			else
   				_layout.setBackgroundResource(R.drawable.relative_layout_selector);

   		// 描线颜色
   		String vseprator = tree.get("separator.color");
   		// The separator is always added here, unlike CreatorLabelField; its color is parsed with
   		// getArgb.
   		if (!vseprator.isEmpty()) 
			_line.setBackgroundColor(DensityUtil.getArgb(vseprator));
		else
			_line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
   		
  		RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
  		pline.leftMargin = 0;
  		// Places the line on the last pixel row of the container.
  		pline.topMargin = rect.height() -1;
  		pline.width = rect.width();
  		pline.height = 1;
   		
   		//label
   		if (tree.has("style.label")) {
   			String value = tree.get("style.label.color");
   			if (!value.isEmpty())
   				_label.setTextColor(DensityUtil.getRgb(value));				
		}

   		//Icon
   		RelativeLayout.LayoutParams picon=null;
   		// The caption comes from "text", then "desc". It becomes " " only when both are empty and
   		// no field is set, which leaves the binding fallback below only for rows with a field.
   		String icon = _node.get("icon");
   		String caption = _node.get("text");
   		if (caption.isEmpty())
   			caption = _node.get("desc");
   		if (caption.isEmpty() && _node.get("field").isEmpty())
   			caption = " ";

   		if (!icon.isEmpty()) {
			_icon = new ImageView(parent.getContext());
			
			picon = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			// With a 100 px row and no offset, the icon is at left 20, top 10, size 80.
			picon.leftMargin = (int) (rect.height() * 0.2)+offset;
			picon.topMargin = (int) (rect.height() * 0.1f);
			picon.width = (int) (rect.height() * 0.8f);
			picon.height = (int) (rect.height() * 0.8f);

   		_icon.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), icon));
		}

   		// Arrow Image
   		RelativeLayout.LayoutParams parro=null;
	    // Without a stylelink the item's "arrow" is used; with one, the linked node's
	    // "style.picker.arrow" is used.
	    String arrowico = _node.get("stylelink").isEmpty() ? tree.get("arrow") : tree.get("style.picker.arrow");
   		if (!arrowico.isEmpty()) {
			_arrow = new ImageView(parent.getContext());
			
			parro = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			// The arrow is a square half the row height, 0.7 height from the right edge less the
			// offset. For 400x100, that is left 330, top 25, size 50.
			parro.leftMargin = (int) (rect.width()-rect.height() * 0.7)-offset;
			parro.topMargin = (int) (rect.height() * 0.25f);
			parro.width = (int) (rect.height() * 0.5f);
			parro.height = (int) (rect.height() * 0.5f);

			_arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), arrowico));
		}   
   		
		// Text Property
  		if (caption.isEmpty() && ViewHelper.hasBind(node)) 
  			caption = ViewHelper.getBind(node);
  		
  		_text = new TextView(parent.getContext());
  		RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
  		// The value text covers 40% of the width, starting at 0.6 width minus 0.8 height. For
  		// 400x100, it runs from 160 to 320, just before the arrow.
  		ptext.leftMargin = (int) (rect.width()*0.6-rect.height()*0.8);
  		ptext.topMargin  = 0;
  		ptext.width      = (int) (rect.width()*0.4f);
  		ptext.height     = rect.height();

    	_text.setTextColor(parent.getContext().getResources().getColor(R.color.black_33));
  		_text.setTextSize((float)(DensityUtil.px2dip(parent.getContext(),rect.height())*0.32));		
  		_text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
  		// The caption is treated as a language key and resolved through Lang.get.
  		_text.setText(Lang.get(caption));
  		
		// Children are added in this order, so later ones (icon, value text, arrow) draw over the
		// label and line.
		parent.addView(_layout,play);				

  		_layout.addView(_label,params);		
		
  		_layout.addView(_line,pline);		
		
		if (_icon != null)
  			_layout.addView(_icon,picon);		
		
		if (_text != null)
  			_layout.addView(_text,ptext);

		if (_arrow != null)
  			_layout.addView(_arrow,parro);

		return rect.height();
	}

	@Override
	public boolean setField(TreeNode map) {
		String fld = _node.get("field");
		if ( map != null && !fld.isEmpty() && _text != null) 
			map.set(_node.get("field"), _text.getText().toString());
		return true;
	}

	@Override
	public boolean updateField(TreeNode map) {
		String fld = _node.get("field");
		if ( map != null && !fld.isEmpty() && _text != null) {
			// A binding overwrites the map entry before formatting, so the bound value wins over
			// the map's own.
			if(ViewHelper.hasBind(_node)) {
				String bindValue = ViewHelper.getBind(_node);
				map.set(_node.get("field"), bindValue);
			}
	   		String txt = Lang.get(_node, "field_prefix");
   			txt += FormatterHelper.format(_node, map);
   			txt += Lang.get(_node, "field_subfix");
			_text.setText(txt);
		}
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}
    
    private OnClickListener onClick= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The top activity's widget is removed before the command runs.
			ConfigActivity.topActivity().removeWidget();
			CmdHelper.viewAction(_vid, _node, null);					
		}
	};
	
}
