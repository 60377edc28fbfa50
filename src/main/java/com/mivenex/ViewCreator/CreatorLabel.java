/*
 * Adds a TextView showing the localised "label" text to the container. The text is black and sized
 * at 35% of the rect height in dip, aligned left and centred vertically. The label is inset
 * horizontally by 30% of the rect height on each side. An optional "style.label" block overrides
 * colour, font and background, and create always reports the full rect height.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorLabel extends IViewCreator {
	TextView _label;
	int _vid;
	TreeNode _node;
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx, MyRelativeLayout cv, TreeNode view, Rect rect, float yGap) {
		view.getFloat("scale");
		_node = view;
		
		_label = new TextView(cv.getContext());
		_vid = idx;
		_gv = _label;
		if (_label == null) {			
			return -1;
		} else {
			_label.setTextColor(cv.getContext().getResources().getColor(R.color.black));
			_label.setText(Lang.get(view, "label"));
			_label.setTextSize((float)(DensityUtil.px2dip(cv.getContext(), rect.height()) * 0.35));
			_label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LayoutParams lparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The inset is 0.3 × rect height on the left, and twice that comes off the width. For
			// example, height 100, width 600 and left 0 give left margin 30 and width 540.
			lparam.leftMargin = (int)(rect.left + rect.height() * 0.3);
			lparam.topMargin = rect.top;
			lparam.width = (int)(rect.width() - rect.height() * 0.6);
			lparam.height = rect.height();
			// Style keys are read only when the node has a "style.label" entry, and each is read
			// by its full dotted path.
			if (_node.has("style.label")) {
				String cval = _node.get("style.label.color");
				if (!cval.isEmpty()) {
					_label.setTextColor(DensityUtil.getRgb(cval));
				}
				cval = _node.get("style.label.font");
				if (!cval.isEmpty()) {
					// A null typeface from FontUtil keeps the default font.
					Typeface typeFace = FontUtil.getFont(cv.getContext(), cval);
					if (typeFace != null) {
						_label.setTypeface(typeFace);
					}
				}			
				
				cval = _node.get("style.label.background");
				// "transparent" wins. A value starting with '@' is a drawable name applied only
				// for a positive id, and any other value is an asset image. An empty value leaves
				// the background as it is.
				if (cval.equalsIgnoreCase("transparent")) {
					_label.setBackgroundResource(R.drawable.transparent);
				} else if (!cval.isEmpty()) {
					if (cval.charAt(0) == '@') {
						int resId = ResUtil.getDraw(cval);
						if (resId > 0) {
							_label.setBackgroundResource(resId);
						}				
					} else {
						_label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, cval));
					}
				}
			}
			cv.addView(_label, lparam);
			// The full rect height is reported even though the text area is narrower than the
			// rect.
			return rect.height();
		}
	}
	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode data) {
		return true;
	}
	
	@Override
	public String getLabel() {
		return null;
	}

}
