/*
 * Builds one form row: a label, a digits-only text field and a button side by side in the parent
 * layout, sized from the row rectangle and styled from the node's "style.label", "style.text" and
 * "style.button" entries. create must run first, because it stores the node and row index that the
 * button's click handler passes to CmdHelper.viewAction, and it creates the field that setField
 * and saveField read. setField copies the typed text into a map under the node's "field" key.
 * saveField writes the text back to the node's binding when one exists.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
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

public class CreatorTextFieldBtn extends IViewCreator {
	/**
	 * Set by create. The click handler, setField, saveField and getLabel all read it, so calling
	 * them before create fails or returns false.
	 */
	TreeNode _node;
	EditText _text;
	Button _button;
	TextView _label;
	/**
	 * Row index from create, passed unchanged to CmdHelper.viewAction on each button click.
	 */
	int _idx;
	long _flag = 0;
	long _timer = 0;
	int _input;
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect  rect, float rate) {
		float scale = node.getFloat("scale");
		
		_node = node;
		_idx = idx;

		RelativeLayout.LayoutParams plabel; 
		RelativeLayout.LayoutParams ptext;
		RelativeLayout.LayoutParams pbtn;
		
		plabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Worked layout for a 400x50 rect at 0,0 with rate 0.4. Label: left 15, top 2, width 145,
		// height 45. Field: left 160, top 2, width 144, height 45. Button: left 305, width 91,
		// height 40.
		plabel.leftMargin = (int) (rect.left + rect.height() * 0.3);
		// The label starts 5% of the row height below rect.top, level with the field.
		plabel.topMargin = (int) (rect.top + rect.height() * 0.05);
		plabel.width = (int) (rect.width() * rate - rect.height() * 0.3);
		plabel.height = (int) (rect.height() * 0.9);

		ptext = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The field starts where the label's share of the width (rate) ends, and it takes 60% of
		// the width that remains.
		ptext.leftMargin = (int) (rect.left + rect.width() * rate);
		ptext.topMargin = (int) (rect.top + rect.height() * 0.05) ;
		ptext.width = (int) ((rect.width() * (1 - rate)) * 0.6);
		ptext.height = (int) (rect.height() * 0.9);
		
		pbtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The button starts one pixel right of the field and reaches the row's right edge less 10%
		// of the row height, so its width depends on how much the field used.
		pbtn.leftMargin = ptext.leftMargin + ptext.width + 1;
		pbtn.topMargin = (int) (rect.top + rect.height() * 0.05) ;
		pbtn.width = (int) (rect.left + rect.width() - ptext.leftMargin - ptext.width - rect.height() * 0.1);
		pbtn.height = (int) (rect.height() * 0.8);

		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
		
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Text size follows the row height: the height goes through DensityUtil.px2dip and is
		// multiplied by 0.35 (0.32 for the button), so taller rows get larger text.
		_label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

		_text.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
		_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_text.setInputType(InputType.TYPE_CLASS_NUMBER);

		_button = new Button(parent.getContext());
		_button.setText(Lang.get(node, "valid"));
		_button.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.32));
		_button.setGravity(Gravity.CENTER);
		_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);

		if (_node.has("style.label")) {
			String color = _node.get("style.label.color");
			if (!color.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(color));
			}
			
			String font = _node.get("style.label.font");
			if (!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
				if (typeFace != null) {
					_label.setTypeface(typeFace);
				}
			}
		}
		
		if (_node.has("style.text")) {
			String color = _node.get("style.text.color");
			if (!color.isEmpty()) {
				_text.setTextColor(DensityUtil.getRgb(color));
			}
			
			String image = _node.get("style.text.background");
			if (!image.isEmpty()) {
				// A value starting with '@' names a drawable resource looked up through
				// ResUtil.getDraw, and it is applied only when the id is above zero. Any other
				// value is loaded as an image file from the app's assets.
				if (image.charAt(0) == '@') {
					int res = ResUtil.getDraw(image);
					if (res > 0) {
						_text.setBackgroundResource(res);
					}
				} else {
					_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
				}
			}
			
			String font = _node.get("style.text.font");
			if (!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
				if (typeFace != null) {
					_text.setTypeface(typeFace);
				}
			}
		}

		if (_node.has("style.button")) {
			// The button text size uses the value under "style.text.scale", and only when that
			// value exceeds 0.01. Otherwise the 0.32 factor set above stays.
			scale = _node.getFloat("style.text.scale");
			if (scale > 0.01) {
				_button.setTextSize(DensityUtil.px2dip(parent.getContext(), rect.height()) * scale);
			}
			
			String color = _node.get("style.button.color");
			if (!color.isEmpty()) {
				_button.setTextColor(DensityUtil.getRgb(color));
			}
			
			String image = _node.get("style.button.background");
			// "transparent", in any case, is checked before the '@' and asset forms.
			if (image.equalsIgnoreCase("transparent")) {
				_button.setBackgroundResource(R.drawable.transparent);
			} else if (!image.isEmpty()) {
				if (image.charAt(0) == '@') {
					int res = ResUtil.getDraw(image);
					if (res > 0) {
						_button.setBackgroundResource(res);
					}
				} else {
					_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
				}
			}
		} else {
			_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		}
		
		// set bind
		if (ViewHelper.hasBind(node)) {
			TreeNode tree = new TreeNode();
			tree.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(tree);
		}
		
		parent.addView(_label, plabel);
		parent.addView(_text, ptext);
		parent.addView(_button, pbtn);

        _button.setOnClickListener(btnClick);
		
		// 增加线Separator
		if (node.get("separator.enable").compareTo("1") == 0) {
			View _line = new View(parent.getContext());
			_line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
			
			RelativeLayout.LayoutParams pline; 
			pline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			pline.leftMargin = 0;
			pline.topMargin = rect.top + rect.height() - 1;
			pline.width = rect.width();
			pline.height = 1;
			
			parent.addView(_line, pline);
		}
		
		// The row height is returned as the vertical space this row takes.
		return rect.height();	
	}
	
	private OnClickListener btnClick = new OnClickListener() {
		public void onClick(View v) {
			// Hands the row index and node stored by create to CmdHelper.viewAction, with null as
			// the third argument.
			CmdHelper.viewAction(_idx, _node, null);
		}
	};

	@Override
	public boolean setField(TreeNode map) {
		if (_text != null && map != null) {
			map.set(_node.get("field"), _text.getText().toString());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean updateField(TreeNode map) {
		return true;
	}

	@Override
	public void onDestory() {
	}

	@Override
	public void saveField() {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_node, _text.getText().toString());
		}
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}

	@Override
	public boolean verify() {
		return false;
	}
	
}
