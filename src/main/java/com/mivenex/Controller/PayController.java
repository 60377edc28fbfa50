/*
 * Builds a full-screen form page from a view configuration: a title bar above a scroll view that
 * holds a layout filled by ViewHelper. viewDidLoad runs findView, checkView and initTitleView in
 * that order. checkView builds the content only while _vid is -1, and release clears the layout
 * and sets _vid back to -1 so the content can be built again. When the page appears it registers
 * for field updates and, at most once every three seconds, refreshes bound device data and runs
 * its configured actions. When it disappears it unregisters.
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

public class PayController extends ConfigController
{
	protected View _baseView;
	protected RelativeLayout _root;
	protected ScrollView _scroll;
	protected MyRelativeLayout _layout;
	protected Context _context;
	protected boolean _setbg = false;
	protected int _showView = 0;
	protected MyApplication _app;
    /**
     * Time in milliseconds of the last refresh in viewDidAppear; starting at 0 lets the first
     * appearance pass the three-second check.
     */
    public long queryTime = 0;

    public String getName()
    {
    	return this.getClass().getSimpleName();
    }

	public PayController(Context context)
	{
		super(context);
		_context = context;
	}

	/**
	 * Removing the old children first stops a second load from stacking duplicate views; the page
	 * takes the base width and the available height.
	 */
	protected void findView()
	{
		removeAllViews();

		_root = this;

		_titleView = new TitleBarView(getContext());
		_scroll = new ScrollView(getContext());

		RelativeLayout.LayoutParams pcoll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pcoll.leftMargin = 0;
		pcoll.topMargin = 0;
		pcoll.width = ConfigActivity._bwidth;
		pcoll.height = ConfigActivity.getAheight();
		this.setLayoutParams(pcoll);

		this.addView(_titleView);
		this.addView(_scroll);

		this.setBackgroundColor(getResources().getColor(R.color.white));
	}

	protected void initTitleView()
	{
		_titleView.setBtnLeftOnclickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ControllerHelper.popControler(true);
			}
		});
	}

	/**
	 * Only records that a show was requested while no content has been built yet; once a view
	 * exists nothing happens here.
	 */
	protected void showView()
	{
		if (_vid == -1)
		{
			_showView = 1;
		}
	}

	/**
	 * Does nothing unless a context and view config exist and the content has not been built yet
	 * (_vid is -1).
	 */
	protected void checkView()
	{
		Rect rect = new Rect();
		boolean seq = false;
		String valign = "";
		// hst is the title bar height in pixels, taken from the dimension resource unless the
		// config overrides it.
		int button = 0, hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if (_context == null)
		{
			Log.i("lzhTrackFragment gmap", "null");
		}
		else if (_vcfg != null && _vid == -1)
		{
			{
				if (_vcfg.has("titlebar.height"))
				{
					int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
					// An override of 20 px or less is ignored and the resource height is kept; for
					// example, 8 dp at density 2 gives 16 px and is discarded.
					if (height > 20)
						hst = height;
				}

				RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				ptitle.leftMargin = 0;
				ptitle.topMargin = 0;
				ptitle.width = ConfigActivity._bwidth;
				ptitle.height = hst;
				_titleView.setLayoutParams(ptitle);

				rect.left = rect.top = 0;
				rect.right = ConfigActivity._bwidth;
				rect.bottom = hst;
				_titleView.initView(rect);

				String img;
				// A background node in the view config takes priority, and the app-wide
				// widget.root.form image applies only when that node is absent, so a background
				// node with an empty image leaves the white background.
				if (_vcfg.has("background"))
				{
					img = _vcfg.get("background.image");
					if (!img.isEmpty())
					{
						_root.setBackgroundResource(0);
						_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
					}
				}
				else if (MyApplication.gsAppCfg().has("widget.root.form"))
				{
					TreeNode cfg = MyApplication.gsAppCfg().node("widget.root.form");
					img = cfg.get("background.image");
					if (!img.isEmpty())
					{
						_root.setBackgroundResource(0);
						_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
					}
				}

				// This id is replaced by whatever ViewHelper.create returns below.
				_vid = ViewHelper.getViewId();
				RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				plabel.leftMargin = 0;
				plabel.topMargin = 0;
				plabel.width = ConfigActivity._awidth;
				plabel.height = ConfigActivity.getAheight() - hst;
				rect.set(0, 0, ConfigActivity._awidth, plabel.height);
				_layout = new MyRelativeLayout(getContext());
				_layout._width = ConfigActivity._awidth;
				_layout._height = plabel.height;
				_layout._w = _vcfg.getInt("width");
				_layout._h = _vcfg.getInt("height");
				_layout.setClickable(true);
				// With a layout node, the margins are dp values converted to px, and seq marks
				// this branch so the height is later set from the content plus the bottom margin.
				if (_vcfg.has("layout"))
				{
					int lwidth = _vcfg.getInt("layout.width");
					int i = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.left")) / 2;
					int top = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.top"));
					int right = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.right"));
					button = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.button"));
					String lbg = _vcfg.get("layout.background");
					valign = _vcfg.get("layout.valign");
					seq = true;
					if (lbg.equalsIgnoreCase("transparent"))
					{
						_layout.setBackgroundResource(R.drawable.transparent);
					}
					else if (!lbg.isEmpty())
					{
						// A value starting with @ names a drawable resource, and an id of 0 or
						// less leaves the background unchanged; any other value is an asset image
						// path.
						if (lbg.charAt(0) == '@')
						{
							int id = ResUtil.getDraw(lbg);
							if (id > 0)
								_layout.setBackgroundResource(id);
						}
						else
						{
							_layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, lbg));
						}
					}
					// layout.width is a percentage of the available width; centre the narrowed layout
					if (lwidth > 0)
					{
						// For example, an available width of 1000 and a layout.width of 80 give a
						// width of 800 and a left margin of 100.
						plabel.width = (plabel.width * lwidth / 100);
						plabel.leftMargin = (ConfigActivity._awidth - plabel.width) / 2;
					}

					i = (ConfigActivity._awidth - plabel.width) / 2;
					// The content rect starts at the top margin, is narrowed by the right margin
					// and is shortened by the bottom margin.
					rect.set(0, top, plabel.width - right, plabel.height - button);
				}
				else
					rect.set(0, 0, plabel.width, plabel.height);

				// rect is read again after this call, so any change that create makes to its
				// bottom edge decides the layout height below.
				_vid = ViewHelper.create(_vcfg, _layout, rect);

				_titleView.setConfig(_vcfg);

				// Centred layouts take the content height and are centred on the full screen
				// height. Layout-node pages add back the bottom margin and are recentred
				// horizontally. Otherwise the layout grows to a taller content height unless
				// noscroll is 1, and scrollview 1 adds the rect width to the content height.
				if (valign.equals("center"))
				{
					plabel.height = rect.bottom;
					plabel.topMargin = (ConfigActivity.getheight() - plabel.height) / 2;
				}
				else if (seq)
				{
					plabel.height = rect.bottom + button;
					plabel.leftMargin = (ConfigActivity._awidth - plabel.width) / 2;
				}
				else if (rect.bottom > plabel.height && !_vcfg.get("noscroll").equals("1"))
					plabel.height = rect.bottom;
				else if (_vcfg.get("scrollview").equals("1"))
					plabel.height = rect.bottom + rect.width();
				_layout.setLayoutParams(plabel);

				RelativeLayout.LayoutParams psrcoll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// The scroll view spans the full available width, and it starts below the title
				// bar.
				psrcoll.leftMargin = 0;
				psrcoll.topMargin = hst;
				psrcoll.width = ConfigActivity._awidth;
				psrcoll.height = ConfigActivity.getAheight() - hst;
				_scroll.setLayoutParams(psrcoll);

				_scroll.addView(_layout);
				// Starts the page scrolled to the top.
				_scroll.fullScroll(View.FOCUS_UP);
			}
		}
	}

	/**
	 * Resetting _vid to -1 lets the next checkView rebuild the content.
	 */
	protected void release()
	{
		if (_vid != -1)
		{
			_layout.removeAllViews();
			ViewHelper.release(_vid);
			_vid = -1;
		}
	}

	@Override
	public void viewDidLoad()
	{
		// findView must run first because checkView sizes the title bar and scroll view that it
		// creates.
		findView();
		checkView();
		initTitleView();
	}

	@Override
	public void viewDidAppear()
	{
		// Registration happens on every appearance, even when the refresh below is skipped by the
		// time check.
		UtilsField.regUpdate(this);

		// Refresh and appear actions run at most once per 3000 ms; appearing again sooner only
		// registers for updates.
		if (_vcfg != null && System.currentTimeMillis() - queryTime > 3000)
		{
			queryTime = System.currentTimeMillis();
			refreshData(0, null);

			String path = _vcfg.get("didAppear");
			if (!path.isEmpty())
				CmdHelper.ctrlAction(path, _vid);
			String tips = _vcfg.get("tips");
			// The tip text goes through Lang.get and stays shown for 7000 ms.
			if (!tips.isEmpty())
				_activity.showTips(Lang.get(tips), null, 7000);

			ViewHelper.viewDidAppear(_vid);

			if (_vcfg.get("updatefield").equals("1"))
			{
				TreeNode node = new TreeNode();
				ViewHelper.setField(_vid, node);
				ViewHelper.updateField(_vid, node);
			}
		}
	}

	@Override
	public void viewDidDisappear()
	{
		UtilsField.unregUpdate(this);

		ViewHelper.viewDidDisappear(_vid);

		// This runs on every disappearance of such a page, whether or not anything was changed.
		if (_vcfg != null && _vcfg.getInt("settings") == 1)
		{
			UtilsVar.setAppSave("1");
			SendAction.appSetSave();
		}
	}

	@Override
	public void refreshData(int flag, TreeNode vals)
	{
		if (_vcfg.get("bind").equals("dev"))
		{
			final TreeNode dev = UtilsField.curdev();
			if (dev != null)
			{
				ConfigActivity.topActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						TreeNode node = UtilsField.curdev();
						ViewHelper.updateField(_vid, node);

						if (_titleView != null)
							_titleView.refreshData(node);
					}
				});
			}
		}
	}
}
