/*
 * Places two ImageViews on the same rectangle: _vami plays a loading animation and _image shows a
 * still image. updateField uses the item to decide whether the animated view, the still view or
 * neither is shown. _fanShow puts a view on its rectangle, and _fanHide moves it up and left by
 * its own size so it sits off the visible area. Both views start hidden, and create reports no
 * vertical space.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsImgAmi extends IViewCreator {
	TreeNode _node;

	ImageView _vami;
	ImageView _image;

	protected AnimationDrawable _animFan;
	protected RelativeLayout.LayoutParams _fanShow;
	protected RelativeLayout.LayoutParams _fanHide;
	/**
	 * Loaded once in create and restarted on _vami whenever it is shown again or the view
	 * reappears.
	 */
	Animation hyperspaceJumpAnimation;
	
	String _simg;
	int _input;
	
	String _hidden_field;
	
	public CreatorAbsImgAmi() {
	}
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		_node = node;
		_vami = new ImageView(parent.getContext());
		_image = new ImageView(parent.getContext());
		if (_vami == null) {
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

		_fanShow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_fanShow.leftMargin = (int)il;
		_fanShow.topMargin = (int)it;
		_fanShow.width = (int)iw;
		_fanShow.height = (int)ih;
		
		_fanHide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_fanHide.leftMargin = -(int)iw;
		_fanHide.topMargin = -(int)ih;
		_fanHide.width = (int)iw;
		_fanHide.height = (int)ih;
		
		_simg = node.get("image");
		// Without "image", the animated and still views use separate assets; with it, both use the
		// same one.
		if (_simg.isEmpty()) {
			_vami.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), node.get("image.animation")));
			_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), node.get("image.default")));
		} else {
			_vami.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
			_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
			_image.setVisibility(View.GONE);
		}
		
		// Visibility is keyed by "visibile.field" when set, otherwise by the plain "field", which
		// also drives the "run" lookup.
		_hidden_field =  node.get("visibile.field");
		if (_hidden_field.isEmpty()) {
			_hidden_field =  node.get("field");
		}
				
		hyperspaceJumpAnimation = AnimationUtils.loadAnimation(ConfigActivity.topActivity(),
				R.anim.loading_animation);
        _vami.startAnimation(hyperspaceJumpAnimation);
        
        _vami.setVisibility(View.GONE);
        _image.setVisibility(View.GONE);
        
        parent.addView(_vami, _fanShow);
        parent.addView(_image, _fanShow);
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
		String val;
		String act;
		// The visibility key is looked up in "visibile" and, when true, the "field" value is
		// looked up in "run". Only "1" or lowercase "true" count as on. Running shows the animated
		// view and restarts its animation, stopped shows the still image, and not visible hides
		// both.
		if (!_hidden_field.isEmpty()) {
			val = item.get(_hidden_field);
			if (val.isEmpty()) {val = "default";}
			
			act = node.get(val);
			if (act.isEmpty()) { act = node.get("default"); }
			if (act.equals("1") || act.equals("true")) {
				node = _node.node("run");									
				val = item.get(fld);			
				if (val.isEmpty()) {val = "default";}
				act = node.get(val); if (act.isEmpty()) {act = node.get("default");}
				if (act.equals("1") || act.equals("true")) {
					_simg = act;
					if (_vami.getVisibility() == View.GONE) {
						_vami.setVisibility(View.VISIBLE);
						_image.setVisibility(View.GONE);
					}
					_vami.setLayoutParams(_fanShow);
					_vami.clearAnimation();
				    _vami.startAnimation(hyperspaceJumpAnimation);
					_simg = act;
				} else {
					// _simg records the last "run" result here; a changed non-running value moves
					// _vami off its rectangle and hides it.
					if (!_simg.equals(act)) {
						_simg = act;
						_vami.setLayoutParams(_fanHide);
						_vami.setVisibility(View.GONE);
					}
					if (_image.getVisibility() != View.VISIBLE) {
						_image.setVisibility(View.VISIBLE);
						_vami.clearAnimation();
						_vami.setVisibility(View.GONE);					
					}
					_simg = "";
				} 
			} else {
				_simg = act;
				_vami.setLayoutParams(_fanHide);
				_vami.clearAnimation();
				_vami.setVisibility(View.GONE);
				if (_image.getVisibility() == View.VISIBLE) {
					_image.setVisibility(View.GONE);
					_vami.setVisibility(View.GONE);
				}
				_simg = "";
			}
		} else if (_image.getVisibility() == View.VISIBLE) {
			_vami.setVisibility(View.GONE);	
			_vami.setLayoutParams(_fanHide);
			_vami.clearAnimation();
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

	/**
	 * Restarts the animation when the animated view is visible so it plays again each time the
	 * screen appears.
	 */
	@Override
	public void viewDidAppear() {
		if (_vami.getVisibility() == View.VISIBLE) {
			_vami.clearAnimation();
	        _vami.startAnimation(hyperspaceJumpAnimation);
		}
	}
}
