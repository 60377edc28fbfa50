package com.mivenex.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws a bitmap stretched over the view and rotated by a degree about a centre point given in
 * view pixels (a gauge needle turning about its pivot).
 */
public class RotateImageView extends View {
	private Bitmap _bitmap;
	private float _cx;
	private float _cy;
	private float _degree;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Rect _dst = new Rect();

	public RotateImageView(Context context) {
		super(context);
	}

	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
		invalidate();
	}

	public void setCenter(float px, float py) {
		_cx = px;
		_cy = py;
		invalidate();
	}

	/**
	 * Clockwise, in degrees.
	 */
	public void setDegree(float degree) {
		_degree = degree;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_bitmap == null)
			return;
		_dst.set(0, 0, getWidth(), getHeight());
		canvas.save();
		canvas.rotate(_degree, _cx, _cy);
		canvas.drawBitmap(_bitmap, null, _dst, _paint);
		canvas.restore();
	}
}
