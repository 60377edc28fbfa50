/*
 * Stores the index and node, then builds its content through ViewHelper.createHorizontal and
 * returns that call's result. The other methods return fixed values without doing anything.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorComplex extends IViewCreator{
	int _idx;
	TreeNode _node;
	
	public CreatorComplex() {
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx, MyRelativeLayout cv, TreeNode view, Rect rect, float yGap) {
		_node = view;
		_idx = idx;
		return ViewHelper.createHorizontal(idx, view, cv, rect);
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
