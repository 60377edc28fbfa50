/*
 * Reserves vertical space in a form and, when the node has a color, fills rect with that colour.
 * The returned height is the node's "height" in dip converted to pixels. When that value is zero
 * or absent, the height comes instead from the parent's getW and getH applied to abswidth and
 * absheight. It holds no form data.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorSpace extends IViewCreator {
    @Override
    public boolean verify() {
        return false;
    }

    TreeNode _node;
    RelativeLayout _layout;

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        float space = node.getFloat("height");

        _node = node;

        // Heights above 0.001 are dip values converted to pixels; for example, 8 dip on a
        // density-2 screen returns 16 px.
        if (space > 0.001)
            space = DensityUtil.dip2px(parent.getContext(), node.getFloat("height"));
        else {
            float w = _node.getFloat("abswidth");
            float h = _node.getFloat("absheight");

            float iw = parent.getW(w, w, h);
            float ih = parent.getH(h, iw, w, h);
            space = ih;
        }

        // The coloured band covers the given rect, whatever space is returned.
        String color = node.get("color");
        if (!color.isEmpty()) {
            _layout = new RelativeLayout(parent.getContext());

            RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            play.leftMargin = rect.left;
            play.topMargin = rect.top;
            play.width = rect.width();
            play.height = rect.height();

            _layout.setBackgroundColor(DensityUtil.getRgb(color));
            parent.addView(_layout, play);
        }
        // Fractional pixels are truncated.
        return (int)space;
    }

    @Override
    public boolean setField(TreeNode map){
        return true;
    }

    @Override
    public boolean updateField(TreeNode map){
        boolean ret = true;

        return ret;
    }

    @Override
    public String getLabel(){
        return null;
    }
}
