/*
 * Builds a labelled date or date-time picker row whose value is kept in a Calendar and exchanged
 * with the form as epoch seconds. create() lays out label, value text and arrow, builds a wheel
 * with date-only or full date-time columns from the node's "mode", and starts from the current
 * time or from a bound value. The wheel callback, updateField() and updateValue() all update the
 * calendar and then reformat the display text with fmtVal(), while setField() and saveField()
 * write the calendar's time divided by 1000.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.Calendar;
import java.util.Date;


public class CreatorPickerDate extends IViewCreator {
	TextView _label;
	TimePickerView _pvTime;
	TextView _picker;
	Date	_date;
	String 	_val = "";
	/**
	 * Source of truth for the picked moment; _val is always reformatted from it, and _date mirrors
	 * it.
	 */
	Calendar dateAndTime=Calendar.getInstance();
    ImageView _arrow;
	TreeNode _node;
	
	@Override
	public boolean verify() {
		return false;
	}

	/**
	 * Returns rect.height() as the vertical space used. The layout matches the single-choice
	 * picker except the arrow sits a quarter of the row height down.
	 */
	@Override
	public int create(int idx,MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		node.getFloat("scale");
		_node = node;
		_date = dateAndTime.getTime(); 

		RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        plabel.leftMargin = (int)(rect.left + rect.height() * 0.3);
		plabel.topMargin = rect.top;
		plabel.width = (int)(rect.width() * rate * 0.97 - 10);
		plabel.height = rect.height();

		RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ptext.leftMargin = (int)(rect.left+ rect.width() * rate );
		ptext.topMargin = rect.top;
		ptext.width = (int)(rect.width()*(1-rate) - rect.height());
		ptext.height = rect.height();

		RelativeLayout.LayoutParams parr = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parr.leftMargin = rect.left + rect.width() - rect.height();
		parr.topMargin = (int)(rect.top + rect.height() * 0.25);
		parr.width = (int)(rect.height() * 0.5f);
		parr.height = (int)(rect.height() * 0.5f);
		
		_label = new TextView(parent.getContext());
		_picker = new TextView(parent.getContext());
		_arrow = new ImageView(parent.getContext());

		// A selection updates _date, then the calendar, then the text, so fmtVal reads the new
		// time.
		TimePickerView.Builder tbld = new TimePickerView.Builder(parent.getContext(), new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				_date = date;
				dateAndTime.setTime(_date);
				_val = fmtVal();
				_picker.setText(_val);
			}
			public void onCancel() {
			}
		});
		// The six flags enable year, month, day, hour, minute and second columns; "datetime" shows
		// all of them, any other mode only the first three.
		if (_node.get("mode").equals("datetime")) {
			tbld.setType(new boolean[]{true, true, true, true, true, true});
		}
		else {
			tbld.setType(new boolean[]{true, true, true, false, false, false});
		}
		_pvTime = tbld.build();

		_label.setText(Lang.get(node,"label"));
		_label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height())* 0.35));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_picker.setTextSize( (float)(DensityUtil.px2dip(parent.getContext(), rect.height())* 0.35));
		_picker.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		_picker.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_picker.setClickable(true);
		_arrow.setClickable(true);
		// The initial text shows the current time, because the calendar was created with the
		// current instant.
		_val = fmtVal();
		_picker.setText(_val);
		// When "disabled" is "1", the value text and arrow get no click handler but the arrow is
		// still added.
		if (!node.get("disabled").equals("1")) {
			_picker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
 					_pvTime.show();
				}			
			});
			_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					_pvTime.show();
				}			
			});
		}
		parent.addView(_label, plabel);
		parent.addView(_picker, ptext);
		parent.addView(_arrow, parr);
		
		String arrow;
		TreeNode ptree;
		if (_node.get("stylelink").isEmpty()) {
			ptree = _node;
			arrow = ptree.get("arrow");
		}
		else {
			ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));			
			arrow = ptree.get("style.picker.arrow");
		}
		String color = ptree.get("style.label.color");
		if (!color.isEmpty()) {
			_label.setTextColor(DensityUtil.getRgb(color));
		}
		String font = ptree.get("style.label.font");
		if (!font.isEmpty()) {
		    Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
			if(typeFace != null){
				_label.setTypeface(typeFace);
			}
		}
		String image = ptree.get("style.picker.background");
		if (image.equalsIgnoreCase("transparent")) {
			_picker.setBackgroundResource(R.drawable.transparent);
		}
		else if (!image.isEmpty()) {
			if (image.charAt(0)=='@') {
				int id = ResUtil.getDraw(image);
				if (id > 0) {
					_picker.setBackgroundResource(id);
				}
			}
			else {
				_picker.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), image));
			}
		}
		// One-pixel separator on the last row of the rectangle, coloured from the style node or a
		// default resource.
		if (ptree.get("separator.enable").compareTo("1") == 0) {				
			View _line = new View(parent.getContext());
			color = ptree.get("separator.color");
			if (!color.isEmpty()) {
				_line.setBackgroundColor(DensityUtil.getRgb(color));
			}
			else {
				_line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
			}
			LayoutParams pline = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			pline.leftMargin = rect.left;
			pline.topMargin = rect.top + rect.height() - 1;	
			pline.width = rect.width();
			pline.height = 1;		
			parent.addView(_line, pline);			
		}
		if (!arrow.isEmpty()) {
			_arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), arrow));
		}
		else {
			_arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), "images/icon_arrow_right_normal.png"));
		}

		// A bound value is treated as epoch seconds and applied through updateField.
		if (ViewHelper.hasBind(node)) {
			TreeNode tree = new TreeNode();
			tree.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(tree);
		}
		return rect.height();
	}
	
	/**
	 * Formats the calendar as "yyyy-MM-dd" or, in "datetime" mode, "yyyy-MM-dd HH:mm:ss" in
	 * 24-hour time. Calendar.MONTH counts from zero, so index 2 prints as "03".
	 */
	public String fmtVal() {
		if (_node.get("mode").equals("datetime")) {
		    int year = dateAndTime.get(Calendar.YEAR);
		    int month = dateAndTime.get(Calendar.MONTH) + 1;
		    int day = dateAndTime.get(Calendar.DAY_OF_MONTH);
		    int hour = dateAndTime.get(Calendar.HOUR_OF_DAY);
		    int minute = dateAndTime.get(Calendar.MINUTE);
		    int seconds = dateAndTime.get(Calendar.SECOND);

		    return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month,  day, hour, minute, seconds);
		}
		else {
		    int year = dateAndTime.get(Calendar.YEAR);
		    int month = dateAndTime.get(Calendar.MONTH) + 1;
		    int day = dateAndTime.get(Calendar.DAY_OF_MONTH);
		    
		    return String.format("%04d-%02d-%02d", year, month, day);
		}
	}

	@Override
	public boolean setField(TreeNode map) {
		boolean rc=false;
		if (_picker!=null) {
			if (map!=null) {
				// Integer division drops milliseconds, so the stored value is whole epoch seconds.
				map.set(_node.get("field"), ""+dateAndTime.getTime().getTime()/1000);
			}
			rc = true;
		}
		return rc;
	}

	/**
	 * Writes the same epoch-second value as setField, only when the node has a binding.
	 */
	@Override
	public void saveField() {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_node, ""+dateAndTime.getTime().getTime()/1000);
		}
	}

	@Override
	public boolean updateField(TreeNode map) {
		boolean rc=false;
		if (_picker!=null) {
			// The field holds epoch seconds; multiplying by 1000 gives the milliseconds
			// updateValue expects.
			this.updateValue(map.getLong(_node.get("field")) * 1000);
			_picker.setText(_val);
			rc = true;
		}
		return rc;
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}
	
	/**
	 * Moves _date, the calendar and the wheel to dt milliseconds and reformats _val; the caller
	 * must update the text itself.
	 */
	public void updateValue(long dt) {
		// A value of 0 keeps the current date, so an unset field leaves the picker unchanged.
		if (dt==0) {
			dt = _date.getTime();
		}
		_date.setTime(dt);
		dateAndTime.setTime(_date);
		_pvTime.setDate(dateAndTime);
		_val = fmtVal();
	}
	
}
