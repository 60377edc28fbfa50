/*
 * Creates an image with a text label laid over it from a TreeNode description, and later changes
 * the image and its visibility from incoming field data. create sizes and places both views, picks
 * the starting image, alpha and text style, and reports the space to reserve. updateField picks
 * the image from a device icon name or from the configured field values. _simg, shared by both
 * methods, holds the last image name so that an unchanged name is not reloaded.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgLab extends IViewCreator {

	/**
	 * Returns the scaled height in pixels when hasspace is "1", otherwise 0.
	 */
	@Override
	public int create(int idx, MyRelativeLayout rlay, TreeNode node, Rect rect, float hRatio) {
		int bottom = 0;
		
		_node = node;
		
		_view = new ImageView(rlay.getContext());
		_label = new TextView(rlay.getContext());
		if(_view == null)
			return -1;
		
		_idx = idx;
		_act = _node.node("actions");
		
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		// A width or height below 0.001 counts as unset and is taken from the edges, e.g. left 10
		// and right 60 give 50.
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
		
		bottom = (int)_h;
		lps.leftMargin = (int)_left;
		lps.topMargin = (int)_top;
		lps.width = (int)_w;
		lps.height = (int)_h;
		
		// Only "1" or "true" in any case keeps the image visible; empty or any other value hides
		// it. The label is not hidden here.
		_simg = node.get("visibile.default");
		if(!_simg.equals("1") && !_simg.equalsIgnoreCase("true"))
			_view.setVisibility(View.GONE);
		
		_sbg = node.get("image.flush");
		_simg = node.get("image.default");
		// A non-empty style.dimage.mode draws prefix + dicon + ".png", with dicon from the swap
		// store for "swap" or from the current device otherwise; an empty or "0" dicon becomes
		// "def". Without a mode, image.default is used, then style.layer.
		if(!_node.get("style.dimage.mode").isEmpty()) {
			if(_node.get("style.dimage.mode").equals("swap")) {
				_simg = MyApplication.gsSwap().get("dicon");
				if(_simg.isEmpty() || _simg.equals("0"))
					_simg = "def";
				_simg = _node.get("style.dimage.prefix") + _simg + ".png";
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(rlay.getContext(), _simg));
			}else if(UtilsField.curdev() != null) {
				_simg = UtilsField.curdev().get("dicon");
				if(_simg.isEmpty() || _simg.equals("0"))
					_simg = "def";
				_simg = _node.get("style.dimage.prefix") + _simg + ".png";
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(rlay.getContext(), _simg));
			}
		}else {
			if(!_simg.isEmpty())
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(rlay.getContext(), _simg));
			else if(_node.has("style.layer"))
				_view.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
		}
		
		if(_node.has("style.alpha"))
			_view.setAlpha(_node.getFloat("style.alpha"));
		// A plain alpha of at least 0.1 overrides style.alpha.
		if(_node.getFloat("alpha") >= 0.1){
			_view.setAlpha(_node.getFloat("alpha"));
		}
		
		if(_node.has("label")) {
			String color = _node.get("label.color.default");
			if(!color.isEmpty())
				_label.setTextColor(DensityUtil.getRgb(color));
			else
				_label.setTextColor(rlay.getContext().getResources().getColor(android.R.color.black));
			String s = _node.get("label.size");
			if(!s.isEmpty()) {
				// A size below 1 is a fraction of the area height in dip, read as sp: a 100 dip
				// area with 0.25 gives 25.
				if(_node.getDouble("label.size") < 1) {
					_label.setTextSize((float)(DensityUtil.px2dip(rlay.getContext(), rect.height()) * _node.getDouble("label.size")));
				}else {
					_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)_node.getDouble("label.size"));
				}
			}else {
				// Without a size the text is 0.32 of the area height in dip, but at least 12 sp:
				// 50 dip gives 16, and 30 dip gives 12.
				if(DensityUtil.px2dip(rlay.getContext(), rect.height()) * 0.32 > 12.8)
					_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(DensityUtil.px2dip(rlay.getContext(), rect.height()) * 0.32));
				else
					_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)12);
			}
		}else {
			_label.setTextColor(rlay.getContext().getResources().getColor(android.R.color.black));
		}
		String fname = _node.get("label.font");
		if(!fname.isEmpty()) {
			Typeface typeFace = FontUtil.getFont(rlay.getContext(), fname);	
			if(null != typeFace) {
				_label.setTypeface(typeFace);
			}
		}
		
		String str = _node.get("label.default");
		_label.setText(str);
		_label.setGravity(Gravity.CENTER);
		
		// Both views share one set of layout params, so the centered label covers the image's
		// rectangle.
		rlay.addView(_view, lps);
		rlay.addView(_label, lps);
		
		if(node.get("hasspace").equals("1"))
			return bottom;
		else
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
	 * Returns false only for a null node, and true otherwise, even after an early break.
	 */
	@Override
	public boolean updateField(TreeNode node) {
		boolean bRet = false;
		if(node != null) {
			do {				
				TreeNode lnode = _node.node("visibile");
				boolean bSet = false;
				String fname = _node.get("field");
				String simg = "";
				// In icon mode visibility is not touched. "swap" reads dicon from the incoming
				// node, and a non-swap mode without a current device leaves simg empty, which
				// clears the background.
				if(!_node.get("style.dimage.mode").isEmpty()) {
					if(_node.get("style.dimage.mode").equals("swap")) {
						simg = node.get("dicon");
						if(simg.isEmpty() || simg.equals("0"))
							simg = "def";
						simg = _node.get("style.dimage.prefix") + simg + ".png";
					}else if(UtilsField.curdev() != null) {
						simg = UtilsField.curdev().get("dicon");
						if(simg.isEmpty() || simg.equals("0"))
							simg = "def";
						simg = _node.get("style.dimage.prefix") + simg + ".png";
					}
				}else {
					if(!fname.isEmpty()) {
						String str = node.get(fname);
						// An empty value maps to "empty" when visibile.empty is set, else to
						// "default"; an unknown key falls back to visibile.default.
						if(str.isEmpty()) {
							if(!lnode.get("empty").isEmpty())
								str = "empty";
							else
								str = "default";
						}
						simg = lnode.get(str);
						if(simg.isEmpty())
							simg = lnode.get("default");
						
						if(simg.equals("1") || simg.equalsIgnoreCase("true") ){
							if(_view.getVisibility() != View.VISIBLE)
								_view.setVisibility(View.VISIBLE);
							bSet = true;
						}else{
							if(_view.getVisibility() != View.GONE)
								_view.setVisibility(View.GONE);
						}					
					}
					// Without a field, or when the result is hidden, the image stays as it is.
					if(!bSet)
						break;
					lnode = _node.node("image");
					String fld = "";
					int i = 0;
					fname = _node.get("field");
					// concatenate field, field1, field2 ... into the image key
					do{
						fld += node.get(fname);
						i += 1;
						fname = _node.get("field" + i);
					} while(!node.get(fname).isEmpty());
					// Appending continues while the next field has a value: field a="1" and field1
					// b="2" give the key "12". An empty or unknown key uses image.default.
					if(fld.isEmpty())
						fld = "default";
					simg = lnode.get(fld);
					if(simg.isEmpty())
						simg = lnode.get("default");
				}
				
				// The asset is reloaded only when the name differs from _simg; an empty name
				// removes the background.
				if(!simg.isEmpty()) {
					if(!simg.equals(_simg)) {
						_simg = simg;
						_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), simg));
					}
				}else {
					_view.setBackgroundResource(0);
				}
			}while(false);
			bRet = true;
		}
		return bRet;
	}
	
	ImageView _view;
	TextView _label;
	TreeNode _act;
	int _idx;
	TreeNode _node;
	int _input;
	String _sbg;
	String _simg;
}
