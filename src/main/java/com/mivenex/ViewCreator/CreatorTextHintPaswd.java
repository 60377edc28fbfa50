/*
 * Builds a password-entry row: an EditText fixed to password input with a hint, plus an optional
 * leading icon, an optional one-pixel divider and an optional eye image that switches the text
 * between hidden and shown. Styling comes from the node or, when "stylelink" is set, from that
 * node in the app configuration. The eye image and the "output" mode always come from the node
 * itself. setField puts the text into a map, passing six or more characters through
 * Password.encode unless "output" is "none". After create, updateField always empties the field.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorTextHintPaswd extends IViewCreator {
	TreeNode _node;
	EditText _text;
	ImageView _img;
	ImageView _eye;
	String _field;
	/**
	 * Fixed to the password variation by create. The eye toggle changes only the EditText's input
	 * type, so setField keeps encoding even while the text is shown.
	 */
	int _input;
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect  rect, float rate) {
		float scale = node.getFloat("scale");
		_node = node;
		RelativeLayout.LayoutParams pimg = null;
		float ems = DensityUtil.dip2px(parent.getContext(), _node.getInt("style.text.ems"));
		
		_text = new EditText(parent.getContext());
		if (_text == null) return -1;
		
		// A "scale" below 0.01 gives a full-width field. Otherwise (1 - scale) / 2 of the width
		// stays free on each side, so scale 0.8 leaves 10% free on each side.
		if (scale < 0.01) {
			scale = 0;
		} else {
			scale = (1 - scale) / 2;
		}
		_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_field = node.get("field");

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)(rect.left + rect.width() * scale);
		params.topMargin = (int)(rect.top + rect.height() * 0.05F);
		params.width = (int) (rect.width() - rect.width() * scale * 2);
		params.height = (int) (rect.height() * 0.9F);

		_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
		_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		_text.setHint(Lang.get(node, "hint"));
		_text.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
		// Replaces the left, vertically centred gravity set above with the alignment read from the
		// node.
		_text.setGravity(UtilsField.getTextAlignment(_node));
		
		TreeNode ptree;
		if (_node.get("stylelink").isEmpty()) {
			ptree = _node;
		} else {
			ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));
		}

		String image = ptree.get("icon");
		if (!image.isEmpty()) {
			pimg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			pimg.topMargin = (int)(params.topMargin + rect.height() * 0.1F);
			pimg.width = (int) (rect.height() * 0.7);;
			pimg.height = (int) (rect.height() * 0.7F);
			// The icon sits 0.15 of the ems pixel width inside the field's left edge, for example
			// 6 px when ems is 40 px.
			pimg.leftMargin = (int)(params.leftMargin + ems * 0.15);
			
			_img = new ImageView(parent.getContext());
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
		}
		
		if (ptree.has("style.text")) {
			String color = ptree.get("style.text.length");
			if (!color.isEmpty()) {
				// A non-numeric length makes Integer.parseInt throw NumberFormatException.
				_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(color))});
			}
			
			color = ptree.get("style.text.color");
			if (!color.isEmpty()) {
				_text.setTextColor(DensityUtil.getRgb(color));
			}
			
			String image2 = ptree.get("style.text.background");
			if (image2.equalsIgnoreCase("transparent")) {
				_text.setBackgroundResource(R.drawable.transparent);
			} else 	if (!image2.isEmpty()) {
				if (image2.charAt(0) == '@') {
					int res = ResUtil.getDraw(image2);
					if (res > 0) {
						_text.setBackgroundResource(res);
					}
				} else {
					_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image2));
				}
			}
			
			String font = ptree.get("style.text.font");
			if (!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
				if (typeFace != null) {
					_text.setTypeface(typeFace);
				}
			}
			
			if (!ptree.get("style.text.ems").isEmpty()) {
				// Left padding in dips keeps typed text clear of the icon.
				_text.setPadding(DensityUtil.dip2px(parent.getContext(), ptree.getInt("style.text.ems")), 0, 0, 0);
			}
		}

		if (ptree.get("separator.enable").compareTo("1") == 0) {
			View _line = new View(parent.getContext());
			String color = ptree.get("separator.color");
			if (!color.isEmpty()) {
				_line.setBackgroundColor(DensityUtil.getRgb(color));
			} else {
				_line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
			}
			
			RelativeLayout.LayoutParams pline; 
			pline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			pline.leftMargin = rect.left;
			pline.topMargin = rect.top + rect.height() - 1;
			pline.width = rect.width();
			pline.height = 1;
			
			parent.addView(_line, pline);
		}
		
		parent.addView(_text, params);
		
		if ((_img != null) && (pimg != null)) {
			parent.addView(_img, pimg);
		}
		
		// eye
		image = _node.get("eye");
		// The eye is 60% of the row height square, and its right edge sits half its width inside
		// the field's right edge. For a field at 0 with width 400 in a 50-high row, the eye is 30
		// px wide with its left edge at 355.
		if (!image.isEmpty()) {
			RelativeLayout.LayoutParams pimg2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			pimg2.topMargin = (int)(rect.top + rect.height() * 0.1F);
			pimg2.width = (int) (rect.height() * 0.6);;
			pimg2.height = (int) (rect.height() * 0.6F);
			pimg2.leftMargin = (int)(params.leftMargin + params.width - pimg2.width * 1.5);
			
			_eye = new ImageView(parent.getContext());
			_eye.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
			_eye.setOnClickListener(btnClick);
			// The eye is added last, so it lies above the text field where they overlap.
			parent.addView(_eye, pimg2);
		}
		
		return rect.height();	
	}
	
	private OnClickListener btnClick = new OnClickListener() {
		public void onClick(View v) {
			// A set password-variation bit means the text is hidden, so the input type switches to
			// plain text. Otherwise password input is restored.
			if ((_text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0) {
				_text.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);				
			}
		}
	};

	@Override
	public boolean setField(TreeNode map) {
		if ((_text != null) && (!_field.isEmpty()) && (map != null)) {
			if (_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
				// When "output" is "none", the text is stored as typed at any length. Otherwise
				// entries under six characters are stored as typed, and longer ones are encoded.
				if (_node.get("output").equals("none")) {
					map.set(_field, _text.getText().toString());
				} else if (_text.getText().length() < 6) {
					map.set(_field, _text.getText().toString());
				} else {
					map.set(_field, Password.encode(_text.getText().toString()));
				}
			} else {
				map.set(_field, _text.getText().toString());
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean updateField(TreeNode map) {
		if (_text != null) {
			// Because create always sets _input to the password variation, the map value is never
			// shown and the field is emptied.
			if (_input != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
				_text.setText(map.get(_node.get("field")));
			} else {
				_text.setText("");
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getLabel() {
		// Returns the field key, not a display label.
		return _node.get("field");
	}

	@Override
	public boolean verify() {
		return false;
	}
	
}
