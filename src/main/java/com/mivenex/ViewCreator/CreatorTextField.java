/*
 * Builds a single-row input with a label on the left, an EditText filling the rest of rect, and an
 * optional one-pixel separator along the bottom. The label takes the fraction rate of rect's
 * width. The node's "input" value picks the keyboard type. Styling comes from the node itself or,
 * when "stylelink" is set, from the linked node in the app configuration. Values come in through
 * updateField, which also applies a binding during create. Values go out through setField, which
 * may encode passwords and copy the text to an "initsave" variable, and saveField writes the text
 * back to the binding.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.mivenex.export.UtilsVar;

//---------------------------文本输入框的标签和文本
public class CreatorTextField extends IViewCreator {
    TreeNode _node; // 子结点
    int _input; // 输入类型
    TextView _label; // 标签
    EditText _text; // 内容
    View _line; // 底线

    @Override
    public boolean verify() {
	return false;
    }

    //=============================================================================
    @Override
    public int create(
                int idx,
                MyRelativeLayout parent,
                TreeNode node,
                Rect rect,
                float rate)
    {
		node.getFloat("scale");
		_node = node;
		// With rect at 0,0 sized 1000x100 and rate 0.3, the label sits at x 30, y 5 with width 291
		// and height 90, and the text box sits at x 300 with width 690.
		RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.MATCH_PARENT);
		plabel.leftMargin = (int) (rect.left + rect.height() * 0.3f); // 标签宽度按高度算起
		plabel.topMargin = (int) (rect.top + rect.height() * 0.05f); // 按高度
		plabel.width = (int) (rect.width() * rate * 0.97);
		plabel.height = (int) (rect.height() * 0.9f); // 按高度
	
		RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.MATCH_PARENT);
		ptext.leftMargin = (int) (rect.left + rect.width() * rate);
		ptext.width = (int) (rect.width() * (1.0f - rate) - rect.height() * 0.1);
		ptext.topMargin = (int) (rect.top + rect.height() * 0.05f); // 按高度
		ptext.height = (int) (rect.height() * 0.9f); // 按高度
	
		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
	
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		_label.setHint(Lang.get(node, "hint"));
		// Both text sizes are 0.35 of the row height in dip.
		_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
	
		String input = node.get("input");
		// Only the password case sets _input, which setField and updateField check; mode "number"
		// switches to a numeric password keyboard.
		if(input.compareToIgnoreCase("password") == 0)
		{
		    _input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			if (node.get("mode").equals("number"))
			{
			    _text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			} else
			{
			    _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		} else if (input.compareToIgnoreCase("phone") == 0)
		{
		    _text.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (input.compareToIgnoreCase("number") == 0)
		{
		    _text.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (input.compareToIgnoreCase("datetime") == 0)
		{
		    _text.setInputType(InputType.TYPE_CLASS_DATETIME);
		} else if (input.compareToIgnoreCase("url") == 0)
		{
		    _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		} else
		{
		    _text.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		_text.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
	
		_text.setGravity(UtilsField.getTextAlignment(_node.node("style.text")));
		// maxlen caps the input length here, but a non-empty "style.text.length" on the style node
		// replaces this filter later, because setFilters overwrites it.
		if (!node.get("maxlen").isEmpty())
		{
		    _text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(node.getInt("maxlen")) });
		}
		if (!_node.get("hint").isEmpty())
		{
		    _text.setHint(Lang.get(_node.get("hint")));
		}
	
		parent.addView(_label, plabel);
		parent.addView(_text, ptext);

		TreeNode ptree;

		// When stylelink is set, label and text styling, the enable flag, the length limit and the
		// separator all come from the linked node instead of this one.
		if(_node.get("stylelink").isEmpty())
		{
		    ptree = _node;
		}
		else
		{
		    ptree = MyApplication.gsAppCfg().node(_node.get("stylelink"));
		}

    	String color;
    	String font;
	if(ptree.has("style.label"))
	{
	    color = ptree.get("style.label.color");
	    if(!color.isEmpty())
	    {
	    	_label.setTextColor(DensityUtil.getRgb(color));
	    }
	    font = ptree.get("style.label.font");
	    if(!font.isEmpty())
	    {
	    	Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
	    	if (null != typeFace)
	    	{
	    		_label.setTypeface(typeFace);
	    	}
	    }
	}
	
	    String image;
	if(ptree.has("style.text"))
	{
	    // Only the exact value "0" disables editing; any other value leaves the box enabled.
	    if (ptree.get("style.text.enable").equals("0"))
	    {
	    	_text.setEnabled(false);
	    }
	    color = ptree.get("style.text.length");
	    if(!color.isEmpty())
	    {
	    	// Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException.
	    	_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(color)) });
	    }
	    color = ptree.get("style.text.color");
	    if(!color.isEmpty())
	    {
	    	_text.setTextColor(DensityUtil.getRgb(color));
	    }
	    image = ptree.get("style.text.background");
	    if (image.equalsIgnoreCase("transparent"))
	    {
		_text.setBackgroundResource(R.drawable.transparent);
	    } else if(!image.isEmpty())
	    {
	    	if(image.charAt(0) == '@')
	    	{
				int id = ResUtil.getDraw(image);
				if (id > 0)
				{
					_text.setBackgroundResource(id);
				}
	    	}
	    	else
	    	{
				_text.setBackgroundDrawable(
			                AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
	    	}
	    }
	    font = ptree.get("style.text.font");
	    if(!font.isEmpty())
	    {
	    	Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
	    	if (null != typeFace)
	    	{
	    		_text.setTypeface(typeFace);
	    	}
	    }
	}

	// The separator is a 1px view on the last pixel row of rect; it uses separator.color, or the
	// default divider colour when that value is empty.
	if(ptree.get("separator.enable").compareTo("1") == 0) // 默认为无分隔线
	{
	    _line = new View(parent.getContext());
	    color = ptree.get("separator.color");
	    if(!color.isEmpty())
	    {
	    	_line.setBackgroundColor(DensityUtil.getRgb(color));
	    }
	    else
	    {
		_line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
	    }
	    RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT,
	                RelativeLayout.LayoutParams.MATCH_PARENT);
	    pline.leftMargin = rect.left;
	    pline.topMargin = rect.top + rect.height() - 1;
	    pline.width = rect.width();
	    pline.height = 1;
	    parent.addView(_line, pline);
	}

	// The binding is applied first and a non-empty initload then overwrites the text, so initload
	// wins during create, even for password fields.
	if(ViewHelper.hasBind(node))
	{
	    TreeNode tree = new TreeNode();
	    tree.set(_node.get("field"), ViewHelper.getBind(node));
	    updateField(tree);
	}

	// 系统字段初始化
	if (!node.get("initload").isEmpty())
	{
		String str = UtilsVar.getString("field." + node.get("initload"));
	    _text.setText(str);
	}

		// Reports the full rect height as used, including the separator row.
		return rect.height();
    }

    //=============================================================================
    @Override
    public boolean setField(TreeNode map)
    {
		boolean ans = false;
		if (_text != null)
		{
			String str = _text.getText().toString();
		    // Password text is stored as typed when output is "none" or when it is shorter than
		    // six characters; otherwise it goes through Password.encode. For example, "abc" is
		    // stored as typed and "abcdef" is encoded.
		    if(_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) // 如果是有效长度的密码就编码
		    {
				if (_node.get("output").equals("none"))
				{
				    map.set(_node.get("field"), str.toString());
				}
				else if (str.length() < 6)
		    	{
				    map.set(_node.get("field"), str.toString());
		    	}
		    	else
		    	{
		    	    map.set(_node.get("field"), Password.encode(str.toString()));
		    	}
		    }
		    else
		    {
		    	map.set(_node.get("field"), str);
		    }
		    ans = true;

		    // initsave stores the plain text, not the encoded form, under "field." plus its value,
		    // and a later initload with the same name reads it back.
		    if (!_node.get("initsave").isEmpty())
			{
				UtilsVar.setString("field." + _node.get("initsave"), str);
			}
		}
	
		return ans;
    }

    /**
     * Needs _text from create; unlike setField, it always gives the binding the raw text.
     */
    @Override
    public void saveField()
    {
	if(ViewHelper.hasBind(_node))
	    {
		ViewHelper.setBind(_node, _text.getText().toString());
	    }
    }
    
    //=============================================================================
    @Override
    public boolean updateField(TreeNode map)
    {
		boolean ans = false;
		if(_text != null && map != null)
		{
		    String val;
		    val = map.get(_node.get("field"));
		    // An empty map value falls back to the initload variable, so a missing field still
		    // shows the saved default.
		    if (val.isEmpty() && !_node.get("initload").isEmpty())
	    	{
		    	val = UtilsVar.getString("field." + _node.get("initload"));
	    	}
			// Password fields are always cleared, even when a value was found.
			if(_input != InputType.TYPE_TEXT_VARIATION_PASSWORD)
			{
			    _text.setText(val);
			}
			else
			{
			_text.setText("");
			}
		    ans = true;
		}
		return ans;
    }

    //=============================================================================
    @Override
    public String getLabel()
    {
	// The field name serves both as the label and as the key for setField and updateField.
	return _node.get("field");
    }
}
