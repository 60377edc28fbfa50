/*
 * Builds a full-screen form page from a configuration tree: a title bar on top and a scroll view
 * below, holding a content layout filled by ViewHelper. viewDidLoad must run findView, then
 * checkView, then initTitleView, because the later steps use the title bar and scroll view that
 * findView creates. checkView builds the content only while _vid is -1, and release puts _vid back
 * to -1 so that the next checkView rebuilds it. viewDidAppear reloads data at most once every 3000
 * ms, and refreshData pushes the current device's fields into the views on the UI thread.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

public class FormController extends ConfigController {
	protected Context _context;
	protected RelativeLayout _root;
	protected MyRelativeLayout _layout;
	protected ScrollView _scroll;
	protected View _baseView;
	protected MyApplication _app;
	protected boolean _setbg = false;
	protected int _showView = 0;

	public FormController(Context context) {
		super(context);
		this._context = context;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Clears any earlier children, so calling it again replaces the title bar and scroll view
	 * rather than stacking new ones on top.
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
		// The page itself is sized to _bwidth, while checkView sizes the content and scroll view
		// to _awidth.
		play.width = ConfigActivity._bwidth;
		play.height = ConfigActivity.getAheight();

		this.setLayoutParams(play);
		this.setBackgroundColor(this.getResources().getColor(R.color.white));
	}

	/**
	 * The left title button pops this controller off the controller stack and passes true to
	 * popControler.
	 */
	protected void initTitleView() {
		this._titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
	}

	/**
	 * Flags only that no view has been built yet; it builds nothing itself.
	 */
	protected void showView() {
		if (this._vid == -1)
			this._showView = 1;
	}

	/**
	 * Lays out the title bar, the background, the content layout and the scroll view, then fills
	 * the content from _vcfg.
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

		// With no context or no configuration there is nothing to build, so the method returns and
		// _vid stays -1.
		if (this._context == null) {
			Log.i("lzhTrackFragment gmap", "null");
			return;
		}
		if (this._vcfg == null)
			return;
		// Builds only once; while _vid holds a created view, repeated calls do nothing.
		if (this._vid == -1) {
			if (this._vcfg.has("titlebar.height")) {
				int h = DensityUtil.dip2px(this.getContext(),
						this._vcfg.getInt("titlebar.height"));
				// A configured title height is used only when it converts to more than 20 px, so 0
				// or a tiny value keeps the dimension resource.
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
			// A form's own background node takes precedence, and the app-wide widget.root.form
			// image is used only when the form has none; an empty image path leaves the white
			// colour set by findView.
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
			this._layout._h = this._vcfg.getInt("height");
			this._layout.setClickable(true);
			
			// With a layout node the content becomes a centred panel: its width is a percentage,
			// and its inner rectangle is inset by top, right and button.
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
				// The background can be the literal word transparent, an @ resource name, or
				// otherwise an image path in assets.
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
				// Example: with _awidth 1080 and layout.width 80, p.width becomes 864 and
				// leftMargin becomes (1080-864)/2 = 108.
				if (lwidth > 0) {
					p.width = p.width * lwidth / 100;
					p.leftMargin = (ConfigActivity._awidth - p.width) / 2;
				}
				
				left = ((ConfigActivity._awidth - p.width) / 2);
				r.set(0, top, p.width - right, p.height - button);
			} else
				r.set(0, 0, p.width, p.height);			
						
			// The id returned by create replaces the one from getViewId; r.bottom is read back
			// afterwards to size the layout.
			this._vid = ViewHelper.create(this._vcfg, this._layout, r);
			this._titleView.setConfig(this._vcfg);

			// Centring uses the full screen height from getheight(), not the area below the title.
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

			// the scroll view spans the full width; the content layout carries its own margin
			p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			p.leftMargin = 0;
			p.topMargin = hst;
			p.width = ConfigActivity._awidth;
			p.height = ConfigActivity.getAheight() - hst;
			this._scroll.setLayoutParams(p);
			this._scroll.addView(this._layout);
			// Starts the form at its top.
			this._scroll.fullScroll(ScrollView.FOCUS_UP);			
		}
	}

	/**
	 * Resetting _vid to -1 is what lets checkView build the content again.
	 */
	protected void release() {
		if (this._vid != -1) {
			this._layout.removeAllViews();
			ViewHelper.release(this._vid);
			this._vid = -1;
		}
	}

	public void viewDidLoad() {
		this.findView();
		this.checkView();
		this.initTitleView();
	}

	/**
	 * Time in ms of the last accepted viewDidAppear refresh; it starts at 0, so the first
	 * appearance always refreshes.
	 */
	public long queryTime = 0;

	public void viewDidAppear() {
		UtilsField.regUpdate(this);

		long dt1 = System.currentTimeMillis() - queryTime;
		// Example: appearing again 2000 ms after the last refresh skips this block, while 3500 ms
		// runs it; a null _vcfg skips it too.
		if (this._vcfg != null && dt1 > 3000) {
			queryTime = System.currentTimeMillis();
			this.refreshData(0, null);
			String process = this._vcfg.get("didAppear");
			// The didAppear action runs only while _loaded is 0, so it fires once for the life of
			// this controller.
			if (!process.isEmpty() && _loaded == 0) {
				CmdHelper.ctrlAction(process, this._vid);
				
				this._loaded = 1;
			}
			String tips = this._vcfg.get("tips");
			if (!tips.isEmpty()) {
				this._activity.showTips(Lang.get(tips), null, 7000);
			}
			
			if (this._vcfg.get("updatefield").equals("1")) {
				// An empty node is passed first to setField and then to updateField for this view.
				TreeNode nd = new TreeNode();
				ViewHelper.setField(this._vid, nd);
				ViewHelper.updateField(this._vid, nd);
			}

			if (!this._vcfg.get("qryst").isEmpty())
				this.setDevQuery(this._vcfg.getInt("qryst"));
			ViewHelper.viewDidAppear(this._vid);
		}
		// The superclass hook runs on every appearance, throttled or not.
		super.viewDidAppear();		
	}

	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);		
		super.viewDidDisappear();
		// When the form is marked as a settings page, leaving it sets the app save flag to 1 and
		// sends the save action.
		if (this._vcfg != null && this._vcfg.getInt("settings") == 1) {
			UtilsVar.setAppSave("1");
			SendAction.appSetSave();
		}
	}

	public void refreshData(int fst, TreeNode node) {
		// Only forms bound to dev react; since _vcfg is read without a check, this is reached from
		// viewDidAppear only when _vcfg is set.
		if (this._vcfg.get("bind").equals("dev")) {

			TreeNode nd = UtilsField.curdev();

			if (nd != null) {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The device is read again on the UI thread, so the views show its state
						// when the Runnable runs rather than when it was posted.
						TreeNode nd = UtilsField.curdev();
						
						ViewHelper.updateField(FormController.this._vid, nd);

						if (FormController.this._titleView != null)
							FormController.this._titleView.refreshData(nd);
					}
				});
			}
		}
	}
}
