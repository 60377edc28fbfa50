/*
 * Builds a form row of a label, an editable text field and an arrow icon that opens a wheel picker
 * of options read from the node's "option" children. create lays out the three views inside rect
 * and fills the option list and its two lookup maps. It applies styling from either the node or a
 * linked style node in the app config, and selects a default option. Choosing an option in the
 * picker writes the option's display key into the text field and its stored value into _val.
 * setField reports a picked key as its stored value, while updateField and saveField move raw text
 * between the field and a bound value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorPickerEdit extends IViewCreator {
    @Override
    public boolean verify() {
        return false;
    }

    /**
     * Maps each option's display key, as returned by Lang.get, to its stored "val". A later option
     * with the same key overwrites the earlier entry here, while both stay in _opts.
     */
    Map<String,String> _mkey = new TreeMap<>();
    /**
     * Reverse lookup from stored value to display key.
     */
    Map<String,String> _mval = new TreeMap<>();
    /**
     * Display keys in enumeration order; the picker's wheel index is an index into this list.
     */
    List<String> _opts = new ArrayList<>();

    TreeNode _node;
    TextView _label;
    EditText _picker;
    ImageView _arrow;
    OptionsPickerView _poView;

    /**
     * _key/_val hold the current selection and _dkey/_dval the default. Both come from the first
     * option whose "val" is non-empty, or from the last option if every "val" is empty, because
     * the loop keeps assigning while _val stays empty.
     */
    String _key = "";
    String _val = "";
    String _dkey = "";
    String _dval = "";

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        float scale = node.getFloat("scale");

        _node = node;

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // The label starts 0.3 of the row height in from the left and takes 97% of the label share
        // less 10 px. With width 400, height 40 and rate 0.4 it is 145 px wide at left+12.
        plabel.leftMargin = (int)(rect.left + rect.height() * 0.3);
        plabel.topMargin = rect.top;
        plabel.width = (int)(rect.width() * rate * 0.97 - 10);
        plabel.height = rect.height();

        RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The text field starts where the label share ends and stops one row height short of the
        // right edge, leaving room for the arrow. In the same example that is 400*(1-0.4)-40 = 200
        // px wide at left+160.
        ptext.leftMargin = (int) (rect.left + rect.width() * rate);
        ptext.topMargin = rect.top;
        ptext.width = (int) (rect.width() * (1 - rate) - rect.height());
        ptext.height = rect.height();

        RelativeLayout.LayoutParams parr = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The arrow is a square half the row height, placed in the last row-height strip and 30%
        // down: 20 px at left+360, top+12 in the same example.
        parr.leftMargin = rect.left + rect.width() - rect.height();
        parr.topMargin = (int)(rect.top + rect.height()*0.3);
        parr.width = (int)(rect.height()*0.5f);
        parr.height = (int)(rect.height()*0.5f);

        _label = new TextView(parent.getContext());
        _picker = new EditText(parent.getContext());
        _arrow = new ImageView(parent.getContext());
        _poView = new OptionsPickerView.Builder(parent.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // An index past the option list clears both the text and the value instead of
                // reading the list.
                if (options1 < _opts.size()) {
                    _picker.setText(_opts.get(options1));
                    _val = _mkey.get(_opts.get(options1));
                }else {
                    _picker.setText("");
                    _val = "";
                }
            }
        }).build();

        _label.setText(Lang.get(node, "label"));
        _label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
        _label.setTextColor(parent.getContext().getResources().getColor(R.color.black));

        _picker.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
        _picker.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        _picker.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        _picker.setClickable(true);

        String icon = node.get("arrow");
        TreeNode ptree = null;
        // Without a stylelink the node styles itself. With one, style keys come from that
        // app-config node, and its style.picker.arrow replaces the node's own arrow path.
        if (_node.get("stylelink").isEmpty())
            ptree = _node;
        else {
            ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));
            icon = ptree.get("style.picker.arrow");
        }
        // An empty icon path falls back to the bundled right-arrow image.
        if (!icon.isEmpty())
            _arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), icon));
        else
            _arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), "images/icon_arrow_right_normal.png"));

        TreeNode option = _node.node("option");
        // Each option child adds its localized key to the list and its key/val pair to both maps.
        for (String key : option.enumerator(-14)) {
            TreeNode item = option.node(key);
            _opts.add(Lang.get(item,"key"));
            _mkey.put(Lang.get(item,"key"), item.get("val"));
            _mval.put(item.get("val"),Lang.get(item,"key"));
            // the first option becomes the default selection
            if (_val.isEmpty()) {
                _val = _dval = item.get("val");
                _key = _dkey = Lang.get(item,"key");
            }
        }


        // Runs after the loop so the picker wheel receives the full option list.
        _poView.setPicker(_opts);

        if (ptree.has("style.label")) {
            icon = ptree.get("style.label.color");
            if (!icon.isEmpty())
                _label.setTextColor(DensityUtil.getRgb(icon));

            icon = ptree.get("style.label.font");
            if (!icon.isEmpty()){
                Typeface typeFace = FontUtil.getFont(parent.getContext(), icon);
                if (typeFace != null)
                    _label.setTypeface(typeFace);
            }
        }

        // "transparent" in any case uses the transparent drawable. A leading '@' names a drawable
        // resource, applied only when ResUtil.getDraw returns a positive id. Any other non-empty
        // value is an asset image path.
        icon = ptree.get("style.text.background");
        if (icon.equalsIgnoreCase("transparent")){
            _picker.setBackgroundResource(R.drawable.transparent);
        }else if (!icon.isEmpty()){
            if (icon.charAt(0) == '@') {
                int rid = ResUtil.getDraw(icon);
                if (rid > 0)
                    _picker.setBackgroundResource(rid);
            }
            else
                _picker.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), icon));
        }

        // Shows the default option's display key until a pick or a bound value replaces it.
        _picker.setText(_key);

        // Only the arrow opens the picker; the text field is made clickable but gets no listener
        // here.
        _arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _poView.show();
            }
        });

        parent.addView(_label,plabel);
        parent.addView(_picker,ptext);
        parent.addView(_arrow,parr);

        // The separator is a 1 px line along the bottom edge of rect, coloured from
        // separator.color or else the devide_line resource.
        if (node.get("separator.enable").compareTo("1") == 0){
            View _line = new View(parent.getContext());
            if (!_node.get("separator.color").isEmpty())
                _line.setBackgroundColor(DensityUtil.getArgb(_node.get("separator.color")));
            else
                _line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));

            RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            pline.leftMargin = rect.left;
            pline.topMargin = rect.top + rect.height()-1;
            pline.width = rect.width();
            pline.height = 1;
            parent.addView(_line, pline);
        }

        // A bound value overrides the default by passing through updateField under this row's
        // field name.
        if (ViewHelper.hasBind(node)){
            TreeNode tree = new TreeNode();
            tree.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(tree);
        }

        // Reports the full row height as the space used.
        return rect.height();
    }

    /**
     * Returns true whenever the field exists, even with a null map, and false only before create
     * has run.
     */
    @Override
    public boolean setField(TreeNode map){

        boolean ret = false;
        if (_picker != null){
            if (map != null){
                // A picked option's key goes out as its stored value; typed text as it stands.
                String text = _picker.getText().toString();
                map.set(_node.get("field"), _mkey.containsKey(text) ? _mkey.get(text) : text);
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Writes the field's visible text to the bound value, which is a display key after a pick, not
     * the stored val.
     */
    @Override
    public void saveField(){
        if (ViewHelper.hasBind(_node)){
            ViewHelper.setBind(_node, _picker.getText().toString());
        }
    }

    /**
     * Takes the map's entry under the field name into _val and shows it as-is, with no lookup in
     * _mval. Returns false only before create.
     */
    @Override
    public boolean updateField(TreeNode map){
        boolean ret = false;
        if (_picker != null){
            _val = map.get(_node.get("field"));
            _picker.setText(_val);
            ret = true;
        }

        return ret;
    }

    @Override
    public String getLabel(){
        return _node.get("field");
    }
}
