/*
 * Builds a single-line text entry placed on a MyRelativeLayout from the node's geometry. It can
 * add an asset icon drawn over its left end and a one-pixel separator along the bottom of rect.
 * Style keys set maximum length, colour, background, font and left padding, and input "password"
 * switches to masked entry. setField copies the text into a TreeNode map under the field key, and
 * updateField fills it back. The initload and initsave keys tie the value to UtilsVar storage
 * under "field." plus the given name.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

public class CreatorAbsTextHint extends IViewCreator {
    EditText _text;
    ImageView _img;
    TreeNode _node;
    String   _field;
    /**
     * Holds TYPE_TEXT_VARIATION_PASSWORD in password mode and stays 0 otherwise; setField and
     * updateField branch on it.
     */
    int     _input;
    @Override
    public boolean verify() {return false;}
    /* 创建 */
    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        String str;
        node.getFloat("scale");
        // ems is read as a dip count and is used only as left padding when style.text.ems is set,
        // e.g. 16 gives dip2px(16) px of padding.
        float ft = DensityUtil.dip2px(parent.getContext(), node.getInt("style.text.ems"));
        float iw,ih;
        _node = node;
        _text = new EditText(parent.getContext());
        if (_text == null) {
            return -1;
        }
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w<0.001) {
            w = node.getFloat("right")-node.getFloat("left");
        }
        if (h<0.001) {
            h = node.getFloat("bottom")-_node.getFloat("top");
        }
        float il = parent.getX(_node.getFloat("left"), w, h);
        iw = parent.getW(w, w, h);
        float it = parent.getY(_node.getFloat("top"), iw, w, h);
        ih = parent.getH(h, iw, w, h);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;
        _text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        _field = node.get("field");
        // The match is case-insensitive, so "Password" also masks the entry.
        if (node.get("input").compareToIgnoreCase("password")==0) {
            _input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            _text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else
            _text.setInputType(InputType.TYPE_CLASS_TEXT);
        _text.setHint(Lang.get(node, "hint"));
        RelativeLayout.LayoutParams pimg = null;
        String image = _node.get("icon");
        if ( !image.isEmpty() ) {
            pimg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Icon placement relative to the text box, e.g. for ih = 100: 10 px below its top, 15
            // px in from its left, and 70×70 px.
            pimg.topMargin = (int)(params.topMargin + ih*0.1f);
            pimg.width = (int)(ih*0.7);
            pimg.height = (int)(ih*0.7f);
            pimg.leftMargin = (int)(params.leftMargin + ih*0.15);
            _img = new ImageView(parent.getContext());
            _img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
        }
        if (_node.has("style.text")) {
            str = _node.get("style.text.length");
            if ( !str.isEmpty() ) {
                // A non-numeric style.text.length makes Integer.parseInt throw here.
                int len = Integer.parseInt(str);
                InputFilter[] filter = new InputFilter[1];
                filter[0] = new InputFilter.LengthFilter(len);
                _text.setFilters(filter);
            }
            str = _node.get("style.text.color");
            if ( !str.isEmpty() ) {
                _text.setTextColor(DensityUtil.getRgb(str));
            }
            image = _node.get("style.text.background");
            if ( image.equalsIgnoreCase("transparent") ) {
                _text.setBackgroundResource(R.drawable.transparent);
            } else if ( !image.isEmpty() ) {
                if (image.charAt(0)=='@') {
                    int id = ResUtil.getDraw(image);
                    if (id>0) _text.setBackgroundResource(id);
                } else {
                    _text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
                }
            }
            str = _node.get("style.text.font");
            if ( !str.isEmpty() ) {
                Typeface typeFace = FontUtil.getFont(parent.getContext(), str);
                if (typeFace != null) {
                    _text.setTypeface(typeFace);
                }
            }
            if ( !_node.get("style.text.ems").isEmpty() ) {
                _text.setPadding((int)ft,0,0,0);
            }
        }
        // The separator is positioned from rect rather than from the computed params: a 1 px line
        // on rect's last pixel row.
        if (node.get("separator.enable").compareTo("1")==0) {
            View _line = new View(parent.getContext());
            if ( !(str=node.get("separator.color")).isEmpty() )
                _line.setBackgroundColor(DensityUtil.getRgb(str));
            else
                _line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
            RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            pline.leftMargin = rect.left;
            pline.topMargin = rect.top + rect.height() -1;
            pline.width = rect.width();
            pline.height = 1;
            parent.addView(_line, pline);
        }
        // Preloads the text from the value stored under "field." plus the initload name.
        if ( !node.get("initload").isEmpty() ) {
            str = UtilsVar.getString("field." + node.get("initload"));
            _text.setText(str);
        }
        // The text is added before the icon, so the icon is drawn on top of it.
        parent.addView(_text, params);
        if (_img != null && pimg != null)
            parent.addView(_img, pimg);
        return rect.height();
    }
    /* 设置字段值 */
    @Override
    public boolean setField(TreeNode map) {
        String value;
        // Returns false when there is no text view, no field name, or no map.
        if (_text == null || _field.isEmpty() || map==null) return false;
        value = _text.getText().toString();
        // Password values shorter than six characters are stored as typed, and six or more go
        // through Password.encode. initsave always stores the raw text.
        if (_input==InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            if (_text.getText().length()<6) {
                map.set(_field, value);
            } else {
                map.set(_field, Password.encode(value));
            }
        } else {
            map.set(_field, value);
        }
        if ( !_node.get("initsave").isEmpty() )
            UtilsVar.setString("field." + _node.get("initsave"),value);
        return true;
    }
    /* 根据字段值更新 */
    @Override
    public boolean updateField(TreeNode map) {
        String val;
        if (_text == null) return false;
        val = map.get(_node.get("field"));
        // An empty map value falls back to the stored initload value.
        if (val.isEmpty() && !_node.get("initload").isEmpty() )
            val = UtilsVar.getString("field." + _node.get("initload"));
        // A password field is always cleared instead of showing the stored value.
        if (_input==InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            _text.setText("");
        } else {
            _text.setText(val);
        }
        return true;
    }
    /* 获取标签 */
    @Override
    public String getLabel() {
        // The field key serves as this view's label.
        return _node.get("field");
    }
}
