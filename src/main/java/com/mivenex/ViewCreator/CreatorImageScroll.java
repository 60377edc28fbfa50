/*
 * Builds a ViewPager holding "count" ImageViews whose backgrounds are the assets named by "image1"
 * through "imageN". The pager's width is "swidth" times the rect width, and its height is that
 * width times "scale". It is centred horizontally in the rect. The anonymous adapter serves pages
 * straight from the pageview list. That list must stay filled for as long as the pager lives.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;

public class CreatorImageScroll extends IViewCreator{
	ViewPager _pager;
	int _vid;
	ArrayList<View> pageview;
	TreeNode _node;
	
	public CreatorImageScroll() {
	}
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public int create(int idx, MyRelativeLayout cv, TreeNode view, Rect rect, float yGap) {
		_node = view;
		_pager = new ViewPager(cv.getContext());
		_vid = idx;
		// The count is read as an int but held in a float. The loop compares against it, so 0 or a
		// missing count gives an empty pager.
		float cnt = _node.getInt("count");
		float iw = ((float)rect.width() * _node.getFloat("swidth"));
		float ih = iw * _node.getFloat("scale");
		float il = ((float)rect.width() - iw)/2;
		float it = 0;
		LayoutParams lparm = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparm.leftMargin = rect.left + (int)il;
		lparm.topMargin = rect.top + (int)it;	
		lparm.width = (int)iw;
		lparm.height = (int)ih;
		
		pageview =new ArrayList<View>();
		for (int i = 0; i < cnt; i ++) {
			ImageView img = new ImageView(cv.getContext());
			LayoutParams pimg = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			pimg.leftMargin = (int)il;    				
			pimg.topMargin = (int)it;    				
			pimg.width = (int)iw;    				
			pimg.height = (int)ih;    				
			img.setLayoutParams(pimg);    				
			// Page keys are 1-based, so the first page reads "image1".
			String path = "image" + (i+1);
			img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(cv.getContext(), _node.get(path)));
			pageview.add(img);
		}

		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pageview.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself as the key, which is why an
				// identity comparison is enough here.
				return arg0 == arg1;
			}

			// Removes the page at the given position from the pager, using the same list entry
			// that instantiateItem added.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageview.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageview.get(position));
				return pageview.get(position);
			}
		};
		_pager.setAdapter(mPagerAdapter);
		
        cv.addView(_pager, lparm);
		// The margins are offset by rect.left and rect.top, so the pager sits inside its rect. The
		// reported height is the pager height.
		return (int)ih;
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
