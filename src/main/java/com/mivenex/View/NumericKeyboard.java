/*
 * Draws a circular numeric keypad and reports the tapped key to an OnNumberClick listener.
 * initData fixes the key geometry once, from ConfigActivity._awidth and the second value of
 * SystemUtils.getSystemDisplay. onDraw paints the keys, digits and press highlight using colors
 * and a font read from the "widget.main.numberlock" config node. onTouchEvent and handleDown share
 * _circle_x, _circle_y, type and _number with onDraw. A DOWN picks the key and highlights it, and
 * the following UP redraws the highlight white and passes the key to the listener.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SystemUtils;
import com.mivenex.Utils.TreeNode;

public class NumericKeyboard extends View {
	private int _screen_width = 0;
	private int _first_x = 0;
	private float _first_y = 0;
	/**
	 * Centers of the three key columns and four key rows. handleDown hit-tests against them, while
	 * onDraw rebuilds the same expressions inline, so a layout change has to be made in both
	 * places.
	 */
	private float[] _xs = new float[3];
	private float[] _ys = new float[4];
	private float _radius = 50;
	private float _fontsize = 40;

	private float _circle_x;
	private float _circle_y;

	/**
	 * Key under the current press: -1 for none, 0-9 for digits, 10 for the bottom-right key;
	 * handleDown sets it and ACTION_UP reports it and resets it.
	 */
	private int _number = -1;

	/**
	 * Highlight state read by onDraw: -1 idle, 0 pressed (yellow ring), 1 released (one white
	 * ring, then the position is cleared).
	 */
	private int type = -1;

	private OnNumberClick onNumberClick;

	public interface OnNumberClick {
		public void onNumberReturn(int number);
	}

	public void setOnNumberClick(OnNumberClick onNumberClick) {
		this.onNumberClick = onNumberClick;
	}

	public NumericKeyboard(Context context) {
		super(context);
		initData(context);
	}

	public NumericKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	/**
	 * Geometry example with _awidth 800 and a display value H of 1200: _radius 80, _first_x 200,
	 * _first_y 200, _fontsize 50, _xs[0] 212.5 and _ys[0] 226. Each further column and row lies
	 * 200 further on, so rings of radius 80 never overlap.
	 */
	private void initData(Context context) {
		_screen_width = ConfigActivity._awidth;
		_radius = _screen_width / 10;
		_first_x = _screen_width / 4;
		// Removes a third of H and takes a quarter of the rest: (1200 - 400) / 4 = 200.
		_first_y = (SystemUtils.getSystemDisplay(context)[1] - (SystemUtils.getSystemDisplay(context)[1] / 3)) / 4;

		// _first_x is an int, so this is integer division (200 / 4 = 50) before it is stored as a
		// float.
		_fontsize = _first_x / 4;
		_xs[0] = _first_x * 1 + _fontsize / 4;
		_xs[1] = _first_x * 2 + _fontsize / 4;
		_xs[2] = _first_x * 3 + _fontsize / 4;
		// Each row center is _fontsize below _first_y, raised by 0.3 of the radius, and the rows
		// step down by _first_x: 50 + 200 - 24 = 226, then 426, 626 and 826.
		_ys[0] = _fontsize + _first_y - (_radius * 0.3f);
		_ys[1] = _fontsize + _first_y + _first_x - (_radius * 0.3f);
		_ys[2] = _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f);
		_ys[3] = _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f);

		// An empty setting keeps the view's default background.
		String bg = MyApplication.gsAppCfg().node("widget.main.numberlock").get("keyboard.view.background");
		if (!bg.isEmpty()) {
			setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The config is read on every draw, so changed colors or a changed font show up on the
		// next invalidate.
		TreeNode lCfg = MyApplication.gsAppCfg().node("widget.main.numberlock");
		Paint p = new Paint();
		String strokecolor = lCfg.get("keyboard.background.stroke");
		String solidcolor = lCfg.get("keyboard.background.solid");
		// Without a stroke color the keys are white outlines only, and the solid color is not
		// used.
		if (strokecolor.isEmpty()) {
			p.setColor(Color.WHITE);
			p.setAntiAlias(true); // 去掉锯齿
			p.setStyle(Paint.Style.STROKE);
			// Eleven rings in all; the bottom row has rings only in the middle and right columns.
			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f), _radius, p);
		} else {
			// The fill is parsed with getArgb, so it may carry alpha; the stroke below goes
			// through getRgb.
			p.setColor(DensityUtil.getArgb(solidcolor));
			p.setAntiAlias(true); // 去掉锯齿
			p.setStyle(Paint.Style.FILL);
			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f), _radius, p);

			p.setColor(DensityUtil.getRgb(strokecolor));
			p.setAntiAlias(true); // 去掉锯齿
			p.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 1 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x * 2 - (_radius * 0.3f), _radius, p);

			canvas.drawCircle(_first_x * 2 + _fontsize / 4, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f), _radius, p);
			canvas.drawCircle(_first_x * 3 + _fontsize / 4, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f), _radius, p);

			// 绘制三角形
			Path path = new Path();
			// Filled triangle inside the bottom-right ring, pointing left: its tip is half a
			// radius left of center, and its base is a third of a radius right of center, spanning
			// ±0.4 radius vertically.
			p.setStyle(Paint.Style.FILL);
			path.moveTo(_first_x * 3 + _fontsize / 4 - _radius / 2, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f));
			path.lineTo(_first_x * 3 + _fontsize / 4 + _radius / 3, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f) - (_radius * 0.4f));
			path.lineTo(_first_x * 3 + _fontsize / 4 + _radius / 3, _fontsize + _first_y + _first_x * 3 - (_radius * 0.3f) + (_radius * 0.4f));
			canvas.drawPath(path, p);
		}
		// Digits are drawn after the rings so they sit on top of the filled keys.
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(_fontsize);// 设置字体大小
		String lFontName = lCfg.get("keyboard.text.font");
		if (!lFontName.isEmpty()) {
			Typeface type = FontUtil.getFont(this.getContext(), lFontName);
			if (type != null) p.setTypeface(type);// 設置字體
		}
		String fontcolor = lCfg.get("keyboard.text.color");
		if (!fontcolor.isEmpty()) {
			p.setColor(DensityUtil.getRgb(fontcolor));
		} else {
			p.setColor(Color.GREEN);
		}
		// Digits start _fontsize/8 left of the column spacing, while ring centers sit _fontsize/4
		// right of it, so each glyph lands inside its ring; "0" uses no offsets.
		canvas.drawText("1", _first_x * 1 - _fontsize / 8, _fontsize + _first_y - _fontsize / 8, p);// 画数字
		canvas.drawText("2", _first_x * 2 - _fontsize / 8, _fontsize + _first_y - _fontsize / 8, p);// 画数字
		canvas.drawText("3", _first_x * 3 - _fontsize / 8, _fontsize + _first_y - _fontsize / 8, p);// 画数字
		canvas.drawText("4", _first_x * 1 - _fontsize / 8, _fontsize + _first_y + _first_x - _fontsize / 8, p);// 画数字
		canvas.drawText("5", _first_x * 2 - _fontsize / 8, _fontsize + _first_y + _first_x - _fontsize / 8, p);// 画数字
		canvas.drawText("6", _first_x * 3 - _fontsize / 8, _fontsize + _first_y + _first_x - _fontsize / 8, p);// 画数字
		canvas.drawText("7", _first_x * 1 - _fontsize / 8, _fontsize + _first_y + _first_x * 2 - _fontsize / 8, p);// 画数字
		canvas.drawText("8", _first_x * 2 - _fontsize / 8, _fontsize + _first_y + _first_x * 2 - _fontsize / 8, p);// 画数字
		canvas.drawText("9", _first_x * 3 - _fontsize / 8, _fontsize + _first_y + _first_x * 2 - _fontsize / 8, p);// 画数字
		canvas.drawText("0", _first_x * 2, _fontsize + _first_y + _first_x * 3, p);// 画数字
		p.setStyle(Paint.Style.STROKE);
		// Zero in either coordinate means no highlighted key.
		if ((_circle_x > 0) && (_circle_y > 0)) {
			if (type == 0) {
				p.setColor(Color.YELLOW);
				canvas.drawCircle(_circle_x, _circle_y, _radius, p);// 绘制触摸时的圆圈
			} else if (type == 1) {
				p.setColor(Color.WHITE);
				canvas.drawCircle(_circle_x, _circle_y, _radius, p);// 绘制松开时情况
				// Clearing the position after the white ring means the next draw shows no
				// highlight.
				_circle_x = 0;
				_circle_y = 0;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = 0, y = 0;
		boolean ret = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x = event.getX();
				y = event.getY();
				handleDown(x, y);
				// Returning true for DOWN makes the view receive the UP or CANCEL of the same
				// gesture.
				ret = true;
				break;
			case MotionEvent.ACTION_UP:
				// type is set before invalidate so the queued redraw paints the release ring.
				type = 1;
				this.invalidate();// 重新绘制
				if (onNumberClick != null) {
					// -1 means the press hit no key, so the listener is not called.
					if (_number != -1)
						onNumberClick.onNumberReturn(_number);
				}
				_number = -1;
				ret = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture resets state without reporting a key.
				setDefault();
				ret = true;
				break;
		}
		return ret;
	}


	/**
	 * Clears the highlight position, the highlight state and the pending key together.
	 */
	private void setDefault() {
		_circle_x = 0;
		_circle_y = 0;
		type = -1;
		_number = -1;
	}

	/**
	 * The content description is set only for the duration of the selection event and then
	 * removed.
	 */
	private void sendAccessEvent(int resId) {
		setContentDescription(getContext().getString(resId));
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		setContentDescription(null);
	}

	/**
	 * Hit boxes are squares of side 2×radius around each center. Columns are tested before rows.
	 * Example: x 220 and y 430 fall in column 0 (212.5 ± 80) and row 1 (426 ± 80), giving 4.
	 */
	private void handleDown(float x, float y) {
		// The left column tests only three rows, so the bottom-left area maps to no key.
		if ((_xs[0] - _radius <= x) && (x <= _xs[0] + _radius)) {// 1 4 7
			_circle_x = _xs[0];
			if ((_ys[0] - _radius <= y) && (_ys[0] + _radius >= y)) {
				_circle_y = _ys[0];
				_number = 1;
			} else if ((_ys[1] - _radius <= y) && (_ys[1] + _radius >= y)) {
				_circle_y = _ys[1];
				_number = 4;
			} else if ((_ys[2] - _radius <= y) && (_ys[2] + _radius >= y)) {
				_circle_y = _ys[2];
				_number = 7;
			}
		} else if ((_xs[1] - _radius <= x) && (x <= _xs[1] + _radius)) {
			_circle_x = _xs[1];
			if ((_ys[0] - _radius <= y) && (_ys[0] + _radius >= y)) {
				_circle_y = _ys[0];
				_number = 2;
			} else if ((_ys[1] - _radius <= y) && (_ys[1] + _radius >= y)) {
				_circle_y = _ys[1];
				_number = 5;
			} else if ((_ys[2] - _radius <= y) && (_ys[2] + _radius >= y)) {
				_circle_y = _ys[2];
				_number = 8;
			} else if ((_ys[3] - _radius <= y) && (_ys[3] + _radius >= y)) {
				_circle_y = _ys[3];
				_number = 0;
			}
		} else if ((_xs[2] - _radius <= x) && (x <= _xs[2] + _radius)) {
			_circle_x = _xs[2];
			if ((_ys[0] - _radius <= y) && (_ys[0] + _radius >= y)) {
				_circle_y = _ys[0];
				_number = 3;
			} else if ((_ys[1] - _radius <= y) && (_ys[1] + _radius >= y)) {
				_circle_y = _ys[1];
				_number = 6;
			} else if ((_ys[2] - _radius <= y) && (_ys[2] + _radius >= y)) {
				_circle_y = _ys[2];
				_number = 9;
			} else if ((_ys[3] - _radius <= y) && (_ys[3] + _radius >= y)) {
				_circle_y = _ys[3];
				_number = 10;
			}
		}
		// Runs even on a miss; _number then stays -1, so the following UP reports nothing.
		type = 0;
		this.invalidate();// 重新绘制
	}


}
