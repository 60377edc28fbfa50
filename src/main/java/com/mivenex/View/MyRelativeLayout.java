/*
 * A RelativeLayout that maps coordinates and sizes from a design space of _w by _h to its real
 * size, and can fire a periodic tick. onSizeChanged records the real size and calls the onResize
 * callback once; setCallback calls it at once when the size is already known. getX, getW, getY and
 * getH each first recompute the scale factors and which axis has spare room, then choose a rule
 * for edges, squares and plain scaling. start and stop drive a main-looper handler that sends an
 * empty message to a caller's Handler every delay ms while running.
 */
package com.mivenex.View;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * @function: 支持按屏幕比例缩放
 */
public class MyRelativeLayout extends RelativeLayout {
    public int _width = 0;
    public int _height = 0;
    public float _w = 0; // 设计时的坐标宽度
    public float _h = 0;
    public float _sx = 1; // 当前缩放比
    public float _sy = 1;
    private onResize _call;
    private int _init = 0;
    private int _xy = 0; // 0:未计算 <0 x偏 >0 y偏
    private boolean _run = false;
    private String _title = "";
    private int _delay;
    private Handler _timer;

    public interface onResize {
        void layoutResize();
    }

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String t) {
        _title = t;
    }

    public String title() {
        return _title;
    }

    public void setCallback(onResize obj) {
        _call = obj;
        if (_width != 0 && _height != 0) {
            _call.layoutResize();
            _init = 1;
        }
    }

    /**
     * Needs all four sizes positive, otherwise the previous factors stay. Example: design 360 x
     * 640 on 1080 x 1600 gives _sx = 3 and _sy = 2.5; the aspect difference is 0.675 − 0.5625 =
     * 0.1125 > 0.0001, so _xy = -1 and the view is relatively wider.
     */
    private void chekcXY() {
        if (_width > 0 && _w > 0 && _h > 0 && _height > 0) {
            _sx = _width / _w;
            _sy = _height / _h;
            float res = ((float) _width) / ((float) _height) - _w / _h;
            if (res > 0.0001)
                _xy = -1;
            else
                _xy = 1;
        }
    }

    /**
     * 取按比例的坐标
     *
     * @param x 原数值
     * @param w 原view宽度
     * @param h 原View高度
     * @return 缩放后的坐标
     */
    public float getX(float x, float w, float h) {
        chekcXY();
        // When relatively wider, 0 stays 0, the design width maps to the full width, and a square
        // (w == h) keeps its centre scaled by _sx while its half-size scales by _sy: with the
        // example factors, x = 100, w = h = 40 gives 3 × 120 − 2.5 × 20 = 310.
        if (_xy < 0) {
            if (x == 0)
                return 0;
            if (Math.abs(x - _w) < 0.001) // 点宽度
                return _width;
            if (Math.abs(w - h) < 0.001) // 点为中心
                return _sx * (x + w / 2) - _sy * h / 2;
            else
                // 按比例缩放模式
                return _sx * x;
        } else
            return _sx * x;
    }

    public float getW(float x, float w, float h) {
        chekcXY();
        if (_xy < 0) {
            if (x == 0)
                return 0;
            if (Math.abs(x - _w) < 0.001) // 点宽度
                return _width;
            if (Math.abs(w - h) < 0.001) {// 点为中心
                // A square whose value equals its own width scales by _sy like its height, so 40
                // becomes 100 in the example and stays square.
                if (Math.abs(x - w) < 0.001)
                    return _sy * h;
                else
                    return _sx * (x + w / 2) - _sy * h / 2;
            } else
                return _sx * x;
        } else
            return _sx * x;
    }

    public float getY(float y, float iw, float w, float h) {
        float r = iw * y / w;
        chekcXY();
        // An item whose bottom touches the design bottom, within 0.1, is pinned to the real bottom
        // by subtracting its scaled height; this is checked before the axis choice.
        if (Math.abs(y + h - _h) < 0.1) { // 靠底模式
            return _height - getH(h, iw, w, h);
        } else if (_xy < 0)
            return _sy * y;
        else {
            // When relatively taller or equal, the rules mirror getX: 0 and the design height are
            // fixed, and a square keeps its centre scaled by _sy with a half-size scaled by _sx.
            if (Math.abs(y) < 0.01)
                return 0;
            if (Math.abs(y - _h) < 0.001)
                return _height;
            if (Math.abs(w - h) < 0.001)
                return _sy * (y + h / 2) - _sx * w / 2;
            else
                return _sy * y;
        }
    }

    public float getH(float y, float iw, float w, float h) {
        float r = iw * y / w;
        chekcXY();
        if (_xy < 0) {
            if (y == w) // 高度等于宽度时按宽度缩放
                return getW(w, w, h);
            else
                return _sy * y;
        } else {
            if (y == w) // 高度等于宽度时按宽度缩放
                return getW(w, w, h);
            else if (Math.abs(y) < 0.01)
                return 0;
            if (Math.abs(y - _h) < 0.001)
                return _height;
            if (Math.abs(w - h) < 0.001) { // 点为中心
                if (Math.abs(y - w) < 0.001)
                    return _sx * w;
                else
                    return _sy * (y + h / 2) - _sx * w / 2;
            } else
                return _sy * y;
        }
    }

    protected void onSizeChanged(int pNewWidth, int pNewHeight,
                                 int pOldWidth, int pOldHeight) {
        // Writes the new size back into the layout params and fires the callback only the first
        // time, guarded by _init, which setCallback also sets.
        if (!isInEditMode()) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = pNewWidth;
            _width = pNewWidth;
            lp.height = pNewHeight;
            _height = pNewHeight;
            if (_call != null && _init == 0) {
                _call.layoutResize();
                _init = 1;
            }
        }
    }

    public void start(Handler h, int delay) {
        _timer = h;
        _delay = delay;
        // Created on the first start and reused; each tick forwards one empty message to _timer
        // and re-posts itself after _delay while _run is true and a target is set.
        if (hRotate == null) {
            hRotate = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    if (_run && _timer != null) {
                        _timer.sendEmptyMessage(0);
                        hRotate.sendEmptyMessageDelayed(0, _delay);
                    }
                }
            };
        }
        // A start while already running only swaps the target and delay used by the running chain;
        // otherwise pending ticks are cleared first so that stop followed quickly by start leaves
        // a single chain.
        if (!_run) {
            _run = true;
            hRotate.removeMessages(0);
            hRotate.sendEmptyMessageDelayed(0, _delay);
        }
    }

    public void stop() {
        // The pending tick still arrives but, finding _run false, neither forwards nor re-posts,
        // which ends the chain.
        _run = false;
        _timer = null;
    }

    Handler hRotate;
}
