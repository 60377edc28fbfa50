/*
 * Creates one TableCellView for each key under "sections" and stacks the cells in the parent, each
 * sized to the full rect. Each section node is stored at the same index as its cell. This lets
 * updateField place the incoming "rows" data into _rows and give each cell the node named by its
 * section's own "rows" value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableCellView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

//---------------------------表格视图组, 按分组显示
public class CreatorTableSession extends IViewCreator {
    TreeNode _node; // 子结点
    int _idx; // 结点索引
    int _input; // 输入类型
    TreeNode _sections; // 所有子类
    /**
     * Both lists belong to this instance and hold only its own sections and cells. They stay
     * paired by index, which updateField relies on.
     */
    private List<TreeNode> _list = new ArrayList<TreeNode>(); // 返回数据表列表
    private List<TableCellView> _cell = new ArrayList<TableCellView>(); // 子表列表
    /**
     * Receives the latest "rows" subtree on each updateField call, and the cells read their data
     * from it.
     */
    TreeNode _rows = new TreeNode(); // 数据行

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
		int top = rect.top;
		_node = node;
		_idx = idx;
		_sections = _node.node("sections");
		Set<String> secs = _sections.enumerator(-1);
		for (String key : secs)
		{
		    TreeNode item = _sections.node(key);
	
		    TableCellView cell = new TableCellView(parent.getContext());
		    // Each cell gets its section node and the full rect size, so every section takes
		    // exactly rect.height() of vertical space.
		    cell.listInit(_sections.node(key), rect.width(), rect.height());
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT,
		                RelativeLayout.LayoutParams.MATCH_PARENT);
		    params.leftMargin = rect.left;
		    params.topMargin = top;
		    params.width = rect.width();
		    params.height = rect.height();
		    parent.addView(cell, params);
	
		    top += rect.height();
	
		    _list.add(item);
		    _cell.add(cell);
		}
	
		// Cells are stacked one rect height apart, and their total height is reported to
		// the caller.
		return top - rect.top;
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
    	// The rows subtree is replaced first so that the lookups below read this call's data.
    	_rows.node("rows").replace(map.node("rows"));
		for(int i = 0; i < _list.size(); i++)
		{
		    TreeNode item = _list.get(i);
		    TableCellView cell = _cell.get(i);
		    // The section's own "rows" value names the node in _rows whose data this cell shows.
		    TreeNode rows = _rows.node(item.get("rows"));
		    cell.updateData(rows);
		}
		return true;
    }

    //=============================================================================
    @Override
    public String getLabel()
    {
	return null;
    }
}
