/*
 * Creates an image that is rotated by an angle computed from a field value, with visibility and
 * image-key rules applied in updateField, and can make the view blink. rotaImage turns a field
 * value into an angle and redraws only on a change of more than one degree, keeping _angleCur in
 * step. flashing and its Runnable share _loop, _delay and visibleBeforeFlash through a Handler on
 * the main thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.RotateImageView;

import java.util.concurrent.locks.Lock;

public class CreatorAbsImgRotate extends IViewCreator {

	@Override
	public int create(int idx, MyRelativeLayout rlay, TreeNode node, Rect rect, float hRatio) {
		int bottom = 0;
		
		_idx = idx;
		_node = node;
		
		_view = new RotateImageView(rlay.getContext());
		
		if(_view == null)
			return -1;
		
		_angleCur = 0;
		_angleEnd = 0;
		_angleRate = 0; 
		_run = false;
		
		_rfield = node.get("rfield");
		// The drawn angle is the rfield value times rate, plus rotate, which is also the starting
		// angle.
		_rotate = node.getFloat("rotate");
		// rotaImage compares against _angleCur, which it updates after each redraw.
		_angleCur = (int)_rotate;
		_rate = node.getFloat("rate");
		
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		if(w < 0.001)
			w = node.getFloat("right") - node.getFloat("left");
		if(h < 0.001)
			h = node.getFloat("bottom") - _node.getFloat("top");
		float _left = rlay.getX(_node.getFloat("left"), w, h);
		float _w = rlay.getW(w, w, h);
		float _top = rlay.getY(_node.getFloat("top"), _w, w, h);
		float _h = rlay.getH(h, _w, w, h);
		
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		
		bottom = (int)_h;
		lps.leftMargin = (int)_left;
		lps.topMargin = (int)_top;
		lps.width = (int)_w;
		lps.height = (int)_h;
		
		_simg = node.get("visibile.default");
		if(!_simg.equals("1") && !_simg.equalsIgnoreCase("true"))
			_view.setVisibility(View.GONE);
		
		_simg = node.get("image.default");
		if(!_simg.isEmpty()) {
			// image.default becomes the rotated bitmap, turning about the view's center;
			// updateField sets a separate background drawable.
			_view.setBitmap(AssetsUtil.getImageOriFromAssetsFile(rlay.getContext(), _simg));
			_view.setCenter(_w / 2, _h / 2);
			_view.setDegree(_rotate);
			_view.invalidate();
		}
		
		rlay.addView(_view, lps);
		
		if(node.get("hasspace").equals("1"))
			return bottom;
		else
			return 0;
	}

	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public boolean setField(TreeNode node) {
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode node) {
		do{
			TreeNode lnode = _node.node("visibile");
			boolean bSet = false;
			String fname = _node.get("field");
			if(!fname.isEmpty()) {
				String str = node.get(fname);
				// An empty value maps straight to "default".
				if(str.isEmpty())
					str = "default";
				String simg = lnode.get(str);
				if(simg.isEmpty())
					simg = lnode.get("default");
				
				if(simg.equals("1") || simg.equalsIgnoreCase("true") ){
					if(_view.getVisibility() != View.VISIBLE)
						_view.setVisibility(View.VISIBLE);
					bSet = true;
				}else{
					if(_view.getVisibility() != View.GONE)
						_view.setVisibility(View.GONE);
				}					
			}
			// The angle is still updated when the view is hidden or no field is set; only the
			// image step is skipped.
			if(!bSet){
				rotaImage(node);
				break;
			}
			lnode = _node.node("image");
			String fld = "";
			String simg = "";
			int i = 0;
			fname = _node.get("field");
			do{
				String str = node.get(fname);
				fld += str;
				i += 1;
				fname = _node.get("field" + i);
				// Appending stops at the first empty value, so a gap ends the key there.
				if(str.isEmpty())
					break;
			} while(!node.get(fname).isEmpty());
			if(fld.isEmpty())
				fld = "default";
			simg = lnode.get(fld);
			if(simg.isEmpty())
				simg = lnode.get("default");
			
			if(!simg.isEmpty()) {
				if(!simg.equals(_simg)) {
					_simg = simg;
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), simg));
				}
			}else {
				_view.setBackgroundResource(0);
				// Clearing _simg makes the next non-empty name reload its asset.
				_simg = "";
			}
			rotaImage(node);
		}while(false);
		return true;
	}
	
	/**
	 * Example: rotate 90, rate 1.8 and a field value of 50 give 180; with _angleCur at 90 the view
	 * is redrawn at 180 and _angleCur becomes 180. A change of one degree or less is ignored, and
	 * the angle is truncated to an int.
	 */
	public void rotaImage(TreeNode node) {
		float rev = node.getFloat(_rfield);
		rev *= _rate;
		rev += _rotate;
		if(Math.abs(rev - _angleCur) > 1){
			_angleEnd = (int)rev;
			_angleRate = _angleEnd - _angleCur;
			if(!_run)
				_run = true;
			_view.setDegree(_angleEnd);
			_view.invalidate();
			_angleCur = _angleEnd;
		}
	}
	
	/**
	 * Whether the view was visible before flashing started; it is restored when the count runs
	 * out.
	 */
	boolean	visibleBeforeFlash;
	int		_loop;
	Handler hCall = new Handler(Looper.getMainLooper());
    int _delay;
	Lock _lock;
	
    Runnable runnable  = new Runnable() {
        @Override
        public void run() {
			_loop -= 1;
			// Odd counts hide and even counts show. With loop 3 on a visible view, flashing hides
			// it, then ticks show it at 2, hide it at 1 and show it at 0, before the saved state
			// is restored. A count of 0 or less ends after one tick.
			if(_loop % 2 > 0)
				_view.setVisibility(View.GONE);
			else
				_view.setVisibility(View.VISIBLE);
			if(_loop > 0){
        		hCall.postDelayed(this, _delay);
			}else{
				// restore the visibility from before the flashing started
				if(visibleBeforeFlash)
					_view.setVisibility(View.VISIBLE);
				else
					_view.setVisibility(View.GONE);

			}
        }
    };
	
	@Override
	public void flashing(int loop, int delay) {
        // A pending blink is cancelled and, if it had counts left, the saved visibility is put
        // back first so that a blinked state is not saved.
        hCall.removeCallbacks(runnable);
        if (_loop > 0)
        	_view.setVisibility(visibleBeforeFlash ? View.VISIBLE : View.GONE);
        if (_view.getVisibility() == View.VISIBLE){
        	_view.setVisibility(View.GONE);
        	visibleBeforeFlash = true;
        }else{
        	_view.setVisibility(View.VISIBLE);
        	visibleBeforeFlash = false;
        }
        _loop = loop;
        _delay = delay;
        hCall.postDelayed(runnable, delay);
	}
	
	RotateImageView _view;
	float _rotate;
	float _rate;
	int _idx;
	TreeNode _node;
	int _input;
	String _simg;
	int _angleCur;
	int _angleEnd;
	float _angleRate;
	boolean _run;
	String _rfield;
}
