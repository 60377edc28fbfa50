/*
 * Runs the pattern-lock screen in one of two modes. In check mode, a drawn pattern is verified
 * through LockPatternUtils. A match opens the main screen, and five wrong tries fall back to the
 * login screen. In set mode, the pattern is drawn twice and saved only when both drawings match.
 * viewDidLoad picks the config and mode, then builds the views in order: findView, initTitleView,
 * the mode loader, initView, loadTitleLabel. The pattern listener then reads and updates the
 * shared fields _mode, _step, _pwd, _npwd and _retury.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternUtils;
import com.mivenex.View.LockPatternView;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class UnLockController extends ConfigController {
    private Context  _context;
    public final static String MODE = "mode";
    public final static String MODE_SET = "set";
    public final static String MODE_CHK = "chk";
    private View   _baseView;
	private LockPatternView _lock;
	private TextView        _ver;
	private Button          _login;
	private ImageView       _topimg;
	private RelativeLayout  _root;
	private LockPatternUtils _lutil = new LockPatternUtils();
	/**
	 * 1 means check an existing pattern and 0 means set a new one; viewDidLoad assigns it before
	 * the listener is attached, so the listener always sees a decided mode.
	 */
	private int              _mode;
	private String           _pwd;
	private String           _npwd;
	/**
	 * Set-mode progress: 0 waits for the first drawing and 1 waits for the confirming drawing; a
	 * mismatch puts it back to 0.
	 */
	private int              _step = 0;
	/**
	 * Counts wrong patterns in check mode; it is only ever incremented here, so failures add up
	 * for the life of this controller.
	 */
	private int              _retury = 0;

	/**
	 * Opens the login screen; only loadCheckView attaches it, so set mode never gets it.
	 */
	private View.OnClickListener login = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ControllerHelper.showLogin("LoginController");
		}
	};
	
	LockPatternView.OnPatternListener pattern = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {}
        
        @Override
        public void onPatternDetected(java.util.List<LockPatternView.Cell> pattern) {
        	// checkPattern returns 0 for a match and 1 for a wrong pattern; any other nonzero
        	// result clears the drawing and shows the generic error without counting as a try.
        	if (_mode == 1) {
        		int ret = _lutil.checkPattern(pattern);
        		if (ret != 0) {
        			if (ret == 1) {
        				_lock.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        				_retury++;
        				// Example: after the third wrong try the toast reports 5 - 3 = 2 tries
        				// left; on the fifth, setPattern is called with an empty string and login
        				// is shown.
        				if (_retury >= 5) {
        					UtilsField.setPattern("");
        					ControllerHelper.showLogin("LoginController");
        				}
        				else {
        					String txt = String.format(Lang.get("lang.pattern.retry"), 5 - _retury);
        					ToastUtil.makeText(_context, txt, Toast.LENGTH_SHORT, -1);
        				}
        			}
        			else {
            			_lock.clearPattern();
                		ToastUtil.makeText(_context, Lang.get("lang.pattern.error"), Toast.LENGTH_SHORT, -1);
        			}
        		}
        		else {
        			// The login flag is set to 1 and saved before switching, so the saved state
        			// already reflects the unlock when the main screen opens.
        			_lock.clearPattern();
        			UtilsField.setLogin(1);
        			UtilsField.save();
        			ConfigActivity.topActivity().showMain();
        		}
        	}
        	else {
        		// The first drawing is kept as a string in _pwd so the second drawing can be
        		// compared against it.
        		if (_step == 0) {
        			_pwd = LockPatternUtils.patternToString(pattern);
        			_titleView.setTitleText(Lang.get("lang.pattern.set_step3_title"));
            		ToastUtil.makeText(_context, Lang.get("lang.pattern.title_pattern_times"), Toast.LENGTH_SHORT, -1);
            		_lock.clearPattern();
        			_step = 1;
        		}
        		else {
        			_npwd = LockPatternUtils.patternToString(pattern);
        			// compareTo returning 0 means the two strings are identical; only then is the
        			// pattern saved and login recorded.
        			if (_pwd.compareTo(_npwd) == 0) {
        				ToastUtil.makeText(_context, Lang.get("lang.pattern.title_register_success"), Toast.LENGTH_SHORT, -1);
        				_lutil.saveLockPattern(_pwd);
        				_lock.clearPattern();
        				UtilsField.setLogin(1);
        				UtilsField.save();
            			ConfigActivity.topActivity().showMain();
        			}
        			else {
        				_titleView.setTitleText(Lang.get("lang.pattern.title_pattern_notfit"));
                		ToastUtil.makeText(_context, Lang.get("lang.pattern.title_pattern_notfit"), Toast.LENGTH_SHORT, -1);
                		_lock.clearPattern();
                		// Both drawings must be repeated after a mismatch, because _pwd is
                		// overwritten on the next first drawing.
                		_step = 0;
        			}
        		}
        	}
        }
        
        @Override
        public void onPatternCleared() {}

        @Override
        public void onPatternCellAdded(java.util.List<LockPatternView.Cell> pattern) {}
	};
    
	public UnLockController(Context context) {
		super(context);
		// Kept for the toasts raised from the pattern listener.
		_context = context;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	private void findView() {
        // 导入布局并配置
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_login_pattern, null);
		
		_titleView = (TitleBarView)_baseView.findViewById(R.id.title_bar);
		_lock = (LockPatternView)_baseView.findViewById(R.id.lpv_lock);
		_ver = (TextView)_baseView.findViewById(R.id.ver);
		_login = (Button)_baseView.findViewById(R.id.login);
		_topimg = (ImageView)_baseView.findViewById(R.id.plogin_top_img);
		_root = (RelativeLayout)_baseView.findViewById(R.id.lroot);
		
		_login.setText(Lang.get("lang.login.change"));
		_lock.setOnPatternListener(pattern);

		String path  = _vcfg.get("top.image");
		float width  = _vcfg.getFloat("top.width");
		float rate   = _vcfg.getFloat("top.rate");
		// The image is sized from the base width and then centred. Example: _bwidth 1080 and
		// top.width 0.5 give width 540; top.rate 0.4 gives height 216; leftMargin is (1080 - 540)
		// / 2 = 270.
		if (!path.isEmpty()) {
   			_topimg.setImageBitmap(AssetsUtil.getImageFromAssetsFile(getContext(), path));
   			_topimg.setVisibility(VISIBLE);
   			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_topimg.getLayoutParams();
   			lp.width = (int) (ConfigActivity._bwidth * width);
   			lp.height = (int) (lp.width * rate);
   			lp.leftMargin = (ConfigActivity._bwidth - lp.width) / 2;
   			_topimg.setLayoutParams(lp);
		}
        
        // The inflated layout fills the base width and the available height, not its own measured
        // size.
        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin  = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity.getAheight();
        this.addView(_baseView, ptitle);
        
        _ver.setText("V" + Distribute.getAppVersion());
        setClickable(true);
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleView() {
		Rect rect = new Rect();
		// The title height is the larger of the dimension resource and the configured dip value
		// converted to pixels. Example: 60 dip at density 2 is 120 px, which replaces a smaller
		// resource height.
		int hst = (int)getResources().getDimension(R.dimen.main_title_bar_height);
		if (_cfg.has("titlebar.layout.height")) {
			int height = DensityUtil.dip2px(getContext(), _cfg.getInt("titlebar.layout.height"));
			if (height > hst) {
				RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		        ptitle.leftMargin = 0;
		        ptitle.topMargin  = 0;
		        ptitle.width      = ConfigActivity._bwidth;
		        ptitle.height     = height;
				_titleView.setLayoutParams(ptitle);
				hst = height;
			}
		}
		rect.left = 0;
    	rect.top = 0;
    	rect.right = ConfigActivity._bwidth;
		rect.bottom = hst;
		// The title bar is laid out in a rect of the full base width by the chosen height.
		_titleView.initView(rect);
		_titleView.setCommonTitle(8, 0, 8, 8);
	}
	
	@Override
	public void viewDidAppear() {
	}
	
	protected void loadCheckView() {
		_titleView.setCommonTitle(8, 0, 8, 8);
		_titleView.setTitleText(Lang.get("lang.pattern.title_pattern_check"));
		_login.setOnClickListener(login);
		// Repeats the version text already set in findView.
		_ver.setText("V" + Distribute.getAppVersion());
	}
	
	/**
	 * Hides login and version; the left title button pops this controller instead.
	 */
	protected void loadSetView() {
		_login.setVisibility(View.GONE);
		_ver.setVisibility(View.GONE);
		_titleView.setCommonTitle(0, 0, 8, 8);
		_titleView.setTitleText(Lang.get("lang.pattern.title_pattern_set"));
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {ControllerHelper.popControler(true);}
		});
	}

    /**
     * A background from this view's own "background" node wins; otherwise the app-wide
     * widget.root.login node is used. An empty image name leaves the layout's background
     * unchanged.
     */
    public void initView() {
    	_titleView.setConfig(_vcfg);
    	if (_vcfg.has("background")) {
    		String img = _vcfg.get("background.image");
    		if (!img.isEmpty()) {
    			// Removes the resource background first so the asset drawable replaces it instead
    			// of stacking.
    			_root.setBackgroundResource(0);
    			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
    		}    		
    	}
    	else {
        	if (MyApplication.gsAppCfg().has("widget.root.login")) {
        		String img = MyApplication.gsAppCfg().node("widget.root.login").get("background.image");
        		if (!img.isEmpty()) {
        			_root.setBackgroundResource(0);
        			_root.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));        		
        		}
        	}
    	}
    }
	
	@Override
	public void viewDidLoad() {
		// Starts in check mode; only a config whose mode is set switches it to 0 below.
		_mode = 1;
		
        if (_cfg != null) {
    		// Any config that is not in set mode, and a null config, is replaced by the
    		// drawlockcheck node, so both _cfg and _vcfg are non-null from here on.
    		if (!UtilsField.getMode(_cfg).equals(MODE_SET)) {
    			_vcfg = _cfg = MyApplication.gsAppCfg().node("widget.model.drawlockcheck");
    		}
        }
        else {
			_vcfg = _cfg = MyApplication.gsAppCfg().node("widget.model.drawlockcheck");
        }
        
        findView();
        initTitleView();
        
        if (_cfg != null) {
    		// The mode is read again from the possibly replaced _cfg to choose the loader and
    		// _mode.
    		if (UtilsField.getMode(_cfg).equals(MODE_SET)) {
    			loadSetView();        			
    			_mode = 0;
    		}
    		else {
    			loadCheckView();
    		}
        }
        else {
			loadCheckView();
        }

		// 隐藏等待画面
        UtilsDialog.hideWaiting();
        initView();
        
        // 加载标题控件
        loadTitleLabel();
        
        // The permission check is delayed by 2000 ms on the main-looper handler and then run on
        // the top activity's UI thread.
        _hp.postDelayed(new Runnable() {
        	@Override
			public void run() {
        		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
        			@Override
        			public void run() {Utils.checkPermission();}
        		});
        	}
        }, 2000);
	}

	@Override
	public void viewDidUnload() {
	}
	
	/**
	 * 加载标题控件
	 */
	void loadTitleLabel() {};
	
    /**
     * Bound to the main looper and created with the object, so it is ready when viewDidLoad posts
     * to it.
     */
    Handler _hp = new Handler(Looper.getMainLooper());
}
