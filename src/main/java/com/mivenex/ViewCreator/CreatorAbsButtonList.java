/*
 * Places a ButtonListView at the node's scaled rectangle and later shows, hides and reskins it
 * from data. create hands the view a rectangle of its own size at origin and returns its pixel
 * height only when hasspace is 1. updateField picks visibility from the visibile map by the value
 * of field, then, if visible, picks a background asset from the image map by a key joined from the
 * field values.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsButtonList extends IViewCreator
{
	ButtonListView	_view;
	TreeNode	_node;
	int		_input;
	/**
	 * Last background asset applied, so updateField reloads the drawable only when the chosen name
	 * changes.
	 */
	String	_simg;
	
	@Override
	public boolean verify() {
		return false;
	}

	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) { 
		Rect	cli = new Rect();
		_node = node;

		_view = new ButtonListView(parent.getContext());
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
	    
	    if (node.get("hasspace").equals("1")) {
	    	return (int) ih;			
	    } else {
	    	return 0;
	    }
	}

	@Override
	public boolean setField(TreeNode map)
	{
		return true;
	}

	@Override
	public boolean updateField(TreeNode map)
	{
		TreeNode node = _node.node("visibile");
		String	fld = _node.get("field");
		
		boolean set = false, vis;
		
		if (!fld.isEmpty()) {
			String 	sval = map.get(fld);
			// An empty field value looks up default, and a missing entry falls back to the default
			// entry; only 1, or true in any case, makes the view visible.
			if (sval.isEmpty()) sval="default";
			String act = node.get(sval);
			if (act.isEmpty()) act = node.get("default");
			vis = false;
			if (act.equals("1") || act.equalsIgnoreCase("true")) {
				vis = true;
			}
			if (vis) {
				if (_view.getVisibility()!=View.VISIBLE) _view.setVisibility(View.VISIBLE);
				set = true;
			} else {
				if (_view.getVisibility()!=View.GONE) _view.setVisibility(View.GONE);
			}
		}
			
		// Without a field, or when hidden, the background is left untouched.
		if (!set) return true;
		
		node = _node.node("image");
		
		// concatenate field, field1, field2, ... values until an empty one is reached
		String	sval = "";
		fld = _node.get("field");
		int i = 0;
		for (;;) {
			// Each value is appended before the empty check, and later names come from field1,
			// field2 and so on; map values a and 2 followed by an empty one give the key a2.
			String s = map.get(fld);
			sval = sval + s;
			i++;
			fld = _node.get("field" + i);
			
			if (s.isEmpty()) break;	
		}
		
		if (sval.isEmpty()) sval = "default";
			
		String act = node.get(sval);
		if (act.isEmpty()) act = node.get("default");			
		// No matching or default image clears the background and the cached name.
		if (!act.isEmpty()) {
			if (!act.equals(_simg)) {
				_simg = act;
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), act));
			}
		} else {
			_view.setBackgroundResource(0);
			_simg = null;
		}
		
		return true;
	}

	@Override
	public String getLabel()
	{
		return null;
	}
}
