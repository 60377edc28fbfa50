/*
 * Creates a TextView that shows "V" followed by Distribute.getAppVersion(), placed through the
 * parent's coordinate mapping and styled from the node's "style.label" entries. It takes no field
 * updates and claims no vertical space.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsVersion extends IViewCreator
{
	TextView  	 _view;
	TreeNode 	 _node;
	int          _idx;
	
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate)
	{
		_idx = idx;
		_node = node;
		_view = new TextView(parent.getContext());

		if(_view == null)
			return -1;
		
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");

		// A width or height under 0.001 counts as unset and is taken from the edge coordinates
		// instead.
		if(w < 0.001)
			w = node.getFloat("right") - node.getFloat("left");
		
		if(h < 0.001)
			h = node.getFloat("bottom") - _node.getFloat("top");
			
		float il = parent.getX(_node.getFloat("left"),  w, h);
		float iw = parent.getW(w, w, h);
		float it = parent.getY(_node.getFloat("top"), iw, w, h);
		float ih = parent.getH(h, iw, w, h);	
		
		//create label
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin   = (int) il;
		params.topMargin    = (int) it;
		params.width        = (int) iw;
		params.height       = (int) ih;

		String font   = "";
		String image ="";

		//init visibility, hidden unless default is 1
		String show = node.get("visibile.default");
		// Only the exact string "1" shows the view; "true" or an empty value hides it.
		if(!show.equals("1"))
			_view.setVisibility(View.GONE);

		//set value
		_view.setText("V" + Distribute.getAppVersion());
		//set a font size
		_view.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.40));
		_view.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		
		//label style
		if(_node.has("style.label"))
		{
			//font size : scale to font height
			float scale =  _node.getFloat("style.label.scale");
			// A scale above 0.01 replaces the base size with that fraction of the view height ih,
			// e.g. 40 dip * 0.5 gives 20.
			if(scale > 0.01)
				_view.setTextSize(DensityUtil.px2dip(parent.getContext(), ih) * scale);

			font = _node.get("style.label.color");
			if(!font.isEmpty())
				_view.setTextColor(DensityUtil.getRgb(font));
			
			image = _node.get("style.label.background");
			// "transparent", in any case, selects a drawable resource; any other non-empty value
			// is loaded as an asset file.
			if(image.equalsIgnoreCase("transparent"))
				_view.setBackgroundResource(R.drawable.transparent);
			else if(!image.isEmpty())
			{
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,_node.get("style.label.background")));
			}	
		}
		else
		{
			// Without "style.label" a fixed colour is used, and the background stays unset.
			_view.setTextColor(DensityUtil.getRgb("ffa500"));
		}
		
		//add view
		parent.addView(_view, params);
		// Always 0, so the caller reserves no extra height for this view.
		return 0;	
	}	
	
	public boolean  setField(TreeNode map)
	{
		return true;
	}
	
	/**
	 * Field updates are ignored; the text is set once in create.
	 */
	public boolean  updateField(TreeNode map)
	{
		return true;
	}

	public boolean  verify()
	{
		return false;
	}
	
	public String getLabel()
	{
		return null;
	}
}
