/*
 * Adds one ImageView loaded from the asset named by "path", centred horizontally in the rect, and
 * returns its height.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorImage extends IViewCreator {
	ImageView _image;
	int _input;
	TreeNode _node;
	
	public CreatorImage() {
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx, MyRelativeLayout cv, TreeNode view, Rect rect, float yGap) {
		float scale;
		
		scale = view.getFloat("scale");
		_node = view;
		
		_image = new ImageView(cv.getContext());
		if (_image == null) {			
			return -1;
		} else {
			float wsc;
			float hsc;
			
			// A positive "scale" gives a square of rect width times scale, for example 400 × 0.5 =
			// 200 by 200. Otherwise width is rect width × "scalex" and height is that width ×
			// "scaley". For example, 400 × 0.8 = 320, then 320 × 0.5 = 160.
			if (scale > 0.01) {
				wsc = rect.width() * scale;
				hsc = rect.width() * scale;
			} else {
				float sx = view.getFloat("scalex");
				float sy = view.getFloat("scaley");
				wsc = rect.width() * sx;
				hsc = wsc * sy;
			}
	        LayoutParams lparm = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        // The left margin centres the image: rect.left plus half the rect width, minus half
	        // the image width.
	        lparm.leftMargin = (int)(rect.left + rect.width()/2 - wsc/2);
	        lparm.topMargin = rect.top;
	        lparm.width = (int)wsc;
	        lparm.height = (int)hsc;
	        
	        _image.setImageBitmap(AssetsUtil.getImageFromAssetsFile(cv.getContext(), view.get("path")));
	        
			cv.addView(_image, lparm);			
			return (int)hsc;
		}
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode data) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

}
