/*
 * Shows a SeekBar whose positions map to an integer range from "min" to "max", with a text readout
 * of the value that appears only while the user drags. The current value lives in _val. _oval
 * holds the last value taken from the map, the bind or a reply, so a failed command can roll the
 * bar back. Values come from a ViewHelper bind, a default, or the map passed to updateField. When
 * "sync" is not "0", releasing the bar sends the node through CmdHelper and the IAction.Delegate
 * callbacks receive the result; with "sync" "0", the value is only stored in the bind.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsSlider extends IViewCreator
	implements IAction.Delegate {
	int _vid;
	/**
	 * Time in milliseconds of the last query. updateField waits more than 10 seconds after it
	 * before querying again.
	 */
	long _t;
	SeekBar _label;
	int _val;
	TreeNode _node;
	/**
	 * Last confirmed value, restored by exceptinExecute.
	 */
	int _oval;
	
	/**
	 * Offset between the SeekBar's 0-based progress and the value: value = _min + progress.
	 */
	int _min;
	
	TextView _text; 

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		float p = DensityUtil.dip2px(parent.getContext(), 8);
		
		_node = node;
    	_label = (SeekBar)ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.widget_slider, null);
		_text = new TextView(parent.getContext());

		_vid = idx;

		if(_label == null)
			return -1;
			
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		if(w < 0.001) w = node.getFloat("right") - node.getFloat("left");
		if(h < 0.001) h = node.getFloat("bottom") - _node.getFloat("top");
		
		float il = parent.getX(_node.getFloat("left"), w, h);
        float iw = parent.getW(w, w, h);
        float it = parent.getY(_node.getFloat("top"), iw, w, h);
        float ih = parent.getH(h, iw, w, h);
        // The bar is made at least 40 dp tall and grown evenly about its centre. If 40 dp is 120
        // px and ih is 80, the top moves up 20 and ih becomes 120.
        if(ih < DensityUtil.dip2px(parent.getContext(), 40)) {
        	it -= (DensityUtil.dip2px(parent.getContext(), 40) - ih) / 2;
            ih = (float)DensityUtil.dip2px(parent.getContext(), 40);
        }
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        params.leftMargin = (int)(il);
        params.topMargin = (int)(it - 10);
        params.width = (int)(iw);
        params.height = (int)(ih);

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        plabel.leftMargin = (int)(il);
        // The readout sits directly above the bar and ends at the bar's top. It is 0.7 of the
        // bar's height tall.
        plabel.topMargin = (int)(it - 0.7f * ih);
        plabel.width = (int)(iw);
        plabel.height = (int)(0.7f * ih);
        
        _min = _node.getInt("min");
    	_label.setMax(_node.getInt("max") - _min);

        _text.setGravity(Gravity.CENTER);
        // The size is in scaled pixels, the unit setTextSize(float) uses, and follows the
        // readout's height.
        _text.setTextSize(0.7f * ih * 0.3f);
        _text.setVisibility(View.GONE);
        
		String show = node.get("visibile.default");
		// Only the exact string "1" keeps the bar visible. Any other value, including an empty
		// one, hides it.
		if(!show.equals("1")) {
			_label.setVisibility(View.GONE);
		}

        if(ViewHelper.hasBind(node)) {
			TreeNode act = new TreeNode();

        	String val = ViewHelper.getBind(node);

			// An empty bind falls back to "default". A value that is still not a number leaves
			// _val as it was. A value below _min sets _val but not the progress.
			if(val.isEmpty()) {
				if(!_node.get("default").isEmpty())
					val = _node.get("default");
			}

			try {
				_val = Integer.parseInt(val);
				_oval = _val;
				if(_val >=  _min) {
					_label.setProgress(_val - _min);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			String field = _node.get("field");
        	
        	String def = _node.get("default");
        	
        	// A query runs at creation only when the bind is empty, "update" is "1",
        	// "action_query" is empty and "sync" is "1". _t is stamped even when sync is off,
        	// which starts the 10 second wait in updateField.
        	if(ViewHelper.getBind(_node).isEmpty() && _node.get("update").equals("1")) {
        		if(_node.get("action_query").isEmpty()) {
                	_t = System.currentTimeMillis();
        			if(_node.get("sync").equals("1")) {
        	        	act = _node.node("action_query");
            			CmdHelper.viewAction(_vid, act, this);
        			}
        		}
            }
        }

    	// The listener is attached after the initial setProgress, so the start-up value does not
    	// reach the readout.
    	_label.setOnSeekBarChangeListener(new SeekBarChangeListener());
        
        parent.addView(_label, params);
        parent.addView(_text, plabel);
        

		// Returns the given rect's height, not the possibly enlarged bar height.
		return rect.height();
	}

	@Override
	public boolean setField(TreeNode map) {
        String field = _node.get("field");
        // Writes the current value as a decimal string under the node's field name.
        map.set(field, ""+_val);

		return true;
	}

	@Override
	public boolean updateField(final TreeNode map) {
		if(_label == null)
			return true;

        if(_node.get("field").isEmpty()) {
            return true;
        }

		// The work touches the SeekBar, so it is posted to the UI thread and runs later. The true
		// returned below does not mean the update has happened.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
	        	try {
	        		if(ViewHelper.hasBind(_node)) {
	        			// When the bind is empty and "update" is "1", the slider refreshes at most
	        			// once per 10 seconds. With sync "0" it re-applies _val; otherwise it
	        			// sends the query.
	        			if(ViewHelper.getBind(_node).isEmpty() && _node.get("update").equals("1")) {
	        	        	long t = System.currentTimeMillis();
	                		if(_node.get("action_query").isEmpty() && t - _t > 10000) {
		                    	_t = t;
	                        	if(_node.get("sync").equals("0")) {
	                        		if(_val - _min >= 0)
	                        			_label.setProgress(_val - _min);
	                        	}
	                    		else {
									TreeNode act = _node.node("action_query");
			            			CmdHelper.viewAction(_vid, act, CreatorAbsSlider.this);
	                    		}
	                		}
	        			}
	        			else {
	        				_val = Integer.parseInt(ViewHelper.getBind(_node));
	        				_oval = _val;
							_label.setProgress(_val - _min);
	        			}
	        		}
	        		else {
	                	String field = _node.get("field");

	                	// A bind or map value that is not a number throws before _val and _oval
	                	// are assigned. The empty catch drops the error, so the last value stays.
	                	int val = Integer.parseInt(map.get(field));

                    	_oval = val;
                    	_val = val;

                    	_label.setProgress(_val - _min);
	        		}
	        	} catch (NumberFormatException e) {
	    		}
	        }
		});


        return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public void beginExecute(int code, TreeNode msg) {
	}

	@Override
	public void finishExecute(int code, final TreeNode msg) {
		if(msg == null) {
			return;
		}

        // Replies are ignored when there is no field or when sync is "0".
        if(_node.get("field").isEmpty()) return;
        if(_node.get("sync").equals("0")) return;
        
    	// The reply's "body" holds the new value under the field name. Without a bind, only _val
    	// changes and the bar is not moved.
    	_val = msg.node("body").getInt(_node.get("field"));
    		
    	// With a bind, the reply becomes the confirmed value, is saved, and is shown on the UI
    	// thread.
    	if(ViewHelper.hasBind(_node))
    	{
    		_oval = _val;
    		ViewHelper.setBind(_node, "" + _val);
    		UtilsField.save();
    		
    		ConfigActivity.topActivity().runOnUiThread(new Runnable()
		    {
				@Override
		        public void run()
		        {
		        	_label.setProgress(_val - _min);
		        }
		    });
    	}
	}

	@Override
	public void exceptinExecute(int code, final TreeNode msg) {
		// On failure, the slider returns to the last value taken from the map or the bind.
		_val = _oval;
		ConfigActivity.topActivity().runOnUiThread(new Runnable()
	    {
			@Override
	        public void run()
	        {
	        	_label.setProgress(_val - _min);
	        }
	    });
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}
	
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		public SeekBarChangeListener() {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// fromUser is not checked, so a setProgress call from code also rewrites _val and the
			// readout. With _min 16, progress 9 gives 25.
			_text.setText("" + (_min + progress));
			_val = (_min + progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			_text.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			_text.setVisibility(View.GONE);
			
			// On release, sync "0" keeps the value locally in the bind. Any other sync value sends
			// the whole node as a command, with this slider as the delegate.
			if(_node.get("sync").equals("0")) {
				if(ViewHelper.hasBind(_node)) {
					ViewHelper.setBind(_node, "" + _val);
					UtilsField.save();
				}
			}
			else
				CmdHelper.viewAction(_vid, _node, CreatorAbsSlider.this);
		}
	}

}
