/*
 * Builds a form as a widget: a title bar on top and a scroll view below, holding a content layout
 * filled by ViewHelper from _vcfg. viewDidLoad runs findView, then checkView, then initTitleView,
 * because the later steps need the views that findView creates. Content is built only while _vid
 * is -1, and release resets _vid to -1. Unlike a full page, the back button removes the widget,
 * and appearing or disappearing only registers or unregisters for updates and calls
 * setBtOffline(1).
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class FormWidgetController extends ConfigController {
	protected Context _context;
	protected RelativeLayout _root;
	protected MyRelativeLayout _layout;
	protected ScrollView _scroll;
	protected View _baseView;
	protected MyApplication _app;
	protected boolean _setbg = false;
	protected int _showView = 0;

	public FormWidgetController(Context context) {
		super(context);
		this._context = context;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Removes any earlier children, then adds a new title bar and scroll view and sizes this view
	 * to _bwidth by the available height.
	 */
	protected void findView() {
		this.removeAllViews();
		this._root = this;

		this._titleView = new TitleBarView(this.getContext());
		this._scroll = new ScrollView(this.getContext());

		this.addView(this._titleView);
		this.addView(this._scroll);
		
		RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		play.leftMargin = 0;
		play.topMargin = 0;
		play.width = ConfigActivity._bwidth;
		play.height = ConfigActivity.getAheight();

		this.setLayoutParams(play);
		this.setBackgroundColor(this.getResources().getColor(R.color.white));
	}

	/**
	 * The left title button removes the widget instead of popping a controller.
	 */
	protected void initTitleView() {
		this._titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.removeWidget();
			}
		});
	}

	/**
	 * Only sets a flag while no content exists; nothing is built here.
	 */
	protected void showView() {
		if (this._vid == -1)
			this._showView = 1;
	}

	/**
	 * Returns early on a null context or configuration; otherwise it builds the content only while
	 * _vid is -1.
	 */
	protected void checkView() {
		RelativeLayout.LayoutParams p;
		Rect r = new Rect();
		String lbg;
		int lwidth = 0, left = 0, top = 0, right = 0, button = 0;
		String valign = "";
		boolean seq = false;
		int hst = (int)(this.getResources()
				.getDimension(R.dimen.fragment_title_head));

		if (this._context == null) {
			Log.i("lzhTrackFragment gmap", "null");
			return;
		}
		if (this._vcfg == null)
			return;
		if (this._vid == -1) {
			if (this._vcfg.has("titlebar.height")) {
				int h = DensityUtil.dip2px(this.getContext(),
						this._vcfg.getInt("titlebar.height"));
				// A configured title height replaces the dimension resource only when it converts
				// to more than 20 px.
				if (h > 20) hst = h;
			}
			// add title
			p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			p.leftMargin = 0;
			p.topMargin = 0;
			p.width = ConfigActivity._bwidth;
			p.height = hst;

			this._titleView.setLayoutParams(p);
			r.left = 0;
			r.top = 0;
			r.right = ConfigActivity._bwidth;
			r.bottom = hst;

			this._titleView.initView(r);
			// The form's background node wins over the app-wide widget.root.form image; an empty
			// image path keeps the white colour.
			if (this._vcfg.has("background")) {
				String img = this._vcfg.get("background.image");
				if (!img.isEmpty()) {
					this._root.setBackgroundResource(0);
					this._root.setBackgroundDrawable(AssetsUtil
							.getImageDrawableFromAssetsFile(
									ConfigActivity._mainActivity, img));
				}
			} else if (MyApplication.gsAppCfg().has("widget.root.form")) {
				TreeNode bg = MyApplication.gsAppCfg().node("widget.root.form");
				String img = bg.get("background.image");
				if (!img.isEmpty()) {
					this._root.setBackgroundResource(0);
					this._root.setBackgroundDrawable(AssetsUtil
							.getImageDrawableFromAssetsFile(
									ConfigActivity._mainActivity, img));
				}
			}

			this._vid = ViewHelper.getViewId();
			p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			p.leftMargin = 0;
			p.topMargin = 0;
			p.width = ConfigActivity._awidth;
			p.height = ConfigActivity.getAheight() - hst;

			r.set(0, 0, ConfigActivity._awidth, p.height);
			this._layout = new MyRelativeLayout(this.getContext());
			this._layout._width = ConfigActivity._awidth;
			this._layout._height = p.height;
			this._layout._w = this._vcfg.getInt("width");
			// Unlike the page form, the content layout is not made clickable here.
			this._layout._h = this._vcfg.getInt("height");
			
			// A layout node turns the content into a centred panel with a percentage width, inset
			// by top, right and button.
			if (this._vcfg.has("layout")) {	
				lwidth = this._vcfg.getInt("layout.width");
				left = DensityUtil.dip2px(this.getContext(),
						this._vcfg.getInt("layout.left")) / 2;
				top = DensityUtil.dip2px(this.getContext(),
						this._vcfg.getInt("layout.top"));
				right = DensityUtil.dip2px(this.getContext(),
						this._vcfg.getInt("layout.right"));
				button = DensityUtil.dip2px(this.getContext(),
						this._vcfg.getInt("layout.button"));
				lbg = this._vcfg.get("layout.background");
				valign = this._vcfg.get("layout.valign");
				seq = true;
				// The background value is the word transparent, an @ resource name looked up
				// through ResUtil, or else an assets image path.
				if (lbg.equalsIgnoreCase("transparent"))
					this._layout.setBackgroundResource(R.drawable.transparent);
				else if (!lbg.isEmpty()) {
					if (lbg.charAt(0) == '@') {
						int id = ResUtil.getDraw(lbg);
						if (id > 0)
							this._layout.setBackgroundResource(id);
					} else
						this._layout
								.setBackgroundDrawable(AssetsUtil
										.getImageDrawableFromAssetsFile(
												ConfigActivity._mainActivity,
												lbg));
				}
				// Example: _awidth 720 with layout.width 50 gives a width of 360 and a leftMargin
				// of (720-360)/2 = 180.
				if (lwidth > 0) {
					p.width = p.width * lwidth / 100;
					p.leftMargin = (ConfigActivity._awidth - p.width) / 2;
				}
				
				left = ((ConfigActivity._awidth - p.width) / 2);
				r.set(0, top, p.width - right, p.height - button);
			} else
				r.set(0, 0, p.width, p.height);			
						
			// ViewHelper.create supplies the final _vid, and r.bottom is read back below to set
			// the layout height.
			this._vid = ViewHelper.create(this._vcfg, this._layout, r);
			this._titleView.setConfig(this._vcfg);

			// Layout height choices in order: centred on the full screen height, panel height plus
			// the bottom inset, growth to fit taller content unless noscroll is 1, or extra height
			// of r.bottom plus r.width() when scrollview is 1.
			if (valign.equals("center")) {
				p.height = r.bottom;
				p.topMargin = (ConfigActivity.getheight() - p.height) / 2;
			}
			else if (seq) {
				p.height = r.bottom + button;
				p.leftMargin = (ConfigActivity._awidth - p.width) / 2;
			}
			else if (r.bottom > p.height && !this._vcfg.get("noscroll").equals("1")) {
				p.height = r.bottom;
			} else if  (this._vcfg.get("scrollview").equals("1"))
				p.height = r.bottom + r.width(); 
			this._layout.setLayoutParams(p);

			// the scroll view starts at the left edge; the content layout carries its own centring
			p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			p.leftMargin = 0;
			p.topMargin = hst;
			p.width = ConfigActivity._awidth;
			p.height = ConfigActivity.getAheight() - hst;
			this._scroll.setLayoutParams(p);
			this._scroll.addView(this._layout);
			// Shows the form from its top.
			this._scroll.fullScroll(ScrollView.FOCUS_UP);			
		}
	}

	/**
	 * After release, _vid is -1 so the next checkView builds the content again.
	 */
	protected void release() {
		if (this._vid != -1) {
			this._layout.removeAllViews();
			ViewHelper.release(this._vid);
			this._vid = -1;
		}
	}

	/**
	 * The order matters, because checkView and initTitleView both use the _titleView created by
	 * findView.
	 */
	public void viewDidLoad() {
		this.findView();
		this.checkView();
		this.initTitleView();
	}

	/**
	 * Kept for symmetry with the page form; nothing in this class reads it.
	 */
	public long queryTime = 0;

	/**
	 * No throttled reload or superclass hook here; appearing only registers for updates and calls
	 * setBtOffline(1).
	 */
	public void viewDidAppear() {
		UtilsField.regUpdate(this);	
		UtilsField.setBtOffline(1);
	}

	/**
	 * Disappearing passes the same value 1 to setBtOffline as appearing does.
	 */
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);		
		UtilsField.setBtOffline(1);
	}

	/**
	 * Pushes fields for any current device, with no bind check; a null device skips the UI post.
	 */
	public void refreshData(int fst, TreeNode node) {

		TreeNode nd = UtilsField.curdev();

		if (nd != null) {
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The device is read again inside the Runnable, so the update uses its state
					// when it runs on the UI thread.
					TreeNode nd = UtilsField.curdev();
					
					ViewHelper.updateField(FormWidgetController.this._vid, nd);

					if (FormWidgetController.this._titleView != null)
						FormWidgetController.this._titleView.refreshData(nd);
				}
			});
		}
	}
}
