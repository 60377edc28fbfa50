/*
 * Builds a labelled single-choice picker row from a configuration node and keeps its chosen value
 * in sync with the form's shared field map. create() lays out a label, a value text and an arrow
 * inside the given rectangle, then fills the option list from one of four sources chosen by the
 * node's "options" key: all devices, devices with a positive "auth_end", a vehicle list looked up
 * in the app configuration through other fields' values, or the node's own "option" children.
 * Selecting from the wheel stores the value in _val; setField() writes it out, updateField() reads
 * a value back in, and saveField() pushes it to the bound store. In vehicle mode a selection
 * gathers every field through ViewHelper and calls updateField on them, so dependent vehicle
 * pickers rebuild their lists through updateOpts().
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

import com.bigkoo.pickerview.OptionsPickerView;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CreatorPicker extends IViewCreator {
	/**
	 * Display name to stored value, used to turn a wheel selection into _val; a repeated display
	 * name keeps only the last value put.
	 */
	Map<String,String> _mkey=new TreeMap<String,String>();
	/**
	 * Stored value to display name, the reverse lookup updateField uses to show an incoming value.
	 */
	Map<String,String> _mval=new TreeMap<String,String>();
	/**
	 * Display strings in wheel order; the selected index from the picker indexes this list.
	 */
	List<String> _opts = new ArrayList<String>();
	TextView _label;
	OptionsPickerView _poView;
	TextView _picker;
	String 	_key = "";
	/**
	 * _dkey and _dval hold the default pair that updateField falls back to when an incoming value
	 * has no entry in _mval.
	 */
	String _dkey = "";
	String _val = "";
	String _dval = "";
	ImageView _arrow;
	TreeNode _node;
	/**
	 * Dot-joined configuration path of the current vehicle option list; empty means the node's own
	 * "option" child is used.
	 */
	String _path = "";
	TreeNode _option = null;
	
	@Override
	public boolean verify() {
		return false;
	}

	/**
	 * Returns rect.height() as the vertical space used. Example layout for a 1000x100 rectangle at
	 * rate 0.4: label starts 30 px in and is 378 px wide, value text starts at 400 and is 500 px
	 * wide, arrow is a 50x50 square at 900 px, 30 px down.
	 */
	@Override
	public int create(int idx,MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		node.getFloat("scale");
		_vidx = idx;
		_node = node;
		TreeNode tree = new TreeNode();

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
		parr.topMargin = (int)(rect.top + rect.height() * 0.3);
		parr.width = (int)(rect.height() * 0.5f);
		parr.height = (int)(rect.height() * 0.5f);
		
		_label = new TextView(parent.getContext());
		_picker = new TextView(parent.getContext());
		_arrow = new ImageView(parent.getContext());
		// The wheel reports only indexes; options1 is checked against _opts because the list can
		// be replaced by updateOpts after the wheel was filled.
		_poView = new OptionsPickerView.Builder(parent.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
			  @Override
			  public void onOptionsSelect(int options1, int option2, int options3, View v) {
				  try{
					  if (options1<_opts.size()) {
						  // Vehicle options are their own values, so the display text is stored
						  // directly; the other modes translate it through _mkey.
						  if (_node.get("options").equals("vehicle")) {
						      _picker.setText(_opts.get(options1));
							  _val = _opts.get(options1);
							  TreeNode t = new TreeNode();
							  // Collects every field's value, blanks the fields named by
							  // "optionclr" and "optionclr2", then feeds the map back so dependent
							  // pickers reload their option lists.
							  ViewHelper.setField(_vidx, t);
							  if (!_node.get("optionclr").isEmpty()) {
								  t.set(_node.get("optionclr"), "");
							  }
							  if (!_node.get("optionclr2").isEmpty()) {
							  	  t.set(_node.get("optionclr2"), "");
							  }
							  ViewHelper.updateField(_vidx, t);
						  }
						  else {
							  _picker.setText(_opts.get(options1));
							  _val = _mkey.get(_opts.get(options1)); 
						  }
					  }
				  } 
				  catch(Exception e) {
					  e.printStackTrace();
				  }
			  }
		}).build();
		
		_label.setText(Lang.get(node,"label"));
		_label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height())* 0.35));
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_picker.setTextSize( (float)(DensityUtil.px2dip(parent.getContext(), rect.height())* 0.35));
		_picker.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		_picker.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_picker.setClickable(true);
		// Device list: display name is the device name and value its id; the first device becomes
		// both current value and default.
		if (_node.get("options").equals("termlist")) {
			TreeNode option = UtilsField.devices();
			Iterator<String> it = option.enumerator(-14).iterator();
			while(it.hasNext()) {
				String key = it.next();
				TreeNode child = option.node(key);
				_opts.add(UtilsField.getTName(child));
				_mkey.put(UtilsField.getTName(child), UtilsField.getTid(child));				  
				_mval.put(UtilsField.getTid(child), UtilsField.getTName(child));
				if (_val.isEmpty()) {
					_val = _dval = UtilsField.getTid(child);
					_key = _dkey = UtilsField.getTName(child);
				}
			}	
		}
		else if (_node.get("options").equals("termaster")) {
			TreeNode option = UtilsField.devices();
			Iterator<String> it = option.enumerator(-14).iterator();
			while(it.hasNext()) {
				String key = it.next();
				TreeNode child = option.node(key);
				// Same as the device list but only devices whose "auth_end" is greater than zero
				// are offered.
				if (child.getInt("auth_end") > 0) {
					_opts.add(UtilsField.getTName(child));
					_mkey.put(UtilsField.getTName(child), UtilsField.getTid(child));				  
					_mval.put(UtilsField.getTid(child), UtilsField.getTName(child));
					if (_val.isEmpty()) {
						_val = _dval = UtilsField.getTid(child);
						_key = _dkey = UtilsField.getTName(child);
					}
				}
			}	
		}
		else if (_node.get("options").equals("vehicle")) {
			// Reads all current field values into tree so the option path can be built from other
			// fields.
			ViewHelper.setField(idx, tree);
			ViewHelper.updateField(idx, tree);
			_path = _node.get("optionsdef");
			// Path example: optionsdef "a", field1 value "x", field2 value "y" gives "a.x.y". If
			// field1's value is empty the path equals optionsdef and is cleared, so the node's own
			// "option" child is used instead.
			if (!_node.get("optionfield1").isEmpty()) {
			    if (!tree.get(_node.get("optionfield1")).isEmpty()) {
					_path += "." + tree.get(_node.get("optionfield1")); 
				}
				if (_node.get("optionsdef").equals(_path)) {
					_path = "";
				}
				else if (!_node.get("optionfield2").isEmpty()) {
				    if (!tree.get(_node.get("optionfield2")).isEmpty()) {
						_path += "." + tree.get(_node.get("optionfield2")); 
					}
				}
			}
			if (!_path.isEmpty()) {
				_option = MyApplication.gsAppCfg().node(_path);				
			}
			else {
				_option = _node.node("option");				
			}
			// Vehicle options are the child keys of the chosen node, used as both text and value;
			// no defaults are set here.
			Iterator<String> it = _option.enumerator(-1).iterator();
			_opts.clear();
			while(it.hasNext()) {
				_opts.add(it.next());
			}	
		}
		else {
			TreeNode option = _node.node("option");
			Iterator<String> it = option.enumerator(-14).iterator();
			// Static options start from "defval"/"defkey"; when "defval" is empty, the first child
			// becomes the default.
			_val = _dval = _node.get("defval");
			_key = _dkey = Lang.get(_node,"defkey");
			while(it.hasNext()) {
				String key = it.next();
				TreeNode child = option.node(key);
				_opts.add(Lang.get(child,"key"));				  
				_mkey.put(Lang.get(child,"key"), child.get("val"));
				_mval.put(child.get("val"), Lang.get(child,"key"));
				if (_val.isEmpty()) {
					_key = _dkey = Lang.get(child,"key");
					_val = _dval = child.get("val");
				}
			}	
		}
		
		// The wheel must be filled after the option source has been chosen, since every branch
		// above writes _opts.
		_poView.setPicker(_opts);
		
		_picker.setGravity(Gravity.CENTER);
		_picker.setText(_key);
		_picker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The label and the value text both open the wheel unless "disable" is "1"; the
				// arrow is not added at all when disabled.
				if (!_node.get("disable").equals("1")) {
					_poView.show();
				}
			}		
		});
		_label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!_node.get("disable").equals("1")) {
					_poView.show();
				}
			}		
		});		
		parent.addView(_label, plabel);
		parent.addView(_picker, ptext);
		if (!_node.get("disable").equals("1")) {
			parent.addView(_arrow, parr);
		}
		
		String arrow = node.get("arrow");
		TreeNode ptree;
		// Styles come from the node itself, or from the app configuration node named by
		// "stylelink", which also supplies the arrow image.
		if (_node.get("stylelink").isEmpty()) {
			ptree = _node;
			arrow = ptree.get("arrow");
		}
		else {
			ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));			
			arrow = ptree.get("style.picker.arrow");
		}
		_label.setGravity(UtilsField.getTextAlignment(ptree.node("style.label")));
		if (ptree.has("style.label")) {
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
		}
		if (ptree.has("style.picker")) {
			String color = ptree.get("style.picker.color");
			if (!color.isEmpty()) {
				_picker.setTextColor(DensityUtil.getRgb(color));
			}
			String font = ptree.get("style.picker.font");
			if (!font.isEmpty()) {
			    Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
				if(typeFace != null){
					_picker.setTypeface(typeFace);
				}
			}
		}
		
		// Background: "transparent" uses the built-in resource, a leading '@' names a drawable
		// that is skipped if lookup gives no positive id, anything else is an asset file.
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
		if (ptree.get("separator.enable").compareTo("1") == 0) {				
			View _line = new View(parent.getContext());
			// The separator colour is read from the widget's own node even when styles come
			// through "stylelink".
			if (!_node.get("separator.color").isEmpty()) {
				_line.setBackgroundColor(DensityUtil.getArgb(_node.get("separator.color")));
			}
			else {
				_line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
			}
			LayoutParams pline = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			pline.leftMargin = rect.left;
			// One-pixel line drawn on the last row of the rectangle.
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
		// A bound value is applied only for static options; it goes through updateField so an
		// unknown value falls back to the default pair.
		if (_node.get("options").isEmpty() && ViewHelper.hasBind(node)) {
			tree.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(tree);
		}		
		return rect.height();
	}
	
	/**
	 * Rebuilds the vehicle option list from the values in map, using the same path rule as create;
	 * _val is left as it was and is checked afterwards by updateField.
	 */
	public void updateOpts(TreeNode map) {
		if (_node.get("options").equals("vehicle")) {
			_path = _node.get("optionsdef");
			if (!_node.get("optionfield1").isEmpty()) {
			    if (!map.get(_node.get("optionfield1")).isEmpty()) {
					_path += "." + map.get(_node.get("optionfield1")); 
				}
				if (_node.get("optionsdef").equals(_path)) {
					_path = "";
				}
				else if (!_node.get("optionfield2").isEmpty()) {
				    if (!map.get(_node.get("optionfield2")).isEmpty()) {
					  _path += "." + map.get(_node.get("optionfield2")); 
					}
				}
			}
			if (!_path.isEmpty()) {
				_option = MyApplication.gsAppCfg().node(_path);				
			}
			else {
				_option = _node.node("option");				
			}
			Set<String> lst = _option.enumerator(-1);
			Iterator<String> it = lst.iterator();
			_opts.clear();
			while(it.hasNext()) {
				_opts.add(it.next());
			}	
			_poView.setPicker(_opts);
		}
	}

	/**
	 * Returns false before create() has run or when map is null. For vehicle mode with
	 * "optionval", the icon code "dict.veclicon.<value>" is also written, plus its first four
	 * characters as "vel_icon" when it is at least four long.
	 */
	@Override
	public boolean setField(TreeNode map) {
		boolean rc=false;
		if (_picker!=null && map!=null) {
			map.set(_node.get("field"), _val);
			if (_node.get("options").equals("vehicle") && !_node.get("optionval").isEmpty()) {
			    String val = MyApplication.gsAppCfg().get("dict.veclicon."+_val);
				map.set(_node.get("optionval"), val);
				if (val.length()>=4) {
					map.set("vel_icon", val.substring(0, 4));
				}
			}
			rc = true;
		}
		return rc;
	}

	/**
	 * Writes the current value to the bound store only if the node has a binding.
	 */
	@Override
	public void saveField() {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_node, _val);
		}
	}

	/**
	 * Returns false before create() has run; map must not be null here because it is read before
	 * any check.
	 */
	@Override
	public boolean updateField(TreeNode map) {
		boolean rc = false;
		if (_picker != null) {
			String val = map.get(_node.get("field"));
			if (_node.get("options").equals("vehicle")) {
				if (!_node.get("optionfield1").isEmpty()) {
					updateOpts(map);
				}
				// Keeps the incoming value only if it appears in the current list; otherwise the
				// first option is chosen, and with an empty list _val stays unchanged.
				for(int i=0; i<_opts.size(); i++) {
					if (_opts.get(i).equals(val)) {
						_val = val;
					}
				}
				if (!_val.equals(val) && _opts.size()>0) {
					_val = _opts.get(0);
				}
				// The normalised value is written back so later readers of map see the value
				// actually shown.
				map.set(_node.get("field"), _val);
				_picker.setText(_val);
			}
			else {
				String key = _mval.get(val);
				// A missing or empty display name for the incoming value resets both key and value
				// to the defaults.
				if (key==null || key.isEmpty()) {
					key = _dkey;
					val = _dval;
				}
				_key = key;
				_val = val;
				_picker.setText(_key);
				// Only with "optionvar" = "1" is the possibly defaulted value written back into
				// map.
				if (_node.get("optionvar").equals("1")) {
					if (map!=null) {
						map.set(_node.get("field"), _val);
					}
				}
			}	
			rc = true;
		}
		return rc;
	}

	/**
	 * Returns the field name the value is stored under, not the label text.
	 */
	@Override
	public String getLabel() {
		return _node.get("field");
	}
	
}
