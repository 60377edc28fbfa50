/*
 * Builds one positioned text label from a configuration TreeNode and keeps it in step with field
 * data. create converts the node's box to pixels through the parent, then applies text, colour, an
 * optional coloured character range, font and starting visibility. If the node has a bind, create
 * runs updateField once before adding the view. updateField picks visibility from the "visibile"
 * table and rebuilds the text as prefix, formatted value and suffix. create must run first,
 * because updateField relies on the _node, _label and _hidden_field values that create sets.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsLabelLink extends IViewCreator {
    AutoFitTextView _label;
    TreeNode        _node;
    int             _vid;
    /**
     * Name of the map field whose value picks the visibility entry; set by create from
     * visibile.field, or from the node's own "field" when that is empty.
     */
    String          _hidden_field;

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        _node = node;
        _label = new AutoFitTextView(parent.getContext());
        _vid = idx;
        if (_label == null)
            return -1;
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        // A width or height below 0.001 is derived from the edges instead, e.g. left 10 and right
        // 110 give w = 100.
        if (w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if (h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");
        // The parent maps node units to pixels; the width is computed before top and height
        // because getY and getH take iw.
        float il=parent.getX(_node.getFloat("left"), w, h);
        float iw=parent.getW(w, w, h);
        float it=parent.getY(_node.getFloat("top"), iw, w, h);
        float ih=parent.getH(h, iw, w, h);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.leftMargin = (int)(il);
        // The label starts 10 px above the configured top and is 20 px taller, e.g. it 100 and ih
        // 30 give topMargin 90 and height 50.
        params.topMargin = (int) (it - 10);
        params.width = (int)(iw);
        params.height = (int)(ih) + 20;
        _label.setText(Lang.get(node, "label"));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
        // Text size follows the box height, converted from pixels to dip.
        _label.setTextSize(DensityUtil.px2dip(parent.getContext(), ih));
        if (_node.has("style.label")) {
            String color = _node.get("style.label.color");
            if (!color.isEmpty())
            {
                _label.setTextColor(DensityUtil.getRgb(color));
            }
            else
            {
                _label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
            }
            // Range colouring needs a non-empty begin; both ends are clamped to the text length,
            // e.g. text "Hello", begin 2, end 9 gives end 5 and colours "llo", while begin >= end
            // leaves the text plain.
            if (!_node.get("style.range.begin").isEmpty())
            {
                SpannableStringBuilder style = new SpannableStringBuilder(_label.getText());
                int begin = _node.getInt("style.range.begin");
                int end = _node.getInt("style.range.end");
                color = _node.get("style.range.color");
                end = Math.min(end, _label.getText().length());
                begin = Math.min(begin, _label.getText().length());
                if (end>begin)
                {
                    style.setSpan(new ForegroundColorSpan(DensityUtil.getRgb(color)),begin,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    _label.setText(style);
                }
            }
        }
        else
        {
            _label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        }
        String font = _node.get("style.label.font");
        if (!font.isEmpty())
        {
            Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
            if (typeFace!=null)
                _label.setTypeface(typeFace);
        }
        // The label starts hidden unless visibile.default is "1" or "true".
        String show = node.get("visibile.default");
        if (!show.equals("1") && !show.equals("true"))
            _label.setVisibility(View.GONE);

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        if (ViewHelper.hasBind(node))
        {
            // A bound value goes into a fresh map under the node's field name, so updateField
            // formats it before the label is added.
            TreeNode tree = new TreeNode();
            tree.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(tree);
        }
        parent.addView( _label, params);
        // Reports the whole frame height as used space, not the label's own height.
        return rect.height();
    }
    /// 编辑属性
    /// <returns>true=编辑完成，false=编辑取消</returns>
    @Override
    public boolean setField(TreeNode map){
        return true;
    }
    /// 刷新数据：更新数据到视图
    /// <param name="map">全字段数据</param>
    /// <returns>true=成功，false=失败</returns>
    @Override
    public boolean updateField(TreeNode map){
        String fld = "";
        String val = "";
        // The "visibile" table maps field values to "1"/"true" (show) or anything else (hide).
        TreeNode node = _node.node("visibile");

        fld = _node.get("field");
        if (!_hidden_field.isEmpty()) {
            val = map.get(_hidden_field);
            // An empty value looks up key "empty" if the table defines it, else "default"; an
            // unknown value also falls back to "default", e.g. value "3" with no visibile.3 and
            // visibile.default "1" shows the label.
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
                // Visibility changes only when the current state differs.
                if (_label.getVisibility() == View.GONE)
                    _label.setVisibility(View.VISIBLE);
            } else {
                if (_label.getVisibility() == View.VISIBLE)
                    _label.setVisibility(View.GONE);
            }

        }
        if (!fld.isEmpty() && _label!=null) {
            // With a bind, the bound string overwrites the field in the caller's map before
            // formatting, so the caller sees that change.
            if (ViewHelper.hasBind(_node)) {
                String bstr = ViewHelper.getBind(_node);
                map.set(_node.get("field"), bstr);
                String str = Lang.get(_node, "field_prefix");
                str += FormatterHelper.format(_node, map);
                str += Lang.get(_node, "field_subfix");
                _label.setText(str);
            } else {
                String str = Lang.get(_node, "field_prefix");
                str += FormatterHelper.format(_node, map);
                str += Lang.get(_node, "field_subfix");
                _label.setText(str);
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
