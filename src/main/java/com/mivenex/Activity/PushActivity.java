/*
 * Shows one pushed widget controller, chosen by the widget, layout and controller extras of its
 * intent, and serves as the JavaScript bridge for its web view. onCreate reads the extras and
 * hands the activity to ControllerHelper. The view tree is built lazily on the first onResume
 * through initMain, findView, init and initView. After that, lifecycle calls are passed on to the
 * controller and map controller, and device polling runs between resume and pause when _updst is
 * nonzero. The JavaScript methods post their work to the UI thread and answer the page through
 * javascript:setSwap calls with escaped values.
 */
package com.mivenex.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.MapUtils;
import com.karics.library.zxing.android.CaptureActivity;

public class PushActivity extends ConfigActivity {
    /**
     * Request code 0x100 (256), which onActivityResult checks before handing a picked file to
     * _fileCall.
     */
    public static final int RESULT_FILE = 0x100;
    public static final int RESULT_OTHER = 0x200;
    private static final String DECODED_CONTENT_KEY = "codedContent";
    /**
     * Receives the picked file's Uri, or null when a successful result carries no Uri.
     */
    public static FileSelectUtils.Call _fileCall = null;
    public boolean _inited = false;
    static Runnable _r;
    static Handler _h = new Handler(Looper.getMainLooper());
    /**
     * Notified once with message 0 when the tips text is tapped, then cleared so a later tap sends
     * nothing.
     */
    static Handler _htips = null;
    String _scontrol;
    String _slayout;
    String _swidget;

    View.OnClickListener tipsClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (_htips != null) {
                _htips.sendEmptyMessage(0);
                _htips = null;
            }
            hideTips(true);
        }
    };
    Handler _hp = new Handler(Looper.getMainLooper());
    boolean _resume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        _swidget = intent.getStringExtra("widget");
        _slayout = intent.getStringExtra("layout");
        _scontrol = intent.getStringExtra("controller");

        // An empty layout extra falls back to the configured "<widget>.layout" entry. For example,
        // widget "news" reads "news.layout".
        if (_slayout.isEmpty()) {
            _slayout = MyApplication.gsAppCfg().get(_swidget + ".layout");
        }

        _loadwidth = _awidth;
        _loadheight = _aheight2;

        ControllerHelper.showActivity(this);
    }

    @Override
    protected void onNavigationBarStatusChanged() {
    }

    private void initMain() {
        // A "map" layout picks its view by map type: google, then baidu (which first sets up the
        // MapUtils instance), and any other type gets the gaode layout. _updst = 1 turns on device
        // polling in onResume and onPause.
        if (_slayout.equals("map")) {
            _maptype = UtilsField.getMapType();
            if (_maptype.equals("google"))
                setContentView(R.layout.fragment_push_map_google);
            else if (_maptype.equals("baidu")) {
                MapUtils.getInstance();
                setContentView(R.layout.fragment_push_map_baidu);
            } else
                setContentView(R.layout.fragment_push_map_gaode);
            _updst = 1;
        } else
            setContentView(R.layout.fragment_push);

        // Views must be found before init styles them. Setting _loaded stops later resumes from
        // building the tree again.
        findView();
        init();
        initView();
        _loaded = true;
    }

    private void findView() {
        _root = (RelativeLayout) findViewById(R.id.root);
        _main = (RelativeLayout) findViewById(R.id.main);
        _login = (RelativeLayout) findViewById(R.id.login);
        _pop = (RelativeLayout) findViewById(R.id.pop);
        _tips = (TextView) findViewById(R.id.tips);
        _map = findViewById(R.id.map);
        _push = (RelativeLayout) findViewById(R.id.pushctl0);
    }

    private void init() {
        // Only the main area starts visible; the login, popup and tips layers are hidden until
        // needed.
        _login.setVisibility(View.GONE);
        _pop.setVisibility(View.GONE);
        _tips.setVisibility(View.GONE);
        _main.setVisibility(View.VISIBLE);

        _tips.setClickable(true);
        if (MyApplication.gsAppCfg().has("widget.root.tips.layer"))
            _tips.setBackgroundDrawable(DensityUtil.getLayer(MyApplication.gsAppCfg().node("widget.root.tips.layer")));
        if (MyApplication.gsAppCfg().has("widget.root.tips.color"))
            _tips.setTextColor(DensityUtil.getRgb(MyApplication.gsAppCfg().get("widget.root.tips.color")));
        _tips.setOnClickListener(tipsClick);

        // Set before the controller is created, so onResume still checks the login when
        // createControler returns null.
        _inited = true;

        _ctrl = ControllerHelper.createControler(_scontrol, _swidget, this);
        if (_ctrl == null) {
            return;
        }
        _main.addView(_ctrl);
        _ctrl._activity = this;
        // When the layout holds a map view, the controller also acts as map controller and
        // receives onCreate with the saved state and the later map lifecycle calls.
        if (_map != null) {
            _mapctrl = _ctrl;
            _mapctrl.onCreate(_savedInstanceState);
        }

        _ctrl.viewDidAppear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("lzhMainActivity", "onResume");
        UtilsDialog.hideWaiting();
        if (!_loaded) {
            initMain();
        }

        CmdHelper.restartCheck();

        // The login check runs only once init has finished and the root view was found.
        if (_inited) {
            if (_root != null) {
                _resume = true;
                checkLogin(true);
            }
        }

        if (_ctrl != null)
            _ctrl.viewDidAppear();

        if (_mapctrl != null)
            _mapctrl.onResume();

        // Polling restarts with mode _updst on every resume and stops again in onPause.
        if (_updst != 0) {
            setDevQuery(_updst);
            startDevQuery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (_mapctrl != null)
            _mapctrl.onPause();

        if (_ctrl != null)
            _ctrl.viewDidDisappear();
        // Stores on the shared main activity the time this screen was left.
        ConfigActivity._mainActivity._leaftime = System.currentTimeMillis();

        if (_updst != 0)
            stopDevQuery();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the popup is shown, any key closes it and the event is consumed. Otherwise the
        // back key also pops the current controller before the default key handling.
        if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
            removeWidget();
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ControllerHelper.popControler(true);
            }
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_mapctrl != null)
            _mapctrl.onDestroy();
    }

    @Override
    public void setCallView(IViewCreator callView) {
        _callView = callView;
    }

    @Override
    public void invCallView(String val) {
        // One-shot: the callback is cleared after it gets a value, so later calls are ignored
        // until setCallView runs again.
        if (_callView != null) {
            _callView.setField(val);
            _callView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("lzhonActivityResult", "@Override");

        // Only successful results for the file request reach _fileCall; cancelled or other
        // requests do not call it.
        if (requestCode == RESULT_FILE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    if (_fileCall != null)
                        _fileCall.onFileSelect(uri);
                } else if (_fileCall != null)
                    _fileCall.onFileSelect(null);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base handler is called only on API level 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.loading;
    }

    @Override
    @JavascriptInterface
    public void actionFromJsScanCode() {
        // Methods marked @JavascriptInterface are called on a WebView background thread, so UI
        // work is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the scanned text goes back to the page as the swap value "scancode"
                setCallView(new IViewCreator() {
                    @Override
                    public void setField(String val) {
                        if (_webview != null)
                            _webview.loadUrl("javascript:setSwap('scancode','" + jsEscape(val) + "')");
                    }
                });
                // The scanner opens with request code 0. The scanned text reaches the page only
                // when invCallView is later called with it.
                startActivityForResult(new Intent(PushActivity.this, CaptureActivity.class), 0);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsShowLoading() {
        runOnUiThread(new Runnable() {
            public void run() {
                UtilsDialog.showWaiting();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilsDialog.hideWaiting();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsCloseWnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsCloseWnd(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tapping OK in the alert sends a message to hClose, which finishes the activity.
                UtilsDialog.showAlert(title, msg, Lang.get("lang.common.ok"), hClose);
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String jsEscape(String value) {
        // String.valueOf turns null into "null". Example: it's → it\'s. U+2028 and U+2029 are
        // escaped because they end a string literal in older JavaScript engines.
        String s = String.valueOf(value);
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    @JavascriptInterface
    public void actionFromJsGetSwap(final String swapKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webview != null) {
                    // "llat" and "llng" map to the runtime location values phlat and phlng; any
                    // other key is looked up in the swap store.
                    if (swapKey.equals("llat")) {
                        _webview.loadUrl("javascript:setSwap('" + jsEscape(swapKey) + "','" + jsEscape(MyApplication.gsRuntime().get("location.phlat")) + "')");
                    } else if (swapKey.equals("llng")) {
                        _webview.loadUrl("javascript:setSwap('" + jsEscape(swapKey) + "','" + jsEscape(MyApplication.gsRuntime().get("location.phlng")) + "')");
                    } else {
                        _webview.loadUrl("javascript:setSwap('" + jsEscape(swapKey) + "','" + jsEscape(MyApplication.gsSwap().get(swapKey)) + "')");
                    }
                }
            }
        });
    }

    /**
     * Any message sent to this main-thread handler finishes the activity.
     */
    Handler hClose = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under underscore-prefixed keys. onRestoreInstanceState runs after onCreate and
        // before onResume, so a recreated activity builds its views from these saved values rather
        // than from the intent extras.
        outState.putString("_swidget", _swidget);
        outState.putString("_slayout", _slayout);
        outState.putString("_scontrol", _scontrol);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        _swidget = savedInstanceState.getString("_swidget");
        _slayout = savedInstanceState.getString("_slayout");
        _scontrol = savedInstanceState.getString("_scontrol");
    }
}
