/*
 * Builds an aligned text label (AlignTextView) from a node and refreshes it from field data.
 * create allows height "match" to take the frame's height, and applies colour, font, a size rule
 * and starting visibility. When the node is bound, it runs updateField once, then adds the label.
 * The LayoutParams are kept in a field because updateField applies them again after each text
 * change. Visibility and text use the same "visibile" table and prefix, formatted value and suffix
 * scheme as the other label creators.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import me.codeboy.android.aligntextview.AlignTextView;

public class CreatorAbsMulLabel extends IViewCreator {
    AlignTextView _label;
    TreeNode        _node;
    int             _vid;
    String          _hidden_field;
    /**
     * Kept so updateField can apply the same layout again; it stays null until create runs.
     */
    RelativeLayout.LayoutParams params;

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode base_node, Rect frame, float zoomRate) {
        _node = base_node;
        _label = new AlignTextView(parent.getContext());
        _vid = idx;
        if (_label == null)
            return -1;
        float w = _node.getFloat("width");
        float h;
        // "match" takes the frame height, e.g. frame top 0 and bottom 300 give h = 300.
        if (_node.get("height").equals("match"))
            h = frame.bottom - frame.top;
        else
            h = _node.getFloat("height");
        if (w < 0.001)
            w = base_node.getFloat("right") - base_node.getFloat("left");
        if (h < 0.001)
            h = base_node.getFloat("bottom") - _node.getFloat("top");
        float il = parent.getX(_node.getFloat("left"), w, h);
        float iw = parent.getW(w, w, h);
        float it = parent.getY(_node.getFloat("top"), iw, w, h);
        float ih = parent.getH(h, iw, w, h);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) (il);
        // The label starts 10 px above the box. In match mode, height stays MATCH_PARENT with a
        // zero bottom margin; otherwise the label is ih + 20 px tall.
        params.topMargin = (int) (it - 10);
        params.width = (int) (iw);
        if (_node.get("height").equals("match"))
            params.bottomMargin = 0;
        else
            params.height = (int) (ih) + 20;
        // Black is the default, replaced only when style.label.color is non-empty.
        _label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
        _label.setText(Lang.get(base_node, "label"));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

        if (_node.has("style.label")) {
            String color = _node.get("style.label.color");
            if (!color.isEmpty())
                _label.setTextColor(DensityUtil.getRgb(color));
        }
        String font = _node.get("style.label.font");
        if (!font.isEmpty()) {
            Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
            if (typeFace != null)
                _label.setTypeface(typeFace);
        }

        if (!_node.get("style.label.size").isEmpty()) {
            // values below 1 are a fraction of the frame height, otherwise a size in dip
            if (_node.getDouble("style.label.size") < 1)
            {
                // E.g. a 40 dip frame with size 0.5 gives 20 dip; a size of 14 is used as 14 dip,
                // and a missing size gives 12 dip.
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (DensityUtil.px2dip(parent.getContext(), frame.height()) * _node.getDouble("style.label.size")));

            }
            else
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));
        } else
            _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        String show = base_node.get("visibile.default");
        // The label starts hidden unless visibile.default is "1" or "true".
        if (!show.equals("1") && !show.equals("true"))
            _label.setVisibility(View.GONE);

        // Visibility follows visibile.field, or the label's own field when that is empty.
        _hidden_field = base_node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = base_node.get("field");

        if (ViewHelper.hasBind(base_node)) {
            // A bound value is formatted into the label before it is added to the parent.
            TreeNode tree = new TreeNode();
            tree.set(_node.get("field"), ViewHelper.getBind(base_node));
            updateField(tree);
        }
        parent.addView(_label, params);
        // Returns params.height when a "hasspace" key exists; in match mode that is the
        // MATCH_PARENT constant.
        if (_node.has("hasspace")) {
            return params.height;
        } else {
            return 0;
        }
    }

    /// 编辑属性
    /// <returns>true=编辑完成，false=编辑取消</returns>
    @Override
    public boolean setField(TreeNode map) {
        return true;
    }

    /// 刷新数据：更新数据到视图
    /// <param name="map">全字段数据</param>
    /// <returns>true=成功，false=失败</returns>
    @Override
    public boolean updateField(TreeNode map) {
        String fld = "";
        String val = "";
        TreeNode node = _node.node("visibile");

        fld = _node.get("field");
        if (!_hidden_field.isEmpty()) {
            // An empty value looks up "empty" if defined, else "default"; an unknown value also
            // falls back to "default".
            val = map.get(_hidden_field);
            if (val.isEmpty()) {
                if (!node.get("empty").isEmpty())
                    val = "empty";
                else
                    val = "default";
            }
            String act = node.get(val);
            if (act.isEmpty())
                act = node.get("default");
            if (act.equals("1") || act.equals("true")) {
                if (_label.getVisibility() == View.GONE) {
                    _label.setVisibility(View.VISIBLE);
                }
            } else {
                if (_label.getVisibility() == View.VISIBLE)
                    _label.setVisibility(View.GONE);
            }
        }
        if (!fld.isEmpty() && _label!=null) {
            if (ViewHelper.hasBind(_node)) {
                String bstr = ViewHelper.getBind(_node);
                // The bound string overwrites the field in the caller's map before formatting.
                map.set(_node.get("field"), bstr);
                String str = Lang.get(_node, "field_prefix");
                str += FormatterHelper.format(_node, map);
                str += Lang.get(_node, "field_subfix");
                _label.setText(str, TextView.BufferType.NORMAL);
                // The stored params are applied again after the text changes.
                _label.setLayoutParams(params);
            } else {
                String str = Lang.get(_node, "field_prefix");
                str += FormatterHelper.format(_node, map);
                str += Lang.get(_node, "field_subfix");
                _label.setText(str, TextView.BufferType.NORMAL);
                _label.setLayoutParams(params);
            }
        }
        return true;
    }

    @Override
    public boolean verify() {
        // Nothing is validated, and there is no label text for the caller.
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
