/*
 * Builds a form row with a label, a text field and a square button that launches a barcode capture
 * activity. create sizes the three views inside rect and styles each from its optional
 * style.label, style.text and style.button sections. Clicking the button registers this creator as
 * the top activity's call view and starts the capture activity for a result. setField(String)
 * writes a string straight into the text field. A separate 60-second countdown is started by
 * onStart and driven by a main-looper Handler; it shows the seconds left on the button, and the
 * hSend delegate starts or cancels it depending on an action's result code.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.karics.library.zxing.android.CaptureActivity;

public class CreatorScanCode extends IViewCreator {
    /**
     * Request code passed to startActivityForResult when opening the capture screen.
     */
    private static final int REQUEST_CODE_SCAN = 0;

    @Override
    public boolean verify() {
        return false;
    }

    /**
     * _flag is 1 while the countdown runs and 0 otherwise; _timer holds its start time in
     * milliseconds.
     */
    long _flag = 0;
    long _timer = 0;

    int _idx = 0;
    TreeNode _node;
    TextView _label;
    EditText _text;
    Button _button;

    int _input = 0;

    @Override
    public int create(int idx, MyRelativeLayout parent, final TreeNode node, Rect rect, float rate) {
        float scale = node.getFloat("scale");

        _node = node;
        _idx = idx;

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        plabel.leftMargin = (int)(rect.left + rect.height() * 0.3);
        plabel.topMargin = rect.top;
        plabel.width = (int)(rect.width() * rate * 0.97 - 10);
        plabel.height = rect.height();

        RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The text field takes the share after the label minus one row height and runs from 10%
        // down to the bottom. Width 400, height 50 and rate 0.4 give a field 190 px wide and 45 px
        // tall at left+160, top+5.
        ptext.leftMargin = (int) (rect.left + rect.width() * rate);
        ptext.width = (int) (rect.width() * (1 - rate) - rect.height());
        ptext.topMargin = (int)(rect.top + rect.height()*0.1f);
        ptext.height = (int)(rect.height()*0.9f);

        RelativeLayout.LayoutParams pbtn = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // The button is a square of 0.8 row height placed 1 px right of the text field: 40 px at
        // left+351 in that example.
        pbtn.leftMargin = ptext.leftMargin + ptext.width + 1;
        pbtn.topMargin = (int)(rect.top + rect.height()*0.1);
        pbtn.width = pbtn.height = (int)(rect.height()*0.8);

        _label = new TextView(parent.getContext());
        _text = new EditText(parent.getContext());
        _label.setTextColor(parent.getContext().getResources().getColor(R.color.black));

        _label.setText(Lang.get(node, "label"));
        _label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height())*0.35));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

        _text.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.4));
        _text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        _button = new Button(parent.getContext());
        _button.setText(Lang.get(node, "valid"));
        _button.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.4));
        _button.setGravity(Gravity.CENTER);

        Utils.canCamera();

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
        }
        if (_node.has("style.text")) {
            String icon = _node.get("style.text.color");
            if (!icon.isEmpty())
                _text.setTextColor(DensityUtil.getRgb(icon));

            icon = _node.get("style.text.background");
            if (!icon.isEmpty()){
                // A leading '@' names a drawable resource, used only when its id is positive. Any
                // other value loads an asset image through the main activity.
                if (icon.charAt(0) == '@') {
                    int rid = ResUtil.getDraw(icon);
                    if (rid > 0)
                        _text.setBackgroundResource(rid);
                }else
                    _text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, icon));
            }

            icon = _node.get("style.text.font");
            if (!icon.isEmpty()){
                Typeface typeFace = FontUtil.getFont(parent.getContext(), icon);
                if (typeFace != null)
                    _text.setTypeface(typeFace);
            }
        }
        if (_node.has("style.button")) {
            // The button's text-size factor is read from style.text.scale and replaces the default
            // 0.4 only when above 0.01.
            scale = _node.getFloat("style.text.scale");
            if (scale > 0.01){
                _button.setTextSize(DensityUtil.px2dip(parent.getContext(), rect.height()) * scale);
            }

            String icon = _node.get("style.button.color");
            if (!icon.isEmpty())
                _button.setTextColor(DensityUtil.getRgb(icon));

            icon = _node.get("style.button.background");
            // Uses the same background rules as the text field, plus "transparent" in any case for
            // the transparent drawable.
            if (icon.equalsIgnoreCase("transparent")){
                _button.setBackgroundResource(R.drawable.transparent);
            }else if (!icon.isEmpty()){
                if (icon.charAt(0) == '@') {
                    int rid = ResUtil.getDraw(icon);
                    if (rid > 0)
                        _button.setBackgroundResource(rid);
                }else
                    _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, icon));
            }
        }else{
            // Without a style.button section the button shows the default scan image, without the
            // theme's padding, so that its word fits the square.
            _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, "images/scan2.png"));
            _button.setPadding(0, 0, 0, 0);
        }

        parent.addView(_label,plabel);
        parent.addView(_text,ptext);
        parent.addView(_button,pbtn);
        _button.setOnClickListener(btnClick);

        return rect.height();
    }

    @Override
    public void setField(String val){
        _text.setText(val);
    }

    /**
     * Copies the field's text under the row's field name. Returns false when the field or the map
     * is missing.
     */
    @Override
    public boolean setField(TreeNode map){

        boolean ret = false;
        if (_text != null && map != null){
            map.set(_node.get("field"), _text.getText().toString());
            ret = true;
        }

        return ret;
    }

    /**
     * Accepts any map and leaves the field unchanged.
     */
    @Override
    public boolean updateField(TreeNode map){
        return true;
    }

    @Override
    public String getLabel(){
        return _node.get("field");
    }


    /**
     * Marks the countdown as running and shows 60 before the first tick, which the handler posts
     * one second later.
     */
    void onStart() {
        _timer = System.currentTimeMillis();
        _flag = 1;
        _button.setText("60");
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onDestory(){
    }

    /**
     * Registers this creator with the top activity before starting the capture activity, so that
     * activity holds a reference to the row that opened it.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
            ConfigActivity.topActivity().setCallView(CreatorScanCode.this);
            ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    };

    /**
     * Bound to the main looper, so each countdown tick runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the whole seconds left and reposts itself; at 23,400 ms elapsed it
            // shows 60 - 23 = 37. Once _flag is cleared or 60 s have passed, it stops reposting
            // and restores the "valid" caption.
            long now = System.currentTimeMillis();
            long timer = now -_timer;
            if (_flag > 0 && timer < 60*1000)
            {
                _button.setText("" + (int)(60 - timer/1000));
                handler.postDelayed(this, 1000);
            }
            else
            {
                _flag = 0;
                _button.setText(Lang.get(_node, "valid"));
            }
        }
    };

    IAction.Delegate hSend = new IAction.Delegate(){
        @Override
        public void beginExecute(int code, TreeNode msg){

        }
        @Override
        public void finishExecute(int code, TreeNode msg){
            // Result code 0 starts the countdown. Any other code, like an exception, clears the
            // flag and start time, so the next pending tick ends it.
            if (code == 0) {
                onStart();
            }else{
                _flag = 0;
                _timer = 0;
            }
        }
        @Override
        public void exceptinExecute(int code, TreeNode msg){
            _flag = 0;
            _timer = 0;
        }
        @Override
        public void endExecute(int code, TreeNode msg){

        }
    };

}
