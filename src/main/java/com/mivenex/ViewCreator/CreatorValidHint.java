/*
 * Builds one form row with a digits-only input box that shows a hint, an optional icon placed over
 * the input's left padding, and a text-style button laid over the input's right end. Tapping the
 * button sends a request through CmdHelper.viewAction, and a successful result starts a 60-second
 * countdown on the button. The click listener, the hSend delegate, onStart and the handler's
 * runnable share _flag and _timer the same way: id 0 starts the countdown, other results or
 * exceptions clear it, and onDestory cancels pending ticks. setField copies the typed text into
 * the value map.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorValidHint extends IViewCreator
{
	/**
	 * Row index handed back to CmdHelper.viewAction when the button is tapped.
	 */
	int _idx;
	TreeNode _node;
	ImageView _img;
	EditText _text;
	Button _button;
	int _input;

	/**
	 * _flag is above zero only during a countdown; _timer is its start time in milliseconds, or
	 * zero after a failure.
	 */
	long _flag = 0;
	long _timer = 0;

	/**
	 * Lays the input across the row and the button over the input's right end, and returns
	 * lastRect.height() as the height the row uses.
	 */
	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect lastRect, float rate)
	{
		float scale = node.getFloat("scale");
		_node = node;

		// The style.text.ems value converted to pixels; it sets the icon's offset and the input's
		// left padding.
		float length = DensityUtil.dip2px(layout.getContext(), _node.getInt("style.text.ems"));

		_idx = idx;
		// Turns "scale" into a horizontal inset fraction per side: 0.8 gives (1-0.8)/2 = 0.1, and
		// values under 0.01 give no inset.
		scale = scale < 0.01 ? 0 : (1-scale) / 2;

		RelativeLayout.LayoutParams pimg = null;
		RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// With left 0, width 1000, height 100 and inset 0.1, the input starts at 30+100 = 130 and
		// its width is 1000-60-200 = 740.
		ptext.leftMargin = (int)(lastRect.left + lastRect.height() * 0.3 + lastRect.width() * scale);
		ptext.topMargin = (int)(lastRect.top + lastRect.height() * 0.05F);
		ptext.width = (int)(lastRect.width() - lastRect.height() * 0.6 - lastRect.width() * scale * 2);
		ptext.height = (int)(lastRect.height() * 0.9F);

		RelativeLayout.LayoutParams pbtn = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pbtn.width = ptext.height * 3;
		// The left margin is computed with a width of 3*height and the width is then narrowed to
		// 2.8*height. With an input height of 90, the button starts at 130+740-270 = 600 and is
		// 252 wide, so it ends 18 px short of the input's right edge.
		pbtn.leftMargin = ptext.leftMargin + ptext.width - pbtn.width;
		pbtn.topMargin = (int)(lastRect.top + lastRect.height() * 0.1);
		pbtn.height = (int)(lastRect.height() * 0.8);
		pbtn.width = (int)(ptext.height * 2.8);

		_text = new EditText(layout.getContext());
		_text.setHint(Lang.get(node, "hint"));
		_text.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), lastRect.height()) * 0.35));
		_text.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
		_text.setInputType(InputType.TYPE_CLASS_NUMBER);

		_button = new Button(layout.getContext());
		_button.setText(Lang.get(node, "valid"));
		_button.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), lastRect.height()) * 0.35));
		// The default look is plain colored text with a transparent background; style.button can
		// override both.
		_button.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER);
		_button.setBackgroundResource(R.drawable.transparent);
		_button.setTextColor(DensityUtil.getRgb("8fc3e4"));

		String icon = _node.get("icon");
		// The icon is created only when an icon asset path is given; it is a 0.7*height square,
		// shifted right by 15% of the ems padding.
		if(!icon.isEmpty()) {
			pimg = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			pimg.topMargin = (int)(ptext.topMargin + lastRect.height() * 0.1F);
			pimg.width = (int)(lastRect.height() * 0.7);
			pimg.height = (int)(lastRect.height() * 0.7F);
			pimg.leftMargin = (int)(ptext.leftMargin + length * 0.15);

			_img = new ImageView(layout.getContext());
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, icon));
		}

		if(_node.has("style.text")) {
			String len = _node.get("style.text.length");
			// A non-empty style.text.length caps the input's character count; a non-numeric value
			// throws NumberFormatException from parseInt.
			if(!len.isEmpty()) _text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(len))});

			String color = _node.get("style.text.color");
			if(!color.isEmpty()) _text.setTextColor(DensityUtil.getRgb(color));

			String bkg = _node.get("style.text.background");
			// Precedence: "transparent" in any case, then a '@' resource name (a non-positive id
			// is ignored), then an asset image path.
			if(bkg.equalsIgnoreCase("transparent")) {
				_text.setBackgroundResource(R.drawable.transparent);
			}
			else if(!bkg.isEmpty()) {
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

			len = _node.get("style.text.ems");
			// Left padding equal to the ems width keeps typed text clear of the icon drawn over
			// it.
			if(!len.isEmpty()) _text.setPadding(DensityUtil.dip2px(layout.getContext(), _node.getInt("style.text.ems")), 0, 0, 0);
		}

		if(_node.has("style.button")) {
			// The button size override is read from style.text.scale and applies only above 0.01.
			scale = _node.getFloat("style.text.scale");
			if(scale > 0.01)_button.setTextSize(DensityUtil.px2dip(layout.getContext(), lastRect.height()) * scale);

			String color = _node.get("style.button.color");
			if(!color.isEmpty()) _button.setTextColor(DensityUtil.getRgb(color));

			String bkg = _node.get("style.button.background");
			if(bkg.equalsIgnoreCase("transparent")) {
				_button.setBackgroundResource(R.drawable.transparent);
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

		layout.addView(_text, ptext);
		layout.addView(_button, pbtn);
		// The icon is added after the input, so it is drawn on top of it.
		if(_img != null && pimg != null) layout.addView(_img, pimg);
		_button.setOnClickListener(btnClick);

		// Separator only when separator.enable equals "1": a one-pixel line at the bottom of
		// lastRect, starting at lastRect.left.
		if(node.get("separator.enable").compareTo("1") == 0)
		{
			View _line = new View(layout.getContext());
			_line.setBackgroundColor(layout.getResources().getColor(R.color.devide_line));

			RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			pline.leftMargin = lastRect.left;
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
		// Always returns false; no check of the input here.
		return false;
	}

	@Override
	public boolean setField(TreeNode valueMap)
	{
		// True only once the input exists and a map is given; the text is stored as typed under
		// the field key.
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
		 // Always reports success; nothing is read back.
		 return true;
	}

	@Override
	public String getLabel()
	{
		return _node.get("field");
	}


	/**
	 * Sends a request only when no countdown runs or 60000 ms have passed; a zero _timer after a
	 * failure always passes.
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
	 * Shows "60" immediately and schedules the first tick one second later.
	 */
	void onStart() {
		_timer = System.currentTimeMillis();
		_flag = 1;
		_button.setText("60");

		handler.postDelayed(runnable, 1000);
	}

	/**
	 * Bound to the main looper so ticks run on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			long ct = System.currentTimeMillis();
			long rt = ct - _timer;
			// Shows the whole seconds left, e.g. 59 after 1500 ms, and reposts; after 60 s or a
			// cleared flag, it restores the "valid" text.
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
		// Removes queued ticks, ending the countdown loop.
		handler.removeCallbacks(runnable);
	}

	IAction.Delegate hSend = new IAction.Delegate() {
		@Override
		public void finishExecute(int id, TreeNode result) {
			// Id 0 starts the countdown; other ids clear the state so taps work again.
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
			// An exception resets the state the same way.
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
