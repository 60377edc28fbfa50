/*
 * Places a ButtonListView sized from the node's left, top, width and height, scaled through the
 * container's getX and getY. It lets the list's initView report the height actually used. create
 * returns that height only when "hasspace" is "1". updateField shows or hides the list from a data
 * field looked up in the "visibile" map. While the list is visible, it picks a background asset
 * from the "image" map keyed by concatenated data fields, and _simg remembers the current one.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorButtonList extends IViewCreator {
	ButtonListView _view;
	int _input;
	String _simg;
	TreeNode _node;
	
	public CreatorButtonList() {
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx, MyRelativeLayout cv, TreeNode view, Rect rect, float yGap) {
		int height = 0;
		Rect cli = new Rect();
		
		_node = view;
		_view = new ButtonListView(cv.getContext());
		if (_view == null) {
			return -1;
		} else {
	        float dw = _node.getFloat("width");
	        float dh = _node.getFloat("height");		
	        float il = cv.getX(_node.getFloat("left"), dw, dh);
	        float iw = cv.getX(dw, dw, dh);
	        // The top is shifted by rect.top, so node coordinates are relative to the given rect.
	        float it = cv.getY(_node.getFloat("top"), iw, dw, dh) + rect.top;      
	        float ih = cv.getY(dh, iw, dw, dh);
	        // Limits the height to the space between rect.top and ConfigActivity.getBheight(). For
	        // example, 1000 and 700 cap a height of 500 at 300.
	        if (ih > ConfigActivity.getBheight() - rect.top) {
	        	ih = ConfigActivity.getBheight() - rect.top;
	        }
	        LayoutParams lparm = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        // Centres the list horizontally within the rect width, then shifts it by the scaled
	        // left value.
	        lparm.leftMargin = (int)((rect.width() - iw)/2 + il);
	        lparm.width = (int)iw;
	        lparm.height = (int)ih;
	        lparm.topMargin = (int)it;        
	        cli.left = 0;
	        cli.top = 0;
	        cli.right = lparm.width;
	        cli.bottom = lparm.height;
	        // initView receives a rect at the origin with the computed size. It returns the height
	        // that becomes the final layout height.
	        height = _view.initView(_node, cli);

	        lparm.width = rect.right;
	        if (cli.bottom > ConfigActivity.getBheight() - rect.top) {
	        	cli.bottom = ConfigActivity.getBheight() - rect.top;
	        }
	        lparm.topMargin = (int)it;
	        lparm.height = height;
	        // The list is never placed above the top of its rect.
	        if (lparm.topMargin < rect.top) {
	        	lparm.topMargin = rect.top;
	        }
	        // Only with "hasspace" equal to "1" is the list pinned to rect.top and its height
	        // reported. Otherwise 0 is returned.
	        if (_node.get("hasspace").equals("1")) {
	        	lparm.topMargin = rect.top;
	        	cv.addView(_view, lparm);
	        	return lparm.height;
	        } else {
	        	cv.addView(_view, lparm);
	        	return 0;
	        }
		}		
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode data) {
		boolean ans = false;
		TreeNode visVal = _node.node("visibile");
		String fld = _node.get("field");
		
		
        if (!fld.isEmpty()) {
        	String val = data.get(fld);
        	// An empty data value is looked up as "default", and a missing mapping falls back to
        	// the "default" entry as well.
        	if (val.isEmpty()) {
        		val = "default";
        	}
        	String ret = visVal.get(val);
        	if (ret.isEmpty()) {
        		ret = visVal.get("default");
        	}
        	// Only "1" or a case-insensitive "true" shows the list. Anything else, including an
        	// empty result, sets it GONE. Visibility is changed only when it differs.
        	if (ret.equals("1") || ret.equalsIgnoreCase("true")) {
        		if (_view.getVisibility() != View.VISIBLE) {
        			_view.setVisibility(View.VISIBLE);
        		}
        		ans = true;
        	} else {
        		if (_view.getVisibility() != View.GONE) {
        			_view.setVisibility(View.GONE);
        		}
        	}
        }		
		
		// The background is updated only when a "field" is configured and the list ended up
		// visible.
		if (ans) {
			visVal = _node.node("image");
			String val = "";
			int idx = 0;
			fld = _node.get("field");
			String tmp;
			
			// Concatenates the data values of "field", "field1", "field2" and so on, stopping at
			// the first empty value. For example, values "on" and "2" followed by an empty one
			// give the key "on2".
			do {
				tmp = data.get(fld);
				val = val + tmp;
				idx ++;
				fld = _node.get("field" + idx);
			} while (!tmp.isEmpty());
        	if (val.isEmpty()) {
        		val = "default";
        	}
        	String ret = visVal.get(val);
        	if (ret.isEmpty()) {
        		ret = visVal.get("default");
        	}
        	if (!ret.isEmpty()) {
            	// Reloads the asset only when the chosen name differs from _simg. An empty result
            	// clears both the background and the cached name.
            	if (!ret.equals(_simg)) {    	        	
                	_simg = ret;
                    _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), ret));    
            	}    	        	
        	} else {
        		_view.setBackgroundResource(0);
        		_simg = null;
        	}
		}
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

}
