/*
 * Adds a non-clickable TextView reading "V" plus the app version to the given layout, and returns
 * a height to the caller. create sets the text, a default size and colour, then calls resetRect to
 * place and size the view from the node's "offset" and "align" settings before adding it, and
 * afterwards applies any "style.text" overrides. The returned value is the height resetRect chose
 * unless the node supplies "return".
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorVersion extends IViewCreator {
	/**
	 * Set by create and kept from its most recent call; _button is the view that call added.
	 */
	int _idx;
	TreeNode _node;
	int _input;
	TextView _button;

	@Override
	public int create(int idx, MyRelativeLayout rl, TreeNode node, Rect rect, float shorten) {

		float scale = node.getFloat("scale");
		_node = node;
		_idx = idx;

		_button = new TextView(rl.getContext());
		if (_button == null)
			return -1;

		_button.setText("V" + Distribute.getAppVersion());
		// The default text size is 40% of the rect height in dip, so a 50dp-high rect gives 20.
		_button.setTextSize((float) (DensityUtil.px2dip(rl.getContext(), (float) rect.height()) * 0.4));
		_button.setTextColor(DensityUtil.getRgb("ffa500"));
		_button.setGravity(UtilsField.getTextAlignment(_node.node("style.button")));
		// Both sizes start at -1 (MATCH_PARENT); an align mode resetRect does not recognise leaves
		// them and these margins unchanged, so create then returns -1 unless "return" is set.
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(-1, -1);
		ll.topMargin = rect.top;
		ll.leftMargin += rect.left;
		resetRect(node, rl, rect, ll);
		rl.addView(_button, ll);
		_button.setClickable(false);

		if (_node.has("style.text")) {
			scale = _node.getFloat("style.text.scale");
			// A style scale above 0.01 replaces the 0.4 default factor; smaller values keep the
			// default size.
			if (scale > 0.01)
				_button.setTextSize(DensityUtil.px2dip(rl.getContext(), (float) rect.height()) * scale);

			String color = _node.get("style.text.color");
			if (!color.isEmpty()) {
				_button.setTextColor(DensityUtil.getRgb(color));
			}
			String image = _node.get("style.text.background");
			// "transparent" in any letter case maps to a packaged drawable; any other non-empty
			// value is passed as a file name to the assets image helper.
			if (image.equalsIgnoreCase("transparent")) {
				_button.setBackgroundResource(R.drawable.transparent);
			} else if (!image.isEmpty()) {
				_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
			}

			// font
			String font = _node.get("style.text.font");
			if (!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(rl.getContext(), font);
				// A font that does not resolve leaves the current typeface in place.
				if (typeFace != null) {
					_button.setTypeface(typeFace);
				}
			}
		}

		// height reported to the caller; "return" overrides it
		int fixedHeight = ll.height;
		if (_node.has("return"))
			fixedHeight = _node.getInt("return");

		return fixedHeight;
	}

	// modify rect
	private void resetRect(TreeNode node, MyRelativeLayout mrl, Rect rect, RelativeLayout.LayoutParams ll) {
		RelativeLayout.LayoutParams xx = (RelativeLayout.LayoutParams) (mrl.getLayoutParams());
		int vh = mrl._height;
		int vw = mrl._width;

		float oft = node.getFloat("offset");
		TreeNode align = node.node("align");
		String mode = align.get("mode");
		// An offset below 0.001 falls back to 15% of the rect width per side: a 200px-wide rect
		// gets 30, so with no mode the view starts 30px in and is 140px wide.
		if (oft < 0.001)
			oft = rect.width() * 0.15f;

		if (mode.isEmpty()) {
			ll.leftMargin = (int) (rect.left + oft);
			ll.topMargin = rect.top;
			ll.width = (int) (rect.width() - 2 * oft);
			ll.height = rect.height();
		} else if (mode.equals("left")) {
			float h = align.getFloat("height");
			float y = rect.bottom;
			if (h < 0.1)
				y = rect.bottom;

			float scale = align.getFloat("scale");
			float offy = DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginTop"));

			// set params
			float x = DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginLeft"));

			// Margins come from align values in dp converted to px; width is rect width times
			// align scale, and top stays at rect.top.
			ll.leftMargin = (int) x;
			ll.rightMargin = DensityUtil.dip2px(mrl.getContext(), align.getInt("marginRight"));
			ll.topMargin = rect.top;
			ll.width = (int) (rect.width() * scale);
			ll.height = rect.height();
		} else if (mode.equals("right")) {
			float h = DensityUtil.dip2px(mrl.getContext(), align.getFloat("height"));
			float y = rect.bottom;
			if (h < 0.1)
				y = rect.bottom;

			float scale = align.getFloat("scale");
			float offy = DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginTop"));

			// set params
			float x = vw - DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginRight")) - rect.width() * scale;

			// The right edge sits marginRight from the layout width: with width 1080, marginRight
			// as 30px, rect width 200 and scale 0.5, x is 1080 - 30 - 100 = 950.
			ll.leftMargin = (int) x;
			ll.rightMargin = DensityUtil.dip2px(mrl.getContext(), align.getInt("marginRight"));
			ll.topMargin = rect.top;
			ll.width = (int) (rect.width() * scale);
			ll.height = rect.height();
		} else if (mode.equals("leftBottom")) {
			float h = align.getFloat("height");
			float y = rect.bottom;
			if (h < 0.1)
				y = rect.bottom;

			float scale = align.getFloat("scale");
			// The bottom modes measure top up from the layout height: 800 - 20 (marginBottom in
			// px) - 50 (rect height) gives 730.
			float offy = vh - DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginBottom")) - rect.height();

			// set params
			float x = DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginLeft"));

			ll.leftMargin = (int) x;
			ll.rightMargin = DensityUtil.dip2px(mrl.getContext(), align.getInt("marginRight"));
			ll.topMargin = (int) (offy);
			ll.width = (int) (rect.width() * scale);
			ll.height = rect.height();
		} else if (mode.equals("rightBotton") || mode.equals("rightBottom")) {
			float h = align.getFloat("height");
			float y = rect.bottom;
			if (h < 0.1)
				y = rect.bottom;

			float scale = align.getFloat("scale");
			float offy = vh - DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginBottom")) - rect.height();

			// set params
			float x = vw - DensityUtil.dip2px(mrl.getContext(), align.getFloat("marginRight")) - rect.width() * scale;

			ll.leftMargin = (int) x;
			ll.rightMargin = DensityUtil.dip2px(mrl.getContext(), align.getInt("marginRight"));
			ll.topMargin = (int) (offy);
			ll.width = (int) (rect.width() * scale);
			ll.height = rect.height();
		}

	}

	@Override
	public boolean verify() {
		// verify reports false, while setField and updateField accept any node and change nothing.
		return false;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode node) {
		return true;
	}

	@Override
	public String getLabel() {
		// Returns null, where the base class returns an empty string.
		return null;
	}
}
