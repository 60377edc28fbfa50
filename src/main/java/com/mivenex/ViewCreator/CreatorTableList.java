/*
 * Builds one TableListView for each key under the node's "sections" child and adds each list to
 * the parent layout, stacking the lists downward from rect.top. Each list's height is its own
 * measured list height plus header and footer space converted from dip to pixels. Its width comes
 * from an optional percentage, and its vertical place is either the running top or centred in
 * rect. The lists are kept in _list so viewDidAppear can pass the appear event on to each. create
 * returns the running top, except that with exactly one section it returns rect.bottom.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//---------------------------表格视图租
public class CreatorTableList extends IViewCreator {
    TreeNode _node; // 子结点
    int _idx; // 结点索引
    int _input; // 输入类型
    TreeNode _sections; // 所有子类

    /**
     * Filled only by create, one entry per section in enumeration order, and read by
     * viewDidAppear.
     */
    List<TableListView> _list = new ArrayList<TableListView>(); // 子表列表

    @Override
    public boolean verify() {
	return false;
    }

    //=============================================================================
    @Override
    public int create(
                int idx,
                MyRelativeLayout parent,
                TreeNode node,
                Rect rect,
                float rate)
    {
	_node = node;
	_idx = idx;

	int top = rect.top;
	_sections = _node.node("sections");
	// enumerator(-1) yields the section keys, and their count chooses between the single-section
	// path and the loop below.
	Set<String> secs = _sections.enumerator(-1);
	if(secs.size() == 1) // 只有一个，就不分区了
	{
	    Iterator<String> it = secs.iterator();
	    if(it.hasNext())
	    {
		String key = it.next();
		TreeNode item = _sections.node(key);

		TableListView tlb = new TableListView(parent.getContext());
		tlb._width = rect.width();
		// _width starts as the full rect width for listInit and is later overwritten with the
		// final params.width once the layout is computed.
		tlb.listInit(item);
		// Header and footer heights are given in dip and converted to pixels, and they reserve
		// space above and below the list.
		int tspace = DensityUtil.dip2px(parent.getContext(), item.getFloat("header.height"));
		int fspace = DensityUtil.dip2px(parent.getContext(), item.getFloat("footer.height"));
		// Only the header space pushes this list's top margin down; the footer counts only toward
		// params.height.
		top += tspace;
		// section.width is a percentage, and any value above zero goes to the sized
		// branch. For example, 80 on a 1000px rect gives an 800px list, centred with a 100px left
		// margin.
		int width = item.getInt("section.width");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.MATCH_PARENT);
		params.height = (int) tlb.listHeight() + tspace + fspace;

		if (width > 0)
		{
		    params.width = rect.width() * width / 100;
		    params.leftMargin = rect.left + (rect.width() - params.width) / 2;
		} else
		{
		    params.width = rect.width();
		    params.leftMargin = rect.left;
		}
		// With valign "center" the list is centred in rect and the running top is ignored, so a
		// 300px section in a 500px rect gets topMargin 100; rect.top is not added.
		if (item.get("section.valign").compareToIgnoreCase("center") == 0)
		{
		    params.topMargin = (rect.height() - params.height) / 2;
		} else
		{
		    params.topMargin = top;
		}
		tlb._width = params.width;

		// top moves past this section, then is overwritten just below, because the single-section
		// path reports rect.bottom.
		top += params.height;
		parent.addView(tlb, params);
		_list.add(tlb);
		top = rect.bottom;
	    }
	} else
	{
	    // Each section repeats the sizing above and top accumulates, so sections stack. For two
	    // sections with a 20px header, a 200px list and a 10px footer starting from top 0, the
	    // first gets topMargin 20 and top becomes 250; the second gets topMargin 270 and top
	    // becomes 500.
	    for(String key : secs)
	    {
		TreeNode item = _sections.node(key);

		TableListView tlb = new TableListView(parent.getContext());
		tlb._width = rect.width();
		tlb.listInit(item);
		int tspace = DensityUtil.dip2px(parent.getContext(), item.getFloat("header.height"));
		int fspace = DensityUtil.dip2px(parent.getContext(), item.getFloat("footer.height"));
		top += tspace;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.MATCH_PARENT);
		params.height = (int) tlb.listHeight() + tspace + fspace;

		int width = item.getInt("section.width");
		if (width > 0)
		{
		    params.width = rect.width() * width / 100;
		    params.leftMargin = rect.left + (rect.width() - params.width) / 2;
		} else
		{
		    params.width = rect.width();
		    params.leftMargin = rect.left;
		}
		if (item.get("section.valign").compareToIgnoreCase("center") == 0)
		{
		    params.topMargin = (rect.height() - params.height) / 2;
		} else
		{
		    params.topMargin = top;
		}
		tlb._width = params.width;

		top += params.height;
		parent.addView(tlb, params);
		_list.add(tlb);
	    }
	}

	// The result is an absolute y position below the last section, not a height measured from
	// rect.top.
	return top;
    }

    //=============================================================================
    @Override
    public void viewDidAppear()
    {
	// Passes the appear event to each list in creation order.
	for(int i = 0; i < _list.size(); i++)
	{
	    _list.get(i).viewDidAppear();
	}
    }

    //=============================================================================
    @Override
    public boolean setField(TreeNode map)
    {
	return true;
    }

    //=============================================================================
    @Override
    public boolean updateField(TreeNode map)
    {
	return true;
    }

    //=============================================================================
    @Override
    public String getLabel()
    {
	return null;
    }
}
