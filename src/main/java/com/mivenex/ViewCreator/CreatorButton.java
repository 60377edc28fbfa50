/*
 * Builds one Android Button from a TreeNode description, places it on a MyRelativeLayout inside
 * the given rect, and styles it. The style comes from the node itself, or from the app-config node
 * named by its "stylelink" when that is set. create stores the index and node in fields. The click
 * listener reads those fields later, so a click passes the same pair to CmdHelper.viewAction.
 * Layout params start from the rect, and resetRect then reshapes them according to "offset" and
 * "align.mode".
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorButton extends IViewCreator {
	Button _button;
	int _input;
	int _idx;
	TreeNode _node;
	
	public CreatorButton() {
	}
		@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx, MyRelativeLayout cv, TreeNode view, Rect rect, float yGap) {
		float scale;
		
		scale = view.getFloat("scale");
		_node = view;
		_idx = idx;
		_button = new Button(cv.getContext());
		// _gv is not declared in this class; it is pointed at the new button so that code working
		// through that field reaches this view.
		_gv = _button;
		if (_button == null) {			
			return -1;
		} else {
			_button.setText(Lang.get(view, "text"));
			_button.setGravity(Gravity.CENTER);
			LayoutParams lparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			// These margins remain only when "align.mode" matches none of the branches in
			// resetRect. In that case width and height also stay MATCH_PARENT.
			lparam.topMargin = rect.top;
			lparam.leftMargin += rect.left;
			
			resetRect(view, cv, rect, lparam);

			TreeNode ptree;
			
			// With an empty "stylelink", every style key below is read from the button's own node.
			if (_node.get("stylelink").isEmpty()) {
				ptree = _node;				
			} else {
				ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));
			}
			if (ptree.has("style.button")) {
				scale = ptree.getFloat("style.text.scale");
				// Text size is a fraction of the rect height converted to dip. For example, 120 px
				// at density 2 is 60 dip, and a scale of 0.5 gives 30.
				if (scale > 0.01) {
					_button.setTextSize(DensityUtil.px2dip(cv.getContext(), rect.height()) * scale);
				}
				String cval = ptree.get("style.button.color");
				if (!cval.isEmpty()) {
					_button.setTextColor(DensityUtil.getRgb(cval));
				}
			}
			// A positive "style.button.size" is a factor of the rect height in dip. Otherwise the
			// factor is 0.35, so a 60 dip rect gives about 21.
			if (ptree.getFloat("style.button.size") > 0) {
				_button.setTextSize(DensityUtil.px2dip(cv.getContext(), rect.height()) * ptree.getFloat("style.button.size"));
			} else {
				_button.setTextSize((float)(DensityUtil.px2dip(cv.getContext(), rect.height()) * 0.35));	
			}
			String cval = ptree.get("style.button.align");
			// Values other than "left" and "right" leave the text centred by the gravity set
			// earlier.
			if (cval.equals("left")) {
				_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			} else if (cval.equals("right")) {
				_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			}
			cval = ptree.get("style.button.background");
			// Background precedence runs as follows. "transparent" comes first. A value starting
			// with '@' is resolved as a drawable name and applied only when the id is positive.
			// Any other non-empty value is loaded as an asset image. With no value, a
			// "style.layer" node is used, and failing that the blue selector.
			if (cval.equalsIgnoreCase("transparent")) {
				_button.setBackgroundResource(R.drawable.transparent);
			} else if (!cval.isEmpty()) {
				if (cval.charAt(0) == '@') {
					int resId = ResUtil.getDraw(cval);
					if (resId > 0) {
						_button.setBackgroundResource(resId);
					}				
				} else {
					_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, cval));
				}
			} else if (ptree.has("style.layer")) {
				_button.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree.node("style.layer")));
			} else {
				_button.setBackgroundResource(R.drawable.btn_blue_rect_selector); 
			}
			cv.addView(_button, lparam);
			_button.setOnClickListener(btnClick);
			// A "return" entry in the node replaces the reported size. Otherwise the height
			// computed by resetRect is returned.
			if (_node.has("return")) {
				return _node.getInt("return");
			} else {
				return lparam.height;
			}
		}
	}
	
	/**
	 * Fills lparam from the align node. "offset" above 0.97 is taken as pixels, and below 0.001 it
	 * becomes 15% of the rect width. Values in between are a fraction of the width. For example,
	 * width 400 with offset 0.1 gives 40 px.
	 */
	private void resetRect(TreeNode view, MyRelativeLayout cv, Rect rect, LayoutParams lparam) {
		LayoutParams cPar = (LayoutParams)cv.getLayoutParams();
		// yGap and maxw are the container's own height and width. The right- and bottom-anchored
		// modes measure from them.
		int yGap = cv._height;
		int maxw = cv._width;
		float offset = view.getFloat("offset");
		TreeNode ap = view.node("align");		
		String type = ap.get("mode");
		
		if (offset > 0.97) {
			// offsets above 0.97 are used as they are, in pixels
		} else if (offset < 0.001) {
			offset = rect.width() * 0.15F;
		} else {
			offset = rect.width() * offset;
		}
		// With no mode, the button is inset by the offset on both sides and takes 90% of the rect
		// height. For example, rect left 0, width 400 and offset 40 give left margin 40, width 320
		// and, at height 100, 90.
		if (type.isEmpty()) {
			lparam.leftMargin = (int)(rect.left + offset);
			lparam.topMargin = rect.top;
			lparam.width = (int)(rect.width() - (float)2.0 * offset);
			lparam.height = (int)(rect.height() * (float)0.9);
		} else if (type.equals("left")) {
			float height = ap.getFloat("height");
			if (height < 0.1) {
				height = rect.bottom;
			}
			float scale = ap.getFloat("scale");
			float top = ap.getFloat("marginTop");
			
			float left = ap.getFloat("marginLeft");
			lparam.leftMargin = (int)left;
			lparam.rightMargin = ap.getInt("marginRight");
			lparam.topMargin = rect.top;
			lparam.width = (int)(rect.width() * scale);
			lparam.height = rect.height();
		} else if (type.equals("right")) {
			float height = ap.getFloat("height");
			if (height < 0.1) {
				height = rect.bottom;
			}
			float scale = ap.getFloat("scale");
			float top = ap.getFloat("marginTop");
			
			float left = maxw - ap.getFloat("marginRight") - rect.width() * scale;
			lparam.leftMargin = (int)left;
			lparam.rightMargin = ap.getInt("marginRight");
			lparam.topMargin = rect.top;
			lparam.width = (int)(rect.width() * scale);
			lparam.height = rect.height();
		} else if (type.equals("leftBottom")) {
			float height = ap.getFloat("height");
			if (height < 0.1) {
				height = rect.bottom;
			}
			float scale = ap.getFloat("scale");
			float top = yGap - ap.getFloat("marginBottom") - rect.height();
			
			float left = ap.getFloat("marginLeft");
			lparam.leftMargin = (int)left;
			lparam.rightMargin = ap.getInt("marginRight");
			lparam.topMargin = (int)top;
			lparam.width = (int)(rect.width() * scale);
			lparam.height = rect.height();
		} else if (type.equals("rightBotton")) {
			float height = ap.getFloat("height");
			height = DensityUtil.dip2px(cv.getContext(), height);
			if (height < 0.1) {
				height = rect.bottom;
			}
			float scale = ap.getFloat("scale");
			float top = yGap - ap.getFloat("marginBottom") - height;
			
			float left = maxw - ap.getFloat("marginRight") - rect.width() * scale;
			lparam.leftMargin = (int)left;
			lparam.rightMargin = ap.getInt("marginRight");
			lparam.topMargin = (int)top;
			lparam.width = (int)(rect.width() * scale);
			lparam.height = (int)height;
			_button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
		} else if (type.equals("centerBotton")) {
			float height = ap.getFloat("height");
			if (height < 0.1) {
				height = rect.height();
			} else {
				height = DensityUtil.dip2px(cv.getContext(), height);
			}
			float scale = ap.getFloat("scale");
			float top = yGap - ap.getFloat("marginBottom") - height;
			
			float left = (maxw - rect.width() * scale)/2;
			lparam.leftMargin = (int)left;
			lparam.topMargin = (int)top;
			lparam.width = (int)(rect.width() * scale);
			lparam.height = (int)height;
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
	
	/**
	 * Runs on each click and passes the index and node stored by create, with null as the third
	 * argument.
	 */
	private OnClickListener btnClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			CmdHelper.viewAction(_idx, _node, null);
			return;
		}
	};	

}
