/*
 * Builds one form row with a caption, a digits-only input box and a button that sends a request
 * through CmdHelper.viewAction and then runs a 60-second countdown on the button text. create lays
 * out and styles the three views from the node's style keys, and setField later copies the typed
 * text into the value map. The click listener, the hSend delegate, onStart and the handler's
 * runnable all share _flag and _timer. A result with id 0 starts the countdown, any other result
 * or an exception clears both values, and onDestory cancels pending ticks.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorValid extends IViewCreator
{
	/**
	 * Row index handed back to CmdHelper.viewAction with the node when the button is tapped.
	 */
	int _idx;
	TreeNode _node;
	TextView _label;
	EditText _text;
	Button _button;
	int _input;

	/**
	 * _flag is above zero only while a countdown runs; _timer holds that countdown's start time in
	 * milliseconds, or zero after a failed request.
	 */
	long _flag = 0;
	long _timer = 0;

	/**
	 * Splits lastRect horizontally: the label takes the left rate fraction of the width, the input
	 * takes 60% of the rest, and the button fills the remaining space up to the right edge. For
	 * example, with left 0, width 1000, height 100 and rate 0.3, the label sits at 30 and is 270
	 * wide, the input at 300 and 420 wide, and the button at 721 and 270 wide. Returns
	 * lastRect.height() as the height the row uses.
	 */
	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect lastRect, float rate)
	{
		float scale = node.getFloat("scale");
		_node = node;
		_idx = idx;

		RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		plabel.leftMargin = (int)(lastRect.left + lastRect.height() * 0.3);
		plabel.topMargin = (int)(lastRect.top + lastRect.height() * 0.05);
		// Subtracts the same 0.3*height inset used for the left margin, so the label ends where
		// the input begins.
		plabel.width = (int)((lastRect.width() * rate - lastRect.height() * 0.3));
		plabel.height = (int)(lastRect.height() * 0.9);

		RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ptext.leftMargin = (int)(lastRect.left + lastRect.width() * rate);
		ptext.topMargin = (int)(lastRect.top + lastRect.height() * 0.05);
		ptext.width = (int)(lastRect.width() * (1-rate) * 0.6);
		ptext.height = (int)(lastRect.height() * 0.9);

		RelativeLayout.LayoutParams pbtn = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pbtn.leftMargin = ptext.leftMargin + ptext.width + 1;
		pbtn.topMargin = (int)(lastRect.top + lastRect.height() * 0.05);
		// Button width runs to the rect's right edge minus a 0.1*height margin, after the
		// one-pixel gap left by its left margin.
		pbtn.width = (int)(lastRect.left + lastRect.width() - ptext.leftMargin - ptext.width - lastRect.height() * 0.1);
		pbtn.height = (int)(lastRect.height() * 0.8);

		_label = new TextView(layout.getContext());
		_text = new EditText(layout.getContext());

		_label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Text size follows the row height converted to dip, so taller rows get larger text in all
		// three views.
		_label.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), lastRect.height()) * 0.35));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		
		_text.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), lastRect.height()) * 0.35));
		_text.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
		_text.setInputType(InputType.TYPE_CLASS_NUMBER);

		_button = new Button(layout.getContext());
		_button.setText(Lang.get(node, "valid"));
		_button.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), lastRect.height()) * 0.32));
		_button.setGravity(android.view.Gravity.CENTER);
		_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		
		// Label overrides apply only when a style.label subtree exists; an empty value keeps the
		// default, and a font that loads as null keeps the current typeface.
		if(_node.has("style.label")) {
			String color = _node.get("style.label.color");
			if(!color.isEmpty()) _label.setTextColor(DensityUtil.getRgb(color));
			
			String font = _node.get("style.label.font");
			if(!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(layout.getContext(), font);
				if(typeFace != null) _label.setTypeface(typeFace); 
			}
		}

		if(_node.has("style.text")) {
			String color = _node.get("style.text.color");
			if(!color.isEmpty()) _text.setTextColor(DensityUtil.getRgb(color));

			String bkg = _node.get("style.text.background");
			if(!bkg.isEmpty()) {
				// A leading '@' names a drawable resource resolved by ResUtil, and a non-positive
				// id leaves the background unchanged; any other value is loaded as an image from
				// the app assets.
				if(bkg.charAt(0) == '@') {
					int res = ResUtil.getDraw(bkg);
					if(res > 0) _text.setBackgroundResource(res);
				}
				else {
					_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bkg));
				}
			}
			
			String font = _node.get("style.text.font");
			if(!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(layout.getContext(), font);
				if(typeFace != null) _text.setTypeface(typeFace); 
			}
		}

		if(_node.has("style.button")) {
			// The button text size is read from style.text.scale and replaces the default only
			// when it is above 0.01; the value read from "scale" at the top is overwritten here.
			scale = _node.getFloat("style.text.scale");
			if(scale > 0.01)_button.setTextSize(DensityUtil.px2dip(layout.getContext(), lastRect.height()) * scale);

			String color = _node.get("style.button.color");
			if(!color.isEmpty()) _button.setTextColor(DensityUtil.getRgb(color));

			String bkg = _node.get("style.button.background");
			// Background precedence: "transparent" in any case, then a layer node, then a resource
			// or asset path; an empty value keeps the blue selector set earlier.
			if(bkg.equalsIgnoreCase("transparent")) {
				_button.setBackgroundResource(R.drawable.transparent);
			}
			else if(_node.has("style.button.layer")) {
				_button.setBackgroundDrawable(DensityUtil.getLayerStatus(_node.node("style.button.layer")));
			}
			else if(!bkg.isEmpty()) {
				if(bkg.charAt(0) == '@') {
					int res = ResUtil.getDraw(bkg);
					if(res > 0) _button.setBackgroundResource(res);
				}
				else {
					_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bkg));
				}
			}
		}
		else {
			_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		}

		layout.addView(_label, plabel);
		layout.addView(_text, ptext);
		layout.addView(_button, pbtn);
		_button.setOnClickListener(btnClick);

		// Draws the separator only when separator.enable equals "1": a one-pixel line on the last
		// pixel row of lastRect, starting at x 0 rather than at lastRect.left.
		if(node.get("separator.enable").compareTo("1") == 0)
		{
			View _line = new View(layout.getContext());
			_line.setBackgroundColor(layout.getResources().getColor(R.color.devide_line));

			RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			pline.leftMargin = 0;
			pline.topMargin = lastRect.top + lastRect.height() - 1;
			pline.width = lastRect.width();
			pline.height = 1;

			layout.addView(_line, pline);
		}
		return lastRect.height();
	}

	@Override
	public boolean verify()
	{
		// Always returns false; the typed value is not checked here.
		return false;
	}

	@Override
	public boolean setField(TreeNode valueMap)
	{
		// Returns true only after create has built the input and a map is given; the text is
		// stored as typed, possibly empty, under the node's field key.
		boolean res = false;
		if(_text != null && valueMap != null) {
			valueMap.set(_node.get("field"), _text.getText().toString());
			res = true;
		}
		return res;
	}

	@Override
	public boolean updateField(TreeNode valueMap)
	{
		 // Nothing to refresh from the map, so it always reports success.
		 return true;
	}

	@Override
	public String getLabel()
	{
		// Returns the field key, not the caption text shown in the label.
		return _node.get("field");
	}


	/**
	 * Taps are ignored during a countdown; a request goes out when _flag is zero or at least 60000
	 * ms have passed since _timer. After a failure _timer is zero, so the elapsed time is large
	 * and the tap passes.
	 */
	private OnClickListener btnClick = new OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			long ct = System.currentTimeMillis();
			long rt = ct - _timer;
			if(_flag <= 0 || rt >= 60 * 1000) {
				CmdHelper.viewAction(_idx, _node, hSend);
			}
		}
	};

	/**
	 * Shows "60" at once and posts the first tick one second later.
	 */
	void onStart() {
		_timer = System.currentTimeMillis();
		_flag = 1;
		_button.setText("60");
		
		handler.postDelayed(runnable, 1000);
	} 
	
	/**
	 * Bound to the main looper, so every tick updates the button on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			long ct = System.currentTimeMillis();
			long rt = ct - _timer;
			// Each tick shows the whole seconds left and reposts itself; for example, 1500 ms
			// elapsed gives 60 - 1 = 59. Once 60 s have passed or _flag is cleared, it restores
			// the "valid" text and stops reposting.
			if(_flag > 0 && rt < 60 * 1000) {
				_button.setText("" + (int)(60 - rt / 1000));
				handler.postDelayed(this, 1000);
			}
			else {
				_flag = 0;
				_button.setText(Lang.get(_node, "valid"));
			}
		}
	};

	@Override
	public void onDestory()
	{
		// Drops any queued tick, which ends the countdown loop.
		handler.removeCallbacks(runnable);
	}
	
	IAction.Delegate hSend = new IAction.Delegate() {
		@Override
		public void finishExecute(int id, TreeNode result) {
			// Id 0 counts as success and starts the countdown; any other id clears the state so
			// the next tap sends again.
			if(id == 0) {
				onStart();
			}
			else {
				_flag = 0;
				_timer = 0;
			}
		}
		@Override
		public void exceptinExecute(int id, TreeNode result) {
			// An exception clears the state the same way, so the button works again at once.
			_flag = 0;
			_timer = 0;
		}

		@Override
		public void beginExecute(int id, TreeNode result) {

		}

		@Override
		public void endExecute(int id, TreeNode result) {
		}
	};
}
