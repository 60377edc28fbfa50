/*
 * Builds a single clickable text row. create places one TextView across rect and styles it from
 * "style.label", including an optional colored character range, a font and a background. A tap
 * hands the row index and config node to CmdHelper.viewAction. The row holds no field value, so
 * setField and updateField do nothing and return true, and getLabel returns null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorLabelLink extends IViewCreator {

	TextView _label;
	TreeNode _node;
	int      _idx;
	/**
	 * Index passed to create, kept for the click handler.
	 */
	int      _vid;
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect,float rate) {
		node.getFloat("scale");
		_node = node;
		
  		_label = new TextView(parent.getContext());
  		_vid = idx;
  		
  		if (_label == null)
  			return -1;
  		
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Font size is 35% of the row height in dp.
		_label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(),rect.height())*0.35));
		_label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
 		 			
		// The label is inset by 0.3 of the row height on each side. With rect (0,0,400,100), that
		// gives left 30, width 340 (400-60), top 0 and height 100.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
   		params.leftMargin = (int) (rect.left+rect.height()*0.3);
  		params.topMargin  = rect.top;
  		params.width      = (int) (rect.width()-rect.height()*0.6);
  		params.height     = rect.height();
  		
   		// Every style step below, including the range coloring, runs only when the node has a
   		// "style.label" subnode.
   		if (_node.has("style.label")) {
   			
   			String value = _node.get("style.label.color");
   			if (!value.isEmpty())
   				_label.setTextColor(DensityUtil.getRgb(value));
   			
   			//文字段颜色处理
   			value = _node.get("style.range.begin");
   			// A colored span covers [begin, end) of the label, but only when begin is configured
   			// and the label is not empty. Both ends are clamped to the text length, and the span is
   			// set only when begin is below end. This runs after the label color, so the span color
   			// wins inside the range.
   			if(!value.isEmpty() && _label.getText().length()>0)
   			{
   				SpannableStringBuilder style=new SpannableStringBuilder(_label.getText());
   				
   				// Example: with label "Hello" (length 5), begin 2 and end 9, e clamps to 5 and
   				// characters 2 to 4 are colored. If begin reaches end after clamping, the text is
   				// still replaced by the builder, but without a span.
   				int s = _node.getInt("style.range.begin");
   				int e = _node.getInt("style.range.end");
   				
   				value = _node.get("style.range.color");

   				
   				e=Math.min(e, _label.getText().length());
   				s=Math.min(s, _label.getText().length());
   				
   				if (s < e)
   					style.setSpan(new ForegroundColorSpan(DensityUtil.getRgb(value)),s,e,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
   			    _label.setText(style);   						
   			}
   			
   			// If the font lookup returns null, the default typeface is kept.
   			value = _node.get("style.label.font");
   			if (!value.isEmpty()) {
   				Typeface tf  = FontUtil.getFont(parent.getContext(), value);
   			    if(tf != null) 
   			    	_label.setTypeface(tf);
   			}
   			
   			
   			// Uses the same background rules as the other creators: "transparent", '@' resource
   			// names with a positive id, or an assets path.
   			value = _node.get("style.label.background");
   			if (value.equalsIgnoreCase("transparent")) {
   	   			_label.setBackgroundResource(R.drawable.transparent);
   	   		} else if (!value.isEmpty()) {
   	   			if (value.charAt(0) == '@') {
   	   				int ret = ResUtil.getDraw(value);
   	   				if (ret > 0)
   	   					_label.setBackgroundResource(ret);
   	   			} else {
   	   				_label.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, value));
   	   			}
   	   		}

   		}
   		
   		// The click sends the stored index and node with a null third argument, so the command
   		// comes entirely from the node.
   		_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CmdHelper.viewAction(_vid, _node, null);
			}
		});
   		
		parent.addView(_label,params);				
		
		return rect.height();
	}
	
	@Override
	public boolean setField(TreeNode map) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode map) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

}
