/*
 * Builds a group container from a layout tree node, positions it inside its parent, and then
 * builds each child listed under "items" inside it, stacking the children top to bottom. create
 * converts the node's size into parent pixels and applies the optional "topcenter" fit. It then
 * builds the children and applies the show animation, default visibility, background, alpha and
 * click action. updateField later shows or hides the group from a mapped field or binding value.
 * The value create returns is the vertical space the group takes up, which the parent's
 * createChild adds to its running top offset.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;
import java.util.Set;

public class CreatorAbsGroupView extends IViewCreator {
    MyRelativeLayout _layout;
    Rect _rect;
    int _idx;
    TreeNode _node;

    @Override
    public int create(int idx, MyRelativeLayout relativeLayout, TreeNode node, Rect rect, float rate) {
        _rect = new Rect();
        _idx = idx;
        _node = node;

        _layout = new MyRelativeLayout(relativeLayout.getContext());
        if(_layout == null)
            return -1;

        // A width or height below 0.001 counts as absent, so it is taken from the node's right
        // minus left or bottom minus top.
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if(w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if(h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");
        
		// The parent layout converts the node's coordinates into pixels; the top and height calls
		// also take the pixel width iw, so iw must be computed before them.
		float il, iw, it, ih;
		il = relativeLayout.getX(_node.getFloat("left"), w, h);
		iw = relativeLayout.getW(w, w, h);
		it = relativeLayout.getY(_node.getFloat("top"), iw, w, h);
		ih = relativeLayout.getH(h, iw, w, h);
        
        // For "topcenter", "layout.sub" space is kept free below the group; for example h=100,
        // ih=200, layout.sub=10 gives is=20, and in a 150-pixel-high parent ih is clamped to 130,
        // the top goes to 0, and the width is scaled by 130/100 and centred horizontally.
        if(_node.get("layout.mode").equals("topcenter")) {
        	float is = _node.getFloat("layout.sub") / h * ih;
			if (ih > relativeLayout._height - is) {
				ih = relativeLayout._height - is;
				it = 0;
				iw = w * ih / h;
				il += (relativeLayout._width - iw) / 2;
			} else
				it += (relativeLayout._height - ih - is) / 2;
       }
        
        RelativeLayout.LayoutParams _fanShow = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_fanShow.leftMargin = (int) il;
		_fanShow.topMargin = (int) it;
		_fanShow.width = (int) iw;
		_fanShow.height = (int) ih;

		// These size fields are set before createChild, because createChild passes _layout as the
		// parent to each child's create; a logic size of zero falls back to the node width or
		// height.
		_layout._width = (int)iw;
		_layout._height = (int)ih;
		_layout._w = _node.getInt("logic_width") > 0 ? _node.getInt("logic_width") : w;
		_layout._h = _node.getInt("logic_height") > 0 ? _node.getInt("logic_height") : h;

        // _rect is the group's own pixel box from the origin, and createChild uses its right edge
        // as every child's right bound.
        _rect.left = 0;
        _rect.top = 0;
        _rect.right = (int)iw;
        _rect.bottom = (int)ih;
        createChild(node);

        onShowLayout();
        if(_node.get("visibile.default").equals("0"))
            _layout.setVisibility(ViewGroup.GONE);

        // A background colour takes precedence, and "style.layer" is used only when no colour is
        // given.
        if(!_node.get("style.background.color").isEmpty()) {
            _layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
        } else if(_node.has("style.layer")){
            TreeNode layers = _node.node("style.layer");
            _layout.setBackgroundDrawable(DensityUtil.getLayer(layers));
        }
        if(_node.has("style.alpha")) {
            _layout.setAlpha(_node.getFloat("style.alpha"));
        }
        if(_node.get("clickable").equals("1")) {
            _layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whether the node has an "action" is checked at click time, so a clickable
                    // group without one does nothing.
                    if(_node.has("action")) CmdHelper.viewAction(_idx, _node, null);
                }
            });
        }
        // With "hasspace" the group takes its own vertical space at the given row
        if(_node.get("hasspace").equals("1")) {
            // Only "hasspace" groups are placed at the caller's row top and report their height;
            // the others return 0 and overlay their siblings without moving the running row
            // position.
            _fanShow.topMargin = rect.top;
            relativeLayout.addView(_layout, _fanShow);
            return _fanShow.height;
        } else {
            relativeLayout.addView(_layout, _fanShow);
            return 0;
        }
    }

    /**
     * Picks the animation for the "showmode" value; any other value leaves the current animation
     * in place.
     */
    private void onShowLayout() {
        switch (_node.get("showmode")) {
            case "popup":
                _layout.setAnimation(ConfigActivity.getPopUpAnimation());
                break;
            case "popdown":
                _layout.setAnimation(ConfigActivity.getPopDownAnimation());
                break;
            case "show":
                _layout.setAnimation(ConfigActivity.getShowAnimation());
                break;
            case "hide":
                _layout.setAnimation(ConfigActivity.getHideAnimation());
                break;
        }
    }

    @Override
    public boolean setField(TreeNode map) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode map) {
        // The value comes from the named field in map or, when there is no field, from the node's
        // binding; with neither, val stays null and the visibility does not change.
        if(_layout != null) {
            TreeNode node = _node.node("visibile");
            String fld = _node.get("field");
            String val = null;

            if(!fld.isEmpty()) {
                val = map.get(fld);
            } else if(ViewHelper.hasBind(_node)) {
                val = ViewHelper.getBind(_node);
            }

            if(val != null) {
                // An empty value looks up the "empty" entry when "visibile.empty" is set, and
                // otherwise "default"; an unmatched value also falls back to "default".
                if (val.isEmpty())
                    val = !node.get("empty").isEmpty() ? "empty" : "default";

                String act = node.get(val);
                if (act.isEmpty()) act = node.get("default");
                if (act.equals("1") || act.equalsIgnoreCase("true")) {
                    // The state changes only when it differs, so the show animation is reapplied
                    // only when the group goes from hidden to visible.
                    if (_layout.getVisibility() != ViewGroup.VISIBLE) {
                        onShowLayout();
                        _layout.setVisibility(ViewGroup.VISIBLE);
                    }
                } else {
                    if (_layout.getVisibility() != ViewGroup.GONE)
                        _layout.setVisibility(ViewGroup.GONE);
                }
            }
        }
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public View getView() {
        return _layout;
    }

    /**
     * Stacks each child below the previous one, using _rect's right edge as the row width and the
     * group's "rate" rather than the rate passed to create.
     */
    protected void createChild(TreeNode node) {
        Rect client = new Rect();
        TreeNode items = node.node("items");
        float rate = node.getFloat("rate");
        float linespace = node.getFloat("linespace");
        float lineheihgt = node.getFloat("lineheight");
        float top = 0;
        float left = 0;

        // A missing or tiny line height defaults to 45 dip; a given one is converted from dip.
        if(lineheihgt < 0.1) lineheihgt = DensityUtil.dip2px(_layout.getContext(), 45);
        else lineheihgt = DensityUtil.dip2px(_layout.getContext(), lineheihgt);

        List<IViewCreator> creatorList = ViewHelper.getViewList(_idx);
        Set<String> lst = items.enumerator(-14);
        for(String key : lst) {
            TreeNode child = items.node(key);
            IViewCreator view = ViewHelper.newViewCreator(child.get("type"));
            if (view == null) continue;
            float itemheight = child.getFloat("height");

            view.setId(child.get("id"));
            if (itemheight < 0.01) itemheight = lineheihgt;
            else itemheight = DensityUtil.dip2px(_layout.getContext(), itemheight);
            // Each child gets a client row from the running top to top plus its height, or the
            // default line height when it has none.
            client.set((int)left, (int)top, _rect.right, (int)(top + itemheight));

            int ret = view.create(_idx, _layout, child, client, rate);
            if (ret >= 0) {
                // Only "space" is converted from dip, and linespace is added as is; for example, a
                // child returning 0 with linespace 4 and space 0 moves the next row down by just
                // 4.
                top += ret + linespace + DensityUtil.dip2px(_layout.getContext(), child.getFloat("space"));
            }
            creatorList.add(view);
        }
    }
}
