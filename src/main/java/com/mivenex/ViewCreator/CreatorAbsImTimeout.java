/*
 * Shows a list of frames "image1", "image2" and so on once, on request, then hides the image
 * again. create only places the hidden image, and updateField, setField and the view appear or
 * disappear hooks do nothing. flashing resets the frame index and count and starts a Timer at the
 * create delay. Each tick moves to the next frame on the UI thread until the list wraps, and then
 * stopTimer cancels the timer and hides the image.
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

public class CreatorAbsImTimeout extends IViewCreator {
    MyRelativeLayout _parent;
    ImageView _image;
    TreeNode _node;
    TreeNode _imgs;
    int _delay;
    int _pos;
    int _loop;
    ArrayList<String> _imglst;
    Timer timer;
    String _hidden_field;
    boolean ost;
    boolean _run = false;
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _pos++;
            if (_pos >= _imglst.size()) _pos = 0;
            if (_imglst.size() > 0)
                _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_pos)));
        }
    };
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

        // A delay below 100 ms is raised to 100, and flashing reuses this delay and ignores its
        // own argument.
        _delay = node.getInt("delay");
        _image.setVisibility(ViewGroup.GONE);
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
        relativeLayout.addView(_image, _fanShow);

        return 0;
    }

    @Override
    public boolean setField(TreeNode map) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode map) {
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
     * Any run in progress is stopped, which also queues a hide; a loop of zero or less leaves the
     * image hidden.
     */
    @Override
    public void flashing(int loop, int delay) {
        stopTimer();
        if (loop > 0) {
            // Starting at -1 makes the first tick show frame 0; for three frames, image1 and
            // image2 are shown and the fourth tick wraps, stops the timer and hides the image.
            _ppos = -1;
            _loop = _imglst.size();
            startTimer();
        }
    }

    @Override
    public void viewDidAppear() {

    }

    @Override
    public void viewDidDisappear() {

    }

    int _ppos = 0;
    public synchronized void startTimer() {
        if(timer == null && _delay > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // With no frames the first tick wraps straight to 0 and stops, and the UI
                    // runnable draws nothing because _loop is below 1.
                    --_loop;
                    _ppos++;
                    if (_ppos >= _imglst.size()) {
                        _ppos = 0;
                        stopTimer();
                    }
                    // The index is copied before posting, so the runnable draws the frame chosen
                    // on this tick even if the next tick has changed _ppos.
                    final int pos = _ppos;
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // _run is not set in this class, so frames are drawn only while the
                            // loop count stays above zero.
                            if (_loop > 0 || _run) {
                                if (_image.getVisibility() == ViewGroup.GONE)
                                    _image.setVisibility(ViewGroup.VISIBLE);
                                _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(pos)));
                            }
                        }
                    });
                }
            }, _delay, _delay);
        }
    }

    /**
     * Each call, even with no timer, queues a hide on the UI thread, so the image ends up hidden
     * unless a later tick shows a frame.
     */
    public synchronized void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_image.getVisibility() == ViewGroup.VISIBLE) _image.setVisibility(ViewGroup.GONE);
            }
        });
    }
}
