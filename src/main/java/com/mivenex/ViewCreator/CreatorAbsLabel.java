/*
 * Builds a text label from a configuration node. It positions the label from the node or, with
 * align.enable, from the given space rectangle, then styles its size, colour, font, weight and
 * background. The text starts as the node's field entry or its label text. updateField later sets
 * visibility from a field value, rebuilds the text as prefix, formatted field and suffix, and can
 * recolour it by temperature or voltage thresholds. An optional icon sits left of the label, which
 * shifts right to make room. create returns the label height when hasspace is set, else 0.
 */
package com.mivenex.ViewCreator;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

//静态文字创建
public class CreatorAbsLabel extends IViewCreator {
    TextView    _label;
    TreeNode    _node;
    ImageView   _img;
    int         _vid;
    /**
     * Field whose value decides visibility: visibile.field, or field when that is empty.
     */
    String      _hidden_field;

    public boolean verify() {
        return false;
    }

    @Override
    public int create(int vid, MyRelativeLayout root, TreeNode node, Rect rcSpace, float h_space) {
        _node = node;
        _label = new TextView(root.getContext());
        _vid   = vid;

        if (_label == null) return -1;

        float w = _node.getFloat("width");
        float h = _node.getFloat("height");

        // A zero size falls back to right minus left and bottom minus top.
        if (w < 0.001) w = node.getFloat("right") - node.getFloat("left");
        if (h < 0.001) h = node.getFloat("bottom") - _node.getFloat("top");

        float il, it, iw, ih;
        il = root.getX(_node.getFloat("left"), w, h);
        iw = root.getW(w, w, h);
        it = root.getY(_node.getFloat("top"), iw,w,h);
        ih = root.getH(h, iw, w, h);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.leftMargin = (int) il;
        p.topMargin = (int) it;
        p.width = (int) iw;
        p.height = (int) ih;
        // With align.enable equal to 1, resetRect replaces the computed rectangle with one derived
        // from rcSpace and the parent size; the text size below still comes from ih.
        if(_node.get("align.enable").equals("1")) {
            resetRect(node, root, rcSpace, p);
        }
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
        // Provisional size; every branch below sets the size again with an explicit unit.
        _label.setTextSize(DensityUtil.px2dip(root.getContext(), ih));
        // When a field is named, the initial text is the node's own entry under that field name,
        // or the label text when that entry is empty.
        if(!Lang.get(node,"field").isEmpty()) {
            String str = node.get(node.get("field"));
            if(!str.isEmpty()) {
                _label.setText(str);
            }else{
                _label.setText(Lang.get(node, "label"));
            }
        }else{
            _label.setText(Lang.get(node, "label"));
        }

        String value = _node.get("style.label.size");
        if(!value.isEmpty()) {
            // A size under 1.0 is a fraction of the converted height, e.g. 0.5 gives half of it,
            // and 1.0 or more is taken as dip directly. Without a size, unit 1 is
            // TypedValue.COMPLEX_UNIT_DIP and the text is 0.85 of the converted height.
            if(_node.getDouble("style.label.size")<1.0)
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (DensityUtil.px2dip(root.getContext(), ih) * _node.getDouble("style.label.size")));
            else
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));
        }else{
            _label.setTextSize(1,DensityUtil.px2dip(root.getContext(), ih)*0.85f);
        }

        // Text is black unless style.label.color gives a colour.
        if(_node.has("style.label")) {
            value = _node.get("style.label.color");
            if(!value.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(value));
            }else{
                _label.setTextColor(root.getContext().getResources().getColor(android.R.color.black));
            }
        }else{
            _label.setTextColor(root.getContext().getResources().getColor(android.R.color.black));
        }

        value = _node.get("style.label.font");        if(!value.isEmpty()) {
            Typeface font = FontUtil.getFont(root.getContext(), value);
            if (font != null) _label.setTypeface(font);
        }

        value = _node.get("style.label.bold");
        if(value.equals("1")){
            Paint paint = _label.getPaint();
            paint.setFakeBoldText(true);
        }

        // A background image from assets takes precedence over a layer description.
        value = node.get("style.label.background");
        if(!value.isEmpty()) {
            _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), value));
        }else if(node.has("style.label.layer")){
            _label.setBackgroundDrawable(DensityUtil.getLayer(node.node("style.label.layer")));
        }

        value = node.get("visibile.default");
        // Unlike the button, only exactly "1" or lower-case "true" shows the label; any other or
        // empty value hides it.
        if(!value.equals("1") && !value.equals("true")) _label.setVisibility(View.GONE);

        // Must be set before the updateField call below, which reads it to decide visibility.
        _hidden_field = node.get("visibile.field");
        if(_hidden_field.isEmpty()) _hidden_field = node.get("field");

        // A bound value is fed through updateField, so the initial text and visibility match it.
        if(ViewHelper.hasBind(node)) {
            TreeNode r = new TreeNode();
            r.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(r);
        }

        String img = _node.get("icon");
        // The icon is sized from the rcSpace height h: a 0.6h square at left plus 0.1h, with the
        // label moved to left plus 0.7h. Example: h 50 gives a 30 px icon 5 px in and the label 35
        // px in.
        if(!img.isEmpty()){
            RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ip.topMargin  = p.topMargin + rcSpace.height()*0;
            ip.width      = (int)(rcSpace.height()*0.6);
            ip.height     = (int)(rcSpace.height()*0.6f);
            ip.leftMargin = (int)(p.leftMargin + rcSpace.height()*0.1);
            p.leftMargin  = (int)(p.leftMargin + rcSpace.height()*0.7);

            _img = new ImageView(root.getContext());
            _img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
            root.addView(_img, ip);
        }

        root.addView(_label, p);

        // p.height includes any change made by resetRect.
        return _node.has("hasspace")?p.height:0;
    }

    /**
     * Applies the style node named "style" plus the given suffix, e.g. "1" selects style1. Colour
     * resets to black when that style gives none, while font and background change only when
     * given; an unknown style changes nothing.
     */
    public void updateStyle(String style) {
        if(_node.has("style" + style)) {
            TreeNode style_node = _node.node("style" + style);
            if(style_node.has("label")) {
                String value = style_node.get("label.color");
                if(!value.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(value));
                }else{
                    _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
                }
            }else{
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            }
            String value = style_node.get("label.font");
            if(!value.isEmpty()) {
                Typeface font = FontUtil.getFont(_label.getContext(), value);
                if (font != null) _label.setTypeface(font);
            }
            value = style_node.get("label.background");
            if(!value.isEmpty()) {
                _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), value));
            }else if(style_node.has("label.layer")){
                _label.setBackgroundDrawable(DensityUtil.getLayer(style_node.node("label.layer")));
            }
        }
    }

    public boolean setField(TreeNode fields) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode fields) {
        TreeNode node  = _node.node("visibile");
        String   fld   = _node.get("field");
        // Null fields change nothing.
        if(fields != null) {
            if (!_hidden_field.isEmpty()) {
                String val = fields.get(_hidden_field);
                // An empty value selects the empty entry when the visibility node defines one,
                // otherwise default; a value with no entry also falls back to default.
                if (val.isEmpty()) {
                    if (!node.get("empty").isEmpty())         val = "empty";
                    else val = "default";
                }

                String visibled = node.get(val);
                if (visibled.isEmpty()) visibled = node.get("default");

                if (visibled.equals("1")||visibled.equals("true")) {
                    if(_label.getVisibility()==View.GONE) _label.setVisibility(View.VISIBLE);
                } else {
                    if(_label.getVisibility()==View.VISIBLE) _label.setVisibility(View.GONE);
                    // A hidden label returns here, so its text and colour are not updated while
                    // hidden.
                    return true;
                }
            }

            if (!fld.isEmpty() && _label != null) {
                // A bound value is written into the passed fields before formatting, so the
                // caller's node keeps it afterwards.
                if (ViewHelper.hasBind(_node)) {
                    String bstr = ViewHelper.getBind(_node);
                    fields.set(_node.get("field"), bstr);
                }
                String str = Lang.get(_node, "field_prefix");
                str += FormatterHelper.format(_node, fields);
                str += Lang.get(_node, "field_subfix");
                _label.setText(str);

                // Temperature takes precedence, and voltage is checked only when temp.enable is
                // not 1. Above the threshold the label takes the gt colour and, if temp.field
                // names a field, the gt level is written into fields; otherwise the default colour
                // and level apply. Example: temp.gt 60 with lloc.temp 65 selects gtclr and
                // gtlevel, while 60 itself selects the default ones, as the test is strictly
                // greater.
                if(_node.get("temp.enable").equals("1")) {
                    int temp = fields.getInt("lloc.temp");
                    if(temp>_node.getInt("temp.gt")) {
                        String color = _node.get("temp.gtclr");
                        if(!color.isEmpty()) _label.setTextColor(DensityUtil.getRgb(color));
                        color = _node.get("temp.field");
                        if(!color.isEmpty()) fields.set(color, _node.get("temp.gtlevel"));
                    }else{
                        String color = _node.get("temp.defclr");
                        if(!color.isEmpty()) _label.setTextColor(DensityUtil.getRgb(color));
                        color = _node.get("temp.field");
                        if(!color.isEmpty()) fields.set(color, _node.get("temp.deflevel"));
                    }
                }else if(_node.get("volt.enable").equals("1")) {
                    int temp = fields.getInt("lloc.volt");
                    if(temp>_node.getInt("volt.gt")) {
                        String color = _node.get("volt.gtclr");
                        if(!color.isEmpty()) _label.setTextColor(DensityUtil.getRgb(color));
                        color = _node.get("volt.field");
                        if(!color.isEmpty()) fields.set(color, _node.get("volt.gtlevel"));
                    }else{
                        String color = _node.get("volt.defclr");
                        if(!color.isEmpty()) _label.setTextColor(DensityUtil.getRgb(color));
                        color = _node.get("volt.field");
                        if(!color.isEmpty()) fields.set(color, _node.get("volt.deflevel"));
                    }
                }
                // A non-empty value in the field named by stylefield selects a style after the
                // threshold colour was set, so an existing style's colour replaces it.
                if (!_node.get("stylefield").isEmpty() && !fields.get(_node.get("stylefield")).isEmpty()) {
                    updateStyle(fields.get(_node.get("stylefield")));
                }
            }
        }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    /**
     * Rewrites p from rcSpace and the parent's stored _width and _height according to align.mode;
     * an unrecognised mode leaves p as create computed it.
     */
    private void resetRect(TreeNode node , MyRelativeLayout parent, Rect rcSpace, RelativeLayout.LayoutParams p){
        RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        int   vh   = parent._height;
        int   vw   = parent._width;

        float offset = node.getFloat("offset");
        TreeNode align  = node.node("align");
        String  mode    = align.get("mode");

        // An offset above 0.97 is taken as pixels, 0 means 15% of the rcSpace width, and anything
        // else is a fraction of that width. Example with width 200: 0 gives 30, 0.1 gives 20 and 5
        // stays 5.
        if(offset>0.97) {
        }else{
            if(offset<0.001)   offset = rcSpace.width()*0.15f;
            else               offset = (offset)*rcSpace.width();
        }

        // No mode: inset by offset on both sides, at rcSpace top, with 90% of its height. Example:
        // left 0, width 200 and offset 30 give leftMargin 30 and width 140.
        if(mode.isEmpty()) {
            p.leftMargin    = (int) (rcSpace.left + offset);
            p.topMargin     = rcSpace.top;
            p.width         = (int) (rcSpace.width() - 2*offset);
            p.height        = (int) (rcSpace.height()*0.9f);
        }else if(mode.equals("left")) {
            float f_h;float f_top;float f_left;
            f_h      = align.getFloat("height");
            if(f_h<0.1) f_h  = rcSpace.bottom;

            float  f_scale = align.getFloat("scale");
            f_top    = align.getFloat("marginTop");
            f_left   = align.getFloat("marginLeft");

            // Left mode: fixed marginLeft at rcSpace top, with width scaled by align.scale and the
            // full rcSpace height.
            p.leftMargin    = (int) (f_left);
            p.rightMargin   = align.getInt("marginRight");

            p.topMargin     = rcSpace.top;
            p.width         = (int) (rcSpace.width() * f_scale);
            p.height        = rcSpace.height();
        }else if(mode.equals("right")) {
            float f_h;float f_top;float f_left;
            f_h      = align.getFloat("height");
            if(f_h<0.1) f_h  = rcSpace.bottom;

            float f_scale = align.getFloat("scale");
            f_top    = align.getFloat("marginTop");
            // The left edge is placed so the right edge sits marginRight from the parent's right.
            // Example: parent width 1000, marginRight 20, rcSpace width 200 and scale 0.5 give
            // left 880 and width 100.
            f_left   = vw - align.getFloat("marginRight") - (rcSpace.width()* f_scale);

            p.leftMargin    = (int) (f_left);
            p.rightMargin   = align.getInt("marginRight");

            p.topMargin     = rcSpace.top;
            p.width         = (int) (rcSpace.width() * f_scale);
            p.height        = rcSpace.height();
        }else if(mode.equals("leftBottom")) {
            float f_h;float f_bottom;float f_left;
            f_h = align.getFloat("height");
            if(f_h<0.1) f_h  = rcSpace.bottom;

            float  f_scale = align.getFloat("scale");
            // The top is placed so the bottom sits marginBottom above the parent's bottom, using
            // the rcSpace height.
            f_bottom = vh-align.getFloat("marginBottom")-rcSpace.height();
            f_left   = align.getFloat("marginLeft");

            p.leftMargin    = (int) (f_left);
            p.rightMargin   = align.getInt("marginRight");

            p.topMargin     = (int) (f_bottom);
            p.width         = (int) (rcSpace.width() * f_scale);
            p.height        = rcSpace.height();
        }else if(mode.equals("rightBotton")) {
            float f_h;float f_bottom;float f_left;
            // Here the height is given in dip and converted to pixels, and a result under 0.1
            // falls back to rcSpace.bottom. The label is pinned to the bottom-right corner with
            // its text aligned to the view end.
            f_h = DensityUtil.dip2px(parent.getContext(), align.getFloat("height"));
            if(f_h<0.1) f_h  = rcSpace.bottom;

            float f_scale = align.getFloat("scale");
            f_bottom = vh- align.getFloat("marginBottom") - f_h;
            f_left   = vw - align.getFloat("marginRight") - (rcSpace.width()*f_scale);

            p.leftMargin    = (int) (f_left);
            p.rightMargin   = align.getInt("marginRight");

            p.topMargin     = (int) (f_bottom);
            p.width         = (int) (rcSpace.width() * f_scale);
            p.height        = (int) (f_h);
            _label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        }else if(mode.equals("centerBotton")) {
            float f_h;float f_bottom;float f_left;
            f_h = align.getFloat("height");
            // An unset height uses the rcSpace height, otherwise dip converted to pixels.
            if(f_h<0.1) f_h  = rcSpace.height();
            else        f_h  = DensityUtil.dip2px(parent.getContext(), f_h);

            float f_scale   = align.getFloat("scale");
            f_bottom        = vh - align.getFloat("marginBottom")-f_h;
            // The label is centred horizontally. Example: parent width 1000, rcSpace width 400 and
            // scale 0.5 give width 200 and left 400.
            f_left          = (vw-(rcSpace.width()*f_scale))/2;

            p.leftMargin    = (int) (f_left);
            p.topMargin     = (int) (f_bottom);
            p.width         = (int) (rcSpace.width() * f_scale);
            p.height        = (int) (f_h);
        }
    }
}
