package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;

/**
 * RelativeLayout that passes its touches to a GestureDetector, with itself as the listener. A
 * horizontal fling faster than FLING_MIN_VELOCITY calls the MainActivity set through setActivite:
 * onFling(1) for a positive X velocity and onFling(2) for a negative one. Other gestures are
 * ignored.
 */
public class TabRelativeLayout extends RelativeLayout implements GestureDetector.OnGestureListener{
	
	private float mPosX;
	private float mPosY;
	private float mCurPosX;
	private float mCurPosY;
	GestureDetector mDetector;
	private static final int FLING_MIN_DISTANCE = 3000;

	//滑动最小速度 
	private static final int FLING_MIN_VELOCITY = 4000; 
	
	private MainActivity _active = null;
		public TabRelativeLayout(Context context) {
			super(context);
			initDetector();
			
		}
		public TabRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initDetector();
		}

 		public TabRelativeLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			initDetector();
		}
 		
 		public void initDetector(){
 			// Creates the detector lazily so it exists whether or not a constructor ran it.
 			if (mDetector == null){
 				mDetector = new GestureDetector(this);
 			}
 		}
 		@Override
 		public boolean onTouchEvent(MotionEvent event) {
 			initDetector();
 			// The detector's result becomes this view's touch result, so the gesture is consumed
 			// only while a callback returns true.
 			if (mDetector.onTouchEvent(event)){
 				return true;
 			}
 		    return false;
 		}


		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here makes onTouchEvent claim the DOWN, so the view keeps receiving
			// the moves and UP that the detector needs to report a fling.
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		public void setActivite(MainActivity act){
			_active = act;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// GestureDetector reports velocity in pixels per second, so a horizontal fling must
			// exceed 4000 px/s in either direction to count.
			if(velocityX > FLING_MIN_VELOCITY){
				//swipe right
				if(_active!= null){
					_active.onFling(1);
				}
				
			}else if(velocityX < -FLING_MIN_VELOCITY){
				//swipe left
				if(_active!= null){
					_active.onFling(2);
				}
				
			}
			// Returns false even when a fling was handled, so the final UP is not reported as
			// consumed.
			return false;
		}
		

}
