/*
 * Creates an image button whose background comes from asset images chosen by a status, with an
 * optional centred text label laid over it. create shows the "status.default" images and takes
 * that status as the click action. updateField then picks visibility and status from the value of
 * the node's field in the map, replacing the images and the action that the next click will send.
 * Pressing shows the selected image, and a click sends the current status node through CmdHelper
 * without a delegate.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsSwBtn extends IViewCreator {
    ImageButton _view;
    TextView _label;
    TreeNode _node;
    /**
     * Status node that a click sends. updateField replaces it.
     */
    TreeNode _act;
    String _imgNor;
    String _imgSel;
    
    int _idx;

    @Override
    public boolean verify()
    {
    	return false;
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
    	_idx = idx;
    	_node = node;
    	_view = new ImageButton(parent.getContext());
    	    	
    	if(_view == null)
    		return -1;
        
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		if(w < 0.001) w = node.getFloat("right") - node.getFloat("left");
		if(h < 0.001) h = node.getFloat("bottom") - _node.getFloat("top");
		
		float il = parent.getX(_node.getFloat("left"), w, h);
        float iw = parent.getW(w, w, h);
        float it = parent.getY(_node.getFloat("top"), iw, w, h);
        float ih = parent.getH(h, iw, w, h);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        params.leftMargin = (int)(il);
        params.topMargin = (int)(it);
        params.width = (int)(iw);
        params.height = (int)(ih);

        _imgNor = _node.get("status.default.normal");
        _imgSel = _node.get("status.default.selected");
        _act = _node.node("status.default");

    	_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));

    	_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN shows the selected image if one is set. Any other action, such as
				// move, up or cancel, returns to the normal image. Returning false lets the click
				// listener still fire.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(!_imgSel.isEmpty())
			        	_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
			        			_view.getContext(), _imgSel));
				}
				else {
		        	_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
		        			_view.getContext(), _imgNor));
				}
				
				return false;
			}
    	});
        
    	_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_act != null)
					CmdHelper.viewAction(_idx, _act, null);
			}
    	});

		String show = node.get("visibile.default");
		// The button stays visible only when "visibile.default" is "1" or "true" in any letter
		// case.
		if(!show.equals("1") && !show.equalsIgnoreCase("true")) {
			_view.setVisibility(View.GONE);
		}

        parent.addView(_view, params);
        if(!_node.get("label").isEmpty()) {
        	_label = new TextView(parent.getContext());
        	_label.setText(Lang.get(_node, "label"));
        	_label.setGravity(Gravity.CENTER);
        	// The label uses the button's own layout params, so it covers the button with its text
        	// centred.
        	parent.addView(_label, params);
        }
        
        
    	return 0;
    }

	@Override
	public boolean setField(TreeNode map) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode map) {
		TreeNode node;
		String fld;
		
		boolean set = false;
		{
			node = _node.node("visibile");
	        fld = _node.get("field");
	        // Visibility looks up visibile.<field value> and falls back to visibile.default; an
	        // empty field value is treated as "default". Only a visible button goes on to the
	        // status update.
	        if(!fld.isEmpty()) {
	        	String val = map.get(fld);
	        	if(val.isEmpty()) val = "default";
	        	String act = node.get(val);
	        	if(act.isEmpty()) act = node.get("default");
	        	
	        	if(act.equals("1") || act.equalsIgnoreCase("true")) {
	        		set = true;
	        		_view.setVisibility(View.VISIBLE);
	        	}
	        	else
	        		_view.setVisibility(View.GONE);
	        }
		}

		if(set) {
			node = _node.node("status");
	        fld = _node.get("field");
	        if(!fld.isEmpty()) {
	        	String val = map.get(fld);
	        	if(val.isEmpty()) val = "default";
	        	
	        	// status.<value>.normal decides whether the value has its own entry. For example,
	        	// value "2" with no status.2.normal takes its images and action from
	        	// status.default, while the label is still read from status.2.label.
	        	String act = node.get(val + ".normal");
	        	// Fall back to the default status for images and action; label and color keep the field value
	        	String path = val;
	        	if(act.isEmpty()) {
	        		path = "default";
	        		act = node.get(path + ".normal");
	        	}
	        	
	        	_act = node.node(path);
	        	_imgNor = _act.get("normal");
	        	_imgSel = _act.get("selected");
	        	
	        	if(!_imgNor.isEmpty())
		        	_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
	        	
	        	// _label exists exactly when "label" is non-empty, the same test create used.
	        	if(!_node.get("label").isEmpty()) {
		        	_label.setText(Lang.get(_node, Lang.get(node, val + ".label")));
		        	if(!node.get(val + ".color").isEmpty())
		        		_label.setTextColor(DensityUtil.getArgb(node.get(val + ".color")));
	        	}
	        }
		}

		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

}
