/*
 * Creates an absolutely positioned ImageButton that shows a normal image and swaps in a selected
 * image while touched. Tapping runs the node's action, and updateField shows or hides the button
 * from a data field. A normal image name starting with '@' loads a drawable resource instead, and
 * that case gets no touch swapping.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgBtn extends IViewCreator {
	TreeNode _node;
	ImageButton _view;
	
	int _idx;
	
	String _imgNor;
	String _imgSel;
	
	public CreatorAbsImgBtn() {
	}
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		_idx = idx;
		_node = node;
		_view = new ImageButton(parent.getContext());
		// The button is also stored in the inherited _gv field.
		_gv = _view;
		if (_view == null) {
			return -1;
		}
		
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		if (w < 0.001) { w = node.getFloat("right") - node.getFloat("left"); }
		if (h < 0.001) { h = node.getFloat("bottom") - _node.getFloat("top"); }

		float il = parent.getX(_node.getFloat("left"), w, h);
		float iw = parent.getW(w, w, h);
		float it = parent.getY(_node.getFloat("top"), iw, w, h);
		float ih = parent.getH(h, iw, w, h);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height = (int)ih;
		
		_imgNor = _node.get("status.normal");
		_imgSel = _node.get("status.selected");
		
		// An alpha of 0.0001 or less leaves the button's default opacity unchanged.
		float alpha = _node.getFloat("status.alpha");

		if (!node.get("visibile.default").equals("1") && !node.get("visibile.default").equalsIgnoreCase("true")) {
			_view.setVisibility(View.GONE);            
		}
		// A '@' name is first tried as an asset and then replaced by the resource from ResUtil.
		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
		if (!_imgNor.isEmpty() && _imgNor.charAt(0) == '@') {
			_view.setBackgroundResource(ResUtil.getDraw(_imgNor));
		} else {
			_view.setOnTouchListener(new View.OnTouchListener() {
  		  		@Override
  		  		public boolean onTouch(View v, MotionEvent event) {
		  			// Compares with MotionEvent action codes: 0 is ACTION_DOWN, 2 ACTION_MOVE, 9
		  			// ACTION_HOVER_ENTER and 11 ACTION_BUTTON_PRESS. Any other action, such as
		  			// ACTION_UP, restores the normal image. Returning false leaves the event
		  			// unconsumed so the click listener still fires.
		  			if(event.getAction() == 0 || event.getAction() == 11 || event.getAction() == 9 || event.getAction() == 2){
		  		    	if (!_imgSel.isEmpty()) {
		  		  	    	_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel));
		  		    	}
	  				} else {
	  					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
	  				}
					return false;
		  	    }
		  	});
		}
    	_view.setOnClickListener(new View.OnClickListener() {
      
      		@Override
      		public void onClick(View v) {    
      			// A click without an "action" entry does nothing.
      			if (_node.has("action")) {
	      			CmdHelper.viewAction(_idx, _node, null);
      			}
            }
        });
		
		if (alpha > 0.0001) _view.setAlpha(alpha);
		
		parent.addView(_view, params);
		return 0;
	}

	@Override
	public boolean setField(TreeNode fields) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode item) {
		TreeNode node = _node.node("visibile");
		String fld = _node.get("field");
		// Uses the same rule as CreatorAbsImg: an empty value selects "empty" or "default", and a
		// missing entry falls back to "default". Without a field, visibility is left as it is.
		if (!fld.isEmpty()) {
			String val = item.get(fld);
			if (val.isEmpty()) { if (!node.get("empty").isEmpty()) {val = "empty";} else {val = "default";} }
			String act = node.get(val); if (act.isEmpty()) {act = node.get("default");}
			if (act.equals("1") || act.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE) {
					_view.setVisibility(View.VISIBLE);
				}
			} else {
				if (_view.getVisibility() != View.GONE) {
					_view.setVisibility(View.GONE);
				}
			}
		}
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public String getLabel() {
		return null;
	}
}
