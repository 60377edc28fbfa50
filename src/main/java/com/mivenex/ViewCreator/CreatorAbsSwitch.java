/*
 * Builds one settings row: a clickable RelativeLayout holding a text label, an on/off SwitchButton
 * and, in horizontal mode, a bottom separator line, all placed inside a MyRelativeLayout from the
 * node's geometry and style keys. create sizes and adds the views, then installs the change
 * listener. updateField and setField move the state between the switch and a TreeNode map as
 * "1"/"0" under the node's field key, or through the ViewHelper binding when one exists. A user
 * toggle runs an action through CmdHelper with this object as delegate, and the failure callback
 * flips the switch back. The _click flag is shared by these paths so that changes made in code do
 * not fire actions.
 */
package com.mivenex.ViewCreator;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorAbsSwitch extends IViewCreator implements IAction.Delegate {
    RelativeLayout _layout;
    SwitchButton _switch;
    TextView _label;
    TreeNode _node;
    View _line;
    /**
     * Listener gate: 0 makes the change listener return at once, and 1 lets toggles run actions.
     * It starts at 0 and only updateField sets it to 1, so every change before the first
     * updateField call is ignored.
     */
    int _click = 0;
    /**
     * Row index from create, passed as the id to CmdHelper so that callbacks can be matched to
     * this view.
     */
    int _vid;
    /**
     * Style source: either the node itself or the app-config node named by stylelink. Only the
     * style.label, style.text and style.switch keys are read from it.
     */
    TreeNode ptree;
    @Override
    public boolean verify() {return false;}
    /* 创建 */
    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        String str;
        TreeNode pstyle;
        int id;
        pstyle = new TreeNode();
        node.getFloat("scale");
        node.getFloat("style.text.ems");
        _node = node;
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        // A width or height below 0.001 counts as unset and is derived from the edge keys, e.g.
        // left 10 and right 110 give w = 100.
        if (w<0.001) {
            w = node.getFloat("right")-node.getFloat("left");
        }
        if (h<0.001) {
            h = node.getFloat("bottom")-_node.getFloat("top");
        }
        float il = parent.getX(_node.getFloat("left"), w, h);
        float iw = parent.getW(w, w, h);
        float it = parent.getY(_node.getFloat("top"), iw, w, h);
        float ih = parent.getH(h, iw, w, h);
        rect.set((int)il, (int)it,(int)iw, (int)ih);
        _vid = idx;
        _label = new TextView(parent.getContext());
        _layout = new RelativeLayout(parent.getContext());
        _line = new View(parent.getContext());
        _switch = new SwitchButton(parent.getContext());
        if (_label == null) {
            return -1;
        }
        String image = _node.get("style.button.background");
        // Background order: "transparent" uses the transparent drawable. A value starting with '@'
        // is looked up as a resource and applied only when its id is positive. Any other non-empty
        // value is an asset path. With no image, a style.layer node gets pressed and normal
        // drawables swapped on touch; otherwise the default selector is used.
        if ( image.equalsIgnoreCase("transparent") ) {
            _layout.setBackgroundResource(R.drawable.transparent);
        } else if ( !image.isEmpty() ) {
            if (image.charAt(0)=='@') {
                id = ResUtil.getDraw(image);
                if (id>0) _layout.setBackgroundResource(id);
            } else {
                _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
            }
        } else if (_node.has("style.layer")) {
            _layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motion) {
                    if (motion.getAction()==MotionEvent.ACTION_DOWN
                            || motion.getAction()==MotionEvent.ACTION_BUTTON_PRESS|| motion.getAction()==MotionEvent.ACTION_HOVER_ENTER) {
                        _layout.setBackgroundDrawable(DensityUtil.getLayerPress(_node.node("style.layer")));//pressed
                    } else {
                        _layout.setBackgroundDrawable(DensityUtil.getLayerStatus(_node.node("style.layer")));//up
                    }
                    // Returning false leaves the event unconsumed, so the layout's own touch and
                    // click handling still runs.
                    return false;
                }
            });
        } else _layout.setBackgroundResource(R.drawable.relative_layout_selector);
        _layout.setClickable(true);
        if(!_node.get("separator.color").isEmpty()) {
            _line.setBackgroundColor(DensityUtil.getArgb(_node.get("separator.color")));
        }else{
            _line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
        }
        _label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        _label.setText(Lang.get(node, "label"));
        // Label text size is 0.32 of the row height after converting it to dip.
        _label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.32));
        RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        play.leftMargin = rect.left;
        play.topMargin = rect.top;
        play.width = rect.width();
        play.height = rect.height();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Label area, e.g. for a 600×100 px rect where dip2px(70) gives 140. With the icon hidden:
        // left 10, width 600 - 50 - 140 = 410. With the icon shown, room is left at the start:
        // left 110, width 600 - 150 - 140 = 310.
        if(_node.get("style.icon.hide").equals("1"))
        {
            params.leftMargin = (int)(rect.height() * 0.1);
            params.topMargin = 0;
            params.width = (int)(rect.width() - rect.height()*0.5f - DensityUtil.dip2px(parent.getContext(),70));
            params.height = rect.height();
        }else{
            params.leftMargin = (int)(rect.height() * 1.1);
        
            params.topMargin = 0;
            params.width = (int)(rect.width() - rect.height()*1.5f  - DensityUtil.dip2px(parent.getContext(),70));
            params.height = rect.height();    
        }
        

        RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        pline.leftMargin = 0;
        // The line starts one pixel above the row's bottom, so only its first pixel row lies
        // inside the layout's height.
        pline.topMargin = rect.height() -1;
        pline.width = rect.width();
        pline.height = rect.height();
        RelativeLayout.LayoutParams ptext= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // With the same numbers the switch sits 70 dip from the right edge: left 460, top 10,
        // height 80, width dip2px(50), which is 100 at that density.
        ptext.leftMargin = rect.width() - DensityUtil.dip2px(parent.getContext(),70);
        ptext.topMargin = (int)(rect.height() * 0.1);
        ptext.width =  DensityUtil.dip2px(parent.getContext(),50);
        ptext.height = (int)(rect.height() * 0.8);
        if ( _node.get("stylelink").isEmpty()) {
            ptree = _node;
        } else {
            ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));
        }
        if (ptree.has("style.label")) {
            str = ptree.get("style.label.color");
            if (!str.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(str));
            }
            str = ptree.get("style.label.font");
            if (!str.isEmpty()) {
                Typeface typeFace = FontUtil.getFont(parent.getContext(), str);
                if (typeFace != null) {
                    _label.setTypeface(typeFace);
                }
            }
        }
        if ( ptree.has("style.text") ) {
            str = ptree.get("style.text.color");
            if ( !str.isEmpty() ) {
                _label.setTextColor(DensityUtil.getRgb(str));
            }
            image = ptree.get("style.text.background");
            // "clear" overrides any background chosen above and also hides the separator.
            if ( image.compareToIgnoreCase("clear")==0 ) {
                _layout.setBackgroundResource(0);
                _line.setVisibility(View.GONE);
            }
        }
        if ( ptree.has("style.label") ) {
            str = ptree.get("style.label.color");
            if ( !str.isEmpty() )
                _label.setTextColor(DensityUtil.getRgb(str));
        }
        if ( !ptree.get("style.switch.background").isEmpty() ) {
        }
        // The switch look is fixed here whatever the node's style says.
        _switch.setThumbMargin(-1,-1,-1,-1);
        _switch.setAnimationDuration(300);
        _switch.setBackRadius(1.6f);
        _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
        _switch.setBackDrawableRes(R.drawable.ios_back_drawable);
        // Vertical mode puts the switch on top at 60% of the height, with the label below it,
        // centred. For h = 100 the label starts at 60 + 5 = 65 and is 35 tall. No separator is
        // added in this mode.
        if (node.get("vertical").equals("1")) {
            ptext.leftMargin = 0;
            ptext.topMargin = 0;
            ptext.width =  rect.width();
            ptext.height = (int)(rect.height() * 0.6);
            params.leftMargin = 0;
            params.topMargin = (int)(ptext.height + (float)rect.height() * 0.05f);
            params.width = rect.width();
            params.height = (int)(rect.height() * 0.35);
            _label.setGravity(Gravity.CENTER_HORIZONTAL);//上下模式
            if ( !_node.get("style.size").isEmpty() ) {
                // A style.size below 1 is a fraction of the row height in dip (0.4 of 50 dip gives
                // 20 dip); 1 or more is taken as an absolute dip size.
                if ( _node.getDouble("style.size")<1 ) {
                    _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (DensityUtil.px2dip(parent.getContext(), rect.height()) *
                            _node.getDouble("style.size")));
                }else{
                    _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _node.getFloat("style.size"));
                }
            } else {
                // Default size is 0.6 of the label band in dip, with 12 dip as the floor. If
                // px2dip gives 17.5 for the 35 px band, then 0.6 × 17.5 = 10.5, which is not above
                // 12.8, so 12 dip is used.
                if(DensityUtil.px2dip(parent.getContext(), (float) rect.height()*0.35f)*0.6 > 12.8)
                {
                    _label.setTextSize((float)
                            (DensityUtil.px2dip(parent.getContext(), (float) rect.height()*0.35f) * 0.6));
                } else {
                    _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12);
                }
            }
            parent.addView(_layout, play);
            _layout.addView(_label, params);
            _layout.addView(_switch, ptext);
        } else {
            // Horizontal mode takes its alignment from style.label when style.label.align is set;
            // otherwise the label is left-aligned and vertically centred.
            if ( !_node.get("style.label.align").isEmpty() ) {
                _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
            } else
                _label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            parent.addView(_layout, play);
            _layout.addView(_label, params);
            _layout.addView(_switch, ptext);
            _layout.addView(_line, pline);
        }
        // A bound value is pushed through updateField right away, which also opens the _click
        // gate.
        if (ViewHelper.hasBind(node)) {
            pstyle.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(pstyle);
        }
        _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bchecked) {
                if (_click==0) return ;
                // Branch choice: checked with actionon set runs actionon, and unchecked with
                // actionoff set runs actionoff. Any other case, such as checked with only
                // actionoff set, falls back to CmdHelper.viewAction.
                if (!_node.get("actionon").isEmpty() && bchecked) {
                    CmdHelper.ctrlAction(_node.get("actionon"), CreatorAbsSwitch.this, _vid);
                } else if (!_node.get("actionoff").isEmpty() && !bchecked) {
                    CmdHelper.ctrlAction(_node.get("actionoff"), CreatorAbsSwitch.this, _vid);
                }else {
                    CmdHelper.viewAction(_vid, _node, null);
                }
                // The binding is kept in step with the new state as "1" or "0".
                if (ViewHelper.hasBind(_node)) {
                    if ( bchecked )
                        ViewHelper.setBind(_node,"1");
                    else
                        ViewHelper.setBind(_node,"0");
                }
            }
        });
        return rect.height();
    }
    /* 设置字段值 */
    @Override
    public boolean setField(TreeNode map) {
        // Writes "1" or "0" under the field key. It reports true even when nothing was written.
        if (_switch == null || map==null) return true;
        if ( _switch.isChecked() )
            map.set(_node.get("field"),"1");
        else
            map.set(_node.get("field"),"0");
        return true;
    }
    /* 根据字段值更新 */
    @Override
    public boolean updateField(TreeNode map) {
        String val;
        if (_switch == null) return true;
        // A binding takes precedence over the map. Any value other than exactly "1", including
        // empty, unchecks the switch.
        if (ViewHelper.hasBind(_node))
            val = ViewHelper.getBind(_node);
        else
            val = map.get(_node.get("field"));
        _click = 0;  // suppress the change listener while setting the state
        if (val.compareTo("1")==0)
            _switch.setChecked(true);
        else
            _switch.setChecked(false);
        _click = 1;
        return true;
    }
    /* 获取标签 */
    @Override
    public String getLabel() {
        return null;
    }
    /* 执行对象回调接口 */
    @Override
    public void beginExecute(int _id, TreeNode _err) {}
    @Override
    public void finishExecute(int _id, TreeNode _err) {}
    @Override
    public void exceptinExecute(int _id, TreeNode _err) {
        // Failure callback for an action started by the listener. On the top activity's UI thread
        // the switch is flipped back with the listener silenced, and the binding is set to the
        // reverted state.
        Activity activity = ConfigActivity.topActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saving and restoring _click keeps the gate as it was, rather than forcing it to
                // 1.
                int prev = _click;
                _click = 0;  // suppress the change listener while reverting the state
                if (_switch.isChecked())
                    _switch.setChecked(false);
                else
                    _switch.setChecked(true);
                _click = prev;
                if (ViewHelper.hasBind(_node))
                    ViewHelper.setBind(_node, _switch.isChecked() ? "1" : "0");
            }
        });
    }
    @Override
    public void endExecute(int _id, TreeNode _err){}

}
