/*
 * Builds one text-entry row: an EditText with a hint, plus an optional leading icon and an
 * optional one-pixel divider. Styles come from the node itself or, when "stylelink" is set, from
 * that node in the app configuration. create sets the field key and the password mode that
 * setField and updateField test. setField copies the text into a map, passing password input of
 * six or more characters through Password.encode, and can also save the value in UtilsVar under
 * "field." plus the "initsave" key. create and updateField can fill the field from a map or from
 * UtilsVar via "initload".
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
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
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

public class CreatorTextHint extends IViewCreator {
	TreeNode _node;
	EditText _text;
	ImageView _img;
	String _field;
	/**
	 * Set to the password variation only for password rows. Otherwise it keeps the int default 0,
	 * which setField and updateField treat as plain text.
	 */
	int _input;
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect  rect, float rate) {
		float scale = node.getFloat("scale");
		_node = node;
		RelativeLayout.LayoutParams pimg = null;
		// Pixel width of the node's own "style.text.ems" value, used to offset the icon.
		float ems = DensityUtil.dip2px(parent.getContext(), _node.getInt("style.text.ems"));
		
		_text = new EditText(parent.getContext());
		if (_text == null) return -1;
		
		// A "scale" below 0.01 gives a full-width field. Otherwise (1 - scale) / 2 of the width
		// stays free on each side: scale 0.8 on a 400-wide rect at x 0 gives leftMargin 40 and
		// width 320.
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

		if (node.get("input").compareToIgnoreCase("password") == 0) {
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			_text.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		_text.setHint(Lang.get(node, "hint"));
		_text.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
		
		TreeNode ptree;
		// Only styling (icon, "style.text", separator) comes from ptree. The hint, field, input
		// type and initload always come from the node.
		if (_node.get("stylelink").isEmpty()) {
			ptree = _node;
		} else {
			ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));
		}

		String image = ptree.get("icon");
		if (!image.isEmpty()) {
			pimg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// For a 50-high row at y 0, the field top is 2, so the icon top is 7 and the icon is
			// 35 square. With ems of 40 px, it sits 8 px inside the field's left edge.
			pimg.topMargin = (int)(params.topMargin + rect.height() * 0.1F);
			pimg.width = (int) (rect.height() * 0.7);;
			pimg.height = (int) (rect.height() * 0.7F);
			pimg.leftMargin = (int)(params.leftMargin + ems * 0.2);
			
			_img = new ImageView(parent.getContext());
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
		}
		
		if (ptree.has("style.text")) {
			// The length limit must be a plain integer, because Integer.parseInt throws
			// NumberFormatException for anything else.
			String color = ptree.get("style.text.length");
			if (!color.isEmpty()) {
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
				// Left padding of "style.text.ems" dips moves typed text to the right, clear of
				// the icon.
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
		
		// Prefills the text from the UtilsVar value stored under "field." plus the "initload" key.
		if (!node.get("initload").isEmpty()) {
			String value = UtilsVar.getString("field." + node.get("initload"));
			_text.setText(value);
		}

		parent.addView(_text, params);
		
		// The icon is added after the text field, so it is drawn over the field's left side.
		if ((_img != null) && (pimg != null)) {
			parent.addView(_img, pimg);
		}
		
		return rect.height();	
	}

	@Override
	public boolean setField(TreeNode map) {
		if ((_text != null) && (!_field.isEmpty()) && (map != null)) {
			String value = _text.getText().toString();
			// A 5-character entry such as "abc12" is stored as typed, while "abc123" is passed
			// through Password.encode.
			if (_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
				if (_text.getText().length() < 6) {
					map.set(_field, value);
				} else {
					map.set(_field, Password.encode(value));
				}
			} else {
				map.set(_field, value);
			}
			
			if (!_node.get("initsave").isEmpty()) {
				UtilsVar.setString("field." + _node.get("initsave"), value);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean updateField(TreeNode map) {
		if (_text != null) {
			// Unlike setField, this does not check for a null map before calling map.get.
			String val = map.get(_node.get("field"));
			// An empty map value falls back to the "initload" entry saved in UtilsVar. Password
			// rows are cleared instead of filled.
			if (val.isEmpty() && !_node.get("initload").isEmpty()) {
				val = UtilsVar.getString("field." + _node.get("initload"));
			}
			if (_input != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
				_text.setText(val);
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
		return _node.get("field");
	}

	@Override
	public boolean verify() {
		return false;
	}
	
}
