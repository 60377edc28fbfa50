/*
 * Builds one list-picker row: a label on the left, the current choice as text on the right, and an
 * optional arrow, all inside a RelativeLayout added to mainlayout. Tapping the row or the text
 * opens an OptionsPickerView wheel. create() fills three shared option tables from the node's
 * "option" children, styles the row from the node or from a linked style tree, and mounts the
 * views. The selection callback updates _val and the shown text, either at once or after the
 * node's action command finishes. setField and updateField move _val in and out of a TreeNode
 * under the node's "field" key.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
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

public class CreatorListPicker extends IViewCreator {
    TextView _label, _picker;
    RelativeLayout _layout;
    TreeNode _node;
    TreeNode ptree;
    /**
     * Wheel dialog built in create(). Only the click listeners set up there show it, so a disabled
     * row never opens it.
     */
    OptionsPickerView _poView;
    public ImageView _arrow;
    View _line;
    int _vid;

    /**
     * _mkey maps the shown text (the localized "key") to the stored "val", and _mval maps the
     * other way. If two options share a text, the later one's entry replaces the earlier one in
     * that map.
     */
    Map<String, String> _mkey = new TreeMap<String, String>();
    Map<String, String> _mval = new TreeMap<String, String>();
    /**
     * Shown texts in the order the option children were enumerated. The wheel's index options1
     * points into this list, and _mkey then turns that text into the stored value.
     */
    List<String> _opts = new ArrayList<String>();
    String _key = "";
    /**
     * Stored value of the current choice. setField writes it, and the selection callback and
     * updateField change it.
     */
    String _val = "";

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public int create(final int vid, MyRelativeLayout mainlayout, TreeNode node, Rect rect, float rate) {
        // Scratch node used at the end of create() to feed the bound value through updateField.
        TreeNode tree;
        tree = new TreeNode();
        node.getFloat("scale");
        _vid = vid;
        _node = node;
        _label = new TextView(mainlayout.getContext());
        _layout = new RelativeLayout(mainlayout.getContext());
        _line = new View(mainlayout.getContext());
        _picker = new TextView(mainlayout.getContext());
        _poView = new OptionsPickerView.Builder(mainlayout.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // _val changes as soon as an entry is picked, even on the action path, where the
                // shown text changes only later in finishExecute.
                _val = _mkey.get( _opts.get(options1));
                if (_node.has("action")) {
                    // finishExecute runs after the command and reads _selidx at that time, so it
                    // uses the most recently stored index.
                    _selidx = options1;
                    CmdHelper.viewAction(_vid, _node, new IAction.Delegate() {
                        @Override
                        public void beginExecute(int cmdId, TreeNode param1) {
                        }

                        @Override
                        public void finishExecute(int cmdId, TreeNode param1) {
                            // Text and value change only on normal completion. If the command ends
                            // through exceptinExecute, the text stays the same while _val already
                            // holds the pick.
                            _picker.setText( _opts.get(_selidx));
                            _val = _mkey.get(_opts.get(_selidx));

                            if (ViewHelper.hasBind(_node)) {
                                ViewHelper.setBind(_node, _val);
                            }
                            // gsTxnSend is a shared application node. It is cleared first so that
                            // the update sent to the other views of _vid carries only this field
                            // and its new value.
                            if( _node.getInt("notifyupdate")>0 ){
                                MyApplication.gsTxnSend().clear();
                                MyApplication.gsTxnSend().set(_node.get("field"),_val);
                                ViewHelper.updateField(_vid, MyApplication.gsTxnSend());
                            }
                        }

                        @Override
                        public void exceptinExecute(int cmdId, TreeNode param1) {
                        }

                        @Override
                        public void endExecute(int cmdId, TreeNode param1) {
                        }
                    });
                }else {
                    _picker.setText( _opts.get(options1));
                    _val = _mkey.get(_opts.get(options1));
                    if (ViewHelper.hasBind(_node)) {
                        ViewHelper.setBind(_node, _val);
                    }
                    if( _node.getInt("notifyupdate")>0 ){
                        MyApplication.gsTxnSend().clear();
                        MyApplication.gsTxnSend().set(_node.get("field"),_val);
                        ViewHelper.updateField(_vid, MyApplication.gsTxnSend());
                    }
                }
            }
        }).build();

        if (_label == null) {
            return -1;
        } else {
            _label.setTextColor(mainlayout.getContext().getResources().getColor(R.color.black));
            _label.setText(Lang.get(node, "label"));
            // Text size is 0.32 of the row height in dip. For example, 150 px at density 3 is 50
            // dip, which gives size 16.
            _label.setTextSize((float) ((DensityUtil.px2dip(mainlayout.getContext(), rect.height())) * 0.32));
            _label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            _picker.setTextSize((float) ((DensityUtil.px2dip(mainlayout.getContext(), rect.height())) * 0.32));
            _picker.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            _picker.setTextColor(mainlayout.getContext().getResources().getColor(R.color.black));
            _picker.setClickable(true);
            RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams parro = null;
            RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams ppick = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            play.leftMargin = rect.left;
            play.topMargin = rect.top;
            play.width = rect.width();
            play.height = rect.height();
            // With the icon hidden, the label starts 0.1 row heights from the left. Otherwise it
            // starts 1.1 row heights in, leaving a square for an icon. Both widths also drop 70
            // dip on the right. For example, height 100 and width 1000 give a left margin of 10
            // and a width of 990 px minus 70 dip.
            if(_node.get("style.icon.hide").equals("1")){
                params.leftMargin = (int) (rect.height() * 0.1);
                params.topMargin = 0;
                params.width = (int) ((rect.width() - rect.height() * 0.1f)-DensityUtil.dip2px(mainlayout.getContext(),70));
                params.height = rect.height();
            }else {
                params.leftMargin = (int) (rect.height() * 1.1);
                params.topMargin = 0;
                params.width = (int) ((rect.width() - rect.height() * 1.1f)-DensityUtil.dip2px(mainlayout.getContext(),70));
                params.height = rect.height();
            }
            pline.leftMargin = 0;
            // The separator is as tall as the row, but it starts one pixel above the row's bottom,
            // so only one pixel row of it lies inside the row.
            pline.topMargin = rect.height() - 1;
            pline.width = rect.width();
            pline.height = rect.height();

            // The picker starts after the label fraction rate plus 10% of the width. Its width
            // leaves 1.6 row heights on the right. For example, width 1000, height 100 and rate
            // 0.3 give a left offset of 400 and a width of 700 - 160 = 540.
            ppick.leftMargin =(int)( rect.width() * (rate + 0.1));
            ppick.topMargin = 0;
            ppick.width = (int)( rect.width() * (1.0f - rate) - rect.height() * 1.6);
            ppick.height = rect.height();

            // Each child gives one wheel entry. _val and _key take the first child's values, and
            // _val is then set again from the first list entry below.
            TreeNode option = _node.node("option");
            for (String key : option.enumerator(-14)) {
                TreeNode item = option.node(key);
                _opts.add(Lang.get(item, "key"));
                _mkey.put(Lang.get(item, "key"), item.get("val"));
                _mval.put(item.get("val"), Lang.get(item, "key"));
                if (_val.isEmpty()) {
                    _val = item.get("val");
                    _key = Lang.get(item, "key");
                }
            }
            // The wheel gets the same list, so its indices match _opts.
            _poView.setPicker(_opts);
            // With no options the text stays blank and _val stays empty.
            if( !_opts.isEmpty() ){
                _picker.setText( _opts.get(0));
                _val = _mkey.get(_opts.get(0));
            }

            _layout.setClickable(true);

            String image;
            String arrow;
            String color;
            String font;
            arrow = _node.get("arrow");
            // With a stylelink, every style, including the arrow image (taken from
            // "style.picker.arrow"), comes from that node in the app config. The node's own
            // "arrow" is then ignored.
            if( _node.get("stylelink").isEmpty() ){
                ptree   = _node;
            }else{
                ptree   = MyApplication.gsAppCfg().node(_node.get("stylelink"));
                arrow   = ptree.get("style.picker.arrow");
            }

            // Background order: "transparent", then an "@" resource name (skipped if ResUtil
            // returns an id of 0 or less), then an asset file path. Only when the value is empty
            // do the "style.layer" touch drawables apply, and otherwise the default selector is
            // used.
            image = ptree.get("style.button.background");
            if (image.equalsIgnoreCase("transparent")) {
                _layout.setBackgroundResource(R.drawable.transparent);
            } else if (!image.isEmpty()) {
                if (image.charAt(0) == '@') {
                    int nId = ResUtil.getDraw(image);
                    if (nId > 0) {
                        _layout.setBackgroundResource(nId);
                    }
                } else {
                    _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
                }
            } else if (ptree.has("style.layer")) {
                _layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // The pressed layer is shown on down, button-press and hover-enter, and
                        // the normal layer on every other action, including up and cancel. The
                        // listener returns false, so the click listeners still get the event.
                        if (event.getAction() == MotionEvent.ACTION_DOWN ||event.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||event.getAction() == MotionEvent.ACTION_HOVER_ENTER )
                        {
                            _layout.setBackgroundDrawable( DensityUtil.getLayerPress(ptree.node("style.layer")) );
                        }
                        else
                        {
                            _layout.setBackgroundDrawable( DensityUtil.getLayerStatus(ptree.node("style.layer")) );
                        }
                        return false;
                    }
                });
            } else {
                _layout.setBackgroundResource(R.drawable.relative_layout_selector);
            }
            if (!ptree.get("separator.color").isEmpty()) {
                _line.setBackgroundColor(DensityUtil.getArgb(ptree.get("separator.color")));
            } else {
                _line.setBackgroundColor(mainlayout.getResources().getColor(R.color.devide_line));
            }

            if (ptree.has("style.label")) {
                color = ptree.get("style.label.color");
                if (!color.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(color));
                }
                font = ptree.get("style.label.font");
                if (!font.isEmpty()) {
                    Typeface typeFace = FontUtil.getFont(mainlayout.getContext(), font);
                    if (typeFace != null) {
                        _label.setTypeface(typeFace);
                    }
                }
            }
            // A picker background hides the separator line, except when an "@" name resolves to no
            // resource.
            if (ptree.has("style.picker")) {
                image = ptree.get("style.picker.background");
                if (image.equalsIgnoreCase("transparent")) {
                    _picker.setBackgroundResource(R.drawable.transparent);
                    _line.setVisibility(View.GONE);
                } else if (!image.isEmpty()) {
                    if (image.charAt(0) == '@') {
                        int nId = ResUtil.getDraw(image);
                        if (nId > 0) {
                            _picker.setBackgroundResource(nId);
                            _line.setVisibility(View.GONE);
                        }
                    } else {
                        _picker.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
                        _line.setVisibility(View.GONE);
                    }
                }
                color = ptree.get("style.picker.color");
                if (!color.isEmpty()) {
                    _picker.setTextColor(DensityUtil.getRgb(color));
                }
                font = ptree.get("style.picker.font");
                if (!font.isEmpty()) {
                    Typeface typeFace = FontUtil.getFont(mainlayout.getContext(), font);
                    if (typeFace != null) {
                        _picker.setTypeface(typeFace);
                    }
                }
                if (!ptree.get("style.picker.align").isEmpty()) {
                    _picker.setGravity(UtilsField.getTextAlignment(ptree.node("style.picker")));
                }
            }
            // A disabled row gets no click listeners. It stays clickable from the earlier setting,
            // but nothing opens the wheel.
            if( !node.get("disabled").equals("1") ) {
                _picker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    _poView.show();
                    }
                });
                _layout.setClickable(true);
                _layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    _poView.show();
                    }
                });
            }
            // The arrow is a square half the row height, centered vertically, ending 0.2 row
            // heights from the right edge. For example, width 1000 and height 100 give left 930,
            // top 25 and size 50.
            if( !arrow.isEmpty() ) {
                _arrow = new ImageView(mainlayout.getContext());
                parro = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                parro.leftMargin = (int) (rect.width() - rect.height() * 0.7);
                parro.topMargin = (int) (rect.height() * 0.25f);
                parro.width = (int) (rect.height() * 0.5f);
                parro.height = (int) (rect.height() * 0.5f);
                _arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(mainlayout.getContext(), arrow));
            }
            // The row goes into mainlayout first, and its children are added in drawing order, so
            // the separator is drawn last, on top.
            mainlayout.addView(_layout, play);
            _layout.addView(_label, params);
            _layout.addView(_picker, ppick);
            if (_arrow != null) {
                _layout.addView(_arrow, parro);
            }
            _layout.addView(_line, pline);

            // Putting the bound value under the field name lets updateField find it, so the row
            // opens showing the bound choice.
            if (ViewHelper.hasBind(node)) {
                if (ViewHelper.hasBind(node)) {
                    tree.set(_node.get("field"), ViewHelper.getBind(node));
                    updateField(tree);
                }
            }
            return rect.height();
        }
    }

    /**
     * Index of the last pick, kept for the delayed finishExecute.
     */
    int _selidx = 0;

    @Override
    public boolean setField(TreeNode map) {
        // Before create() has run, or with a null map, nothing is written.
        if (_picker == null || map == null) return true;
        map.set(_node.get("field"), _val);
        return true;
    }

    @Override
    public boolean updateField(TreeNode map) {
        if (_picker == null) return true;
        // The value is mapped back to its shown text through _mval. For example, an option with
        // key "Yes" and val "1" turns field value "1" into the text "Yes". An unknown value blanks
        // the text but is still stored in _val, and an empty value changes nothing.
        String key = map.get(_node.get("field"));
        if (!key.isEmpty()&&key!=null) {
            String val = (key != null) ? _mval.get(key) : "";
            if (val == null) val = "";
            _picker.setText(val);
            _val = key;
        }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
