/*
 * Places one asset image, named by the node's "path", as a square centred in the row, and reports
 * the square's side as the height used. It carries no form data: setField and updateField return
 * true without reading the map, and getLabel returns null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorScrollView extends IViewCreator {
    @Override
    public boolean verify() {
        return false;
    }

    TreeNode _node;
    ImageView _image;

    int _input = 0;

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        float scale = node.getFloat("scale");

        _node = node;

        _image = new ImageView(parent.getContext());
        if (_image == null)
            return -1;

        float wsc;
        float hsc;
        // A missing or near-zero scale falls back to half the row width.
        if (scale < 0.01)
            scale = 0.5f;

        if (scale > 0.01){
            // Both sides come from the rect's width, so the image is square; width 300 and scale
            // 0.5 give 150 px.
            wsc = rect.width() * scale;
            hsc = rect.width() * scale;
            if (rect.height() < hsc){
                hsc = wsc;
                wsc = hsc;
            }
        }else{
            float sx = node.getFloat("scalex");
            float sy = node.getFloat("scaley");
            wsc = rect.width() * sx;
            hsc = rect.height() * sy;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Vertical placement also uses half the rect width, so a 150 px square in a 300 px wide
        // rect sits at left+75, top+75.
        params.leftMargin = (int)(rect.left + rect.width()/2 - wsc/2.0f);
        params.topMargin = (int)(rect.top + rect.width()/2 - hsc/2.0f);
        params.width = (int) wsc;
        params.height = (int) hsc;

        _image.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(),node.get("path")));

        parent.addView(_image,params);

        // The side length, truncated to whole pixels, is the height this row consumes.
        return (int)hsc;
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
