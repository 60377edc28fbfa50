/*
 * Builds one configurable tab page: a title bar plus a content layout whose child views come from
 * a widget config node. setConfig must run before viewDidLoad, because it resolves _vcfg, and
 * without it initView and checkView do nothing. viewDidLoad then runs findView, initView and
 * checkView in that order: findView sets _root, which initView needs to paint the background, and
 * checkView sizes both views and creates the content through ViewHelper, keeping the returned id
 * in _vid. On each appearance the page rebuilds if the skin changed, repaints the background, and
 * posts a refresh of the fields on the UI thread using the current device.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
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

public class TabItemController extends ConfigController{
    private MyRelativeLayout _layout;
	int _vid;
	TreeNode _vcfg;
	private RelativeLayout _root;
	private View _baseView;
    private VeclListController _vecllist;
	
	public TabItemController(Context context) {
		super(context);
	}

    public String getName(){
        return getClass().getSimpleName();
    }

	/**
	 * Clears any earlier children so the page can be rebuilt. The content layout is added before
	 * the title bar, so the title bar is drawn on top when the two overlap in full mode.
	 */
	private void findView() {
		this.removeAllViews();

		_root = this;
		_titleView = new TitleBarView(getContext());

		_layout = new MyRelativeLayout(getContext());
        addView(_layout);
		addView(_titleView);

		LayoutParams play = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        play.leftMargin = 0;
        play.topMargin = 0;
        play.width = ConfigActivity._bwidth;

		// The page gets the A height only when the tabbar node sets tabheight to exactly 0. An
		// empty or nonzero tabheight gives the B height.
		TreeNode _tcfg = MyApplication.gsAppCfg().node("widget.root.tabbar");
		if( !_tcfg.get("tabheight").isEmpty() && _tcfg.getInt("tabheight")==0 )
			play.height = ConfigActivity.getAheight();
		else {
			play.height = ConfigActivity.getBheight();
		}
        setLayoutParams(play);
        this.setBackgroundColor(0xffffffff);

	}

    @Override
    public void setConfig(TreeNode cfg) {
    	super.setConfig(cfg);
    	_cfg = cfg;
    	// The "widget" value of this page's config is a path into the app config, and _vcfg is the
    	// node found there.
    	_vcfg = MyApplication.gsAppCfg().node(_cfg.get("widget"));
    }
    
	private void initView() {
		if( _vcfg == null )
			return;
		// The string must be exactly "1" to turn on device querying.
		if( _vcfg.get("refresh").equals("1") ) {
			setDevQuery( 1 );
		}
		// A background on the widget wins over the app-wide tab background. Within either one an
		// image wins over a colour, and setBackgroundResource(0) clears the old resource before
		// the drawable is set.
		if( _vcfg.has("background")) {
        	String img = _vcfg.get("background.image");
        	if(img != null && !img.isEmpty() ) {
                _root.setBackgroundResource(0);
        		_root.setBackgroundDrawable(AssetsUtil
						.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
        	}
        	else {
                if (!_vcfg.get("background.color").isEmpty()) {
                    _root.setBackgroundColor(DensityUtil.getArgb(_vcfg.get("background.color")));
                }
            }
        }     
		else {
			// Fallback used when the widget has no background: the shared "widget.root.tab" node,
			// with the same image-then-colour rule.
			if( MyApplication.gsAppCfg().has("widget.root.tab") ) {
				TreeNode tree = MyApplication.gsAppCfg().node("widget.root.tab");
			        	String img = tree.get("background.image");
			        	if(img != null && !img.isEmpty() ) {
                            _root.setBackgroundResource(0);
                			_root.setBackgroundDrawable(AssetsUtil
    						.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
			        	}
			        	else {
                            if( !tree.get("background.color").isEmpty() )
				        		_root.setBackgroundColor(DensityUtil.getArgb(tree.get("background.color")));
			        	}		
			}
		}     
	}
	
	private void checkView() {
    	Rect rect = new Rect();
        int height = ConfigActivity.getBheight();
        int width = ConfigActivity._width;
        if (_vcfg != null) {
	    	// hst is the title height in pixels. A negative titlebar.height hides the title (0). A
	    	// set value is read as dp and used only if it comes to more than 20 px; for example,
	    	// 30 dp at density 2 gives 60 px. Otherwise the dimension resource stays in effect.
	    	int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
            if( _vcfg.getInt("titlebar.height") < 0 )
            	hst = 0;
            else
            if (!_vcfg.get("titlebar.height").isEmpty()) {
                int ht = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
                if (ht > 20)
                    hst = ht;
            }
    		LayoutParams ptitle = new LayoutParams(ConfigActivity._bwidth, hst);
            ptitle.leftMargin = 0;
            ptitle.topMargin =  0;
            ptitle.width = ConfigActivity._bwidth;
            ptitle.height = hst;
            _titleView.setLayoutParams(ptitle);
            
    		LayoutParams play = new LayoutParams(ConfigActivity._bwidth, height);
            // With "full" set to "1", the content starts at the top under the title bar. Its
            // height is the full height when tabheight is 0, and the B height otherwise.
            if( _vcfg.get("full").equals("1") ) {
	            play.leftMargin = 0;
	            play.topMargin = 0;
	            play.width = ConfigActivity._bwidth;
	            
	    		TreeNode _tcfg = MyApplication.gsAppCfg().node("widget.root.tabbar");
	    		if( !_tcfg.get("tabheight").isEmpty() && _tcfg.getInt("tabheight")==0 )
	    			play.height = ConfigActivity.getheight();
	    		else
	    			play.height = height;
            	rect.left = 0;
            	rect.top = 0;
            	rect.right = ConfigActivity._bwidth;
            	rect.bottom = 0 + hst;	        
            	_titleView.initView(rect);
            }
            else {
	            // Otherwise the content sits below the title. For example, a B height of 1000 with
	            // hst 60 gives content from y=60 with a height of 940.
	            play.leftMargin = 0;
	            play.topMargin = hst;
	            play.width = ConfigActivity._bwidth;
	            play.height = height - hst;
	            rect.left = 0;
	            rect.top = 0;
	            rect.right = ConfigActivity._bwidth;
	            rect.bottom = 0 + hst;	        
	            _titleView.initView(rect);
            }

            // The content is sized from play.height and the screen _width, while _w and _h carry
            // the config's own size. The id returned by create is what viewDidAppear and
            // refreshData pass back to ViewHelper.
            _layout._height = play.height;
            _layout._width = width;
            _layout._w = _vcfg.getInt("width");
            _layout._h = _vcfg.getInt("height");
            rect.set(0, 0, _layout._width, _layout._height);
            _vid = ViewHelper.create(_vcfg, _layout, rect);

            _titleView.setConfig(_vcfg);
    		_layout.setLayoutParams(play);
        }
	}

	@Override
	public void viewDidLoad() {
		this.findView();
		this.initView();
		this.checkView();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// A skin that differs, ignoring case, from the loaded one rebuilds the whole page.
		// initView then runs again either way, so the background is reapplied on every appearance.
		if( _skin.compareToIgnoreCase(_loadskin) != 0 )
			viewDidLoad();
		this.initView();
		ViewHelper.viewDidAppear(_vid);
		refreshData(0, null);
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

	@Override
	public void refreshData(int flag, final TreeNode vals) {
        TreeNode dev = UtilsField.curdev();
		if( dev == null )
			return;
		if( _activity == null )
			return;
	        _activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// the current device is read again on the UI thread
					TreeNode dev = UtilsField.curdev();
					// Fields are updated only when the device has an "lloc" node with a non-empty
					// "eng" value. The title bar is refreshed regardless.
					if( dev==null || dev.node("lloc")==null || dev.node("lloc").get("eng").isEmpty() )
					{
					}
					else
						ViewHelper.updateField(_vid, dev);
					if( _titleView != null )
						_titleView.refreshData(dev);
				}
			});
	}

}
