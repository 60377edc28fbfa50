/*
 * Numeric EditText that draws its own content as ten side-by-side boxes, one character centered in
 * each. onTextChanged tracks the text length and triggers a redraw. When the length becomes
 * exactly PWD_LENGTH, it passes the text to OnInputFinishListener.
 */
package com.mivenex.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mivenex.Utils.DensityUtil;

@SuppressLint("AppCompatCustomView")
public class PwdEditText extends EditText {
    private final int PWD_SPACING = 5;
    private final int PWD_SIZE = 5;
    /**
     * Ten boxes, which is also the input length that triggers the finish callback.
     */
    private final int PWD_LENGTH = PWD_SIZE * 2;

    private Paint mPwdPaint;
    private Paint mRectPaint;

    private int mWidth;
    private int mHeight;

    private int mInputLength;

    private Rect mRect;
    private Context mContext;

    private OnInputFinishListener mOnInputFinishListener;

    public PwdEditText(Context context,AttributeSet attrs){
        super(context,attrs);

        mPwdPaint=new Paint();
        mPwdPaint.setColor(Color.BLACK);
        mPwdPaint.setStyle(Style.FILL);
        mPwdPaint.setAntiAlias(true);

        mPwdPaint.setTextSize(45);

        mRectPaint=new Paint();
        mRectPaint.setStyle(Style.STROKE);
        mRectPaint.setColor(Color.LTGRAY);
        mRectPaint.setAntiAlias(true);

        setInputType(InputType.TYPE_CLASS_NUMBER);

    }

    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        mWidth=getWidth();

        mHeight=getHeight();

        Paint backgroundPaint=new Paint();
        backgroundPaint.setColor(Color.WHITE);
        // A white rectangle over the whole view covers what super.onDraw drew, so only the boxes
        // and characters below stay visible.
        canvas.drawRect(0,0,mWidth,mHeight,backgroundPaint);

        // Box width leaves PWD_SPACING between the ten boxes: a width of 595 gives (595 - 45) / 10
        // = 55, so box i starts at i × 60.
        int rectWidth=(mWidth-PWD_SPACING*(PWD_LENGTH-1))/PWD_LENGTH;

        for(int i=0;i<PWD_LENGTH;i++){

            // Boxes are inset 2 px from the top and bottom edges.
            mRect=new Rect(i*(rectWidth+PWD_SPACING),2,i*(rectWidth+PWD_SPACING)+rectWidth,mHeight-2);

            canvas.drawRect(mRect,mRectPaint);
        }

        // Text size follows the view height through DensityUtil.px2dip, so the characters scale
        // with the view.
        mPwdPaint.setTextSize( DensityUtil.px2dip(getContext(),mHeight));

        for(int i=0;i<mInputLength;i++){

            String pwd = getText().toString().substring(i, i + 1);

            float[] widths = new float[pwd.length()];
            int textWidth = (int) mPwdPaint.measureText(pwd);
            int textHeight = (int) (Math.abs(mPwdPaint.ascent()) + Math
                    .abs(mPwdPaint.descent()));
            // Centers the character horizontally inside box i.
            int left = (rectWidth - textWidth) / 2
                    + i * (rectWidth + PWD_SPACING);
            // The baseline is placed so the ascent-plus-descent block is vertically centered in
            // the view.
            int bottom=(mHeight-textHeight)/2+textHeight;
            canvas.drawText(getText(), i, i + 1, left, bottom, mPwdPaint);

        }
    }

    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mInputLength = text.toString().length();
        invalidate();
        // Equality rather than at-least means the callback fires each time the length changes to
        // exactly ten.
        if (mInputLength == PWD_LENGTH && mOnInputFinishListener != null) {
            mOnInputFinishListener.onInputFinish(text.toString());
        }
    }
    public void setOnInputFinishListener(
            OnInputFinishListener onInputFinishListener) {
        mOnInputFinishListener = onInputFinishListener;
    }

    public interface OnInputFinishListener {
        void onInputFinish(String pwd);
    }
}
