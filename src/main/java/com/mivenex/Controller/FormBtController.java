/*
 * Builds a config-driven form screen: a title bar over a content layout whose widgets ViewHelper
 * creates from _vcfg, then refreshes those widgets with the current device's fields while the
 * screen is visible. viewDidLoad calls findView, checkView and initTitleView in that order,
 * because checkView sizes the title bar and layout that findView creates. _vid holds the built
 * widget tree: checkView builds it only while _vid is -1, and release tears it down and resets it.
 * On appear the controller registers for updates and sets the Bt offline flag to 1; on disappear
 * it undoes both.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class FormBtController extends ConfigController  {
	protected Context _context;
	protected View _baseView;
	protected RelativeLayout _root;
	protected boolean _setbg = false;
	protected MyRelativeLayout _layout;
	protected MyApplication _app;
	protected int _showView = 0;
	public FormBtController(Context context) {
		super(context);
		_context = context;
	}
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	/**
	 * Clears any earlier children, then adds the content layout before the title bar so the title
	 * bar is drawn on top. The controller fills _bwidth by getAheight on a white background.
	 */
	protected void findView() {
		removeAllViews();
		_root = this;
		_titleView = new TitleBarView(getContext());
		_layout = new MyRelativeLayout(getContext());
		addView(_layout);
		addView(_titleView);
		RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		play.leftMargin = 0;
		play.topMargin = 0;
		play.width = ConfigActivity._bwidth;
		play.height = ConfigActivity.getAheight();
		setLayoutParams(play);
		setBackgroundColor(getResources().getColor(R.color.white));
	}
	/**
	 * The left title button opens the login controller rather than popping this screen.
	 */
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			public void onClick(View v) {
				ControllerHelper.showLogin("LoginController");
			}
		});
	}
	protected void showView() {
		// Sets the flag only while no widget tree is built.
		if (_vid==-1) {
			_showView = 1;
		}
	}
	/**
	 * Does nothing once _vid holds a built tree, so calling it again is harmless until release
	 * runs. "titlebar.height" is converted from dp and used only if the result is over 20 px. The
	 * screen background comes from _vcfg's "background" node if it has one, otherwise from the
	 * app-level "widget.root.form" node.
	 */
	protected void checkView() {
		Rect rect = new Rect();
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if (_context == null) {
			Log.i("appTrackFragment gmap", "null");
		} else {
			if (_vcfg != null && _vid==-1) {
				if (_vcfg.has("titlebar.height")) {
					int height = DensityUtil.dip2px(
							getContext(), _vcfg.getInt("titlebar.height"));
					if (height > 20) {
						hst = height;
					}
				}
				RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				ptitle.leftMargin = 0;
				ptitle.topMargin = 0;
				ptitle.width = ConfigActivity._bwidth;
				ptitle.height = hst;
				_titleView.setLayoutParams(ptitle);
				rect.left = 0;
				rect.top = 0;
				rect.right = ConfigActivity._bwidth;
				rect.bottom = hst;
				_titleView.initView(rect);
				if (_vcfg.has("background")) {
					String img = _vcfg.get("background.image");
					if (!img.isEmpty()) {
						_root.setBackgroundResource(0);
						_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
								ConfigActivity._mainActivity, img));
					}
				} else if (MyApplication.gsAppCfg().has("widget.root.form")) {
					String img = MyApplication.gsAppCfg().node(
							"widget.root.form").get("background.image");
					if (!img.isEmpty()) {
						_root.setBackgroundResource(0);
						_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
								ConfigActivity._mainActivity, img));
					}
				}
				_vid = ViewHelper.getViewId();
				
				// With "full" set to "1" the content starts at the top and covers the area behind
				// the title bar. Otherwise, for example with getAheight 1920 and a 150 px title,
				// it starts at 150 and is 1770 high.
				if (_vcfg.get("full").equals("1")) {
					hst = 0;
				}
				RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				plabel.leftMargin = 0;
				plabel.topMargin = hst;
				plabel.width = ConfigActivity._awidth;
				plabel.height = ConfigActivity.getAheight() - hst;
				rect.set(0, 0, ConfigActivity._awidth, plabel.height);
				_layout._width = ConfigActivity._awidth;
				_layout._height = plabel.height;
				// Design width and height from the config, kept next to the real pixel size on the
				// layout.
				_layout._w = _vcfg.getInt("width");
				_layout._h = _vcfg.getInt("height");
				rect.set(0, 0, plabel.width, plabel.height);
				_vid = ViewHelper.create(_vcfg, _layout, rect);
				_titleView.setConfig(_vcfg);
				
				_layout.setClickable(true);

				_layout.setLayoutParams(plabel);

            }
        }
	}
	/**
	 * Resetting _vid to -1 lets a later checkView build the widgets again.
	 */
	protected void release() {
		if (_vid != -1) {
			_layout.removeAllViews();
			ViewHelper.release(_vid);
			_vid = -1;
		}
	}
	@Override
	public void viewDidLoad() {
		findView();

		checkView();
		initTitleView();
	}
	public long queryTime = 0;
	@Override
	public void viewDidAppear() {
		UtilsField.regUpdate(this);
		UtilsField.setBtOffline(1);
	}

	@Override
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
		UtilsField.setBtOffline(0);
	}

	@Override
	public void refreshData(int flag, final TreeNode vals) {
		final TreeNode dev = UtilsField.curdev();
		if (dev != null) {
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TreeNode dev = UtilsField.curdev(); 
				       ViewHelper.updateField(_vid, dev);
				       if (_titleView!=null) _titleView.refreshData(dev); 
				}
			});
		}
	}
	
}
