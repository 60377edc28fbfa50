/*
 * Builds a button from a layout node, places it in the parent by scaled margins and size, styles
 * its text and background, and routes taps to CmdHelper.viewAction with the creator index and
 * node. create always returns 0 once the button is added; setField and updateField change nothing
 * and report success.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsBtn extends IViewCreator
{
	Button _view;
	int _idx;
	TreeNode _node;
	
	@Override
	public boolean verify() {
		return false;
	}

	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) { 
		_idx = idx;
		_node = node;
		_view = new Button(parent.getContext());
		_gv = _view;
		if (_view==null) return -1;
		
		RelativeLayout.LayoutParams params;
		float	w = _node.getFloat("width");
	    float	h = _node.getFloat("height");
	    // A width or height under 0.001 is taken from the edges instead, e.g. left 10 and right
	    // 110 give w 100; the parent's getX, getW, getY and getH then map config units to pixels,
	    // the vertical ones also given the scaled width iw.
	    if (w<0.001) w = node.getFloat("right")-node.getFloat("left");
	    if (h<0.001) h = node.getFloat("bottom")-_node.getFloat("top");
	    float	il = parent.getX(_node.getFloat("left"),w,h);
	    float	iw = parent.getW(w,w,h);
	    float	it = parent.getY(_node.getFloat("top"),iw,w,h);
	    float	ih = parent.getH(h,iw,w,h);
	    params = new RelativeLayout.LayoutParams(-1,-1);
	    params.leftMargin = (int) (il);
	    params.topMargin = (int) (it);
	    params.width = (int) (iw);
	    params.height = (int) (ih);
	    
		// Hidden unless visibile.default is exactly 1; nothing in this class shows it again.
		if (!node.get("visibile.default").equals("1")) _view.setVisibility(View.GONE);
		
		_view.setText(Lang.get(node,"label_prefix")+Lang.get(node,"label"));
		// Text size is 0.35 of the button's pixel height converted to dp; style.text.scale above
		// 0.01 replaces that factor, but only when style.button is present.
		_view.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), ih)*0.35));
		_view.setPadding(5, 5, 5, 5);
		if (_node.has("style.button")) {
			float scale = _node.getFloat("style.text.scale");
			if (scale>0.01) _view.setTextSize(DensityUtil.px2dip(parent.getContext(), ih)*scale);

			String color = _node.get("style.button.color");
			if (!color.isEmpty()) _view.setTextColor(DensityUtil.getRgb(color));
		}
		
		// The background is chosen independently of style.button: transparent, an asset image, a
		// style.layer state drawable, or the default blue selector, in that order of precedence.
		String image = _node.get("style.button.background");
        if (image.equalsIgnoreCase("transparent")) {
		    _view.setBackgroundResource(R.drawable.transparent);
        } else if (!image.isEmpty()) {
        	_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
        } else {
        	if (_node.has("style.layer")) {
        		_view.setBackgroundDrawable(DensityUtil.getLayerStatus(_node.node("style.layer")));
        	} else {
        		_view.setBackgroundResource(R.drawable.btn_blue_rect_selector);
            }
        }
        
		_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				CmdHelper.viewAction(_idx, _node, null);
			}
		});
        
	    parent.addView(_view,params);
	    
	    return 0;
	}

	@Override
	public boolean setField(TreeNode map)
	{
		return true;
	}

	@Override
	public boolean updateField(TreeNode map)
	{
		return true;
	}

	@Override
	public String getLabel()
	{
		return null;
	}
}
