/*
 * Builds and drives a configurable title bar: a background image or colour, a centred title, a
 * left and a right button (icon or text), a drop-down button and a row of GSM, GPS and Bluetooth
 * status icons with labels. initView must be called first, because it creates every child view at
 * positions derived from the bar's rectangle and starts them all hidden. setConfig then reads the
 * "titlebar" node of a TreeNode configuration to pick the background, icons, click actions and
 * status-icon layout ("1", "signal" or "left"). refreshData is called later, after setConfig, to
 * update the status icons, the device name and the bound left-button visibility from the current
 * device's state. The configuration nodes are kept in fields that click listeners read at click
 * time.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.VeclListController;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

/**
 * Every child view is null until initView runs, so calling setCommonTitle, setTitleText or the
 * listener setters before it throws a NullPointerException.
 */
public class TitleBarView extends RelativeLayout {
    /**
     * Set by both constructors; initView and reinitView build nothing when it is null.
     */
    private Context mContext;
    RelativeLayout		_bgly;
    ImageView			_bg;
    /**
     * The left and right buttons and their text views are public so other code can change them
     * directly; the setters below attach listeners to both halves at once.
     */
    public ImageView			_btnLeft;
    public AutoFitTextView				_txtLeft;
    public AutoFitTextView				_txtRight;
    AutoFitTextView				_title;
    public ImageView			_btnRight;
    Button				_btnDown;
    TextView			_gpslab;
    ImageView			_gpsimg;
    TextView			_gsmlab;
    ImageView			_gsmimg;
    TextView			_btlab;
    ImageView			_btimg;
    
    ImageView			_timg;

    /**
     * Copy of the bar's bounds used to size every child; setConfig may shrink its bottom when a
     * vertical offset is configured.
     */
    Rect				_rect;
    
    ConfigController		_ctrl;

    /**
     * LayoutParams for the GSM, GPS and Bluetooth icons, kept in fields because reinitView and the
     * "signal" and "left" modes of setConfig rebuild them.
     */
    LayoutParams _pgsmimg;
    LayoutParams _pgpsimg;
    LayoutParams _pbtimg;
    
    /**
     * _cfg is the "titlebar" node, _lcfg its "left" child and _rcfg its "right" child. Click
     * listeners read these fields when clicked, not when created, so a later setConfig call
     * changes what existing listeners act on.
     */
    TreeNode	_cfg;
    TreeNode	_lcfg;
    TreeNode	_rcfg;
    /**
     * Name of a device field that controls the left button's visibility in refreshData; the empty
     * default means no such binding.
     */
    String		_lfield = "";
    
    /**
     * Holds the device-list controller created by the most recent title click; each click replaces
     * it with a new instance.
     */
    private VeclListController				_vecllist;
    /**
     * Only stores the context; the child views come from initView.
     */
    public TitleBarView(Context context) {
        super(context);
        mContext = context;
    }
    public TitleBarView(Context context,AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
    }

    /**
     * Creates every child at a position given as a fraction of the bar height h and width w, then
     * hides them all, so nothing shows until setConfig or the setters make it visible. All
     * examples below use a 1080 x 120 rectangle.
     */
    public void initView(Rect rect)
    {
    	// Copied, so later changes to _rect in setConfig do not alter the caller's Rect.
    	_rect = new Rect(rect);
    	if( mContext != null ) {
	    	// 背景
	    	_bgly = new RelativeLayout(getContext());
	    	// The background image and the layer holding the other children both fill the
	    	// rectangle; _bg is added first, so _bgly and its children draw above it.
	    	LayoutParams playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = 0;
	        playout.topMargin = 0;
	        playout.width = rect.width();
	        playout.height = rect.height();
	    	_bg = new ImageView(getContext());
	    	addView(_bg, playout);
	    	addView(_bgly, playout);
	
	        float il,it,iw,ih;
			// title
	        il = rect.height() * 1.5f;			it = rect.height() * 0.05f;
	        iw = rect.width() - rect.height() * 3.0f;		ih = rect.height() * 0.80f;
	        // Title sits between the button areas: left 1.5h, width w - 3h. For 1080 x 120 that is
	        // left 180, top 6, 720 x 96, and the text size is half the 96-pixel height converted
	        // to dip.
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_title = new AutoFitTextView(getContext());
	    	_bgly.addView(_title, playout);
	    	_title.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_title.setGravity(Gravity.CENTER);
	    	// px2dip converts the pixel height into dip units because setTextSize is told to use
	    	// COMPLEX_UNIT_DIP.
	    	_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.50f));
	        
			//left button image
	        it = rect.height() * 0.05f;			il = rect.height() * 0.05f;
	        iw = rect.height() * 0.9f;			ih = rect.height() * 0.9f;
	        // Left icon is a 0.9h square inset 0.05h: left 6, top 6, 108 x 108 for a 120-pixel
	        // bar.
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_btnLeft = new ImageView(getContext());
	    	_bgly.addView(_btnLeft, playout);

	    	//left button text
	        it = rect.height() * 0.10f;			il += iw;
	        iw = rect.height() * 1.8f;			ih = rect.height() * 0.8f;
	        // il += iw puts the left text directly after the icon: left 6 + 108 = 114, top 12, 216
	        // x 96.
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_txtLeft = new AutoFitTextView(getContext());
	    	// This text view is added to the bar itself, not to _bgly, so moving _bgly in
	    	// setConfig does not move it.
	    	addView(_txtLeft, playout);
	    	_txtLeft.setGravity(Gravity.LEFT|Gravity.CENTER);
	        
			//right button image
	        it = rect.height() * 0.05f;			il = rect.width() - rect.height();
	        // Right icon starts one bar height from the right edge: left 1080 - 120 = 960, top 6,
	        // 108 x 108.
	        iw = rect.height() * 0.9f;			ih = rect.height() * 0.9f;
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_btnRight = new ImageView(getContext());
	    	_bgly.addView(_btnRight, playout);

	    	//right button text
	        it = rect.height() * 0.20f;			
	        iw = rect.height() * 1.8f;			ih = rect.height() * 0.6f;
	        // Right text starts 2h from the right edge and is 1.8h wide, so it ends 0.2h from the
	        // edge: left 840, top 24, 216 x 72.
	        il = rect.width() - rect.height()*2;

	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_txtRight = new AutoFitTextView(getContext());
	    	_bgly.addView(_txtRight,playout);
	    	_txtRight.setGravity(Gravity.RIGHT|Gravity.CENTER);
	        
			//center button text
	        it = rect.height() * 0.05f;			il = rect.width() * 0.6f;
	        iw = rect.height() * 0.9f;			ih = rect.height() * 0.9f;
	        // The drop-down button is placed at 60% of the width: left 648, top 6, 108 x 108.
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_btnDown = new Button(getContext());
	    	_bgly.addView(_btnDown, playout);

			//GSM image
	        it = rect.height() * 0.20f;			il = rect.width() - rect.height()*0.6f;
	        iw = rect.height() * 0.30f;			ih = rect.height() * 0.30f;
	        // Status icons are 0.3h squares at 0.2h from the top, placed leftward from the right
	        // edge in steps of 0.6h: GSM at w - 0.6h (1008), GPS at w - 1.2h (936), BT at w - 1.8h
	        // (864).
	        _pgsmimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        _pgsmimg.leftMargin = (int)il;
	        _pgsmimg.topMargin = (int)it;
	        _pgsmimg.width = (int)iw;
	        _pgsmimg.height = (int)ih;
	    	_gsmimg = new ImageView(getContext());
	    	_bgly.addView(_gsmimg, _pgsmimg);
	
	        //GSM label
	        it = rect.height() * 0.50f;			il = rect.width() - rect.height()*0.90f;
	        iw = rect.height() * 0.90f;			ih = rect.height() * 0.40f;
	        // Each label is 0.9h wide and starts 0.3h left of its icon, so the icon sits over the
	        // label's centre: GSM label at 972, top 60, 108 x 48.
	        LayoutParams playoutGsmlab = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playoutGsmlab.leftMargin = (int)il;
	        playoutGsmlab.topMargin = (int)it;
	        playoutGsmlab.width = (int)iw;
	        playoutGsmlab.height = (int)ih;
	    	_gsmlab = new TextView(getContext());
	    	_bgly.addView(_gsmlab, playoutGsmlab);
	    	_gsmlab.setText("GSM");
	    	_gsmlab.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_gsmlab.setGravity(Gravity.CENTER);
	    	_gsmlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.50f));
	
	        //GPS image
	        it = rect.height() * 0.20f;			il = rect.width() - rect.height()*1.20f;
	        iw = rect.height() * 0.30f;			ih = rect.height() * 0.30f;
	        _pgpsimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        _pgpsimg.leftMargin = (int)il;
	        _pgpsimg.topMargin = (int)it;
	        _pgpsimg.width = (int)iw;
	        _pgpsimg.height = (int)ih;
	    	_gpsimg = new ImageView(getContext());
	    	_bgly.addView(_gpsimg, _pgpsimg);
	        
	        //GPS label
	        it = rect.height() * 0.50f;			il = rect.width() - rect.height()*1.50f;
	        iw = rect.height() * 0.90f;			ih = rect.height() * 0.40f;
	        // GPS label at w - 1.5h (900); it uses 0.6 of its height for text size where the GSM
	        // and BT labels use 0.5.
	        LayoutParams playoutGpslab = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playoutGpslab.leftMargin = (int)il;
	        playoutGpslab.topMargin = (int)it;
	        playoutGpslab.width = (int)iw;
	        playoutGpslab.height = (int)ih;
	    	_gpslab = new TextView(getContext());
	    	// Added to the bar itself rather than to _bgly, like the left text view.
	    	addView(_gpslab, playoutGpslab);
	    	_gpslab.setText("GPS");
	    	_gpslab.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_gpslab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.60f));
	    	_gpslab.setGravity(Gravity.CENTER);
	        
	        //BT image
	        it = rect.height() * 0.20f;			il = rect.width() - rect.height()*1.80f;
	        iw = rect.height() * 0.30f;			ih = rect.height() * 0.30f;
	        // BT icon at w - 1.8h (864) and its label at w - 2.1h (828), continuing the 0.6h step.
	        _pbtimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        _pbtimg.leftMargin = (int)il;
	        _pbtimg.topMargin = (int)it;
	        _pbtimg.width = (int)iw;
	        _pbtimg.height = (int)ih;
	    	_btimg = new ImageView(getContext());
	    	_bgly.addView(_btimg, _pbtimg);
	        
	        //BT label
	        it = rect.height() * 0.50f;			il = rect.width() - rect.height()*2.10f;
	        iw = rect.height() * 0.90f;			ih = rect.height() * 0.40f;
	        LayoutParams playoutBtlab = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playoutBtlab.leftMargin = (int)il;
	        playoutBtlab.topMargin = (int)it;
	        playoutBtlab.width = (int)iw;
	        playoutBtlab.height = (int)ih;
	    	_btlab = new TextView(getContext());
	    	_bgly.addView(_btlab, playoutBtlab);
	    	_btlab.setText("BT");
	    	_btlab.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_btlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.50f));
	    	_btlab.setGravity(Gravity.CENTER);
	    	
	    	// Everything starts hidden; setConfig, setCommonTitle and setTitleText decide what
	    	// becomes visible.
	    	_bg.setVisibility(GONE);
	    	_btnLeft.setVisibility(GONE);
	    	_txtLeft.setVisibility(GONE);
	    	_btnRight.setVisibility(GONE);
	    	_txtRight.setVisibility(GONE);
	    	_title.setVisibility(GONE);
	    	_btnDown.setVisibility(GONE);
	        _gpslab.setVisibility(GONE);
	        _gpsimg.setVisibility(GONE);
	        _gsmlab.setVisibility(GONE);
	        _gsmimg.setVisibility(GONE);
	        _btlab.setVisibility(GONE);
	        _btimg.setVisibility(GONE);
	        
	        // Installs the default left arrow images and their press swap, although the button
	        // stays hidden until shown.
	        setLeftImage("images/btn_left_white.png", "images/btn_left_blue.png");
    	}
    }

    /**
     * Recomputes sizes for a new rectangle without creating views: it replaces _rect, reapplies
     * the title and label colours, gravities and height-based text sizes, rebuilds the three
     * status-icon LayoutParams fields and resets the left images. initView must have run first,
     * because the child fields are used directly.
     */
    public void reinitView( Rect rect)
    {
    	_rect = new Rect(rect);
    	if( mContext != null ) {
	        float il,it,iw,ih;
			// title
	        il = rect.height() * 1.5f;			it = rect.height() * 0.05f;
	        iw = rect.width() - rect.height() * 3.0f;		ih = rect.height() * 0.80f;
	        LayoutParams playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_title.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_title.setGravity(Gravity.CENTER);
	    	// Text size follows the new height, so after setConfig shrinks _rect the title font
	    	// shrinks with it.
	    	_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.50f));
	        
			//left button image
	        it = rect.height() * 0.05f;			il = rect.height() * 0.05f;
	        iw = rect.height() * 0.9f;			ih = rect.height() * 0.9f;
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;

	    	//left button text
	        it = rect.height() * 0.10f;			il += iw;
	        iw = rect.height() * 1.8f;			ih = rect.height() * 0.8f;
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_txtLeft.setGravity(Gravity.LEFT|Gravity.CENTER);
	        
			//right button image
	        it = rect.height() * 0.05f;			il = rect.width() - rect.height();
	        iw = rect.height() * 0.9f;			ih = rect.height() * 0.9f;
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;

	    	//right button text
	        it = rect.height() * 0.20f;			
	        iw = rect.height() * 1.8f;			ih = rect.height() * 0.6f;
	        il = rect.width() - rect.height()*2;

	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;
	    	_txtRight.setGravity(Gravity.RIGHT|Gravity.CENTER);
	        
			//center button text
	        it = rect.height() * 0.05f;			il = rect.width() * 0.6f;
	        iw = rect.height() * 0.9f;			ih = rect.height() * 0.9f;
	        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playout.leftMargin = (int)il;
	        playout.topMargin = (int)it;
	        playout.width = (int)iw;
	        playout.height = (int)ih;

			//GSM image
	        it = rect.height() * 0.20f;			il = rect.width() - rect.height()*0.6f;
	        iw = rect.height() * 0.30f;			ih = rect.height() * 0.30f;
	        // These fields are rebuilt here but not attached; the "signal" and "left" branches of
	        // setConfig attach their own versions.
	        _pgsmimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        _pgsmimg.leftMargin = (int)il;
	        _pgsmimg.topMargin = (int)it;
	        _pgsmimg.width = (int)iw;
	        _pgsmimg.height = (int)ih;
	
	        //GSM label
	        it = rect.height() * 0.50f;			il = rect.width() - rect.height()*0.90f;
	        iw = rect.height() * 0.90f;			ih = rect.height() * 0.40f;
	        LayoutParams playoutGsmlab = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playoutGsmlab.leftMargin = (int)il;
	        playoutGsmlab.topMargin = (int)it;
	        playoutGsmlab.width = (int)iw;
	        playoutGsmlab.height = (int)ih;
	    	_gsmlab.setText("GSM");
	    	_gsmlab.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_gsmlab.setGravity(Gravity.CENTER);
	    	_gsmlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.50f));
	
	        //GPS image
	        it = rect.height() * 0.20f;			il = rect.width() - rect.height()*1.20f;
	        iw = rect.height() * 0.30f;			ih = rect.height() * 0.30f;
	        _pgpsimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        _pgpsimg.leftMargin = (int)il;
	        _pgpsimg.topMargin = (int)it;
	        _pgpsimg.width = (int)iw;
	        _pgpsimg.height = (int)ih;
	        
	        //GPS label
	        it = rect.height() * 0.50f;			il = rect.width() - rect.height()*1.50f;
	        iw = rect.height() * 0.90f;			ih = rect.height() * 0.40f;
	        LayoutParams playoutGpslab = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playoutGpslab.leftMargin = (int)il;
	        playoutGpslab.topMargin = (int)it;
	        playoutGpslab.width = (int)iw;
	        playoutGpslab.height = (int)ih;
	    	_gpslab.setText("GPS");
	    	_gpslab.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_gpslab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.60f));
	    	_gpslab.setGravity(Gravity.CENTER);
	        
	        //BT image
	        it = rect.height() * 0.20f;			il = rect.width() - rect.height()*1.80f;
	        iw = rect.height() * 0.30f;			ih = rect.height() * 0.30f;
	        _pbtimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        _pbtimg.leftMargin = (int)il;
	        _pbtimg.topMargin = (int)it;
	        _pbtimg.width = (int)iw;
	        _pbtimg.height = (int)ih;
	        
	        //BT label
	        it = rect.height() * 0.50f;			il = rect.width() - rect.height()*2.10f;
	        iw = rect.height() * 0.90f;			ih = rect.height() * 0.40f;
	        LayoutParams playoutBtlab = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        playoutBtlab.leftMargin = (int)il;
	        playoutBtlab.topMargin = (int)it;
	        playoutBtlab.width = (int)iw;
	        playoutBtlab.height = (int)ih;
	    	_btlab.setText("BT");
	    	_btlab.setTextColor(DensityUtil.getRgb("ffa500"));
	    	_btlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), ih*0.50f));
	    	_btlab.setGravity(Gravity.CENTER);
	    	
	        // Restores the default left images; setConfig applies configured icons after calling
	        // this method, so those override the defaults.
	        setLeftImage("images/btn_left_white.png", "images/btn_left_blue.png");
    	}
    }
    
    /**
     * Each argument is a View visibility constant (VISIBLE, INVISIBLE or GONE) for the left icon,
     * title, drop-down button and right icon; the text views are left unchanged.
     */
    public void setCommonTitle(int LeftVisibility, int centerVisibility, int centerImgVisibilter, int rightVisibility) {

    	_btnLeft.setVisibility(LeftVisibility);
    	_btnRight.setVisibility(rightVisibility);
    	_title.setVisibility(centerVisibility);
    	_btnDown.setVisibility(centerImgVisibilter);
    }
    
    /**
     * Setting a title always makes it visible, even if setCommonTitle hid it earlier.
     */
    public void setTitleText(String title) {
    	_title.setText(title);
    	if( _title.getVisibility() != VISIBLE )
    		_title.setVisibility(VISIBLE);
    }
    
    /**
     * The same listener goes to the icon and the text view, so tapping either area acts as one
     * button.
     */
    public void setBtnLeftOnclickListener(OnClickListener listener) {
    	_btnLeft.setOnClickListener(listener);
    	_txtLeft.setOnClickListener(listener);
    }
    
    /**
     * Same pairing for the right side; setConfig may later replace these listeners with its own.
     */
    public void setBtnRightOnclickListener(OnClickListener listener) {
    	_btnRight.setOnClickListener(listener);
    	_txtRight.setOnClickListener(listener);
    }

    /**
     * Applies the "titlebar" node of cfg, while the title text is read from cfg itself. Each key
     * is compared as a string, so a flag is on only when its value is exactly "1".
     */
    public void	setConfig( TreeNode cfg )
    {
    	// cfg must not be null, and this lookup runs before the _bg check, so it happens even when
    	// initView has not been called.
    	_cfg = cfg.node("titlebar");
    	// _bg is non-null only after initView, so configuring an uninitialised bar changes nothing
    	// except _cfg.
    	if( _bg != null ) {
	    	// A hidden bar skips all other settings, leaving the buttons without configured icons
	    	// or listeners.
	    	if( _cfg.get("hidden").equals("1") )
	    		setVisibility(GONE);
	    	else {
	        	// 设置高度
	    		if( _cfg.getFloat("offset") > 0 ) {
	    	        // offset is a fraction of the height trimmed from both top and bottom. With
	    	        // top 0, height 100 and offset 0.1, _bgly gets topMargin 10 and height 80.
	    	        LayoutParams playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    	        playout.leftMargin = _rect.left;
	    	        playout.topMargin = (int)(_rect.height() * _cfg.getFloat("offset"));
	    	        playout.width = _rect.width();
	    	        playout.height = (int)(_rect.height() * (1.0f - _cfg.getFloat("offset") * 2));
	    	        // The right side is evaluated before bottom changes: height 100 and offset 0.1
	    	        // give bottom 90 when top is 0, and reinitView then sizes the children for a
	    	        // 90-pixel bar.
	    	        _rect.bottom = (int) (_rect.height() * (1.0f - _cfg.getFloat("offset")));
	    	        _bgly.setLayoutParams(playout);
	    	        reinitView(_rect);
	    		}
	    		String		filename;
	    		TreeNode	link = null;
	    		// Without "bglink" the bar uses its own background settings; with it, the named
	    		// node of the application config supplies the background, title size and
	    		// optionally the left icon and text.
	    		if( _cfg.get("bglink").isEmpty() ) {
	    			filename = _cfg.get("background.image");
		    		// Lookup order for the image: the bar's own background.image, then the
		    		// app-wide titlebar style, then a colour.
		    		if( filename.isEmpty() )
		    			filename = MyApplication.gsAppCfg().get("widget.style.titlebar.background.image");
		    		if( !filename.isEmpty() ) {
		    			_bg.setVisibility(VISIBLE);
		                // The image is drawn on _bg, which sits beneath the other children; the
		                // bar's own background is left as it was.
		                _bg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, filename));
		    		} else {
		    			String color = _cfg.get("background.color");
		    			// "clear" removes the bar's background; any other non-empty value is
		    			// parsed as a colour, and an empty value falls back to a fixed default
		    			// colour.
		    			if( color.equals("clear") )
			                setBackgroundResource(0);
			    		else if( !color.isEmpty() )
			    			setBackgroundColor(DensityUtil.getRgb(color));
			    		else
			    			setBackgroundColor(DensityUtil.getRgb("33ccff"));
		    		}
	    		} else {
	    			// The bglink value is a path into the application config; its background.image
	    			// and background.color follow the same image, clear and colour rules, without
	    			// the app-wide style fallback.
	    			link = MyApplication.gsAppCfg().node(_cfg.get("bglink"));
	    			filename = link.get("background.image");
		    		if( !filename.isEmpty() ) {
		    			_bg.setVisibility(VISIBLE);
		                _bg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, filename));
		    		} else {
		    			String color = link.get("background.color");
		    			if( color.equals("clear") )
			                setBackgroundResource(0);
			    		else if( !color.isEmpty() )
			    			setBackgroundColor(DensityUtil.getRgb(color));
			    		else
			    			setBackgroundColor(DensityUtil.getRgb("33ccff"));
		    		}
		    		// A text.size above 0.001 scales the title font by the bar height: a 120-pixel
		    		// bar with text.size 0.5 gives 120 * 0.5 * 0.8 = 48 pixels, converted to dip.
		    		float it = link.getFloat("text.size");
		    		if( it > 0.001 )
		    	        _title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), _rect.height() * it * 0.8f));
	    		}
	    		
	    		// text.drowicon "1" shows the drop-down button and any other value hides it, so
	    		// this overrides setCommonTitle's choice.
	    		if( _cfg.get("text.drowicon").equals("1") )
	    			_btnDown.setVisibility(VISIBLE);
				else
					_btnDown.setVisibility(GONE);

	    		// 设置文字和标题
	    		String color = _cfg.get("text.color");
	    		// The title colour falls back from the bar's own text.color to the app-wide
	    		// titlebar style, then to a fixed default.
	    		if( color.isEmpty() )
	    			color = MyApplication.gsAppCfg().get("widget.style.titlebar.text.color");
	    		if( !color.isEmpty() )
	    			_title.setTextColor(DensityUtil.getRgb(color));
	    		else
	    			_title.setTextColor(DensityUtil.getRgb("FFFFFF"));
	    		
	    		String txt = _cfg.get("text.font");
	    		if( !txt.isEmpty() ) {
	    		}
	    		
	    		// A text.image is used as the title's background and forces the title visible even
	    		// without title text.
	    		filename = _cfg.get("text.image");
		    	if( !filename.isEmpty() ) {
	                _title.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, filename));
	                _title.setVisibility(VISIBLE);
	    		}
		    	
	    		// The key is spelled "left.visibile" in the configuration and must be matched
	    		// exactly.
	    		if( _cfg.get("left.visibile").equals("1") ) {
	    			_btnLeft.setVisibility(VISIBLE);
	    			_lcfg = _cfg.node("left");
					float width = _lcfg.getFloat("width");
					float height = _lcfg.getFloat("height");
	    			String	f1, f2;
	    			// Icons from the linked node win over the bar's own left node, but only when
	    			// the link has a non-empty "icon".
	    			if( link != null && !link.get("icon").isEmpty() ) {
	    				f1 = link.get("icon");
	    				f2 = link.get("icon_sel");
	    			} else {
	    				f1 = _lcfg.get("icon");
	    				f2 = _lcfg.get("icon_sel");
	    			}
	    			
	    			// Remembered for refreshData, which shows or hides the left icon from this
	    			// device field.
	    			_lfield = _lcfg.get("field");
	    			// With lefttext in the link, the icon shrinks to 0.5h wide and the text
	    			// follows it. For a 120-pixel bar the icon is left 12, top 6, 60 x 108.
	    			if( link != null && !link.get("lefttext").isEmpty() ) {
	    				float it = _rect.height() * 0.05f;			float il = _rect.height() * 0.10f;
	    				float iw = _rect.height() * 0.5f;			float ih = _rect.height() * 0.9f;
	    		        LayoutParams playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    		        playout.leftMargin = (int)il;
	    		        playout.topMargin = (int)it;
	    		        playout.width = (int)iw;
	    		        playout.height = (int)ih;
	    		        _btnLeft.setLayoutParams(playout);

	    		        // The text is placed right after the narrowed icon: left 12 + 60 = 72, top
	    		        // 18, 216 x 84.
	    		        it = _rect.height() * 0.15f;			il += iw;
	    		        iw = _rect.height() * 1.8f;			ih = _rect.height() * 0.7f;
	    		        playout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    		        playout.leftMargin = (int)il;
	    		        playout.topMargin = (int)it;
	    		        playout.width = (int)iw;
	    		        playout.height = (int)ih;
	    		        _txtLeft.setLayoutParams(playout);
	    		        _txtLeft.setText(Lang.get(link.get("lefttext")));
	    		        _txtLeft.setVisibility(VISIBLE);
	    		        setLeftImage(f1, f2 );
	    			} else if( !f1.isEmpty() ) {
		    			setLeftImage(f1, f2 );
	    			} else
		    			setLeftImage("images/btn_left_white.png", "images/btn_left_blue.png");
	    			
	    			// The click reads _lcfg at click time; the -1 argument is passed to CmdHelper
	    			// as given. The touch listener set by setLeftImage returns false, so this
	    			// click still fires after the image swap.
	    			_btnLeft.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							CmdHelper.viewAction(-1, _lcfg, null);
						}
	        			
	        		});
	    			// A configured width and height, both above 0.01 and given as fractions of the
	    			// bar height, override any earlier placement including the lefttext layout:
	    			// width 0.8 on a 120-pixel bar gives a 96-pixel icon at left 6, top 0.
	    			if( width > 0.01 && height > 0.01 ) {
	    		        LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    				float it = _rect.height() * 0.00f;				float il = _rect.height() * 0.05f;
	    				float iw = _rect.height() * width * (float) 1.0;	float ih = _rect.height() * height * (float) 1.0;
	    				layout.leftMargin = (int)il;
	    				layout.topMargin = (int)it;
	    				layout.width = (int)iw;
	    				layout.height = (int)ih;
	    				
	    				_btnLeft.setLayoutParams(layout);
	    			}
	    		}
	    		// The right side is either an icon button, when "text" is empty, or a text button;
	    		// these two modes use different actions.
	    		if( _cfg.get("right.visibile").equals("1") ) {
	    			_rcfg = _cfg.node("right");
	    			String r = _rcfg.get("text");
	    			// An empty icon keeps whatever right image was set before, but the button is
	    			// still shown and given a click action.
	    			if( r.isEmpty() ) {
	    				String f1, f2;
		    			f1 = _rcfg.get("icon");
		    			f2 = _rcfg.get("icon_sel");
		    			
		    			if( !f1.isEmpty() )
			    			setRightImage(f1, f2 );
	    				_btnRight.setVisibility(VISIBLE);
			    		
			    		// Icon clicks go through CmdHelper.viewAction with 0 and the right node.
			    		_btnRight.setOnClickListener(new OnClickListener() {
	
							@Override
							public void onClick(View arg0) {
								CmdHelper.viewAction(0, _rcfg, null);
							}
		        			
		        		});
	    			} else {
	    				// Text goes through Lang.get and the colour is optional; clicks go to
	    				// ControllerHelper.execute with the right node.
	    				_txtRight.setText(Lang.get(r));
	    				_txtRight.setVisibility(VISIBLE);
	    				r = _rcfg.get("color");
	    				if( !r.isEmpty() )
	    					_txtRight.setTextColor(DensityUtil.getRgb(r));
			    		_txtRight.setOnClickListener(new OnClickListener() {
	
							@Override
							public void onClick(View arg0) {
								ControllerHelper.execute(_rcfg);
							}
		        			
		        		});
	    			}
	    		}
	    		
	    		// The title comes from the outer cfg, not the titlebar node, and is resolved
	    		// through Lang.get.
	    		if( !cfg.get("title").isEmpty() ) {
	    			_title.setVisibility(VISIBLE);
	    			_title.setText(Lang.get(cfg, "title"));
	    		}
	    		
	    		// Mode "1" keeps the initView layout with labels under the icons; the Bluetooth
	    		// pair appears only when UtilsField.supportBtBle() is true.
	    		if( _cfg.get("showstate").equals("1") ) {
	                _gpslab.setVisibility(VISIBLE);
                    _gpsimg.setVisibility(VISIBLE);
                    _gsmlab.setVisibility(VISIBLE);
                    _gsmimg.setVisibility(VISIBLE);
                    if(UtilsField.supportBtBle()){
    	                _btlab.setVisibility(VISIBLE);
    	                _btimg.setVisibility(VISIBLE);
                    }
	    		} else if( _cfg.get("showstate").equals("signal") ) {
	                // Mode "signal" hides the labels and enlarges the icons to 0.7h squares at
	                // 0.15h from the top.
	                _gpslab.setVisibility(GONE);
                    _gsmlab.setVisibility(GONE);
    	            _btlab.setVisibility(GONE);

	                float il, it, iw, ih;
                    
                    //GSM state
                    it = _rect.height() * 0.15f;            il = _rect.width() - _rect.height()*1.5f;
                    // GSM at w - 1.5h: left 900, top 18, 84 x 84 for 1080 x 120.
                    iw = _rect.height() * 0.7f;            ih = _rect.height() * 0.7f;
                    _pgsmimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    _pgsmimg.leftMargin = (int)il;
                    _pgsmimg.topMargin = (int)it;
                    _pgsmimg.width = (int)iw;
                    _pgsmimg.height = (int)ih;

                    //GPS state
                    it = _rect.height() * 0.15f;            il = _rect.width() - _rect.height()*0.75f;
                    // GPS at w - 0.75h, so it is the right-most icon: left 990.
                    iw = _rect.height() * 0.7f;            ih = _rect.height() * 0.7f;
                    _pgpsimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    _pgpsimg.leftMargin = (int)il;
                    _pgpsimg.topMargin = (int)it;
                    _pgpsimg.width = (int)iw;
                    _pgpsimg.height = (int)ih;
                    _gpsimg.setVisibility(VISIBLE);
                    _gsmimg.setVisibility(VISIBLE);
                    _gpsimg.setLayoutParams(_pgpsimg);
                    _gsmimg.setLayoutParams(_pgsmimg);

                    //BT state
                    it = _rect.height() * 0.15f;           il = _rect.width() - _rect.height()*2.1f;
                    // BT at w - 2.1h (828). Its icon shows only when BLE is supported, and its
                    // label stays hidden in both cases.
                    iw = _rect.height() * 0.7f;            ih = _rect.height() * 0.7f;
                    _pbtimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    _pbtimg.leftMargin = (int)il;
                    _pbtimg.topMargin = (int)it;
                    _pbtimg.width = (int)iw;
                    _pbtimg.height = (int)ih;
                    _btimg.setLayoutParams(_pbtimg);
                    
                    if(UtilsField.supportBtBle()){
                        _btimg.setVisibility(VISIBLE);
        	            _btlab.setVisibility(GONE);
                    }else{
    	                _btimg.setVisibility(GONE);
    	                _btlab.setVisibility(GONE);
                    }
	    		}else if( _cfg.get("showstate").equals("left") ) {
	                // Mode "left" moves the icons to the left side as 0.9h squares starting at
	                // 0.05h, each 0.75h after the previous one: GSM at 6, GPS at 96, BT at 186 for
	                // a 120-pixel bar.
	                _gpslab.setVisibility(GONE);
                    _gsmlab.setVisibility(GONE);
    	            _btlab.setVisibility(GONE);

	                float il, it, iw, ih;
                    
                    //GSM state
                    it = _rect.height() * 0.05f;            il = _rect.height() * 0.05f;
                    // il carries over between the three icons, so the GPS and BT positions are
                    // offsets from the GSM position.
                    iw = _rect.height() * 0.9f;            ih = _rect.height() * 0.9f;
                    _pgsmimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    _pgsmimg.leftMargin = (int)il;
                    _pgsmimg.topMargin = (int)it;
                    _pgsmimg.width = (int)iw;
                    _pgsmimg.height = (int)ih;

                    //GPS state
                    it = _rect.height() * 0.05f;            il += _rect.height() * 0.75f;
                    iw = _rect.height() * 0.9f;            ih = _rect.height() * 0.9f;
                    _pgpsimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    _pgpsimg.leftMargin = (int)il;
                    _pgpsimg.topMargin = (int)it;
                    _pgpsimg.width = (int)iw;
                    _pgpsimg.height = (int)ih;
                    _gpsimg.setVisibility(VISIBLE);
                    _gsmimg.setVisibility(VISIBLE);
                    _gpsimg.setLayoutParams(_pgpsimg);
                    _gsmimg.setLayoutParams(_pgsmimg);

                    //BT state
                    it = _rect.height() * 0.05f;           il += _rect.height() * 0.75f;
                    iw = _rect.height() * 0.9f;            ih = _rect.height() * 0.9f;
                    _pbtimg = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    _pbtimg.leftMargin = (int)il;
                    _pbtimg.topMargin = (int)it;
                    _pbtimg.width = (int)iw;
                    _pbtimg.height = (int)ih;
                    _btimg.setLayoutParams(_pbtimg);
                    
                    if(UtilsField.supportBtBle()){
                        _btimg.setVisibility(VISIBLE);
        	            _btlab.setVisibility(GONE);
                    }else{
    	                _btimg.setVisibility(GONE);
    	                _btlab.setVisibility(GONE);
                    }
	    		}

	    		// Showing the device name or the device list makes the right icon and the title
	    		// visible.
	    		if( _cfg.get("showdevname").equals("1") || _cfg.get("showdevlist").equals("1"))
	    		{
    				_btnRight.setVisibility(VISIBLE);
	    			_title.setVisibility(VISIBLE);
	    			// When showdevname is "1" and showdevlist is empty, the value is not "0", so
	    			// the title still becomes clickable.
	    			if (!_cfg.get("showdevlist").equals("0")) {
		    			_title.setOnClickListener(new OnClickListener() {

	    					@Override
	    					public void onClick(View arg0) {
	    						// The current device is looked up at click time, so the result
	    						// depends on the selection when tapped.
	    						TreeNode dev = UtilsField.curdev();
	    				    	
	    				    	// With no current device the click starts binding a device instead
	    				    	// of opening the list.
	    				    	if(dev == null){
	    				    		SendAction.bindDevice();
	    				    	}else{
	    				    		// Each tap builds a new list controller, loads it and adds it
	    				    		// as a widget to the top activity.
	    				    		_vecllist = new VeclListController(TitleBarView.this.getContext());
	    				    		_vecllist.viewDidLoad();
	    				    		_vecllist.setTitle("VeclListController");
	    				    		ConfigActivity.topActivity().addWidget(_vecllist, true);
	    				    	}
	    						
	    					}
	    				    		
	    				});
	    			}
	    		}
	    	}
    	}
    }
    
	/**
	 * f1 is the normal image and f2 the pressed image; both are loaded from assets, once here and
	 * again on each touch event.
	 */
	public void setRightImage(String f1, String f2) {
	
		_btnRight.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), f1));
		// Each call replaces the button's previous touch listener.
		_btnRight.setOnTouchListener(new OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			// Only ACTION_DOWN shows the pressed image; every other action, including moves, up
			// and cancel, restores the normal one.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_btnRight.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), f2));
			} else {
				_btnRight.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), f1));
			}
		
			// Returning false leaves the event unconsumed, so click listeners set on the button
			// still receive it.
			return false;
			}
		});
	
	}

	/**
	 * Same press behaviour as setRightImage, applied to the left icon.
	 */
	public void setLeftImage(String f1, String f2) {

		_btnLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), f1));
		_btnLeft.setOnTouchListener(new OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_btnLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), f2));
			} else {
				_btnLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), f1));
			}
		
			// Not consuming the touch lets the left click listener from setConfig or
			// setBtnLeftOnclickListener fire.
			return false;
			}
		});

	}

	/**
	 * Updates the bar from the current device returned by UtilsField.curdev(). It does nothing
	 * until setConfig has stored _cfg or while no device is current.
	 */
	public void refreshData(TreeNode dev)
	{
		// The device comes from UtilsField.curdev(), not from the argument.
		TreeNode node = UtilsField.curdev();
		if( node != null && _cfg != null ) {
			if( node != null ) {
		    	if( _cfg.get("hidden").equals("1") )
		    		this.setVisibility(GONE);
		    	else {
		    		// "lloc" holds the device state that the online checks and gsmst read.
		    		TreeNode lloc = node.node("lloc");
		    		// left.bind "gsmol" makes the left icon follow the device's gsmol flag: "1"
		    		// shows it and anything else hides it.
		    		if( _cfg.get("left.bind").equals("gsmol")) {
		    			if( lloc.get("gsmol").equals("1"))
		    				_btnLeft.setVisibility(VISIBLE);
	    				else
	    					_btnLeft.setVisibility(GONE);
		    		}
		    		// Each showstate branch picks images to match the layout that setConfig built
		    		// for that mode.
		    		if( _cfg.get("showstate").equals("1") ) {
		    			String gsm_con;
		    			String gps_con;
		    			String ibt;
	    	    		// A status counts as online when its UtilsField value is above zero; mode
	    	    		// "1" uses fixed online and offline images.
	    	    		if(UtilsField.getStGpsOnline(lloc) > 0)
	    	    			gps_con = "images/main_dev_state_online.png";
	    	    		else
	    	    			gps_con = "images/main_dev_state_offline.png";
	    	    		if(UtilsField.getStGsmOnline(lloc) > 0){
	    	    			gsm_con = "images/main_dev_state_online.png";
	    	    		}else{
	    	    			gsm_con = "images/main_dev_state_offline.png";
	    	    		}
	    	    		
	    	    		_gsmimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gsm_con));
	    	    		_gpsimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gps_con));

	    	    		// Bluetooth has three states: connected with a valid BLE link, connected
	    	    		// but not valid, and disconnected.
	    	    		if(UtilsField.supportBtBle()){
		    	    		if(BluetoothControl.isConnected()){
		    	                if(BLESend.isValid()){
				    	    		ibt = "images/main_dev_state_online.png";
		    	                }else{
				    	    		ibt = "images/main_dev_state_check.png";
		    	                }
		    	    		}else{
			    	    		ibt = "images/main_dev_state_offline.png";
		    	    		}
	    	    			
	    	    			_btimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), ibt));
	    	    			// If the BT icon was hidden, as it is from initView, it is shown with
	    	    			// its label the first time BLE support is seen; without support both
	    	    			// are hidden.
	    	    			if( _btimg.getVisibility() == GONE ) {
	    	    				_btimg.setVisibility(VISIBLE);
	    	    				_btlab.setVisibility(VISIBLE);
	    	    			}
	    	    		} else {
    	    				_btimg.setVisibility(GONE);
    	    				_btlab.setVisibility(GONE);
	    	    		}
		    		}else if( _cfg.get("showstate").equals("signal") ) {
		    			// Mode "signal" takes icons from the app config and falls back to built-in
		    			// asset names when a key is empty.
		    			String igps;
		    			String igsm;
		    			String ibt;
	    	    		if(UtilsField.getStGpsOnline(lloc) > 0) {
	    	    			igps = MyApplication.gsAppCfg().get("widget.root.status.icon.gpsol");
	    	    			if(igps.isEmpty())
	    	    				igps = "images/car_state_gps_con.png";
	    	    		} else {
	    	    			igps = MyApplication.gsAppCfg().get("widget.root.status.icon.gpsof");
	    	    			if(igps.isEmpty())
	    	    				igps = "images/car_state_gps_dis.png";
	    	    		}
	    	    		// The default online GSM image encodes signal strength from gsmst through
	    	    		// Integer.parseInt: "03" gives car_state_gsm_con3.png, and an empty gsmst
	    	    		// becomes "00" and gives con0. A non-numeric gsmst throws
	    	    		// NumberFormatException.
	    	    		if(UtilsField.getStGsmOnline(lloc) > 0){
	    	    			igsm = MyApplication.gsAppCfg().get("widget.root.status.icon.gsmol");
	    	    			if(igsm.isEmpty())
	    	    				igsm = "images/car_state_gsm_con"+ Integer.parseInt((lloc.get("gsmst").isEmpty() ? "00" : lloc.get("gsmst"))) + ".png";
	    	    		}else{
	    	    			igsm = MyApplication.gsAppCfg().get("widget.root.status.icon.gsmof");
	    	    			if(igsm.isEmpty())
	    	    				igsm = "images/car_state_gsm_dis.png";
	    	    		}
	    	    		
	    	    		_gsmimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), igsm));
	    	    		_gpsimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), igps));

	    	    		// The same three Bluetooth states map to config keys btol, btcn and btof,
	    	    		// each with a default asset.
	    	    		if(UtilsField.supportBtBle()){
		    	    		if(BluetoothControl.isConnected()){
		    	                if(BLESend.isValid()){
		    	    				ibt = MyApplication.gsAppCfg().get("widget.root.status.icon.btol");
			    	    			if(ibt.isEmpty())
		    	                		ibt = "images/car_state_bt_on.png";
		    	                }else{
		    	    				ibt = MyApplication.gsAppCfg().get("widget.root.status.icon.btcn");
			    	    			if(ibt.isEmpty())
			    	    				ibt = "images/car_state_bt_valid.png";
		    	                }
		    	    		}else{
		    	    			ibt = MyApplication.gsAppCfg().get("widget.root.status.icon.btof");
		    	    			if(ibt.isEmpty())
		    	    				ibt = "images/car_state_bt_off.png";
		    	    		}
	    	    			
	    	    			_btimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), ibt));
	    	    			// In this mode a newly shown BT icon keeps its label hidden, matching
	    	    			// the label-free layout.
	    	    			if( _btimg.getVisibility() == GONE ) {
	    	    				_btimg.setVisibility(VISIBLE);
	    	    				_btlab.setVisibility(GONE);
	    	    			}
	    	    		} else {
    	    				_btimg.setVisibility(GONE);
    	    				_btlab.setVisibility(GONE);
	    	    		}
		    		} else if( _cfg.get("showstate").equals("left") ) {
		    			// Mode "left" uses config keys only, with no built-in fallback images.
		    			String igps;
		    			String igsm;
		    			String ibt;
	    	    		if(UtilsField.getStGpsOnline(lloc) > 0)
	    	    			igps = MyApplication.gsAppCfg().get("widget.root.status.icon.gpsol");
	    	    		else
	    	    			igps = MyApplication.gsAppCfg().get("widget.root.status.icon.gpsof");
	    	    		if(UtilsField.getStGsmOnline(lloc) > 0){
	    	    			// The GSM key gets gsmst as a suffix: gsmst "2" reads
	    	    			// "widget.root.status.icon.gsmol2", while an empty gsmst reads
	    	    			// "widget.root.status.icon.gsmol" in either branch.
	    	    			if(MyApplication.gsAppCfg().get("widget.root.status.icon.gsmol1").isEmpty() && lloc.get("gsmst").isEmpty())
	    	    				igsm = MyApplication.gsAppCfg().get("widget.root.status.icon.gsmol");
	    	    			else
	    	    				igsm = MyApplication.gsAppCfg().get("widget.root.status.icon.gsmol"+lloc.get("gsmst"));
	    	    		}else{
	    	    			igsm = MyApplication.gsAppCfg().get("widget.root.status.icon.gsmof");
	    	    		}
	    	    		
	    	    		_gsmimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), igsm));
	    	    		_gpsimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), igps));

	    	    		// Bluetooth images again come only from config keys, and the label is kept
	    	    		// hidden.
	    	    		if(UtilsField.supportBtBle()){
		    	    		if(BluetoothControl.isConnected()){
		    	                if(BLESend.isValid()){
		    	    				ibt = MyApplication.gsAppCfg().get("widget.root.status.icon.btol");
		    	                }else{
		    	    				ibt = MyApplication.gsAppCfg().get("widget.root.status.icon.btcn");
		    	                }
		    	    		}else{
		    	    			ibt = MyApplication.gsAppCfg().get("widget.root.status.icon.btof");
		    	    		}
	    	    			
	    	    			_btimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), ibt));
	    	    			if( _btimg.getVisibility() == GONE ) {
	    	    				_btimg.setVisibility(VISIBLE);
	    	    				_btlab.setVisibility(GONE);
	    	    			}
	    	    		} else {
    	    				_btimg.setVisibility(GONE);
    	    				_btlab.setVisibility(GONE);
	    	    		}
		    		}
	    			// The device name shown as the title comes from the view binding when _cfg has
	    			// one, otherwise from UtilsField.getTName.
	    			if( _cfg.get("showdevname").equals("1") ) {
	    				String txt;
	    				if( ViewHelper.hasBind(_cfg)) {
	    					txt = ViewHelper.getBind(_cfg);
	    				} else
	    					txt = UtilsField.getTName(node);
	    	            _title.setText(txt);
	    			}
	    			
	    			// This runs after the left.bind check, so when both are set, the _lfield value
	    			// decides the left icon's final visibility.
	    			if( !_lfield.isEmpty() ) {
    	    			// Only an exact "1" in the device field shows the icon; visibility is
    	    			// changed only when it differs, which avoids needless layout passes.
    	    			if( node.get(_lfield).equals("1") ) {
    	    				if( _btnLeft.getVisibility() == GONE )
    	    					_btnLeft.setVisibility(VISIBLE);
    	    			} else {
    	    				if( _btnLeft.getVisibility() == VISIBLE )
    	    					_btnLeft.setVisibility(GONE);
    	    			}
	    			}
		    	}
			}
		}
	}
}
