/*
 * Builds a grid of image buttons from a TreeNode configuration, placed inside a given rectangle,
 * and adds each view to this RelativeLayout with absolute margins. initView works out the cell
 * width, cell height and gaps from the node and the rectangle. It then walks the "items" children
 * in order and places item i at column i%cell and row i/cell. Each item can get text labels below
 * it, a horizontal separator at the start of each new row, and vertical separators between
 * columns. A click runs the item's command through CmdHelper, after first popping the controller
 * or removing the widget when the container node asks for it. When "background.normal" is set,
 * each button is wrapped in a layout whose background changes on touch.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.Iterator;
import java.util.Map;

public class ButtonListView extends RelativeLayout
{
	private Context mContext;
	Map<Integer, TreeNode> _map;
	TreeNode _items;
	TreeNode _node;
	Rect _rect;
	int _close;
	
	public ButtonListView(Context context)
	{
		super(context);
		mContext = context;
	}
	public ButtonListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Returns 0 when the context or node is null. Otherwise it returns the y coordinate just below
	 * the lowest view placed last, so the caller can size this view or stack content under it.
	 */
	public int initView(TreeNode node,Rect rect)
	{
		int ret = 0;
		if (mContext == null)
		{
			return ret;
		}
		if (node == null)
		{
			return ret;
		}
		int label = node.getInt("label");
		float labheight = node.getFloat("labelheight");
		float labspace  = node.getFloat("labspace");
		String align = node.get("align");
		_node = node;
		_rect = new Rect(rect);
		
		float lhwidth  = _node.getFloat("separator.horizontal.width");
		float lvwidth  = _node.getFloat("separator.vertical.width");
		String lhimg = _node.get("separator.horizontal.image");
		String lvimg = _node.get("separator.vertical.image");

		int row = _node.getInt("rows");
		int cell = _node.getInt("cell");
		_close = _node.getInt("close");
		_items = _node.node("items");
		// More than four columns are never laid out; a larger value is clamped to 4.
		if (cell > 4)
		{
			cell = 4;
		}
		float iw,ih,il,it,left,top,hspace,vspace;
		hspace = _node.getFloat("hspace");
		vspace = _node.getFloat("vspace");
		// "iw" and "width" are design units scaled to the rectangle with integer division. For
		// example, rect width 400, iw 80, width 400 and cell 4 give iw = 80 px and hspace = (400 -
		// 320) / 5 = 16.
		if (_node.getInt("iw") > 0)
		{
			iw = rect.width() * _node.getInt("iw") / _node.getInt("width");
			hspace = (rect.width() - cell * iw) / (cell + 1);
		}
		else
		{
			// A gap of 1 or more is taken as pixels, a gap above 0.005 as a fraction of the width,
			// and anything else defaults to 5%. With width 400, cell 4 and the default, hspace =
			// 20 and iw = (400 - 100) / 4 = 75.
			if (hspace >= 1.0f)
			{
				iw = (rect.width() - hspace * (cell + 1)) / cell;
			}
			else if (hspace > 0.005)
			{
				hspace = rect.width() * hspace;
				iw = (rect.width() - hspace * (cell + 1)) / cell;
			}
			else 
			{//default
				hspace = rect.width() * 0.05f;
				iw = (rect.width() - hspace * (cell + 1)) / cell;
			}
		}
		if (_node.getInt("ih") > 0)
		{
			// The division uses the configured "rows", which is read before row is recomputed from
			// the item count further down.
			ih = rect.height() * _node.getInt("ih")/_node.getInt("height")/row;
		}
		else
		{
			// "hrate" is a height-to-width ratio; without it the cells are square.
			if (_node.getFloat("hrate") > 0.01)
			{
				ih = iw * _node.getFloat("hrate");
			}
			else
			{
				ih = iw;
			}
		}
		if (vspace == 0)
		{
			vspace = hspace;
		}
		left = hspace;
		TreeNode item;
		Iterator<String> lstit = _items.enumerator(-1).iterator(); 
		int count = _items.size();
		// The row count is recomputed from the items by rounding up: 10 items in 4 columns give 2
		// + 1 = 3 rows.
		row = count/cell + (count%cell>0?1:0);
		float width = (hspace + iw) * cell + hspace;
		// The grid height is used only to centre the grid vertically below.
		float height = (vspace + ih) * row + vspace;
		// A label height of 1 or more is scaled from design units. A value between 0 and 1 becomes
		// 25 design units. With labels off it is 0, so no row reserves label space.
		if (label>0)
		{
			if (labheight >= 1.0f)
			{
				labheight = rect.height() * labheight/_node.getInt("height");
			}
			
			else if (labheight > 0)
			{
				labheight = rect.height() * 25/_node.getInt("height");
			}
		}
		else
		{
			labheight = 0;
		}
		// An explicit "it" value is used directly as the pixel top. Centring keeps the top at
		// least vspace, and a grid taller than the rectangle starts at vspace.
		if (!_node.get("it").isEmpty())
		{
			top  = _node.getInt("it");
		}
		else if (align.equals("center"))
		{
			if (height > rect.height())
			{
				top = vspace;
			}
			else
			{
				top = (rect.height() - height)/2;
				if (top < vspace)
				{
					top = vspace;
				}
			}
		}
		else
		{
			top = vspace;
		}
		int  i = 0;
		ret = 0;
		while (lstit.hasNext())
		{
			item = _items.node(lstit.next());
			ImageView iv = new ImageView(getContext());
			iv.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), item.get("normal")));
					
			il = left + (i%cell)*(hspace+iw);
			// The row pitch includes the label and its spacing. With top 20, ih 75, vspace 20,
			// labheight 30 and labspace 5, the second row starts at 20 + 130 = 150.
			it = top  + (i/cell)*(ih+vspace+labheight+labspace);
			RelativeLayout.LayoutParams pbtn = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			pbtn.leftMargin = (int)il;
			pbtn.topMargin  = (int)it;
			pbtn.width      = (int)iw;
			pbtn.height     = (int)ih;
			// ret tracks the bottom edge and is overwritten by any label placed below the icon.
			ret = (int)(it + ih + 1);
			iv.setTag(Integer.valueOf(i));
			TextView lab;
			if (label > 0)
			{
				lab = new TextView(getContext());
				lab.setTextColor(getContext().getResources().getColor(R.color.white));
				lab.setText(Lang.get(item, "label"));
				// The text size is 70% of the label height, converted from px to dip.
				lab.setTextSize((float)(0.7 * DensityUtil.px2dip(getContext(), labheight)));
				lab.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				// The label is widened by half a gap on each side, so it stays centred under the
				// icon.
				params.leftMargin = (int)(il-hspace/2);
				params.topMargin  = (int)(it + ih +  + DensityUtil.px2dip(getContext(), 0.5f));
				params.width      = (int)(iw + hspace);
				params.height     = (int)labheight;
				ret = params.topMargin + params.height + 1;
				// With a style block present, a missing colour falls back to black instead of the
				// white set above.
				if (item.has("style.label"))
				{
					String color = item.get("style.label.color");
					if (!color.isEmpty())
					{
						lab.setTextColor(DensityUtil.getRgb(color));
					}
					else
					{
						lab.setTextColor(DensityUtil.getRgb("000000"));
					}
					String font = item.get("style.label.font");
					if (!font.isEmpty())
					{	
						Typeface typeFace = FontUtil.getFont(getContext(),font);
						if (typeFace != null)
						{
							lab.setTypeface(typeFace);
						}
					}
					String image = item.get("style.label.background");
					if (!image.isEmpty())
					{	
        				// A leading '@' names a drawable resource looked up through ResUtil; any
        				// other value is read as an asset path.
        				if (image.charAt(0)=='@')
        				{
        					int id = ResUtil.getDraw(image);
        					if (id > 0)
        					{
						        lab.setBackgroundResource(id);
        					}
        				}
        				else
        				{
        					lab.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
        				}
					}
				}
				lab.setTag(Integer.valueOf(i));
				this.addView(lab, params);
			}
			// This second label uses the same geometry as the first, so if both are configured
			// they occupy the same box.
			if (!item.get("label.label").isEmpty())
			{
				lab = new AutoFitTextView(getContext());
				lab.setTextColor(getContext().getResources().getColor(R.color.white));
				lab.setText(item.get("label.label"));
				lab.setTextSize((float)(0.7 * DensityUtil.px2dip(getContext(), labheight)));
				lab.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				params.leftMargin = (int)(il-hspace/2);
				params.topMargin  = (int)(it + ih +  + DensityUtil.px2dip(getContext(), 0.5f));
				params.width      = (int)(iw + hspace);
				params.height     = (int)labheight;
				ret = params.topMargin + params.height + 1;
				if (item.has("label.style"))
				{
					String color = item.get("label.style.color");
					if (!color.isEmpty())
					{
						lab.setTextColor(DensityUtil.getRgb(color));
					}
					else
					{
						lab.setTextColor(DensityUtil.getRgb("000000"));
					}
					String font = item.get("label.style.font");
					if (!font.isEmpty())
					{	
						Typeface typeFace = FontUtil.getFont(getContext(),font);
						if (typeFace != null)
						{
							lab.setTypeface(typeFace);
						}
					}
					String image = item.get("label.style.background");
					if (!image.isEmpty())
					{	
        				if (image.charAt(0)=='@')
        				{
        					int id = ResUtil.getDraw(image);
        					if (id > 0)
        					{
						        lab.setBackgroundResource(id);
        					}
        				}
        				else
        				{
        					lab.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
        				}
					}
				}
				lab.setTag(Integer.valueOf(i));
				this.addView(lab, params);
			}
			// Runs only for the first item of every row after the first, giving one separator per
			// row boundary, centred in the gap above that row.
			if (lhwidth > 0.0f && i%cell == 0 && i/cell>0)
			{
				il = left + (i%cell)*(hspace+iw) - hspace/2;
				it = top  + (i/cell)*(vspace+ih+labheight) - (vspace-lhwidth)/2;
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				params.leftMargin = (int)il;
				params.topMargin  = (int)it;
				params.width      = (int)(cell*iw + cell*hspace);
				params.height     = (int)lhwidth;
				ImageView lh = new ImageView(getContext());
				lh.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, lhimg));
				this.addView(lh, params);
			}

			if (lvwidth > 0.0f)
			{
				// The loop body runs only when i starts a row, and then draws cell - 1 dividers
				// between the columns of that row.
				for(int x = 1;x < cell && i%cell==0;x++)
				{
					il = left + (x%cell)*(hspace+iw) - (hspace-lhwidth)/2;
					it = top  + (i/cell)*(vspace+ih+labheight) - (vspace-lhwidth)/2;
					
					RelativeLayout.LayoutParams hparms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					hparms.leftMargin = (int)il;
					hparms.topMargin  = (int)it;
					hparms.width      = (int)lvwidth;
					hparms.height     = (int)(vspace+ih+labheight);

					ImageView lv = new ImageView(getContext());
					lv.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, lvimg));
					this.addView(lv, hparms);
				}
			}
			// Without a shared background the icon itself takes clicks. Otherwise a wrapper layout
			// takes the click and touch listeners and the background, and the icon fills it from
			// 0,0.
			if (node.get("background.normal").isEmpty())
			{
				iv.setOnClickListener(new MyOnClickListener(item));
				this.addView(iv,pbtn);
			}
			else
			{
				RelativeLayout layout = new RelativeLayout(getContext());
				this.addView(layout, pbtn);
				RelativeLayout.LayoutParams aaa = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				aaa.leftMargin = 0;
				aaa.topMargin  = 0;
				aaa.width      = pbtn.width;
				aaa.height     = pbtn.height;
				layout.addView(iv, aaa);
				layout.setOnClickListener(new MyOnClickListener(item));
				layout.setOnTouchListener(new MyOnTouchListener(layout,node.get("background.normal"),node.get("background.select")));
				layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), node.get("background.normal")));
			}
			i++;
		}
		return ret;
	}
	
	/**
	 * The close and hide flags are read from the container node _node when the click happens, not
	 * from the item.
	 */
	class MyOnClickListener implements OnClickListener
	{
		TreeNode node;

		MyOnClickListener(TreeNode item)
		{
			node = item;
		}
		@Override
		public void onClick(View view)
		{
			if (node != null)
			{
			    // The controller is popped and the widget removed before the item's command
			    // executes.
			    if (_node.get("close").equals("1"))
			    {
			    	ControllerHelper.popControler(true);
			    }
			    if (_node.get("hide").equals("1"))
			    {
			    	ConfigActivity.topActivity().removeWidget();
			    }
			    CmdHelper.execute(node, -1, null, false);
			}
		}
	}
   /**
    * Down, button press, hover enter and move show the "select" image; every other action, such as
    * up or cancel, restores the "normal" image.
    */
   class MyOnTouchListener implements OnTouchListener
    {
    	RelativeLayout layout;
    	String normal,select;

    	MyOnTouchListener(RelativeLayout view,String nor,String sel)
    	{
    		layout = view;
    		normal = nor;
    		select = sel;
    	}
	    @Override
	    public boolean onTouch(View v, MotionEvent event)
	    {
	    	if (event.getAction() == MotionEvent.ACTION_DOWN 
	    		|| event.getAction() == MotionEvent.ACTION_BUTTON_PRESS 
	    		|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER 
	    		|| event.getAction() == MotionEvent.ACTION_MOVE)
		    {
	    		layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), select));
		    }
	    	else
	    	{
	    		layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), normal));
	    	}
	    	// Returning false leaves the event unconsumed, so the click listener on the same
	    	// layout still fires.
	    	return false;
	    }
    }
}
