/*
 * Adds no view of its own: create() keeps mainlayout and reports a height of 0. updateField can
 * then hide or show that whole layout.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorPView extends IViewCreator {
    RelativeLayout _layout;
    TreeNode _node;

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public int create(final int vid, MyRelativeLayout mainlayout, TreeNode node, Rect rect, float rate) {
        _layout = mainlayout;
        return 0;

    }

    @Override
    public boolean setField(TreeNode map) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode map) {
        if(_layout==null) return true;
        // A positive "pview_hidden" hides the layout, and zero or less shows it. A map without the
        // key leaves visibility unchanged.
        if( map.has("pview_hidden") ) {
            if( map.getInt("pview_hidden")>0 ){
                _layout.setVisibility(View.GONE);
            }else{
                _layout.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    @Override
    public String getLabel() {
        return "";
    }
}
