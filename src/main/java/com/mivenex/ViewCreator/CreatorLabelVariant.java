/*
 * Shows a formatted value as right-aligned text, placed after a square icon when "icon" is set.
 * create picks the text layout based on the icon, adds the views, styles the text and then calls
 * updateField with the config node itself as the data map. updateField formats the node through
 * FormatterHelper and, when "string" is set, wraps the result in language entries built from the
 * string and field names. setField copies the shown text back under "field". A positive "miss"
 * makes create report zero height instead of rect.height().
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorLabelVariant extends IViewCreator {

	TextView _label;
	/**
	 * Created only when "icon" is nonempty.
	 */
	ImageView _image;
	int      _input;
	TreeNode _node;
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect,float rate) {
		node.getFloat("scale");
		// Font scale factor; anything below 0.01, such as an unset value, falls back to 0.7.
		float fscale = node.getFloat("fscale");
		String icon = node.get("icon");
		_node = node;
		
		RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		plabel.leftMargin = rect.left+10;
  		plabel.topMargin  = rect.top-10;
  		plabel.width      = (int) (rect.width()*rate*0.97-10);
  		plabel.height     = rect.height();

		
  		RelativeLayout.LayoutParams pimage = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
  		pimage.leftMargin = (int) (rect.left+rect.width()*rate);
  		pimage.topMargin = rect.top-10;
  		pimage.width  = (int) (rect.width()*(1.0f-rate));
  		pimage.height  = rect.height();
  		
  		if (fscale < 0.01)
  			fscale = 0.7f;

  		RelativeLayout.LayoutParams plabel2;
  		// Without an icon, the text spans the row less 10 px, shifted 10 px right and 10 px up.
  		if (icon.isEmpty()) {
  			plabel2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
  	  		plabel2.leftMargin = rect.left+10;
  	  		plabel2.topMargin  = rect.top-10;
  			plabel2.width      = rect.width()-10;
  	  		plabel2.height     = rect.height();
  		} else {
			_image = new ImageView(parent.getContext());
			
			RelativeLayout.LayoutParams pimage1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			// The icon is a square 0.8 of the row height, inset 0.1 height from the left. The text
			// then starts one row height plus 10 px in. With rect (0,0,400,100): the icon is at
			// left 10, top -10, size 80, and the text has left 110 and width 290.
			pimage1.leftMargin = (int) (rect.left+rect.height()*0.1);
	  		pimage1.topMargin  = (int) (rect.top-rect.height()*0.1);
	  		pimage1.width      = pimage1.height = (int) (rect.height()*0.8);
			_image.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), icon));
			 
			plabel2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
  	  		plabel2.leftMargin = rect.left+rect.height()+10;
  	  		plabel2.topMargin  = rect.top-10;
  			plabel2.width      = rect.width()-rect.height()-10;
  	  		plabel2.height     = rect.height();
				  		
			parent.addView(_image,pimage1);
		}   
  		
		//label
		_label = new TextView(parent.getContext());
		_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		_label.setText(Lang.get(node, "label"));		
		// Size is the row height in dp times fscale, so 0.7 of it by default.
		_label.setTextSize(DensityUtil.px2dip(parent.getContext(),rect.height())*fscale);
		_label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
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
   			
		parent.addView(_label,plabel2);				
		
		// The node serves as both config and data source, so the initial text is formatted from
		// the node's own entries.
		updateField(node);
		
		// A positive "miss" keeps the views but tells the caller the row takes no height.
		if (_node.getInt("miss") > 0)
			return 0;
		
		return rect.height();
	}

	@Override
	public boolean setField(TreeNode map) {
		if (_label != null && !_node.get("field").isEmpty() && map != null) {
			map.set(_node.get("field"), _label.getText().toString());
			return true;
		}

		return false;
	}

	@Override
	public boolean updateField(TreeNode map) {
		if (_label != null) {
			String field  = _node.get("field");
			String string = _node.get("string");
			_node.get("dict");
			
			String ot = FormatterHelper.format(_node, map);
			if (!string.isEmpty()) {
				// Keys are built as string.field_prefix and string.field_suffix. For example,
				// string "unit" and field "temp" look up "unit.temp_prefix" and
				// "unit.temp_suffix".
				ot = Lang.get(string + "." + field + "_prefix") + ot ;
				ot = ot + Lang.get(string + "." + field + "_suffix");
			}
			
			_label.setText(ot);				
			return true;
		}
			
		return false;
	}

	@Override
	public String getLabel() {
		// Returns the data key, not the displayed text.
		return _node.get("field");
	}

}
