/*
 * Builds a paged area from a configuration node: each entry under "items" becomes its own page,
 * laid out by the view creator that its "type" selects, and the pages are shown in a ViewPager
 * with an optional sliding tab strip above it. create does all the setup in one pass. It sizes the
 * area, builds every page, sets a fixed adapter over the page list, and only then attaches the
 * tabs and pager to the parent. The touch flag read in create is shared with the inner pager class
 * and decides whether swiping moves between pages. updateField can later force a particular page.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CreatorAbsScrollView extends IViewCreator {
	int _idx;
    ViewPager _pager;
    MyRelativeLayout _layout;
    TreeNode _node;
    SlidingTabLayout _tabs;
    
    /**
     * Pages in item order. The adapter reads this list directly, so it must be filled before
     * setAdapter is called.
     */
    ArrayList<MyRelativeLayout> pageview;

    /**
     * True when the node's "touch" value is above zero. MyViewPager reads it in canScroll and
     * onTouchEvent to turn off swiping between pages.
     */
    boolean _touch;

    @Override
    public boolean verify() {
        return false;
    }
    
    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
    	TreeNode items = node.node("items");
    	
        pageview = new ArrayList<MyRelativeLayout>();
        
    	Rect client = new Rect();
   		RelativeLayout.LayoutParams ptabs = null;
   		float tabh = 0;
   		View _baseView = null;

   		_node = node;
        _pager = new MyViewPager(parent.getContext());
		_idx = idx;
    	_layout = parent;
    	_touch = _node.getInt("touch") > 0;
    		
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		// A width or height below 0.001 counts as unset and is taken from the edges instead, e.g.
		// left 10 and right 110 give w = 100.
		if(w < 0.001) w = node.getFloat("right") - node.getFloat("left");
		if(h < 0.001) h = node.getFloat("bottom") - _node.getFloat("top");
		
		float il = parent.getX(_node.getFloat("left"), w, h);
        float iw = parent.getW(w, w, h);
        float it = parent.getY(_node.getFloat("top"), iw, w, h);
        float ih = parent.getH(h, iw, w, h);
    	int count = _node.getInt("count");

    	RelativeLayout.LayoutParams params = null;
    	
        // With tabs, the strip takes a fixed 42 dp from the top of the area and the pager gets the
        // rest. If 42 dp is 126 px and ih is 500, the pager starts 126 px lower and is 374 px
        // tall.
        if(!_node.get("tabs").isEmpty()) {
        	LayoutInflater mInflater = ConfigActivity.topActivity().getLayoutInflater();
        	
        	_baseView = mInflater.inflate(R.layout.layout_tablayout, null);
            _tabs = (SlidingTabLayout) _baseView.findViewById(R.id.tl_1);
    		tabh = DensityUtil.dip2px(parent.getContext(), 42);

    		ptabs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            ptabs.leftMargin = (int)(il);
            ptabs.topMargin = (int)(it);
            ptabs.width = (int)(iw);
            ptabs.height = (int)(tabh);

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            params.leftMargin = (int)(il);
            params.topMargin = (int)(it + tabh);
            params.width = (int)(iw);
            params.height = (int)(ih - tabh);
        }
        else
        {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            params.leftMargin = (int)(il);
            params.topMargin = (int)(it);
            params.width = (int)(iw);
            params.height = (int)(ih);
    	}

        List<IViewCreator> viewList = ViewHelper.getViewList(_idx);

        
    	Set<String> lst	= items.enumerator(-14);
    	Iterator<String> itr = lst.iterator();
    	
    	String[] titles = new String[lst.size()];
    	int i = 0;
    	
    	String key = "";
    	
		for (; itr.hasNext();) {
			key = itr.next();
			
			TreeNode child = items.node(key);
    		IViewCreator creator = ViewHelper.newViewCreator(child.get("type"));
    		// Items whose type gives no creator are skipped, so there can be fewer pages than
    		// items.
    		if(creator == null) continue;
    			
    		creator.setId(child.get("id"));
    		// Every page gets its own layout sized to the pager area. Its children are laid out
    		// against the unscaled w and h through client, which is reused for each item.
    		MyRelativeLayout layout = new MyRelativeLayout(parent.getContext());
    		layout._width = (int)(iw);
            layout._height = (int)(ih - tabh);
            layout._w = w;
            layout._h = h;
            
            RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            parm.leftMargin = 0;
            parm.topMargin = 0;
            parm.width = (int)(iw);
            parm.height = (int)(ih - tabh);
            layout.setLayoutParams(parm);
    		
	        client.set(0, 0, (int)layout._w, (int)layout._h);
	        creator.create(_idx, layout, child, client, rate);
	        viewList.add(creator);

	        layout.setTitle(Lang.get(child.get("title")));

	        titles[i++] = Lang.get(child.get("title"));
	        
            pageview.add(layout);
		}
    	
        // The adapter serves the prebuilt pages. destroyItem does nothing, so a page stays
        // attached to the pager once it has been added.
        PagerAdapter mPagerAdapter = new PagerAdapter () {
    		@Override
            public int getCount () {
                return pageview.size();
            }
			
            @Override
            public boolean isViewFromObject (View view, Object object) {
                return view == object;
            }
			
            @Override
            public void destroyItem (ViewGroup container, int position, Object object) {
            }

			@Override
			public Object instantiateItem(ViewGroup view, int position) {
				// A page kept from an earlier call already has the pager as its parent, and adding
				// a view that has a parent throws. So the page is added only when it is detached.
				if(pageview.get(position).getParent() == null)
					((ViewPager)view).addView(pageview.get(position));
				
				return pageview.get(position);
			}
			
			@Override public CharSequence getPageTitle(int position) {
				return pageview.get(position).title();
			}
		};
		
		_pager.setAdapter(mPagerAdapter);
    	
    	// Only positive values move the pager, since page 0 is already current after setAdapter.
    	if(_node.getInt("defidx") > 0)
    		_pager.setCurrentItem(_node.getInt("defidx"));
        	
        // The tab strip is bound to the pager only after the adapter is set, so the strip sees the
        // pages and their titles.
        if(_baseView != null) {
	        _tabs.setViewPager(_pager);
	        parent.addView(_baseView, ptabs);
        }
        parent.addView(_pager, params);
        // Returns the scaled height of the whole area, tabs included.
        return (int)ih;
    }

	@Override
	public boolean setField(TreeNode map) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode map) {
		// When the node names a "dorlock" page and the map's "lloc.dorst" is "1", the pager moves
		// to that page. It is left alone if it is already there.
		if(!_node.get("dorlock").isEmpty() && map.get("lloc.dorst").equals("1")) {
	    	if(_pager.getCurrentItem() != _node.getInt("dorlock"))
	    		_pager.setCurrentItem(_node.getInt("dorlock"));
		}

		return true;
	}
	
	@Override
	public String getLabel() {
		return null;
	}

    public class MyViewPager extends ViewPager {

		public MyViewPager(Context context) {
			super(context);
		}
    	
		public MyViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}

		/**
		 * With touch on, every child view is reported as scrollable, so the pager never takes over
		 * a drag. With touch off, no child is reported as scrollable, so a child's own scrolling
		 * never stops the pager from taking a swipe.
		 */
		@Override
        protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
			if(_touch) {
				if(v.getClass().getName().equals("com.baidu.mapapi.map.MapView") ||
						v.getClass().getName().equals("com.amap.api.maps.MapView") ||
						v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment") ||
						v.getClass().getName().equals("com.google.android.gms.maps.MapView") ||
						v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment")) {
		    		return true;
	        	}
			}
			else {
				return false;
			}
			
        	return true;
        }

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// With touch on, the pager also ignores its own touch events. Together with canScroll,
			// this means the user cannot swipe between pages.
			if(_touch) {
				return false;
			}

			return super.onTouchEvent(event);
		}

    }

}
