/*
 * Places a ButtonSelectView from a layout node, with its height capped by
 * ConfigActivity.getBheight(), and on setField copies its chosen value back into a data map.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonSelectView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsButtonSelect extends IViewCreator
{
	ButtonSelectView	_view;
	TreeNode	_node;
	int		_input;
	String	_simg;
	
	@Override
	public boolean verify() {
		return false;
	}

	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) { 
		Rect	cli = new Rect();
		_node = node;

		_view = new ButtonSelectView(parent.getContext());
		if (_view==null) return -1;
		
		RelativeLayout.LayoutParams params;
	    float	w = _node.getFloat("width");
	    float	h = _node.getFloat("height");
	    if (w<0.001) w = node.getFloat("right")-node.getFloat("left");
	    if (h<0.001) h = node.getFloat("bottom")-_node.getFloat("top");
	    float	il = parent.getX(_node.getFloat("left"),w,h);
	    float	iw = parent.getW(w,w,h);
	    float	it = parent.getY(_node.getFloat("top"),iw,w,h);
	    float	ih = parent.getH(h,iw,w,h);
	    
	    // Height is capped at getBheight minus rect.top: a 150 pixel request with 800 and 700
	    // gives 100.
	    if(ih>(ConfigActivity.getBheight()-rect.top))
	    {
	    	ih=ConfigActivity.getBheight()-rect.top;
	    }
	    
	    params = new RelativeLayout.LayoutParams(-1,-1);
	    params.leftMargin = (int) (il);
	    params.topMargin = (int) (it);
	    params.width = (int) (iw);
	    params.height = (int) (ih);

	    cli.left = 0; cli.top = 0;
	    cli.right = params.width;
	    cli.bottom = params.height;
	    
	    _view.initView(_node, cli);
	    parent.addView(_view,params);
	    
	    // The capped height is what hasspace reports.
	    if (node.get("hasspace").equals("1")) {
	    	return (int) ih;			
	    } else {
	    	return 0;
	    }
	    
	}

	@Override
	public boolean setField(TreeNode map)
	{
		// The value is stored under the node's field name; alert_msg is set only for a non-empty
		// message, so an earlier one in the map stays.
		map.set(_node.get("field"), _view.getValue());
		if(_view.getMsg().length()>0)
			map.set("alert_msg", _view.getMsg());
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
