/*
 * Creates an image whose normal picture is chosen from a status table keyed by a field value, plus
 * an empty TextView covering the same rectangle. create shows status.default.normal and hides both
 * views unless visibile.default is "1" or "true". updateField recomputes visibility and, only when
 * the result is visible, the status entry held in _act, _imgNor and _imgSel.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgSt extends IViewCreator  {
	
	/**
	 * Always returns 0, so no vertical space is reserved.
	 */
	@Override
	public int create(int idx,MyRelativeLayout rlay, TreeNode node, Rect rect, float hRatio) {
		_idx= idx;
		_node = node;
		_view = new ImageView(rlay.getContext());
		_label = new TextView(rlay.getContext());
		if(_view ==null){
			return -1;
		}
		
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		if(w < 0.001)
			w = node.getFloat("right") - node.getFloat("left");
		if(h < 0.001)
			h = node.getFloat("bottom") - _node.getFloat("top");
		float _left = rlay.getX(_node.getFloat("left"), w, h);
		float _w = rlay.getW(w, w, h);
		float _top = rlay.getY(_node.getFloat("top"), _w, w, h);
		float _h = rlay.getH(h, _w, w, h);
		
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		
		lps.leftMargin = (int)_left;
		lps.topMargin = (int)_top;
		lps.width = (int)_w;
		lps.height = (int)_h;
		
		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_act = _node.node("status.default");
		
		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
		
		// Only "1" or "true" in any case keeps the image and label visible.
		if(!node.get("visibile.default").equals("1") && !node.get("visibile.default").equalsIgnoreCase("true")) {
			_view.setVisibility(View.GONE);
			_label.setVisibility(View.GONE);
		}
		
		rlay.addView(_view, lps);
		rlay.addView(_label, lps);
		return 0;
	}

	@Override
	public boolean verify() {
		return false;		
	}
	@Override
	public String getLabel() {
		return null;
	}
	@Override
	public boolean  setField(TreeNode node) {
		return true;
	}

	/**
	 * Always returns true. Both views are shown or hidden together; an empty value or an unknown
	 * key is taken from visibile.default.
	 */
	@Override
	public boolean updateField(TreeNode node) {
		boolean bSet = false;
		do{
			TreeNode lnode = _node.node("visibile");
			String fname = _node.get("field");
			if(!fname.isEmpty()) {
				String str = node.get(fname);
				if(str.isEmpty())
					str = "default";
				String simg = lnode.get(str);
				if(simg.isEmpty())
					simg = lnode.get("default");
				
				if(simg.equals("1") || simg.equalsIgnoreCase("true") ){
					_view.setVisibility(View.VISIBLE);
					_label.setVisibility(View.VISIBLE);
					bSet = true;
				}else{
					_view.setVisibility(View.GONE);
					_label.setVisibility(View.GONE);
				}							
			}
		}while(false);
		
		// With no field, or when hidden, the status image is left unchanged.
		if(bSet){
			TreeNode lnode = _node.node("status");
			String fname = _node.get("field");
			if(!fname.isEmpty()) {
				String str = node.get(fname);
				if(str.isEmpty())
					str = "default";
				// A value with no status.<value>.normal entry falls back to status.default, e.g.
				// value "3" without status.3.normal uses status.default.normal.
				String simg = lnode.get(str + ".normal");
				if(simg.isEmpty()) {
					str = "default";
					simg = lnode.get(str + ".normal");
				}
				_act = lnode.node(str);
				_imgNor =_act.get("normal");
				_imgSel =_act.get("selected");
	
				// The drawable is reloaded on every visible update, even for the same name; an
				// empty normal name leaves the current background.
				if(!_imgNor.isEmpty())
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
			}
		}
		return true;
	}

	ImageView _view;
	TextView _label;
	TreeNode _node, _act;
	int _idx;
	String _imgNor;
	/**
	 * Selected-state image name of the current status entry, refreshed together with _imgNor.
	 */
	String _imgSel;
}
