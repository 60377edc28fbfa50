/*
 * Builds a label above a multi-line text box inside rect, laying both out from a label height
 * given in dip, and styles them from optional "style.label" and "style.text" settings. If the node
 * has a binding, its value is loaded into the box during create. saveField writes the box text
 * back to the binding, setField copies it into a map under the node's "field" name, and
 * updateField fills the box from such a map. create reports rect.height() as the space it used.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

//---------------------------文本输入框的标签和文本分行
public class CreatorTextArea extends IViewCreator {
    TreeNode _node; // 子结点
    int _input; // 输入类型
    TextView _label; // 标签
    EditText _text; // 文字内容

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
		// All geometry is derived from this pixel value. With lheight 100 and a rect at 0,0 sized
		// 1000x400, the label sits at x 30 with width 940 and height 70, and the text box sits at
		// y 80 with height 270, leaving 50px free at the bottom.
		float lheight = DensityUtil.dip2px(parent.getContext(), node.getFloat("labelheight"));
		_node = node;
		RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.MATCH_PARENT);
		plabel.leftMargin = (int) (rect.left + lheight * 0.3);
		plabel.topMargin = rect.top;
		plabel.width = (int) (rect.width() - lheight * 0.6);
		plabel.height = (int) (lheight * 0.7);
	
		RelativeLayout.LayoutParams ptext = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.MATCH_PARENT);
		ptext.leftMargin = (int) (rect.left + lheight * 0.3);
		ptext.width = (int) (rect.width() - lheight * 0.6);
		ptext.topMargin = (int) (rect.top + lheight * 0.8);
		ptext.height = (int) (rect.height() - lheight * 1.3);
	
		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
	
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Both text sizes are 0.32 of the label height converted back to dip.
		_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), lheight) * 0.32));
		_label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	
		_text.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), lheight) * 0.32));
		_text.setGravity(Gravity.TOP | Gravity.LEFT);
		// The box takes multi-line text and shows at least ten lines, and top-left gravity keeps
		// text anchored as it grows.
		_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		_text.setMinLines(10);
	
		// Style keys are read only when their parent group exists, and empty values keep the
		// defaults set above.
		if(_node.has("style.label"))
		{
		    String color = _node.get("style.label.color");
		    if(!color.isEmpty())
		    {
		    	_label.setTextColor(DensityUtil.getRgb(color));
		    }
		    String font = _node.get("style.label.font");
		    if(!font.isEmpty())
		    {
		    	Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
		    	if (null != typeFace)
		    	{
		    		_label.setTypeface(typeFace);
		    	}
		    }
		}
	
		if(_node.has("style.text"))
		{
		    // style.text.length is parsed as an integer and caps the input length; a non-numeric
		    // value makes Integer.parseInt throw NumberFormatException.
		    String color = _node.get("style.text.length");
		    if(!color.isEmpty())
		    {
		    	_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(color)) });
		    }
		    color = _node.get("style.text.color");
		    if(!color.isEmpty())
		    {
		    	_text.setTextColor(DensityUtil.getRgb(color));
		    }
	
		    String image = _node.get("style.text.background");
		    // The value "transparent" uses a bundled drawable. A value starting with '@' is looked
		    // up as a resource and applied only when the id is positive. Any other non-empty value
		    // is loaded as an image from the app assets.
		    if (image.equalsIgnoreCase("transparent"))
		    {
			_text.setBackgroundResource(R.drawable.transparent);
		    }
		    else if(!image.isEmpty())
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
		    String font = _node.get("style.text.font");
		    if(!font.isEmpty())
		    {
		    	Typeface typeFace = FontUtil.getFont(parent.getContext(), font);
		    	if (null != typeFace)
		    	{
		    		_text.setTypeface(typeFace);
		    	}
		    }
		}
	
		// The bound value is wrapped in a map under the field name so updateField applies it the
		// same way as outside data; this happens before the views are added to the parent.
		if(ViewHelper.hasBind(node))
	    {
			TreeNode tree = new TreeNode();
			tree.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(tree);
	    }

		parent.addView(_label, plabel);
		parent.addView(_text, ptext);
	
		return rect.height();
    }

    //=============================================================================
    @Override
    public boolean setField(TreeNode map)
    {
		// Returns false if create has not run yet, because _text is still null.
		if (_text != null)
		{
		    // When _input marks a password, text of six or more characters is stored through
		    // Password.encode and shorter text is stored as typed.
		    if (_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) // 如果是有效长度的密码就编码
		    {
				if (_text.getText().length() < 6)
				{
				    map.set(_node.get("field"), _text.getText().toString());
				}
				else
				{
				    map.set(_node.get("field"), Password.encode(_text.getText().toString()));
				}
		    } else
		    {
		    	map.set(_node.get("field"), _text.getText().toString());
		    }
	
		    return true;
		}
	
		return false;
    }

    @Override
    public void saveField()
    {
	// Writes the current text to the node's binding; _text is read without a null check, so create
	// must have run first.
	if(ViewHelper.hasBind(_node))
	    {
		ViewHelper.setBind(_node, _text.getText().toString());
	    }

    }
    //=============================================================================
    @Override
    public boolean updateField(TreeNode map)
    {
		if(_text != null && map != null)
		{
		    // Password fields are cleared instead of filled from the map.
		    if(_input != InputType.TYPE_TEXT_VARIATION_PASSWORD)
		    {
		    	_text.setText(map.get(_node.get("field")));
		    } else
		    {
		    	_text.setText("");
		    }
		    return true;
		}
	
		return false;
    }

    //=============================================================================
    @Override
    public String getLabel()
    {
	// The reported label is the field name, which is the same key used in the setField and
	// updateField maps.
	return _node.get("field");
    }
}
