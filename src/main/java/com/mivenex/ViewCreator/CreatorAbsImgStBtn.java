/*
 * Builds an image button from a configuration node: a normal image, an optional pressed image, and
 * an optional rotate image shown in a separate view beneath it. A press swaps in the pressed image
 * and starts the rotation. When a hold time "tkeep" is set, a press also starts a wait animation
 * on linked views, a sound, and a timer that sends the action if the press is still held when the
 * timer fires. Release, cancel or click restores the normal image, stops rotation and waiting, and
 * bumps _keep so any pending timer does nothing. updateField later swaps images and the action
 * node by a field's value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

//普通状态按钮（可响应交互二种状态）。
public class CreatorAbsImgStBtn extends IViewCreator{
    ImageButton _view;
    ImageView   _rotate;
    TreeNode    _node;
    /**
     * View id passed to every CmdHelper.viewAction call, and used with amiid to find the linked
     * views that flash while a hold is waited out.
     */
    int         _idx;
    String      _imgNor;
    String      _imgSel;
    String      _imgRo;
    /**
     * Node whose action is sent on click, on a completed rotation or on hold timeout; create sets
     * it to status.default and updateField replaces it with the chosen status entry.
     */
    TreeNode    _act;
    Animation   animation;
    /**
     * Start time of the current rotation in milliseconds, or 0 when none runs; onAnimationEnd
     * compares it with the clock to tell a full run from an early end.
     */
    long tami = 0;

    /**
     * Posts the hold timers on the main thread, where the touch and click listeners also run.
     */
    private final Handler _htimer = new Handler(Looper.getMainLooper());
    /**
     * Press sequence number: a press that starts a hold timer, each release and each click
     * increment it, and a hold timer acts only if the number is unchanged since it was posted.
     */
    int     _keep = 0;
    /**
     * Time the current hold started, or 0 when no hold is in progress; a nonzero value keeps
     * ACTION_MOVE events from starting another timer.
     */
    long    _pstart = 0;
    /**
     * Most recently posted timer, removed before a new one is posted so at most one is pending.
     */
    private Runnable _timercb = null;
    public boolean verify() {
        return false;
    }

    @Override
    public int create(int vid, MyRelativeLayout root, TreeNode node, Rect rcSpace, float h_space) {
        _idx  = vid;
        _node = node;
        _view = new ImageButton(root.getContext());
        if(_view==null)         return -1;

        float w = _node.getFloat("width");
        float h = _node.getFloat("height");

        // A zero width or height falls back to the edge distance, e.g. left 10 and right 60 give
        // width 50.
        if(w<0.001)     w = node.getFloat("right")-node.getFloat("left");
        if(h<0.001)     h = node.getFloat("bottom") - _node.getFloat("top");

        float il,it,iw,ih;
        il = root.getX(_node.getFloat("left"), w, h);
        iw = root.getW(w, w, h);
        it = root.getY(_node.getFloat("top"), iw, w, h);
        ih = root.getH(h, iw, w, h);

        // The MATCH_PARENT sizes are replaced straight away by the computed pixel rectangle.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        p.leftMargin = (int)il;
        p.topMargin  = (int)it;
        p.width      = (int)iw;
        p.height     = (int)ih;

        _imgNor = _node.get("status.default.normal");
        _imgSel = _node.get("status.default.selected");
        _imgRo  = _node.get("status.default.rotate");
        // The rotate view is built only when a rotate image is configured; a null _rotate later
        // turns rotation off and lets a click send the action.
        if(!_imgRo.isEmpty()) {
            _rotate = new ImageView(root.getContext());
            _rotate.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgRo));
        }

        _act = _node.node("status.default");

        _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
        //按钮按下的效果
        _view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.e("lzhEvent",""+event.getAction());
                // Down, button press, hover enter and move all count as pressed; any other action,
                // such as up or cancel, counts as release.
                if(event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_BUTTON_PRESS||event.getAction()==MotionEvent.ACTION_HOVER_ENTER||event.getAction()== MotionEvent.ACTION_MOVE){
                    if(_node.getInt("tkeep")>0 && _pstart==0) {
                        // Incremented before waitTimeout so the new timer captures a number that
                        // no earlier timer holds.
                        ++_keep;
                        waitTimeout();
                    }

                    if(!_imgRo.isEmpty()) startRotate();
                    if(!_imgSel.isEmpty())
                    _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel));
                }else{
                    _pstart = 0L;
                    // Bumping the counter voids any pending hold timer, whose captured number no
                    // longer matches, so a release before tkeep ms sends no action.
                    ++_keep;
                    stopWaitAmi();
                    _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
                    stopRotate();
                }
                // Returning false leaves the event unconsumed, so the button's own handling still
                // runs and the click listener can fire.
                return false;
            }
        });

        // A click listener is always set; while a rotate image is in use and no hold time is set,
        // a click sends nothing and the action comes only from a completed rotation.
        _view.setOnClickListener(new View.OnClickListener() {
            //按钮点击的逻辑
            @Override
            public void onClick(View v) {
                if (_act != null) {
                    // With a hold time set, the action comes only from the timer, so a click just
                    // stops the wait animation and sound.
                    if (_node.getInt("tkeep") > 0) {
                        stopWaitAmi();
                    } else if (_rotate == null || _imgRo.isEmpty()) {
                        CmdHelper.viewAction(_idx, _act, null);
                    }
                }
                ++_keep;
                _pstart = 0L;
            }
        });

        String bvis = node.get("visibile.default");
        // Only "1" or "true" in any case shows the button at start; an empty or any other value
        // hides it.
        if(!bvis.equals("1") && !bvis.equalsIgnoreCase("true")) _view.setVisibility(View.GONE);

        // The rotate view gets the same layout params and is added first, so it covers the same
        // rectangle and is drawn beneath the button.
        if(_rotate != null) root.addView(_rotate, p);
        root.addView(_view, p);
        return 0;
    }

    private synchronized void startRotate() {
        if(_rotate==null) return;
        // tami is nonzero while a rotation runs and, after a full rotation, until release, so
        // repeated presses do not restart it.
        if(tami<=0) {
            tami = System.currentTimeMillis();
            // Turns a full circle about the view's centre. With duration 1000 and two repeats it
            // runs three times, 3000 ms in all, which is what the 2900 ms check below measures.
            animation= new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            animation.setDuration(1000);
            animation.setRepeatCount(2);//设置重复次数
            animation.setFillAfter(true);//动画执行完后是否停留在执行完的状态
            animation.setInterpolator(new AccelerateInterpolator());//加速旋转
            _rotate.setVisibility(View.VISIBLE);

            _rotate.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.e("onAnimationEnd","111");
                    // The action fires only when the whole rotation ran, more than 2900 ms after
                    // its start, and no hold time is set. An earlier end only clears tami.
                    if(tami>0 && System.currentTimeMillis()-tami>2900) {
                        if(_node.getInt("tkeep")<=0) CmdHelper.viewAction(_idx, _act, null);
                    } else {
                        tami =  0L;
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }
    /**
     * Cancels the rotation, clears tami so the next press can start a new one, and hides the
     * rotate view.
     */
    private synchronized void stopRotate() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }

        tami = 0L;
        if(_rotate != null) _rotate.setVisibility(View.GONE);
    }

    /**
     * Records a hold start and replaces any pending timer with one that stops the rotation after
     * 3000 ms.
     */
    public void waitRotate() {
        _pstart = System.currentTimeMillis();
        if(_timercb!=null) {
            _htimer.removeCallbacks(_timercb);
        }
        _timercb = new Runnable(){
            int seq;
            public void run () {
                stopRotate();
            }
            public Runnable set(int tt){
                seq = tt;
                return this;
            }
        }.set(_keep);
        _htimer.postDelayed(_timercb, 3000);
    }

    /**
     * Sends flashing(-1, tkeep) to each view found under this view id and the amiid name, and
     * calls MediaUtil.onCalcel when a sound is configured.
     */
    public void stopWaitAmi() {
        String cid = _node.get("amiid");
        String mp3 = _node.get("sound");
        if(!cid.isEmpty()) {
            List<IViewCreator> lst = ViewHelper.getCreator2(_idx, cid);
            if (lst != null) {
                for (IViewCreator v : lst) {
                    v.flashing(-1, _node.getInt("tkeep"));
                }
            }
        }
        if(!mp3.isEmpty()) {
            MediaUtil.onCalcel();
        }
    }

    /**
     * Counterpart of stopWaitAmi: sends flashing(1, tkeep) to the same linked views and plays the
     * configured sound through MediaUtil.onMP.
     */
    public void startWaitAmi() {
        String cid = _node.get("amiid");
        String mp3 = _node.get("sound");
        if(!cid.isEmpty()) {
            List<IViewCreator> lst = ViewHelper.getCreator2(_idx, cid);
            if (lst != null) {
                for (IViewCreator v : lst) {
                    v.flashing(1, _node.getInt("tkeep"));
                }
            }
        }

        if(!mp3.isEmpty()) {
            MediaUtil.onMP(mp3, _view.getContext(), 1);
        }
    }
    /**
     * Starts the wait animation and sound, then posts a timer for tkeep ms that stops them and
     * sends the action only if _keep still equals the value captured here. Example: a press raises
     * _keep to 1 and the timer captures 1; a release before tkeep raises it to 2, so the timer
     * does nothing.
     */
    public void waitTimeout() {
        startWaitAmi();
        _pstart = System.currentTimeMillis();
        if(_timercb!=null) {
            _htimer.removeCallbacks(_timercb);
        }
        _timercb = new Runnable(){
            int seq;
            public void run () {
                if(_keep==seq){
                    stopWaitAmi();
                    CmdHelper.viewAction(_idx, _act, null);
                }
            }
            public Runnable set(int tt){
                seq = tt;
                return this;
            }
        }.set(_keep);
        _htimer.postDelayed(_timercb, _node.getInt("tkeep"));
    }


    public boolean setField(TreeNode fields) {
        return true;
    }

    @Override
    //刷新状态可见及按钮图标
    public boolean updateField(TreeNode fields) {
        // Visibility is set only when a field is configured; without one, bvis stays false and
        // neither visibility nor images change.
        TreeNode node  = _node.node("visibile");
        String   fld   = _node.get("field");
        boolean  bvis  = false;
        if(!fld.isEmpty()) {
            String val = fields.get(fld);
            // An empty field value selects the default entry, and a value with no entry of its own
            // also falls back to default.
            if(val.isEmpty()) val = "default";

            String visibled  = node.get(val);
            if(visibled.isEmpty()) visibled = node.get("default");

            // "1" or "true" in any case shows the button, as in create.
            if(visibled.equals("1") || visibled.equalsIgnoreCase("true")) {
                _view.setVisibility(View.VISIBLE);bvis = true;
            }else{
                _view.setVisibility(View.GONE);
            }
        }

        if(bvis) {
            node = _node.node("status");
            fld  = _node.get("field");
            if(!fld.isEmpty()) {
                String val = fields.get(fld);
                if(val.isEmpty()) val = "default";
                // A value whose status entry has no normal image falls back to status.default, so
                // the action and all three images come from one entry.
                String img = node.get(val + ".normal");
                String key = val;
                if(img.isEmpty()) {
                    img = node.get("default.normal");
                    key = "default";
                }
                _act     = node.node(key);
                _imgNor= _act.get("normal");
                _imgSel= _act.get("selected");
                _imgRo = _act.get("rotate");
            if(!_act.get("rotate").isEmpty() && !_act.get("rotate").equals(_imgRo)) _imgRo = _act.get("rotate");
                // An empty normal image leaves the current backgrounds in place, even though the
                // stored image names were already replaced.
                if(!_imgNor.isEmpty()) {
                    _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor)) ;
                    if(_rotate != null) _rotate.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgRo));
                }
            }
        }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
