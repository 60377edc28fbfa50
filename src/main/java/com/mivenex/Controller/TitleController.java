/*
 * Builds a page with a title bar on top and config-driven content below it, sized from the A
 * dimensions. viewDidLoad runs findView, checkView and initTitleView. checkView builds content
 * only while _vid is -1, and release clears the content and resets _vid so it can be built again.
 * showView defers its "didAppear" action until content exists. Appearing registers the page with
 * UtilsField for updates and disappearing unregisters it; refreshData ignores all updates.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class TitleController extends ConfigController {

    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    protected View _baseView;
    protected boolean _setbg = false;
    protected Context _context;
    protected MyApplication _app;
    protected int _showView = 0;

    public TitleController(Context context) {
        super(context);
        _context = context;
    }

    public String getName(){
        return getClass().getSimpleName();
    }

    /**
     * Unlike a tab page, the title is added first and the content layout is added over it. The
     * page always takes the A height.
     */
    protected void findView() {
        this.removeAllViews();

        _root = this;
        _titleView = new TitleBarView(getContext());
        _layout = new MyRelativeLayout(getContext());

        addView(_titleView);
		addView(_layout);

		RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        play.leftMargin = 0;
        play.topMargin = 0;
        play.width = ConfigActivity._bwidth;

        play.height = ConfigActivity.getAheight();

        setLayoutParams(play);
        setBackgroundColor(getResources().getColor(R.color.white));
    }

    protected void initTitleView(){
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SendAction.login();
			}
		});
    }

    protected void showView() {
        // With no content yet, the request is only flagged so that checkView can replay it after
        // creation.
        if( _vid == -1 )
            _showView = 1;
        else
        {
            if( _cfg != null )
            {
                // The "didAppear" value names an action that CmdHelper runs against the content's
                // view id. An empty value skips it.
                String path = _cfg.get("didAppear");
                if( !path.isEmpty() )
                    CmdHelper.ctrlAction(path, _vid);
            }
        }
    }

    protected void checkView() {
        Rect rect = new Rect();
        int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
        // With no context nothing is built. Content is built only once, until release sets _vid
        // back to -1.
        if (_context == null) {
            Log.i("lzhTrackFragment", "null");
        } else if (_vcfg != null && _vid == -1) {
            // Here titlebar.height is used only when the key exists, and only if it comes to more
            // than 20 px; there is no hidden-title case.
            if( _vcfg.has("titlebar.height") ) {
                int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
                if (height > 20)
                    hst = height;
            }
            RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ptitle.leftMargin = 0;
            ptitle.topMargin = 0;
            ptitle.width = ConfigActivity._bwidth;
            ptitle.height = hst;
            _titleView.setLayoutParams(ptitle);
            rect.left = 0;
            rect.top = 0;
            rect.right = ConfigActivity._bwidth;
            rect.bottom = 0 + hst;
            _titleView.initView(rect);

            if( _vcfg.has("background")) {
                String img = _vcfg.get("background.image");
                // Only a background image is applied here, never a colour. The fallback node is
                // "widget.root.form".
                if(!img.isEmpty() ) {
                    _root.setBackgroundResource(0);
                    _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
                }
            }
            else {
                if( MyApplication.gsAppCfg().has("widget.root.form") ) {
                    TreeNode tree = MyApplication.gsAppCfg().node("widget.root.form");
                    String img = tree.get("background.image");
                    if(!img.isEmpty() ) {
                        _root.setBackgroundResource(0);
                        _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
                    }
                }
            }

            _vid = ViewHelper.getViewId();
            RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            plabel.leftMargin = 0;
            plabel.topMargin =  hst;
            plabel.width = ConfigActivity._awidth;
            // The content sits below the title. For example, an A height of 1200 with hst 60 gives
            // content from y=60 with a height of 1140.
            plabel.height = ConfigActivity.getAheight() - hst;
            rect.set(0, 0, ConfigActivity._awidth, plabel.height);

            _layout._width = ConfigActivity._awidth;
            _layout._height = plabel.height;
            _layout._w = _vcfg.getInt("width");
            _layout._h = _vcfg.getInt("height");
            rect.set(0, 0, plabel.width, plabel.height);
            _vid = ViewHelper.create(_vcfg, _layout, rect);
            _titleView.setConfig(_vcfg);
            // The final layout height is whatever rect.bottom holds once create returns.
            plabel.height = rect.bottom;
            _layout.setLayoutParams(plabel);
            // Runs a showView that was requested before the content existed.
            if( _showView == 1 ) {
                _showView = 0;
                showView();
            }
        }
    }

    /**
     * Removes the child views and the ViewHelper entry, then resets _vid so the next checkView
     * rebuilds.
     */
    protected void release() {
        if( _vid != -1 ) {
            _layout.removeAllViews();
            ViewHelper.release(_vid);
            _vid = -1;
        }
    }

     @Override
    public  void viewDidLoad()
    {
        findView();
        checkView();
        initTitleView();
    }

    public void viewDidAppear()
    {
        // Paired with unregUpdate in viewDidDisappear, so the page stays registered only while it
        // is visible.
        UtilsField.regUpdate(this);
    }

    @Override
    public void viewDidDisappear() {
        UtilsField.unregUpdate(this);
    }

    @Override
    public void refreshData(int flag, TreeNode vals) {
    }
}
