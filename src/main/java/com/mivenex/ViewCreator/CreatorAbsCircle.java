/*
 * Places a CircleView at the node's scaled rectangle and initialises it with the node and a
 * rectangle of its own size. The data methods do nothing and report success.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.CircleView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsCircle extends IViewCreator
{
	CircleView	_circle;
	TreeNode	_node;
	int _vid;
	String _hidden_field;
	
	@Override
	public boolean verify() {
		return false;
	}

	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) { 
		Rect	cli = new Rect();
		_node = node;

		_circle = new CircleView(parent.getContext());
		_vid = idx;
		if (_circle==null) return -1;
		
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

	    // cli gives the view its own size at origin, since the margins already position it in the
	    // parent.
	    cli.left = 0; cli.top = 0;
	    cli.right = params.width;
	    cli.bottom = params.height;
	    
	    _circle.init(node, cli);
	    parent.addView(_circle,params);
	    
	    // Returns the height of the rect passed in, not the circle's own pixel height, unlike the
	    // hasspace rule of the button creators.
	    return rect.height();
	}

	@Override
	public boolean setField(TreeNode map) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode map) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}
}
