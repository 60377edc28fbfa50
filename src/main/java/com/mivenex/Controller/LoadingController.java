/*
 * Builds the loading screen from the widget.root.loading node of the app config. findView must run
 * before initView, which uses the views it looks up. initView sizes _layout to the screen, applies
 * backgrounds, optionally narrows and insets the content area, and hands that area to
 * ViewHelper.create. It then sets the layout's height and vertical position from the rect.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public
class LoadingController extends ConfigController
{
    private View		    _baseView;

    protected RelativeLayout _root;
    protected
    ScrollView _scroll;

    private FragmentActivity _context;
    private
    MyApplication			_app;
    private
    MyRelativeLayout		_layout;

    private
    TitleBarView _title;

    public LoadingController(Context context)
    {
        super(context);
    }
    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    private
    void findView() {
        _title = (TitleBarView)_baseView.findViewById(R.id.title_bar);
        _layout= (MyRelativeLayout)_baseView.findViewById(R.id.layout);
        _root  = (RelativeLayout)_baseView.findViewById(R.id.root);
        _scroll= (ScrollView)_baseView.findViewById(R.id.scroll);

        // Hidden so that only the configured content shows.
        _title.setVisibility(View.GONE);
    }

    public
    void initView()
    {
        String valign="";
        Rect rect = new Rect();
        rect.set(0, 0, ConfigActivity._awidth, ConfigActivity.getAheight());
        // Any waiting dialog still open is closed when this screen is built.
        UtilsDialog.hideWaiting();

        RelativeLayout.LayoutParams pbtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pbtn.leftMargin = 0;
        pbtn.topMargin = 0;
        pbtn.width = ConfigActivity._awidth;
        pbtn.height= ConfigActivity.getAheight();
        _layout.setLayoutParams(pbtn);
        _layout._width = ConfigActivity._awidth;
        _layout._height= ConfigActivity.getAheight();

        String img;

        // _vcfg and _cfg point at the same node, so keys read through either come from
        // widget.root.loading.
        _vcfg = _cfg = MyApplication.gsAppCfg().node("widget.root.loading");
        img = _cfg.get("background.image");
        if ( !img.isEmpty() ) {
            _root.setBackgroundResource(0);
            _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
        }

        // These parameters replace those set above and are the ones adjusted and applied at the
        // end.
        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        plabel.leftMargin = 0;
        plabel.topMargin = 0;
        plabel.width = ConfigActivity._awidth;
        plabel.height= ConfigActivity.getAheight();
        _layout.setLayoutParams(plabel);
        _layout._width = ConfigActivity._awidth;
        _layout._height= plabel.height;

        if ( _vcfg.has("layout") ) {
            int lwidth = _cfg.getInt("layout.width");
            int  left  = DensityUtil.dip2px( getContext(), _cfg.getInt("layout.left") );
            int   top  = DensityUtil.dip2px( getContext(), _cfg.getInt("layout.top") );
            int   right= DensityUtil.dip2px( getContext(), _cfg.getInt("layout.right") );
            int   button=DensityUtil.dip2px( getContext(), _cfg.getInt("layout.button") );
            valign = _vcfg.get("layout.valign");
            String lbg = _cfg.get("layout.background");
            // transparent is matched ignoring case. A value starting with '@' is resolved as a
            // drawable resource and used only for a positive id, and any other non-empty value is
            // loaded as an asset image.
            if ( lbg.equalsIgnoreCase("transparent") ) {
                _layout.setBackgroundResource(R.drawable.transparent);
            }
            else if ( !lbg.isEmpty() ) {
                if ( lbg.charAt(0) == '@' ) {
                    int id = 0;
                    id = ResUtil.getDraw(lbg);
                    if ( id > 0 )
                        _layout.setBackgroundResource(id);
                }
                else
                    _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, lbg));
            }

            // layout.width is a percentage of the screen width, and the narrowed layout is
            // centered; e.g. width 1080 and 80 give 864 wide with a left margin of 108.
            if ( lwidth > 0 ) {
                plabel.width = plabel.width * lwidth / 100;
                plabel.leftMargin = (ConfigActivity._awidth - plabel.width)/2;
            }
            // left and top are dp insets, while right and layout.button are subtracted from the
            // width and height to form the content rect.
            rect.set(left, top, plabel.width-right, plabel.height-button);
        }
        else
            rect.set(0, 0, plabel.width, plabel.height);

        _vid = ViewHelper.create(_cfg, _layout, rect);

        // Height comes from rect.bottom as read after ViewHelper.create got this rect. With valign
        // center the top margin splits the spare height; e.g. getheight() 1920 and height 1200
        // give 360.
        plabel.height = rect.bottom;
        if ( valign.equals("center") )
            plabel.topMargin = (ConfigActivity.getheight()-plabel.height)/2;
        _layout.setLayoutParams(plabel);
    }

    @Override public void viewDidAppear()
    {}
    @Override public void viewDidDisappear()
    {}
}
