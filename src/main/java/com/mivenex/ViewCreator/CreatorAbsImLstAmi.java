/*
 * Shows an image that can cycle through the frame list "image1", "image2" and so on, with its
 * visibility and running state driven by field values. updateField picks the visibility from
 * "visibile" and the running state from "run"; running hands the handler to the parent's start,
 * and stopping restores the static "image". flashing instead drives the frames from a Timer for a
 * counted number of ticks, then puts the visibility back as it was and stops. viewDidAppear and
 * viewDidDisappear start and stop that same Timer.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsImLstAmi extends IViewCreator {
    MyRelativeLayout _parent;
    ImageView _image;
    TreeNode _node;
    TreeNode _imgs;
    int _delay;
    int _pos;
    int _loop;
    ArrayList<String> _imglst;
    Timer timer;
    String _simg,_hidden_field;
    boolean _run = false;
    /**
     * Advances one frame for each message the parent delivers after updateField calls start,
     * wrapping to the first frame; with no frames it only moves the index.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _pos++;
            if (_pos >= _imglst.size()) _pos = 0;
            if (_imglst.size() > 0)
                _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_pos)));
        }
    };
    String _sbg = "";
    Handler hCall = new Handler(Looper.getMainLooper());

    @Override
    public int create(int idx, MyRelativeLayout relativeLayout, TreeNode node, Rect rect, float rate) {
        _parent = relativeLayout;
        _node = node;

        _image = new ImageView(relativeLayout.getContext());
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if(w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if(h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");

		float il, iw, it, ih;
		il = relativeLayout.getX(_node.getFloat("left"), w, h);
		iw = relativeLayout.getW(w, w, h);
		it = relativeLayout.getY(_node.getFloat("top"), iw, w, h);
		ih = relativeLayout.getH(h, iw, w, h);
        RelativeLayout.LayoutParams _fanShow = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _fanShow.leftMargin = (int) il;
        _fanShow.topMargin = (int) it;
        _fanShow.width = (int) iw;
        _fanShow.height = (int) ih;

        // The delay is floored at 100 ms here, but flashing later stores its own delay without
        // this floor.
        _delay = node.getInt("delay");
        _simg = node.get("image");
        // The static "image" is loaded as the first background and is shown again whenever a run
        // is stopped.
        _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(relativeLayout.getContext(), _simg));
        _image.setVisibility(ViewGroup.GONE);
        // Visibility is read from "visibile.field" when set, and otherwise from the same field
        // that drives running.
        _hidden_field = node.get("visibile.field");
        if(_hidden_field.isEmpty()) _hidden_field = node.get("field");
        if(_delay < 100) _delay = 100;

        // Animation frames are listed as image1, image2, ... until the first missing one
        _imglst = new ArrayList<String>();
        for(int i = 0;;i++) {
            String path = "image" + (i + 1);
            path = _node.get(path);
            if (path.isEmpty()) break;
            _imglst.add(path);
        }
        _image.setVisibility(ViewGroup.GONE);
        // The timer repeats every delay until the loop runs out and the image is not running.
        // startTimer does nothing while timer is non-null, so a new run needs stopTimer first.
        startTimer();
        relativeLayout.addView(_image, _fanShow);
        return 0;
    }

    @Override
    public boolean setField(TreeNode map) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode map) {
        // Nothing changes when no visibility field is set; otherwise a visible result goes on to
        // the "run" table.
        TreeNode node = _node.node("visibile");
        String fld = _node.get("field");

        if(!_hidden_field.isEmpty()) {
            String val = map.get(_hidden_field);
            if (val.isEmpty()) val = "default";
            String act = node.get(val);
            if (act.isEmpty()) act = node.get("default");
            if (act.equals("1") || act.equals("true")) {
                node = _node.node("run");
                val = map.get(fld);
                // An empty or "0" run value falls back to "field2", and to "default" when that is
                // missing or empty.
                if (val.isEmpty() || val.equals("0")) {
                    if(!_node.get("field2").isEmpty())
                    {
                        val = map.get(_node.get("field2"));
                        if (val.isEmpty()) val = "default";
                    }
                    else
                        val = "default";
                }
                act = node.get(val);
                if (act.isEmpty()) act = node.get("default");
                // Unlike the group view, only lower-case "true" or "1" counts as on here.
                if (act.equals("1") || act.equals("true")) {
                    if (_image.getVisibility() == ViewGroup.GONE) _image.setVisibility(ViewGroup.VISIBLE);
                    // The very large loop count keeps a Timer tick from treating the run as
                    // finished while it is running.
                    _loop = 999999999;
                    // The frame index resets and the first frame is drawn only when a run starts,
                    // so repeated updates while running keep their place.
                    if (!_run) {
                        _run = true;
                        _pos = 0;
                        if (_imglst.size() > 0)
                            _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_pos)));
                    }
                    _parent.start(handler, _delay);
                } else {
                    if (_image.getVisibility() == ViewGroup.GONE) _image.setVisibility(ViewGroup.VISIBLE);
                    _parent.stop();
                    _run = false;
                    _loop = 0;
                    _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _simg));
                }
            } else {
                // Hiding clears _run but does not call the parent's stop.
                if (_image.getVisibility() == ViewGroup.VISIBLE) _image.setVisibility(ViewGroup.GONE);
                _run = false;
            }
        }
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    /**
     * Records whether the image was visible before a flash, so it can be put back when the flash
     * ends.
     */
    boolean visibleBeforeFlash;
    @Override
    public void flashing(int loop, int delay) {
        // When a flash is still running, the saved visibility is restored first, so the new save
        // records the real state and not the forced-visible one.
        if(timer != null && _loop > 0)
            _image.setVisibility(visibleBeforeFlash ? ViewGroup.VISIBLE : ViewGroup.GONE);
        if(_image.getVisibility() == ViewGroup.VISIBLE)
            visibleBeforeFlash = true;
        else {
            _image.setVisibility(ViewGroup.VISIBLE);
            visibleBeforeFlash = false;
        }
        // For example, flashing(3, 200) shows a new frame at 200 and 400 ms; at 600 ms _loop
        // reaches 0, so the saved visibility is restored and the timer stops.
        _loop = loop;
        _delay = delay;
        // A running timer is stopped first, because startTimer does nothing while one exists; a
        // delay of zero or less starts no timer.
        stopTimer();
        startTimer();
    }

    @Override
    public void viewDidAppear() {
        startTimer();
    }

    @Override
    public void viewDidDisappear() {
        stopTimer();
    }

    /**
     * The Timer path keeps its own frame index, separate from the handler's _pos.
     */
    int _ppos = 0;
    public synchronized void startTimer() {
        if(timer == null && _delay > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int ps = _ppos;
                    // The count and index change on the timer thread, and the UI runnable reads
                    // them when it runs.
                    --_loop;
                    _ppos++;
                    if (_ppos >= _imglst.size()) {
                        _ppos = 0;
                    }
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_loop > 0 || _run) {
                                if (_imglst.size() > 0)
                                    _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_ppos)));
                            } else {
                                // When no loop count is left and nothing is running, the saved
                                // visibility is restored and the timer stops itself.
                                if (visibleBeforeFlash) _image.setVisibility(ViewGroup.VISIBLE);
                                else _image.setVisibility(ViewGroup.GONE);
                                stopTimer();
                            }
                        }
                    });
                }
            }, _delay, _delay);
        }
    }

    /**
     * This is also called from the UI runnable, and it is synchronized with startTimer on the same
     * instance.
     */
    public synchronized void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
