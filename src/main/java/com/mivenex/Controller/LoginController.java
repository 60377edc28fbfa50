/*
 * Builds the login screen by inflating a layout, sizing and styling it from the
 * "widget.form.login" node of the app configuration, and then passing the inner layout to
 * ViewHelper to create the configured child views. viewDidLoad calls findView before initView
 * because initView relies on the _root and _layout fields that findView fills in. viewDidAppear
 * rebuilds the whole screen when the current skin differs from the loaded one. Two seconds after
 * the screen appears, it asks for Bluetooth LE permission on the UI thread, but only when that is
 * supported.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class LoginController extends ConfigController {
    protected View      _baseView;
    protected RelativeLayout _root;
    private MyRelativeLayout _layout;
    /**
     * Handler bound to the main looper; viewDidAppear uses it to delay the Bluetooth permission
     * check.
     */
    Handler     _hp = new Handler(Looper.getMainLooper());

    public LoginController(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    // 描述：由这里创建动态添加的view
    private void findView() {
        // Inflated without a parent, so the layout params come from the addView call below.
        _baseView  = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_login, null);

        _root       = _baseView.findViewById(R.id.root);
        _layout     = _baseView.findViewById(R.id.layout);

        _root.setBackgroundColor(getResources().getColor(R.color.white));
        _root.setClickable(true);

        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin   = 0;
        ptitle.topMargin    = 0;
        ptitle.width        = ConfigActivity._bwidth;
        ptitle.height       = ConfigActivity.getAheight();
        // Clearing first means a repeated viewDidLoad, such as one caused by a skin change,
        // replaces the inflated screen instead of stacking a second copy.
        removeAllViews();
        addView(_baseView, ptitle);
    }

    // 描述：由这里更新动态添加的view
    public void initView() {
        // Receives layout.valign when a "layout" node exists; otherwise it stays empty and the
        // centering step at the end is skipped.
        String      v = "";
        Rect        rect = new Rect();

        // Area that ViewHelper lays the child views into; it is reset below to either the inset
        // layout area or the full layout.
        rect.set(0, 0, ConfigActivity._awidth, ConfigActivity.getAheight());
        UtilsDialog.hideWaiting();
        RelativeLayout.LayoutParams pbtn = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pbtn.leftMargin = 0;
        pbtn.topMargin  = 0;
        pbtn.width = ConfigActivity._awidth;
        pbtn.height = ConfigActivity.getAheight();
        _layout.setLayoutParams(pbtn);
        _layout._width  = ConfigActivity._awidth;
        _layout._height = ConfigActivity.getAheight();

        _cfg = MyApplication.gsAppCfg().node("widget.form.login");
        _vcfg = _cfg;
        // The form's own "background" takes precedence, and "widget.root.login" is used only when
        // the form has none. An empty image name keeps the white background set in findView.
        if (_vcfg.has("background")) {
            String img = _vcfg.get("background.image");
            if (!img.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
                        ConfigActivity._mainActivity, img));
            }
        } else if (MyApplication.gsAppCfg().has("widget.root.login")) {
            TreeNode tree = MyApplication.gsAppCfg().node("widget.root.login");
            String img = tree.get("background.image");
            if (!img.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
                        ConfigActivity._mainActivity, img));
            }
        }

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        plabel.leftMargin = 0;
        plabel.topMargin  = 0;
        plabel.width  = ConfigActivity._awidth;
        plabel.height = ConfigActivity.getAheight();
        _layout.setLayoutParams(plabel);
        _layout._width  = ConfigActivity._awidth;
        _layout._height = plabel.height;
        if (_vcfg.has("layout")) {
            // lwidth is a percentage of the screen width and is used as is, while the four insets
            // are dip values converted to pixels.
            int     lwidth = _cfg.getInt("layout.width");
            int     left   = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.left"));
            int     top    = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.top"));
            int     right  = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.right"));
            int     button = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.button"));
            v = _vcfg.get("layout.valign");

            String lbg = _cfg.get("layout.background");
            // Accepted values are "transparent" in any case, a name starting with "@" that is
            // resolved through ResUtil.getDraw and applied only when the id is positive, or an
            // assets image path; an empty value leaves the background unchanged.
            if (lbg.equalsIgnoreCase("transparent")) {
                _layout.setBackgroundResource(R.drawable.transparent);
            }
            else if (!lbg.isEmpty()) {
                if (lbg.charAt(0) == '@') {
                    int id = ResUtil.getDraw(lbg);
                    if (id > 0) {
                        _layout.setBackgroundResource(id);
                    }
                }
                else {
                    _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
                            ConfigActivity._mainActivity, lbg));
                }
            }
            if (lwidth > 0) {
                // Multiplying before dividing keeps integer precision. For example, with _awidth
                // 1080 and lwidth 80 the width becomes 864, and the left margin (1080 - 864) / 2 =
                // 108 centers the layout.
                plabel.width = plabel.width * lwidth / 100;
                plabel.leftMargin = (ConfigActivity._awidth - plabel.width) / 2;
            }
            // Right and bottom (the "button" key) are distances from the edges, so they are
            // subtracted from the layout width and height.
            rect.set(left, top, plabel.width - right, plabel.height - button);
        }
        else {
            rect.set(0, 0, plabel.width, plabel.height);
        }
        _layout._width  = ConfigActivity._awidth;
        _layout._height = plabel.height;
        _layout._w = _vcfg.getInt("width");
        _layout._h = _vcfg.getInt("height");
        _vid = ViewHelper.create(_cfg, _layout, rect);
        // For vertical centering the height shrinks to the inner area's bottom edge. For example,
        // a height of 1800 with a bottom inset of 200 gives rect.bottom 1600 and topMargin
        // (ConfigActivity.getheight() - 1600) / 2.
        if ( v.equals("center")) {
            plabel.height = rect.bottom;
            plabel.topMargin = (ConfigActivity.getheight() - plabel.height) / 2;
        }
        // Applied last so that the width, margin and height changes made above take effect.
        _layout.setLayoutParams(plabel);
    }

    @Override
    public void viewDidLoad() {
        findView();
        initView();
        UtilsField.clear();
        Utils.checkPermission();
    }

    @Override
    public void viewDidAppear() {
        // Case-insensitive comparison; a changed skin triggers a full rebuild before the delayed
        // check is scheduled.
        if (_skin.compareToIgnoreCase(_loadskin) != 0) {
            viewDidLoad();
        }
        _hp.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs through the top activity's runOnUiThread, two seconds after viewDidAppear.
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsField.supportBtBle()) {
                            BluetoothControl.checkBlePermission();
                        }
                    }
                });
            }
        }, 2000);
    }

    @Override
    public void viewDidDisappear() {}
}
