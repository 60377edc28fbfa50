/*
 * Builds a form row with a label and an on/off SwitchButton, whose state is stored as "1" or "0"
 * under the node's field name. create chooses a vertical layout, with the switch above the label,
 * or a horizontal one, with the label on the left and the switch near the right edge. It then
 * styles the label and gives the switch a fixed look. updateField reads a bound value before the
 * map, and setField writes the checked state back.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorSwitch extends IViewCreator {
    @Override
    public boolean verify() {
        return false;
    }

    TreeNode _node;
    TextView _label;
    SwitchButton _switch;

    int _input = 0;

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        _node = node;

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // In the vertical layout the switch takes the top 60% of rect and the label the remaining
        // 40% below it.
        if (node.get("vertical").equals("1")){
            ptext.leftMargin = rect.left;
            ptext.topMargin = rect.top;
            ptext.width = rect.width();
            ptext.height = (int)(rect.height()*0.6);

            plabel.leftMargin = rect.left;
            plabel.topMargin = ptext.topMargin + ptext.height;
            plabel.width = rect.width();
            plabel.height = (int)(rect.height()*0.4);
        }else {
            plabel.leftMargin = (int) (rect.left + rect.height() * 0.3);
            plabel.topMargin = rect.top;
            plabel.width = (int) (rect.width() * rate * 0.97 - 10);
            plabel.height = rect.height();

            // In the horizontal layout the switch starts 90 dp before the rect's width, counted
            // from 0 rather than rect.left. It is 1.8 times as wide as its height, which is 70% of
            // the row, so a 50 px row gives a 35 × 63 px switch 7 px down.
            ptext.leftMargin = rect.width() - DensityUtil.dip2px(parent.getContext(), 90);
            ptext.topMargin = rect.top + (int) (rect.height() * 0.15);
            ptext.height = (int) (rect.height() * 0.7);
            ptext.width = (int) (ptext.height * 1.8f);
        }

        _label = new TextView(parent.getContext());
        _switch = new SwitchButton(parent.getContext());

        _label.setTextColor(parent.getContext().getResources().getColor(R.color.black));

        _label.setText(Lang.get(node, "label"));
        // Label text size follows the label's own height, so in the vertical layout it is 40% of
        // what a full row gives.
        _label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), plabel.height) * 0.35));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

        if (_node.has("style.label")) {
            String icon = _node.get("style.label.color");
            if (!icon.isEmpty())
                _label.setTextColor(DensityUtil.getRgb(icon));

            icon = _node.get("style.label.font");
            if (!icon.isEmpty()){
                Typeface typeFace = FontUtil.getFont(parent.getContext(), icon);
                if (typeFace != null)
                    _label.setTypeface(typeFace);
            }
            icon = _node.get("style.switch.button");
            if (!icon.isEmpty()) {
            }
        }
        String icon = _node.get("style.switch.background");
        if (!icon.isEmpty()) {
        }

        // Thumb margins, corner radius, 300 ms animation and both drawables are fixed and are not
        // read from the node.
        _switch.setThumbMargin(-5,-5,-5,-5);
        _switch.setAnimationDuration(300);
        _switch.setBackRadius(1.6f);
        _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
        _switch.setBackDrawableRes(R.drawable.ios_back_drawable);

        parent.addView(_label,plabel);
        parent.addView(_switch,ptext);

        // With nospace set to "1" the row reports zero height.
        return node.get("nospace").equals("1") ? 0 : rect.height();
    }

    @Override
    public boolean setField(TreeNode map){

        boolean ret = false;
        // Checked writes "1" and unchecked writes "0". Returns false when the switch or the map is
        // missing.
        if (_switch != null && map != null){
            if (_switch.isChecked())
                map.set(_node.get("field"), "1");
            else
                map.set(_node.get("field"), "0");

            ret = true;
        }

        return ret;
    }

    @Override
    public boolean updateField(TreeNode map){
        boolean ret = true;
        if (_switch != null){
            String val;
            // A bound value takes priority over the map. Only an exact "1" checks the switch, so
            // "true", "on" or an empty string all leave it unchecked.
            if (ViewHelper.hasBind(_node)){
                val = ViewHelper.getBind(_node);
            }else
                val = map.get(_node.get("field"));

            if (val.compareTo("1") == 0) {
                _switch.setChecked(true);
            } else{
                _switch.setChecked(false);
            }
        }else
            ret = false;

        return ret;
    }

    @Override
    public String getLabel(){
        return _node.get("field");
    }


}
