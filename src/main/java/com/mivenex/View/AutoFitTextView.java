package com.mivenex.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width. The size set through
 * setTextSize is the largest it uses; the text grows back to it when there is room again.
 */
@SuppressLint("AppCompatCustomView")
public class AutoFitTextView extends TextView {
	/** Smallest size in px the text is shrunk to. */
	private static final float MIN_SIZE = 8;

	/** Size in px last set by the caller, or the default size until the caller sets one. */
	private float _maxSize;
	private Paint _paint = new Paint();

	public AutoFitTextView(Context context) {
		super(context);
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setTextSize(int unit, float size) {
		_maxSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		super.setTextSize(unit, size);
		refitText(getText().toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			refitText(getText().toString(), w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(text.toString(), getWidth());
	}

	/**
	 * Steps the size down by 1 px from the caller's size until the text fits the width inside the
	 * padding. Does nothing before the view has a width.
	 */
	private void refitText(String text, int width) {
		// onTextChanged already runs inside TextView's constructor, before _paint exists.
		if (_paint == null || width <= 0)
			return;
		int avail = width - getPaddingLeft() - getPaddingRight();
		if (_maxSize <= 0)
			_maxSize = getTextSize();
		float size = _maxSize;
		_paint.set(getPaint());
		_paint.setTextSize(size);
		while (size > MIN_SIZE && _paint.measureText(text) > avail) {
			size -= 1;
			_paint.setTextSize(size);
		}
		if (size != getTextSize())
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
