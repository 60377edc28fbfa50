/*
 * Builds a label whose field, prefix, suffix and style can switch with the value of another field,
 * with an optional icon beside it. create places the label, sets its first text from the node
 * itself, sizes the text from the frame height, and applies colour, font and visibility. It then
 * runs updateField once if the node is bound, adds an icon when "icon" is set, and adds the label.
 * updateField reads the map value named by "varfield" to choose a "var.<value>" entry and copies
 * its field, prefix and suffix into _node. It then formats the text and, when "stylefield" names a
 * non-empty map value, passes that value to updateStyle. Because _node itself is rewritten, later
 * calls and the bound path keep the last variant's settings.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabelVariant extends IViewCreator {
    AutoFitTextView _label;
    ImageView       _img;
    TreeNode        _node;
    int             _vid;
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
        if (w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if (h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");
        float il=parent.getX(_node.getFloat("left"), w, h);
        float iw=parent.getW(w, w, h);
        float it=parent.getY(_node.getFloat("top"), iw, w, h);
        float ih=parent.getH(h, iw, w, h);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.leftMargin = (int)(il);
        params.topMargin = (int) (it);
        params.width = (int)(iw);
        params.height = (int)(ih);
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
        // This size is replaced a few steps below by one based on the frame height.
        _label.setTextSize(DensityUtil.px2dip(parent.getContext(), ih));
        // When Lang.get finds a non-empty "field" entry, the text is the node's own value stored
        // under the key named by "field"; if that value is empty, the "label" text is used
        // instead.
        if (!Lang.get(node, "field").isEmpty()) {
            String text = node.get(node.get("field"));
            if (!text.isEmpty())
            {
                _label.setText(text);
            }
            else
            {
                _label.setText(Lang.get(node, "label"));
            }
        }
        else
        {
            _label.setText(Lang.get(node, "label"));
        }

        String font = _node.get("style.label.size");
        if (!font.isEmpty())
        {
            // style.label.size is a multiplier on the frame height in dip, defaulting to 0.7, e.g.
            // a 40 dip frame with size 0.5 gives 20.
            _label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * _node.getDouble("style.label.size")));
        }
        else {
            _label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.7));
        }
        if (_node.has("style.label")) {
            String color = _node.get("style.label.color");
            if (!color.isEmpty())
            {
                _label.setTextColor(DensityUtil.getRgb(color));
            }
            else
            {
                _label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
            }
        }
        else
        {
            _label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
        }
        font = _node.get("style.label.font");
        if (!font.isEmpty())
        {
            Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
            if (typeFace!=null)
                _label.setTypeface(typeFace);
        }
        String show = node.get("visibile.default");
        if (!show.equals("1") && !show.equals("true"))
            _label.setVisibility(View.GONE);

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // The temporary tree holds only the field key, so updateField sets text here only when
        // that tree also has a non-empty value under "varfield".
        if (ViewHelper.hasBind(node))
        {
            TreeNode tree = new TreeNode();
            tree.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(tree);
        }
        String image = _node.get("icon");
        if (!image.isEmpty())
        {
            // the icon sits to the left of the label, which is shifted right to make room
            RelativeLayout.LayoutParams pimg = new RelativeLayout.LayoutParams(-1, -1);
            // E.g. frame height 50 and label leftMargin 20 give a 30x30 icon at left 25 and top
            // equal to the label's, and move the label to left 55.
            pimg.topMargin = (int)(params.topMargin + rect.height() * 0.0f);
            pimg.width = (int)(rect.height() * 0.6);
            pimg.height = (int)(rect.height() * 0.6f);
            pimg.leftMargin = (int)(params.leftMargin + rect.height() * 0.1);
            params.leftMargin = (int)(params.leftMargin + rect.height() * 0.7);
            _img = new ImageView(parent.getContext());
            // The icon is loaded from assets through ConfigActivity._mainActivity rather than the
            // parent's context.
            _img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
            parent.addView(_img, pimg);
        }
        parent.addView(_label, params);
        // Returns the label height only when a "hasspace" key exists; the icon does not change
        // params.height.
        return _node.has("hasspace") ? params.height : 0;
    }

    /// 编辑属性
    /// <returns>true=编辑完成，false=编辑取消</returns>
    @Override
    public boolean setField(TreeNode map){
        return true;
    }
    /**
     * The style value is appended straight to "style", so "2" reads node "style2". Colour falls
     * back to black when that entry lacks a label or a colour. Font and background change only
     * when given, so earlier ones stay.
     */
    public void updateStyle(String style) {
        if (_node.has("style" + style) ) {
            TreeNode n = _node.node("style" + style);
            if (n.has("label")) {
                String color = n.get("label.color");
                if (!color.isEmpty())
                {
                    _label.setTextColor(DensityUtil.getRgb(color));
                }
                else
                {
                    _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
                }
            }
            else
            {
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            }
            String font = n.get("label.font");
            if (!font.isEmpty())
            {
                Typeface typeFace = FontUtil.getFont(_label.getContext(), font);
                if (typeFace!=null)
                    _label.setTypeface(typeFace);
            }

            font = n.get("label.background");
            if (!font.isEmpty()) {
                // A background image from assets wins over a label.layer drawable.
                _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), font));
            } else if (n.has("label.layer")) {
                _label.setBackgroundDrawable(DensityUtil.getLayer(n.node("label.layer")));
            }
        }

    }

    /// 刷新数据：更新数据到视图
    /// <param name="map">全字段数据</param>
    /// <returns>true=成功，false=失败</returns>
    @Override
    public boolean updateField(TreeNode map){
        String fld = "";
        String val = "";
        TreeNode node = _node.node("visibile");

        // fld first holds the name of the variant field, then its value in the map.
        fld = _node.get("varfield");
        // A null map skips every update and still returns true.
        if (map != null) {
            fld = map.get(fld);

            // Visibility uses the same "visibile" lookup as the other labels: empty value →
            // "empty" or "default", unknown value → "default".
            if (!_hidden_field.isEmpty()) {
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
                    if (_label.getVisibility() == View.GONE)
                        _label.setVisibility(View.VISIBLE);
                } else {
                    if (_label.getVisibility() == View.VISIBLE)
                        _label.setVisibility(View.GONE);
                }
            }
            // Text is rebuilt only when the variant field's value is non-empty.
            if (!fld.isEmpty() && _label!=null) {
                // The bound path formats with the node's current field, prefix and suffix without
                // a variant lookup, and writes the bound string into the caller's map.
                if (ViewHelper.hasBind(_node)) {
                    String bstr = ViewHelper.getBind(_node);
                    map.set(_node.get("field"), bstr);
                    String str = Lang.get(_node, "field_prefix");
                    str += FormatterHelper.format(_node, map);
                    str += Lang.get(_node, "field_subfix");
                    _label.setText(str);
                } else {
                    // take field settings from the variant chosen by the varfield value
                    _node.set("field", _node.get("var." + fld + ".field"));
                    _node.set("field_prefix", _node.get("var." + fld + ".field_prefix"));
                    _node.set("field_subfix", _node.get("var." + fld + ".field_subfix"));
                    // E.g. a varfield value "a" copies var.a.field, var.a.field_prefix and
                    // var.a.field_subfix onto _node, and the text is built from those copies.
                    String str = Lang.get(_node, "field_prefix");
                    str += FormatterHelper.format(_node, map);
                    str += Lang.get(_node, "field_subfix");

                    _label.setText(str);
                }
                // The style switch runs after the text, and only when stylefield is named and its
                // map value is non-empty.
                if (!_node.get("stylefield").isEmpty() && !map.get(_node.get("stylefield")).isEmpty())
                {
                    updateStyle(map.get(_node.get("stylefield")));
                }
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
