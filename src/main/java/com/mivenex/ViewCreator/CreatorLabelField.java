/*
 * Builds a display row from a TreeNode config inside a MyRelativeLayout, with a caption TextView
 * on the left and a value TextView on the right. create lays both out within rect, styles them
 * from the "style.label" and "style.text" subnodes, optionally adds a one-pixel separator, and
 * fills the value from a binding when one exists. After that, updateField redraws the value from a
 * map through FormatterHelper, wrapped in prefix and suffix text. setField writes the shown value
 * back into a map under the node's "field" key, and getLabel returns that key. create must run
 * first, because the other methods read the _node and _text it sets.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorLabelField extends IViewCreator {

	/**
	 * Caption view; _text below is the value view that setField and updateField check, so both
	 * return false until create has run.
	 */
	TextView _label;
	TextView _text;
	int      _input;
	/**
	 * Config node kept by create; later calls read "field", "field_prefix", "field_subfix" and the
	 * binding from it.
	 */
	TreeNode _node;
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect,float rate) {
		node.getFloat("scale");
		node.getFloat("fscale");
		_node = node;
		
		// rate is the label's share of the row width. With rect (0,0,400,100) and rate 0.4, the
		// label gets left 30, top 5, width 155 (400*0.4*0.97) and height 90.
		RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		plabel.leftMargin = (int) (rect.left+rect.height()*0.3f);
  		plabel.topMargin  = (int) (rect.top+rect.height()*0.05f);
  		plabel.width      = (int) (rect.width()*rate*0.97);
  		plabel.height     = (int) (rect.height()*0.9f);

		
  		// The value column starts where the label's share ends and loses 0.1 of the row height on
  		// the right. For the same example, it gets left 160, width 230 (240-10), top 5 and height
  		// 90.
  		RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		ptext.leftMargin = (int) (rect.left+rect.width()*rate);
  		ptext.width      = (int) ((1.0f-rate)*rect.width()-rect.height()*0.1);
		ptext.topMargin  = (int) (rect.top+rect.height()*0.05f);
  		ptext.height     = (int) (rect.height()*0.9f);


		_label = new TextView(parent.getContext());
		_text  = new TextView(parent.getContext());

		//标签
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Font size is 35% of the row height after px2dip, so the text grows and shrinks with the
		// row.
		_label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(),rect.height())*0.35));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

		//文本
		_text.setText(Lang.get(node, "text"));
		_text.setHint(Lang.get(node,"hint"));
		_text.setTextSize((float)(DensityUtil.px2dip(parent.getContext(),rect.height())*0.35));
		_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		_text.setTextColor(parent.getContext().getResources().getColor(R.color.black));
   		
   		// This first styling pass runs before the second one below, so wherever the later pass
   		// sets a color or background, its value is the one that stays.
   		if (_node.has("style.label")) {
   			String value = _node.get("style.label.color");
   			if (!value.isEmpty())
   				_label.setTextColor(DensityUtil.getRgb(value));
		}
   		if (_node.has("style.text")) {
   			String value = _node.get("style.text.color");
   			if (!value.isEmpty())
   				_text.setTextColor(DensityUtil.getRgb(value));
   			
   			value = _node.get("style.text.background");
   			if (!value.isEmpty()) {
   				_text.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, value));
   			}
		}

   		// The second pass also applies fonts; if FontUtil.getFont returns null, the default
   		// typeface stays.
   		if (_node.has("style.label")) {
   			String value = _node.get("style.label.color");
   			if (!value.isEmpty())
   				_label.setTextColor(DensityUtil.getRgb(value));
   			
   			value = _node.get("style.label.font");
   			if (!value.isEmpty()) {
   				Typeface tf  = FontUtil.getFont(parent.getContext(), value);
   			    if(tf != null) 
   			    	_label.setTypeface(tf);
   			}
		}
   		if (_node.has("style.text")) {
   			String value = _node.get("style.text.color");
   			if (!value.isEmpty())
   				_text.setTextColor(DensityUtil.getRgb(value));
   			
   			value = _node.get("style.text.background");
   			// Background rules: "transparent" in any case uses the bundled transparent drawable. A
   			// value starting with '@' is resolved by ResUtil.getDraw and applied only if the id is
   			// positive. Any other nonempty value is an assets image path, and an empty value
   			// changes nothing.
   			if (value.equalsIgnoreCase("transparent")) {
   	   			_text.setBackgroundResource(R.drawable.transparent);
   	   		} else if (!value.isEmpty()) {
   	   			if (value.charAt(0) == '@') {
   	   				int ret = ResUtil.getDraw(value);
   	   				if (ret > 0)
   	   					_text.setBackgroundResource(ret);
   	   			} else {
   	   				_text.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, value));
   	   			}
   	   		}

   			
   			value = _node.get("style.text.font");
   			if (!value.isEmpty()) {
   				Typeface tf  = FontUtil.getFont(parent.getContext(), value);
   			    if(tf != null) 
   			    	_text.setTypeface(tf);
   			}
		}
	    
		// The separator appears only when "separator.enable" is exactly "1". It is a 1-pixel line
		// on the last row of rect, colored from "separator.color" or the default divider color.
		String vSeperator = node.get("separator.enable");
		if (vSeperator.compareTo("1") == 0) {
			View _line = new View(parent.getContext());
			String color = node.get("separator.color");
			if (!color.isEmpty()) 
				_line.setBackgroundColor(DensityUtil.getRgb(color));
			else
				_line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
				
			RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			pline.leftMargin = rect.left;
			pline.topMargin = rect.top + rect.height() -1;
			pline.width = rect.width();
			pline.height = 1;
			
			parent.addView(_line,pline);
		}
		
		// When the node has a binding, its value goes into a fresh map under the "field" key and
		// runs through updateField, so the formatted binding replaces the plain "text" set above.
		if(ViewHelper.hasBind(node)) {
			TreeNode field_node = new TreeNode();
    		field_node.set(_node.get("field"), ViewHelper.getBind((node)));
    		updateField(field_node);
		}
		
		parent.addView(_label,plabel);
		parent.addView(_text,ptext);				

		// The caller gets the full row height whether or not a separator was added.
		return rect.height();
	}

	@Override
	public boolean setField(TreeNode map) {
		if (_text != null) {
			if (map != null)
				map.set(_node.get("field"), _text.getText().toString());
			return true;
		}

		return false;
	}

	@Override
	public boolean updateField(TreeNode map) {
		if (_text != null) {
			// A binding takes precedence: its value overwrites the map entry before formatting,
			// whatever the map held under that key.
			if(ViewHelper.hasBind(_node)) {
				String txt = ViewHelper.getBind((_node));
				map.set(_node.get("field"), txt);
				String ot = Lang.get(_node, "field_prefix");
				ot += FormatterHelper.format(_node, map);
				ot += Lang.get(_node, "field_subfix");
				_text.setText(ot);
			}
			else
			{
				// Without a binding, the value is formatted from the map exactly as passed in.
				String ot = Lang.get(_node, "field_prefix");
				ot += FormatterHelper.format(_node, map);
				ot += Lang.get(_node, "field_subfix");
				_text.setText(ot);
			}
			return true;
		}
			
		return false;
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}

}
