/*
 * Builds one switch row: a label on the left and a SwitchButton 70 dip from the right edge, inside
 * a RelativeLayout added to mainlayout. The row background is set twice: first from the node's own
 * style, then cleared and set again from ptree, which is either the node or the linked style node
 * in the app config. The toggle listener is attached only after the bound value is applied, and
 * then writes "1" or "0" to the binding, runs the node's action, or both. setField reports the
 * checked state as "1" or "0", and updateField sets it from the binding or the given map.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorListSwitch extends IViewCreator {
    TextView _label;
    RelativeLayout _layout;
    TreeNode _node;
    View _line;
    SwitchButton _switch;
    int _vid;
    TreeNode ptree;

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public int create(final int vid, MyRelativeLayout mainlayout, TreeNode node, Rect rect, float rate) {
        TreeNode tree;
        tree = new TreeNode();
        node.getFloat("scale");
        _vid = vid;
        _node = node;
        _label = new TextView(mainlayout.getContext());
        _layout = new RelativeLayout(mainlayout.getContext());
        _line = new View(mainlayout.getContext());
        _switch = new SwitchButton(mainlayout.getContext());

        if (_label == null) {
            return -1;
        }
        else {
            int nId;
            String image;
            String color, font;

            // First styling pass, from the node itself. The block after the style checks sets the
            // background again from ptree, which gives the same result when there is no stylelink.
            image = _node.get("style.button.background");
            if (image.equalsIgnoreCase("transparent")) {
                _layout.setBackgroundResource(R.drawable.transparent);
            } else if (!image.isEmpty()) {
                if (image.charAt(0) == '@') {
                    nId = ResUtil.getDraw(image);
                    if (nId > 0) {
                        _layout.setBackgroundResource(nId);
                    }
                } else {
                     _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));

                }
            } else if (_node.has("style.layer")) {
                _layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                            _layout.setBackgroundDrawable(DensityUtil.getLayerPress(_node.node("style.layer")));
                        } else {
                            _layout.setBackgroundDrawable(DensityUtil.getLayerStatus(_node.node("style.layer")));
                        }
                        return false;
                    }
                });
            } else {
                _layout.setBackgroundResource(R.drawable.relative_layout_selector);
            }

            _layout.setClickable(true);
            _label.setTextColor(mainlayout.getContext().getResources().getColor(R.color.black));
            _label.setText(Lang.get(node, "label"));
            // Text size is 0.32 of the row height in dip, as in the picker row.
            _label.setTextSize((float) ((DensityUtil.px2dip(mainlayout.getContext(), rect.height())) * 0.32));
            _label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            play.leftMargin = rect.left;
            play.topMargin = rect.top;
            play.width = rect.width();
            play.height = rect.height();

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
            pline.topMargin = rect.height() - 1;
            pline.width = rect.width();
            pline.height = rect.height();

            // The switch sits in the 70 dip that the label width leaves free. Its height is 0.7 of
            // the row, its width is 1.8 times its height, and it is centered vertically. For
            // example, row height 100 gives top 15, height 70 and width 126.
            ptext.leftMargin = rect.width() - DensityUtil.dip2px(mainlayout.getContext(),70);
            ptext.topMargin = (int) (rect.height() * 0.15);
            ptext.height = (int) (rect.height() * 0.7);
            ptext.width = (int) (ptext.height * 1.8f);

            if( _node.get("stylelink").isEmpty() ){
                ptree = _node;
            }else{
                ptree   = MyApplication.gsAppCfg().node(_node.get("stylelink"));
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
                if (!ptree.get("style.label.align").isEmpty()) {
                    _label.setGravity(UtilsField.getTextAlignment(ptree.node("style.label")));
                }
            }

            // "style.text.color" also colors the label, but the block below applies
            // "style.label.color" again, so that one wins when both are set. A "clear" background
            // is replaced by the second background pass below, so the hidden separator is the part
            // of this step that lasts.
            if (ptree.has("style.text")) {
                color = ptree.get("style.text.color");
                if (!color.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(color));
                }
                if (ptree.get("style.text.background").compareToIgnoreCase("clear") == 0) {
                    _layout.setBackgroundResource(0);
                    _line.setVisibility(View.GONE);
                }
            }
            if (ptree.has("style.label")) {
                color = ptree.get("style.label.color");
                if (!color.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(color));
                }
            }
            color = ptree.get("style.switch.background");
            if (!color.isEmpty()) {

            }
            // Removes any touch listener from the first pass, so a "style.layer" on the node
            // doesn't stay when ptree is a different node.
            _layout.setOnTouchListener(null);
            image = ptree.get("style.button.background");
            if (image.equalsIgnoreCase("transparent")) {
                _layout.setBackgroundResource(R.drawable.transparent);
            } else if (!image.isEmpty()) {
                if (image.charAt(0) == '@') {
                    nId = ResUtil.getDraw(image);
                    if (nId > 0) {
                        _layout.setBackgroundResource(nId);
                    }
                } else {
                    _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));

                }
            } else if (ptree.has("style.layer")) {
                _layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                            _layout.setBackgroundDrawable(DensityUtil.getLayerPress(ptree.node("style.layer")));
                        } else {
                            _layout.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree.node("style.layer")));
                        }
                        return false;
                    }
                });
                // Sets the normal layer at once, so the row doesn't wait for its first touch to
                // get a background.
                _layout.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree.node("style.layer")));
            } else {
                _layout.setBackgroundResource(R.drawable.relative_layout_selector);
            }
            // The SwitchButton gets its thumb margins, a 300 ms toggle animation and the thumb and
            // track drawables from the app resources.
            _switch.setThumbMargin(-1,-1,-1,-1);
            _switch.setAnimationDuration(300);
            _switch.setThumbDrawableRes( R.drawable.ios_thumb_selector);
            _switch.setBackDrawableRes(R.drawable.ios_back_drawable);
            mainlayout.addView(_layout, play);
            _layout.addView(_label, params);
            _layout.addView(_switch, ptext);
            _layout.addView(_line, pline);

            // The bound value is applied before the listener below is attached, so this first
            // setChecked doesn't write the binding back or run the action.
            if ( ViewHelper.hasBind(node) ) {
                tree.set(_node.get("field"), ViewHelper.getBind(node));
                updateField(tree);
            }
        }

        _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With a binding, checking writes "1" and then either plays the sound or runs the
                // action, and unchecking writes "0" with no action. Without a binding, the action
                // runs on every toggle, if the node has one.
                if( ViewHelper.hasBind(_node) ) {
                    if ( isChecked ) {
                        if( _node.get("action").isEmpty() ){
                            MediaUtil.onMP("fob_sound2", _label.getContext(), 1);
                            ViewHelper.setBind(_node, "1");
                        }else{
                            ViewHelper.setBind(_node, "1");
                            CmdHelper.viewAction(_vid, _node, null);
                        }
                        ViewHelper.setBind(_node, "1");
                    } else {
                        ViewHelper.setBind(_node, "0");
                    }
                } else{
                    if( !_node.get("action").isEmpty() ) {
                        CmdHelper.viewAction(_vid, _node, null);
                    }
                }
            }
        });

        return rect.height();
    }

    @Override
    public boolean setField(TreeNode map) {
        // An unchecked switch or a missing state is written as "0", so the field always gets
        // exactly "1" or "0" when a map is given.
        if( _switch==null || map==null )    return true;
        if( _switch.isChecked() ){
            map.set(_node.get("field"), "1");
        }else{
            map.set(_node.get("field"), "0");
        }
        return true;
    }

    @Override
    public boolean updateField(TreeNode map) {
        if( _switch==null )    return true;
        String val;
        // A binding takes priority over the map. Any value other than exactly "1", including an
        // empty one, unchecks the switch. Once create() has attached its listener, a change of
        // state here fires it, so a bound row writes the value back and a row with an action runs
        // it.
        if (ViewHelper.hasBind(_node)) {
            val = ViewHelper.getBind(_node);
        } else {
            val = map.get(_node.get("field"));
        }
        if (val.compareTo("1") == 0) {
            _switch.setChecked(true);
        } else {
            _switch.setChecked(false);
        }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
