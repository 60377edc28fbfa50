/*
 * Lets the user pick a firmware file, splits it into header fields and a hex string of data, and
 * drives a Bluetooth LE update by reacting to the device's replies. viewDidLoad builds the screen
 * through findView, checkView (which calls setView), initView and initTitleView. A chosen file
 * comes back through onFileSelect, which parses it and starts the exchange with
 * BLESend.initFrimUpdate. Each device reply then arrives in onBleMsg, keyed by its trcd code; it
 * updates the tips text and progress bar on the UI thread and sends the header, the next data
 * chunk through sendFirm, or the final check. n_pos, s_data, _tstr, points and the sl_ flags carry
 * the transfer state between replies and sendFirm.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BleCY02;
import com.mivenex.ble.IBleCmd;
import com.mivenex.core.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements FileSelectUtils.Call so the file picker can hand back the chosen Uri, and
 * IBleCmd.OnBleMsg so BLESend can deliver device replies to onBleMsg.
 */
public class FirmwareController extends ConfigController implements FileSelectUtils.Call,IBleCmd.OnBleMsg {
	/**
	 * Pixel size of the content area below the title bar, set in checkView; setView sizes and
	 * places every control as a fraction of these values.
	 */
	protected float		_width, _height;

	protected RelativeLayout _root;
	protected MyRelativeLayout _layout;
	protected ScrollView _scroll;
	protected boolean	_setbg = false;
	protected Context	_context;
	protected MyApplication _app;
	protected int		_showView = 0;
	private Timer		_timer;

	public final int MODE_GET_VERSION = 0;
	public final int MODE_GET_RAND = 1;
	public final int MODE_SET_RAND = 2;
	public final int MODE_WAIT_OPR = 3;
	public final int MODE_SEND_UPDATE = 4;
	public final int MODE_WAIT_FINISH = 5;
	public int _mode = 0;
	
	/**
	 * checkThread runs here so the timer is already going from construction, before the view first
	 * appears.
	 */
	public FirmwareController(Context context) {
		super(context);
		_context = context;
		checkThread();
	}
	
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Guards _timer so that checkThread and viewDidDisappear never create and cancel the timer at
	 * the same moment.
	 */
	private Lock _lock = new ReentrantLock();
	/**
	 * Creates a timer only when none exists, so repeated calls from the constructor and each
	 * viewDidAppear do not stack timers; it first fires after 2000 ms and then every 2000 ms.
	 */
	public void checkThread() {
		_lock.lock();
		if ( _timer == null ) {
			_timer = new Timer();
			_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so work for the views has to be
                    // posted to the top activity's UI thread.
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    	@Override
                    	public void run() {
                    		
                    	}});
                }
            },2000,2000);
		}
		_lock.unlock();
	}
	
	protected View _baseView;
	/**
	 * Rebuilds the controller's children from scratch, with the title bar first and the scroll
	 * view second; checkView later gives them their sizes and positions.
	 */
	protected void findView() {
		removeAllViews();
		// checkView sets the background image on _root, which is this controller itself.
		_root = this;
	
		_titleView = new TitleBarView(getContext());
		_scroll = new ScrollView(getContext());
		
		addView(_titleView);
		addView(_scroll);
		
		RelativeLayout.LayoutParams play = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		play.leftMargin = 0;
		play.topMargin = 0;
		play.width = ConfigActivity._bwidth;
		play.height = ConfigActivity.getAheight();
		
		setLayoutParams(play);
		setBackgroundColor(getResources().getColor(R.color.white));
		
	}

	/**
	 * The title bar's left button pops this controller off the stack kept by ControllerHelper.
	 */
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
	}
	
	
	protected void showView() {
		if ( _vid == -1 ) {
			_showView = 1;
		}
	}
	
	/**
	 * Needs _titleView and _scroll from findView and does nothing unless _context and _vcfg are
	 * set.
	 */
	protected void checkView() {
		Rect rect = new Rect();
		
	  	// Title height starts at the dimension resource and is only raised, never lowered, by the
	  	// config value. For example, a 96 px resource and a config of 40 dp at density 2 (80 px)
	  	// keep hst at 96.
	  	int hst = (int)getResources().getDimension(R.dimen.fragment_title_head);
    	if ( _context != null && _vcfg != null ){
    		
    		if ( _vcfg.has("titlebar.layout.height") ) {
    			int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
    			if ( height > hst ) {
    				hst = height;
    			}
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
        	rect.bottom = hst;
        	
            _titleView.initView(rect);
            
    		// An empty image name keeps the white background set in findView.
    		String img = _vcfg.get("background.image");
    		if ( !img.isEmpty() ) {
    			_root.setBackgroundResource(0);
    			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,img));
    		}
            
        	RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	plabel.leftMargin = 0;
        	plabel.topMargin = 0;
        	// The content area is the screen height minus the title height; _width and _height
        	// must be set before setView runs further down, since every row is laid out from them.
        	_width = plabel.width = ConfigActivity._awidth;
        	_height = plabel.height = ConfigActivity.getAheight() - hst;
        	
        	rect.set(0,  0,  ConfigActivity._awidth,  plabel.height);

        	_layout = new MyRelativeLayout(getContext());
        	_layout._width = ConfigActivity._awidth;
        	_layout._height = plabel.height;
        	_layout._w = _vcfg.getInt("width");
        	_layout._h = _vcfg.getInt("height");
        	// The presence check reads _vcfg, but the layout values themselves are read from _cfg.
        	if ( _vcfg.has("layout") ) {
        		int lwidth = _cfg.getInt("layout.width");
        		int left = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.left"));
        		int top = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.top"));
        		int right = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.right"));
        		int button = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.button"));
        		String lbg = _cfg.get("layout.background");
        		_vcfg.get("layout.valign");
        		
        		// "transparent" selects the transparent drawable; a name starting with '@' is
        		// resolved through ResUtil and applied only when the id is above 0; any other
        		// non-empty name is loaded as an asset image.
        		if ( lbg.equalsIgnoreCase("transparent") ) {
        			_layout.setBackgroundResource(R.drawable.transparent);
        		} else if ( !lbg.isEmpty() ) {
        			if ( lbg.charAt(0) == '@' ) {
        				int id = ResUtil.getDraw(lbg);
        				if ( id > 0 ) {
        					_layout.setBackgroundResource(id);
        				}
        			} else {
        				_layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,lbg));
        			}
        		}
        	
            	// layout.width is a percentage that shrinks the content and centers it. For
            	// example, an _awidth of 1080 and a value of 80 give a width of 864 and a left
            	// margin of 108.
            	if ( lwidth > 0 ) {
                	_width = plabel.width = plabel.width * lwidth / 100;
                	plabel.leftMargin = (ConfigActivity._awidth - plabel.width) / 2;
            	}
            	
            	rect.set(left, top, plabel.width - right, plabel.height - button);
        		
        	} else {
              	rect.set(0,  0,  plabel.width,  plabel.height);
        	}
        	
        	_titleView.setConfig(_vcfg);
        	// setView runs after _width has been narrowed, so the controls follow the final
        	// content width.
        	setView();
        	_layout.setLayoutParams(plabel);
		
        	// The scroll view sits directly under the title (topMargin hst) and fills the rest of
        	// the height; it holds _layout with all the controls.
        	RelativeLayout.LayoutParams psrcoll = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	psrcoll.leftMargin = 0;
        	psrcoll.topMargin = hst;
        	psrcoll.width = ConfigActivity._awidth;
        	psrcoll.height = ConfigActivity.getAheight() - hst;
        	_scroll.setLayoutParams(psrcoll);
        	
        	_scroll.addView(_layout);
        	_scroll.fullScroll(ScrollView.FOCUS_UP);
    	}
		
	}
  
	protected TextView _flab,_fver,_tlab,_tver,_tips;
	protected Button _file,_tupd,_fupd;
	protected ProgressBar _prob;

	/**
	 * Lays out three 50 dp rows (file version, device version, the two update buttons), then the
	 * progress bar, and finally the tips text, which fills whatever height remains.
	 */
	protected void setView() {
		_flab = new TextView(_context);
  	  	_fver = new TextView(_context);
  	  	_file = new Button(_context);
  	  	_tlab = new TextView(_context);
  	  	_tver = new TextView(_context);
  	  	_tupd = new Button(_context);
  	  	_fupd = new Button(_context);
  	  	_prob = new ProgressBar(_context);
  	  	_tips = new TextView(_context);
  	  	
  	  	// The bar is determinate: onFileSelect sets its maximum and onBleMsg moves it forward step
  	  	// by step.
  	  	_prob.setIndeterminate(false);  
  	  	_prob.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));  
  	  	_prob.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal)); 

  	  	float		h = DensityUtil.dip2px(_context, 50);
    	RelativeLayout.LayoutParams pv;
    	float			t, l, w;
    	float			margin = 0.05f;
    	float			left = 0.20f;
    	float			middle = 0.60f;
    	
    	// Worked example with _width 1000: margin 0.05 gives a 50 px top and left margin, so _flab
    	// sits at left 50 and is 250 wide.
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	t = _width * margin;
    	l = _width * margin;
    	w = _width * 0.25f;
    	pv.leftMargin = (int)l;
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_flab.setLayoutParams(pv);
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	l = _width * margin;
    	// For _width 1000, _fver is 550 - 150 = 400 wide at left 100 + 200 = 300.
    	w = _width * 0.55f - l * 3;
    	pv.leftMargin = (int)(l * 2 + _width * left);
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_fver.setLayoutParams(pv);
    	
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	// For _width 1000, the select button is 200 - 50 = 150 wide at left 800.
    	w = _width * left - _width * margin;
    	pv.leftMargin = (int)(_width * (left + middle));
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_file.setLayoutParams(pv);
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	t = DensityUtil.dip2px(_context, 50) + _width * margin;
    	l = _width * margin;
    	w = _width * 0.25f;
    	pv.leftMargin = (int)l;
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_tlab.setLayoutParams(pv);
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	w = _width * 0.75f - _width * margin;
    	pv.leftMargin = (int)(l + _width * 0.25f);
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_tver.setLayoutParams(pv);
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	// Rows are stacked 50 dp apart, and each row top also adds the _width * margin offset.
    	t = DensityUtil.dip2px(_context, 50) * 2 + _width * margin;
    	l = _width * 0.15f;
    	w = _width * 0.3f;
    	pv.leftMargin = (int)l;
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_tupd.setLayoutParams(pv);
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	w = _width * 0.3f;
    	l = _width * 0.55f;
    	pv.leftMargin = (int)l;
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_fupd.setLayoutParams(pv);
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	t = DensityUtil.dip2px(_context, 50) * 3 + _width * margin;
    	l = _width * margin;
    	w = _width * 0.3f;
    	pv.leftMargin = (int)(l + _width * 0.6f);
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_prob.setLayoutParams(pv);
    	
    	pv = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	// The tips view takes the height left below its top; a short content area leaves it very
    	// small.
    	t = DensityUtil.dip2px(_context, 50) * 4 + _width * margin;
    	w = _width * 0.9f;
    	l = _width * margin;
    	h = _height - t;
    	pv.leftMargin = (int)l;
    	pv.topMargin = (int)t;
    	pv.width = (int)w;
    	pv.height = (int)h;
    	_tips.setLayoutParams(pv);
    	
    	_layout.addView(_flab);
    	_layout.addView(_fver);
    	_layout.addView(_file);
    	_layout.addView(_tlab);
    	_layout.addView(_tver);
    	_layout.addView(_tupd);
    	_layout.addView(_fupd);
    	_layout.addView(_prob);
    	_layout.addView(_tips);
    	
		_flab.setTextColor(getContext().getResources().getColor(R.color.black));
		_fver.setTextColor(getContext().getResources().getColor(R.color.black));
		_file.setTextColor(getContext().getResources().getColor(R.color.black));
		_tlab.setTextColor(getContext().getResources().getColor(R.color.black));
		_tver.setTextColor(getContext().getResources().getColor(R.color.black));
		_tupd.setTextColor(getContext().getResources().getColor(R.color.black));
		_fupd.setTextColor(getContext().getResources().getColor(R.color.black));
		_tips.setTextColor(getContext().getResources().getColor(R.color.black));
		
		_flab.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_fver.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_tlab.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_tver.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_tips.setGravity(Gravity.LEFT | Gravity.TOP);
		
    	_flab.setText(Lang.get("lang.firmware.file_ver"));
    	_file.setText(Lang.get("lang.firmware.select"));
    	_tlab.setText(Lang.get("lang.firmware.term_ver"));
		_tupd.setText(Lang.get("lang.firmware.update"));
		_fupd.setText(Lang.get("lang.firmware.force_update"));
		_tips.setText(Lang.get("lang.firmware.tips"));
	}

   	/**
   	 * Wires the three buttons; it relies on setView having already created them.
   	 */
   	protected void initView() {
  	  	_file.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the step flags, the transfer offset and the tips text before the picker
				// opens, so a newly chosen file restarts both the messages and the transfer from
				// byte 0.
				sl_info = sl_down = sl_check = sl_rest = true;
	 			n_pos = 0;
	 			_tstr ="";
	 			FileSelectUtils.getFile(FirmwareController.this);
			}
  	  	});
  	  	_tupd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	 			// Starts the update flow with mode 1. The file path in onFileSelect passes 0
	 			// instead.
	 			BLESend.initFrimUpdate(FirmwareController.this,1);
			}
  	  	});
  	  	_fupd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the static BleCY02.btencode flag, and the button label shows the state
				// just set: "encode" when it becomes true and "normal" when false.
				if ( BleCY02.btencode ) {
					_fupd.setText("normal");
					BleCY02.btencode = false;
				} else {
					_fupd.setText("encode");
					BleCY02.btencode = true;
				}
			}
  	  	});
  	  	// The boolean result is not used here; onFileSelect checks it again and proceeds only when
  	  	// it is true.
  	  	Utils.canWrite ();
	}
   	
  	/**
  	 * Releases only when a view id is held, then sets _vid to -1, so a second call does nothing.
  	 */
  	protected void release() {
  		if ( _vid != -1 ) {
			_layout.removeAllViews();
			ViewHelper.release(_vid);
			_vid = -1;
  		}
  	}
  	
	/**
	 * Order matters: findView creates the title and scroll views that checkView sizes, and
	 * checkView (through setView) creates the buttons that initView wires.
	 */
	@Override
	public void viewDidLoad() {		
		findView();
		checkView();
		initView();
		initTitleView();
	}

	/**
	 * Restarts the timer that viewDidDisappear cancelled, then refreshes once right away.
	 */
	@Override
	public void viewDidAppear() {
		UtilsField.regUpdate(this);
		checkThread();
		refreshData(0,null);
	}

	/**
	 * Sets the cancelled timer to null so the next checkThread creates a new one, since a
	 * cancelled java.util.Timer cannot schedule tasks again.
	 */
	@Override
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
		_lock.lock();
		if ( _timer != null ) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	/**
	 * Acts only when the config binds to "dev" and both a current device and _title exist; the
	 * device is read again on the UI thread so the update uses the latest value.
	 */
	@Override
	public void refreshData(int flag, TreeNode values) {
		if ( _vcfg.get("bind").equals("dev") ) {
			TreeNode  dev = UtilsField.curdev();
			if ( dev != null && _title != null ) {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    TreeNode dev = UtilsField.curdev();
						ViewHelper.updateField(_vid,dev); 
						if ( _titleView != null ) {
							_titleView.refreshData(dev);
						}
					}
				});
			}
		}
	}
	
	/**
	 * points is a row of progress dots appended after _tstr; every handler clears it once it grows
	 * past 10 characters.
	 */
	String		points = "";
	InputStream	f_in;
	DataInputStream f_data_in;
	File		f_file;
	byte[]		f_head,f_ver,f_info,f_data;
	String		s_info,s_data;
	int			fd_len;
	/**
	 * n_proc is the progress bar maximum, derived from the data length in onFileSelect.
	 */
	int			n_proc;
	protected String		_tstr;
	@Override
	public void onFileSelect(Uri uri) {
		if (Utils.canWrite () ) {
			f_in = FileSelectUtils.getInput(_context, uri);
			if ( f_in != null ) {
				try {
					int	len;
					f_head = new byte[4];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ( (n = f_in.read(buf)) != -1 ) {
						bos.write(buf, 0, n);
					}
					len = bos.size();
					f_data_in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
					if ( len > 160 ) {
						// file layout: 4-byte head, 16-byte version, 12-byte info, then firmware data
						f_data_in.readFully(f_head);
						f_ver = new byte[16];
						f_data_in.readFully(f_ver);
						f_info = new byte[12];
						f_data_in.readFully(f_info);
						s_info = Hex.bytesToHexString(f_info);
						// fd_len is the file length minus the 32 header bytes. For example, a
						// 1056-byte file leaves 1024 data bytes.
						fd_len = len - 32;
						f_data = new byte[fd_len];
						f_data_in.readFully(f_data);
						s_data = Hex.bytesToHexString(f_data);
						
						// s_data has two hex characters per byte, so length/40 equals bytes/20,
						// which matches the 6 + n_pos/20 progress steps in onBleMsg. For example,
						// 1024 data bytes give 2048 / 40 + 7 = 58, and the last chunk reaches 6 +
						// 51 = 57.
						n_proc = s_data.length() / 40 + 7;
						_fver.setText(new String(f_ver,"UTF-8"));
						
						_tstr = Lang.get("lang.firmware.step_version");
						_tips.setText(_tstr);
						_prob.setMax(n_proc);
						_prob.setProgress(1);
						// Passes this controller as the listener, so the device's replies come
						// back through onBleMsg.
						BLESend.initFrimUpdate(this,0);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A read error is shown in the tips view; the finally block then closes the
					// stream.
					_tstr = e.toString();
					_tips.setText(_tstr);
				} finally {
					try {
						f_in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				_tstr = Lang.get("lang.firmware.file_not_exist");
				_tips.setText(_tstr);
			}
		}
	}
	
	public boolean	sl_info = true;
	public boolean	sl_down = true;
	public boolean	sl_check = true;
	public boolean	sl_rest = true;
	/**
	 * Returns a new array of exactly len bytes copied from f_data at pos, cut off at fd_len; the
	 * part past the data stays zero.
	 */
	public byte[] getByte(int pos,int len) {
		byte[] res = new byte[len];
		
		// For example, with fd_len 1000, pos 960 and len 64, p is 1000, so 40 bytes are copied and
		// the last 24 are zero. When pos is fd_len or more, nothing is copied.
		int p = Math.min(pos + len, fd_len);
		
		for(int i = 0;i < p - pos;i++) {
			res[i] = f_data[pos + i];
		}
		
		return res;
	}

	/**
	 * Called with device replies. View changes are posted to the UI thread, while sends and
	 * changes to n_pos happen directly on the calling thread.
	 */
	@Override
	public void onBleMsg(final IBleCmd.BtMsg msg) {
		switch(msg.trcd) {
		case "6205":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The device version arrives as hex and is shown decoded as UTF-8 text.
						_tver.setText(new String(Hex.hexStringToBytes(msg.value),"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					_tstr += "\n" + Lang.get("lang.firmware.step_wait_update");
					_tips.setText(_tstr);
					_prob.setProgress(2);
				}
			});
			break;
			
		case "6703":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_tstr += "\n" + Lang.get("lang.firmware.step_sharehand");
					_tips.setText(_tstr);
					_prob.setProgress(3);
				}
			});
				break;
		case "6704":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_tstr +=  ".";
					_tips.setText(_tstr);
					_prob.setProgress(4);
				}
			});
			n_retry = 0;
			// Sends the 32-byte file header as hex: head, version, then the info bytes already
			// stored in s_info.
			BLESend.sendFirmInfo(Hex.bytesToHexString(f_head) + Hex.bytesToHexString(f_ver)+s_info);
			break;
		// Runs when the header has been accepted: the first data chunk goes out through sendFirm,
		// and the first such reply adds the data-step heading.
		case "7401":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( sl_info ) {
						sl_info = false;
						_tstr += "\n" + Lang.get("lang.firmware.step_firminfo");
					} else {
						points += ".";
					}
					if ( points.length() > 10 ) {
						points = "";
					}
					_tips.setText(_tstr + points);
					_prob.setProgress(5);
				}
			});
			n_retry = 0;
			sendFirm();
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( sl_down ) {
						sl_down = false;
						_tstr += "\n" + Lang.get("lang.firmware.step_firmdata") + "\n";
					} else {
						_tstr += ".";
					}
				}
			});
			break;
		case "3401":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( sl_info ) {
						_tstr += "\n" + Lang.get("lang.firmware.step_firminfo");
						sl_info = false;
					} else {
						points += ".";
					}
					if ( points.length() > 10 ) {
						points = "";
					}
					_tips.setText(_tstr + points);
					_prob.setProgress(5);
				}
			});
			// Sends the same header hex as the 6704 case again.
			BLESend.sendFirmInfo(Hex.bytesToHexString(f_head) + Hex.bytesToHexString(f_ver) + s_info);
			break;
		case "7601":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A reply whose first two characters are "01" counts as a successful chunk;
					// anything else adds "-" and the same chunk is sent again below.
					if ( msg.msg.substring(0,2).equals("01") ) {
						points += ".";
						if ( points.length() > 10 ) {
							points = "";
						}
						_tips.setText(_tstr + points);
						_prob.setProgress(6 + n_pos / 20);
					} else {
						_tstr += "-";
						_tips.setText(_tstr);
						_prob.setProgress(6 + n_pos / 20);
					}
				}
			});
			// Advances by the full n_len even after a shorter final chunk, which is fine because
			// sendFirm then computes a length of 0 or less and moves on to the check.
			if ( msg.msg.substring(0,2).equals("01") ) {
				n_pos += n_len;
			}
			sendFirm();
			break;
		case "3601":
			// Re-sends the current chunk only when more than 5000 ms have passed since sendFirm
			// last stamped s_time.
			if ( System.currentTimeMillis() - s_time > 5000 ) {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_tstr += "*";
						_tips.setText(_tstr);
					}
				});
				sendFirm();
			}
			break;
		case "3701":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					points += ".";
					if ( points.length() > 10 ) {
						points = "";
					}
					_tips.setText(_tstr + points);
					// n_proc - 2 is the step for the check phase and n_proc - 1 is the last step,
					// both just after the last data step of 6 + bytes/20.
					_prob.setProgress(n_proc - 2);
				}
			});
			break;
		case "7701":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( msg.msg.substring(0,2).equals("01") ) {
						if ( sl_rest ) {
							sl_rest = false;
							_tstr += "\n" + Lang.get("lang.firmware.step_firmres");
						} else {
							points += ".";
							if ( points.length() > 10 ) {
								points = "";
							}
						}
						_tips.setText(_tstr + points);
						_prob.setProgress(n_proc - 2);
					} else {
						points += ".";
						if ( points.length() > 10 ) {
							points = "";
						}
						_tips.setText(_tstr + points);
						_prob.setProgress(n_proc - 2);
					}
				}
			});
			break;
		case "3721":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					points += ".";
					if ( points.length() > 10 ) {
						points = "";
					}
					_tips.setText(_tstr);
					_prob.setProgress(n_proc - 1);
				}
			});
			break;
		case "7721":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( msg.msg.substring(0,2).equals("01") ) {
						_tstr += "\n" + Lang.get("lang.firmware.step_firmres_suc");
					} else {
						points += ".";
					}
					if ( points.length() > 10 ) {
						points = "";
					}
					_tips.setText(_tstr);
					_prob.setProgress(n_proc - 1);
				}
			});
			break;
		case "0000":
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_tstr += "\n" + Lang.get("lang.firmware.step_firmres_fail");
					_tips.setText(_tstr);
					_prob.setProgress(n_proc - 1);
				}
			});
			// Ends the update flow with no listener attached.
			BLESend.initFrimUpdate(null,0);
			break;
		}
	}
	
	int	 n_pos = 0;
	int  n_len = 128;
	long s_time = 0;
	int  n_retry = 0;
	/**
	 * Sends the chunk at byte offset n_pos, at most n_len bytes, or starts the final check once no
	 * data is left.
	 */
	public void sendFirm() {
		int len = n_len;
		// Shortens the last chunk to the bytes remaining. For example, with 1000 bytes (2000 hex
		// chars) and n_pos 896, len is (2000 - 1792) / 2 = 104; at n_pos 1024 it becomes -24, so
		// the check runs.
		if ( (n_pos + len) * 2 >= s_data.length() ) {
			len = (s_data.length() - n_pos * 2) / 2;
		}
		Log.e("lzhsend pos",n_pos + " len:" + len + "max:" + s_data.length());
		if ( len > 0 ) {
			s_time = System.currentTimeMillis();
			// The frame is an 8-digit hex offset, a 4-digit hex length, then the chunk's hex. For
			// example, offset 256 and length 128 give "00000100" + "0080" followed by 256 hex
			// characters.
			BLESend.sendFirm(String.format("%08X%04X%s", n_pos, len,s_data.substring(n_pos * 2,n_pos * 2 + len * 2)));
		} else {
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_tstr += "\n" + Lang.get("lang.firmware.step_firmchk") + "\n";
					_tips.setText(_tstr);
					_prob.setProgress(n_proc - 2);
				}
			});
			
			// Runs once the data is exhausted; the 37xx and 77xx replies in onBleMsg then carry
			// the progress to the end.
			BLESend.sendFirmCheck("");
		}
	}
}
