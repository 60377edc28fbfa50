/*
 * Adds no view; on submit it writes the node's fixed "value" into the map under its "field" key.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorValue extends IViewCreator
{
	TreeNode _node;
	
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect lastRect, float rate)
	{
		_node = node;
		// Reports zero height, so the row takes no space.
		return 0;
	}
	
	public boolean verify() 
	{
		return false;
	}
	
	@Override
	public boolean setField(TreeNode valueMap)
	{
		if(valueMap != null) valueMap.set(_node.get("field"), _node.get("value"));
		// Returns true even when the map is null.
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode valueMap) 
	{
		return true;
	}
	
	@Override
	public String getLabel()
	{
		return null;
	}
	
}
