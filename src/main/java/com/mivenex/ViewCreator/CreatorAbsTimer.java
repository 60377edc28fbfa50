/*
 * Builds a text label, with an optional icon, from a TreeNode layout description and refreshes it
 * once a second with a duration read from timestamp fields of the node returned by
 * UtilsField.curdev(). create positions and styles the label, then either hides it or calls
 * viewDidAppear. viewDidAppear starts the _hpr loop on a main-looper Handler, and the loop keeps
 * posting itself while _run is 1 and calls onTimer on each tick. onTimer picks one of three modes,
 * may write "rdt" or "starttimer" back into the device node, and posts the mm:ss or hh:mm:ss text
 * through the top activity's UI thread. updateField shows or hides the label through the
 * "visibile" table and restarts the loop when the label reappears, while viewDidDisappear stops
 * it.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsTimer extends IViewCreator
{
	/**
	 * Layout description kept after create so later style and visibility lookups can read it.
	 */
	TreeNode 			_node;
	AutoFitTextView 	_label;
	ImageView 			_img;
	/**
	 * Key in update maps whose value decides visibility; it falls back to the "field" key when
	 * "visibile.field" is empty.
	 */
	String   			_hidden_field;
	int					_vid;
	String				_mode;
	/**
	 * Countdown length in seconds for "starttimer" mode; the label shows _delay minus the elapsed
	 * seconds.
	 */
	int					_delay;
	/**
	 * 1 while the tick loop is scheduled, 0 otherwise; the appear and disappear methods change it
	 * under synchronized(this).
	 */
	int					_run = 0;
	Handler             _hp2 = new Handler(Looper.getMainLooper());

    public int   save = 0;
    public long  stm  = 0;

	// ticks once a second while running
	Runnable _hpr = new Runnable(){
		public void run(){
			// Once _run drops to 0 the callback returns without posting again, so the loop ends on
			// the next tick.
			if(_run == 1){
				_hp2.postDelayed(_hpr, 1000);
				onTimer();
			}
		}
	};
	
	
	/**
	 * Returns the label height when the node has "hasspace", otherwise 0, so only such labels
	 * claim vertical space from the caller.
	 */
	public int  create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate)
	{				
		_node = node;
		_label = new AutoFitTextView(parent.getContext());
		if(_label == null)
			return -1;
		_vid = idx;
		_mode = node.get("mode");
		_delay = node.getInt("delay");

		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		
		// A width or height under 0.001 counts as unset and is derived from the edges, e.g. left
		// 10 and right 40 give w 30.
		if(w < 0.001)
			w = node.getFloat("right") - node.getFloat("left");
		
		if(h < 0.001)
			h = node.getFloat("bottom") - _node.getFloat("top");
			
		// The order matters because getY and getH both take iw, which must be computed first.
		float il = parent.getX(_node.getFloat("left"),  w, h);
		float iw = parent.getW(w, w, h);
		float it = parent.getY(_node.getFloat("top"), iw, w, h);
		float ih = parent.getH(h, iw, w, h);	
		
		//create label
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin   = (int) il;
		params.topMargin    = (int) it;
		params.width        = (int) iw;
		params.height       = (int) ih;


		int gravity = UtilsField.getTextAlignment(_node.node("style.label"));
		_label.setGravity(gravity);
				
		//set a font size
		_label.setTextSize(DensityUtil.px2dip(parent.getContext(),ih));
		
		// The text is the node entry named by the value of "field" when that entry is non-empty;
		// otherwise it is the localized "label".
		if(!Lang.get(node, "field").isEmpty())
		{
			String tmp = node.get(node.get("field"));
			if(!tmp.isEmpty())
				_label.setText(tmp);
			else
			{
				//get text
				_label.setText(Lang.get(node, "label"));
			}
		}
		else
		{		
			//get text
			_label.setText(Lang.get(node, "label"));
		}
		
		//font size
		String font = _node.get("style.label.size");
		if(!font.isEmpty())
		{	
			// A size below 1.0 is a fraction of the rect height in dip, e.g. 100 dip * 0.5 gives
			// 50; a larger value is taken as dip directly.
			if(_node.getDouble("style.label.size") < 1.0)
				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (DensityUtil.px2dip(parent.getContext(),rect.height()) * _node.getDouble("style.label.size")));
			else
				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));			
		}
		else
		{
			//default size
			if(DensityUtil.px2dip(parent.getContext(),rect.height()) * 0.32 > 12.8)
				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float) (DensityUtil.px2dip(parent.getContext(),rect.height()) * 0.32) );
			else
				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12 );
		}

		// Text is black unless "style.label.color" holds a colour string.
		if(_node.has("style.label"))
		{
			font = _node.get("style.label.color");
			if(!font.isEmpty())
				_label.setTextColor(DensityUtil.getRgb(font));
			else
				_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));	
		}
		else
		{
			_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));	
		}
		
		//if font setted
		font = _node.get("style.label.font");
		if(!font.isEmpty())
		{
			Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
			if(typeFace != null)
				_label.setTypeface(typeFace);
		}
		
		//if init hidden

		String show = node.get("visibile.default");
		// The label is shown only for "1" or "true"; a shown label starts ticking at once, and a
		// hidden one waits until updateField makes it visible.
		if(!show.equals("1") && !show.equals("true"))
			_label.setVisibility(View.GONE);
		else
			viewDidAppear();

		_hidden_field = node.get("visibile.field");
		if(_hidden_field.isEmpty())
			_hidden_field = node.get("field");

		//init field if has
		if(ViewHelper.hasBind(node))
		{
			TreeNode map = new TreeNode();
			map.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(map);
		}
		
		//Set a image			
		String image = _node.get("icon");
		if(!image.isEmpty())
		{
			RelativeLayout.LayoutParams pimg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The icon is a square 0.6 rect heights wide, 0.1 heights in from the label's left
			// edge, and the label moves right by 0.7 heights; with a height of 100 the icon is
			// 60x60 at left+10 and the label starts at left+70, with its width unchanged.
			pimg.topMargin    = (int) (params.topMargin  + rect.height() * 0.00f);
			pimg.width        = (int) (rect.height() * 0.6);
			pimg.height       = (int) (rect.height() * 0.6f);
			pimg.leftMargin   = (int) (params.leftMargin + rect.height() * 0.1);
			params.leftMargin = (int) (params.leftMargin + rect.height() * 0.7);
			
			_img = new ImageView(parent.getContext());
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));			
			parent.addView(_img, pimg);
		}
		
		//add view
		parent.addView(_label, params);

		if(_node.has("hasspace"))
			return params.height;
		
		return 0;	
	}
	
	/**
	 * The suffix is appended directly, so "1" selects "style1"; colour resets to black when
	 * absent, font and background change only when given, and an asset background wins over
	 * "label.layer".
	 */
	public void updateStyle(String style) {
		if(_node.has("style" + style))
		{
			TreeNode node = _node.node("style" + style);
			String font;

			if(node.has("label"))
			{
				font = node.get("label.color");
				if(!font.isEmpty())
					_label.setTextColor(DensityUtil.getRgb(font));
				else
					_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			}
			else
			{
				_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			}

			//if font setted
			font = node.get("label.font");
			if(!font.isEmpty())
			{
				Typeface typeFace = FontUtil.getFont(_label.getContext(), font);
				if(typeFace != null)
					_label.setTypeface(typeFace);
			}

			font = node.get("label.background");
			if(!font.isEmpty())
				_label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), font));
			else if(node.has("label.layer"))
			{
				_label.setBackgroundDrawable(DensityUtil.getLayer(node.node("label.layer")));
			}
		}
	}

	
	public boolean  setField(TreeNode map)
	{
		return true;
	}
	
	/**
	 * The visibility key is the map value of _hidden_field; an empty value maps to "empty" if the
	 * table defines it, else to "default", and an unknown key falls back to "default" (e.g. value
	 * "3" with no "visibile.3" uses "visibile.default").
	 */
	public boolean  updateField(TreeNode map)
	{
		TreeNode node = _node.node("visibile");
		String fld = _node.get("field");
		if(map != null) {
			if(!_hidden_field.isEmpty()) {
				String val = map.get(_hidden_field);
				if (val.isEmpty()) {
					if (!node.get("empty").isEmpty())
						val = "empty";
					else
						val = "default";
				}
				String act = node.get(val);
				if (act.isEmpty()) {
					act = node.get("default");
				}

				// Showing again calls viewDidAppear to restart the tick loop; hiding only changes
				// visibility and leaves stopping the loop to viewDidDisappear.
				if (act.equals("1") || act.equals("true")) {
					if (_label.getVisibility() == View.GONE) {
						_label.setVisibility(View.VISIBLE);
						viewDidAppear();
					}
				} else {
					if (_label.getVisibility() == View.VISIBLE) {
						_label.setVisibility(View.GONE);
					}
				}
			}

			if(!fld.isEmpty() && _label != null)
			{
				// The map value under the key named by "stylefield" is the style suffix handed to
				// updateStyle.
				if(!_node.get("stylefield").isEmpty() && !map.get(_node.get("stylefield")).isEmpty())
					updateStyle(map.get(_node.get("stylefield")));
			}

		}
		return true;
	}

	public boolean  verify()
	{
		return false;
	}

	public String getLabel() {
		return null;
	}

	/**
	 * Starts the loop only when _run is 0, so repeated calls do not queue a second loop; the first
	 * tick comes after one second.
	 */
	public void viewDidAppear() {
		synchronized (this) {
			if(_run == 0)
			{
				_run = 1;
				_hp2.postDelayed(_hpr, 1000);
			}
		}
	}

	public void viewDidDisappear() {
		synchronized (this) {
			_run = 0;
		}
	}

	/**
	 * t is whole seconds since the epoch; each branch reads the device node fresh on every tick
	 * and changes the label only through runOnUiThread.
	 */
	public void onTimer() {

		TreeNode dev = UtilsField.curdev();

		long  t = System.currentTimeMillis() / 1000;

		if(_label != null)
		{
			if(_mode.equals("starttimer") && dev != null && _delay > 0)
			{
				if(dev.getInt("lloc.eng") == 1 && dev.getInt("lloc.rdt") > 0)
				{
					// "rdt" is stamped with the current time only when it is unset and
					// Command._sttime is positive and under 90 seconds old.
					if(dev.getLong("rdt") <= 0 && t - Command._sttime < 90 && Command._sttime > 0)
						dev.set("rdt", "" + t);

					// With "lloc.dorst" at "1", "rdt" is cleared and the label keeps its previous
					// text.
					if(dev.get("lloc.dorst").equals("1"))
						dev.set("rdt", "0");
					else
					{
						// Elapsed seconds since "rdt" are counted down from _delay, e.g. _delay
						// 300 with rdt 40 s ago shows "04:20"; a negative or too-large elapsed
						// time clears "rdt" and shows 00:00.
						int dey = (int) (t - dev.getLong("rdt"));
						if (dey >= 0 && dey <= _delay) {
							int delay = dey;
							ConfigActivity.topActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// delay is copied into a final local so the anonymous Runnable
									// can capture it.
									int dy = _delay - delay;
									_label.setText(String.format("%02d:%02d", dy / 60, dy % 60));
								}
							});
						} else {
							dev.set("rdt", "0");
							ConfigActivity.topActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_label.setText("00:00");
								}
							});
						}
					}
				}
				else if(dev.getInt("lloc.eng") == 1)
				{
					// A positive Command._sttime is consumed here and "starttimer" is stamped with
					// now, so the countdown restarts from the full _delay.
					if(Command._sttime > 0)
					{
						Command._sttime = 0;
						dev.set("starttimer", "" + t);
					}
					long st  = dev.getLong("starttimer");
					int  dey = (int) (t - st);
					if(dey >= 0 && dey <= _delay)
					{
						int delay = dey;
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int dy = _delay - delay;
								_label.setText(String.format("%02d:%02d",  dy / 60, dy % 60));
							}
						});
					}
					else
					{
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_label.setText("00:00");
							}
						});
					}
				}
				else
				{
					// When "lloc.eng" is not 1, the countdown is cleared and shows 00:00.
					dev.set("rdt", "0");
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_label.setText("00:00");
						}
					});
				}
			}
			else if(_mode.equals("runtimer") && dev != null)
			{
				// Counts up from "lloc.rdt" when it is positive; otherwise it requests device
				// status and counts from the local "rdt", which is seeded with now the first time,
				// so the first display is 00:00.
				if(dev.getInt("lloc.eng") == 1)
				{
					int dey;
					if(dev.getLong("lloc.rdt") > 0)
						dey = (int) (t - dev.getLong("lloc.rdt"));
					else
					{
						SendAction.queryDevSt();
						if(dev.getLong("rdt") == 0)
						{
							dey = 0;
							dev.set("rdt", "" + t);
						}
						else {
							dey = (int) (t - dev.getLong("rdt"));
						}
					}
					int delay = dey;
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String fmt;
							// Over 3600 seconds the format is hh:mm:ss, e.g. 3725 gives
							// "01:02:05"; exactly 3600 still gives "60:00".
							if (delay > 3600)
								fmt = String.format("%02d:%02d:%02d", delay / 3600, delay % 3600 / 60, delay % 3600 % 60);
							else
								fmt = String.format("%02d:%02d", delay / 60, delay % 60);
							_label.setText(fmt);
						}
					});
				}
				else
				{
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_label.setText("00:00");
						}
					});
				}
			}
			else if(_mode.equals("idletimer") && dev != null)
			{
				// Idle time is shown only when "lloc.eng" is 0, "lloc.idt" is positive and the
				// elapsed time is above 0; otherwise the label shows 00:00.
				int delay = (int) (t - dev.getLong("lloc.idt"));
				if(dev.getInt("lloc.eng") == 0 && dev.getInt("lloc.idt") > 0 && delay > 0)
				{
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(delay > 3600)
								_label.setText(String.format("%02d:%02d:%02d", delay / 3600, delay % 3600 / 60, delay % 3600 % 60));
							else
								_label.setText(String.format("%02d:%02d",  delay / 60, delay % 60));
						}
					});
				}
				else
				{
					// A device status query is sent only while both "lloc.eng" and "lloc.idt" are
					// 0.
					if(dev.getInt("lloc.eng") == 0 && dev.getInt("lloc.idt") == 0)
						SendAction.queryDevSt();
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_label.setText("00:00");
						}
					});
				}
			}
		}
	}

}
