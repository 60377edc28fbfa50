/*
 * Shows a popup page from a view configuration inside an inflated fragment_form_pop layout, with
 * no title bar. viewDidLoad runs findView and then checkView. checkView fills the inflated layout
 * only while _vid is -1, and release clears it and resets _vid so it can be rebuilt. Each
 * appearance rebuilds the popup when _skin differs from _loadskin, then registers for field
 * updates and refreshes bound device data with no time limit.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class PopController extends ConfigController
{
	protected RelativeLayout _root;
	protected ScrollView _scroll;
	protected MyRelativeLayout _layout;
	protected Context _context;
	protected boolean _setbg = false;
	protected int _showView = 0;
	protected MyApplication _app;
	protected View _baseView;

    public String getName()
    {
    	return this.getClass().getSimpleName();
    }

	public PopController(Context context)
	{
		super(context);
		_context = context;
	}

	protected void findView()
	{
		// The inflated view supplies the layout that checkView fills; _root is read from it but
		// then set to this controller, so the close-on-tap listener attaches to the controller
		// itself.
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_form_pop, null);
		_root = (RelativeLayout) _baseView.findViewById(R.id.root);
		_layout = (MyRelativeLayout) _baseView.findViewById(R.id.layout);

		RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = ConfigActivity.getAheight();
		_root = this;
		_root.setClickable(true);

		// Old children are removed first so a rebuild after a skin change does not stack a second
		// popup.
		removeAllViews();
		addView(_baseView, ptitle);
	}

	/**
	 * Once content exists, the didAppear action is read from _cfg rather than _vcfg.
	 */
	protected void showView()
	{
		if (_vid == -1)
		{
			_showView = 1;
		}
		else if (_cfg != null)
		{
			String path = _cfg.get("didAppear");
			if (!path.isEmpty())
				CmdHelper.ctrlAction(path, _vid);
		}
	}

	protected void checkView()
	{
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
		Rect rect = new Rect();
		if (_context == null)
		{
			Log.i("lzhTrackFragment", "null");
		}
		else if (_vcfg != null && _vid == -1)
		{
			// tapping outside the popup content closes it
			_root.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					ConfigActivity.topActivity().removeWidget();
				}
			});

			// The content fills the whole available area, awidth wide and aheight tall.
			_vid = ViewHelper.getViewId();
			RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			plabel.leftMargin = 0;
			plabel.topMargin = 0;
			plabel.width = ConfigActivity._awidth;
			plabel.height = ConfigActivity.getAheight();
			rect.set(0, 0, ConfigActivity._awidth, plabel.height);

			_layout._width = ConfigActivity._awidth;
			_layout._height = ConfigActivity.getAheight();
			_layout._w = _vcfg.getInt("width");
			_layout._h = _vcfg.getInt("height");
			_vid = ViewHelper.create(_vcfg, _layout, rect);
		}
	}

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
		findView();
		checkView();
	}

	@Override
	public void viewDidAppear()
	{
		// The comparison ignores case, and a mismatch tears the popup down and loads it again
		// before registering.
		if (_skin.compareToIgnoreCase(_loadskin) != 0)
		{
			release();
			viewDidLoad();
		}

		UtilsField.regUpdate(this);
        refreshData(0, null);
	}

	@Override
	public void viewDidDisappear()
	{
		UtilsField.unregUpdate(this);
	}

	@Override
	public void refreshData(int flag, TreeNode vals)
	{
		if (_vcfg.get("bind").equals("dev"))
		{
			final TreeNode dev = UtilsField.curdev();
			// Both a current device and a non-null _title are needed before the update is
			// scheduled on the UI thread.
			if (dev != null && _title != null)
			{
				ConfigActivity.topActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						TreeNode node = UtilsField.curdev();
						ViewHelper.updateField(_vid, node);
					}
				});
			}
		}
	}
}
