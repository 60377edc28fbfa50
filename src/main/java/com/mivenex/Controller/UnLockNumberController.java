/*
 * Builds a number-code lock screen in code and handles what is typed on it. viewDidLoad picks
 * checking or setting from the config, then findView creates the title bar, four code boxes, the
 * number pad and the login button, and only after that can loadCheckView or loadSetView and
 * initView use those views. Pad presses go through the number listener into _input and the boxes,
 * and a full code goes to onCode 200 ms later. The retry count, the setting step and the first
 * entry are instance fields, so they last as long as this controller does.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.NumericKeyboard;
import com.mivenex.View.PasswordTextView;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

/**
 * Number-code lock ("NumberLock"), the counterpart of the pattern lock UnLockController: a row of
 * code boxes above the number pad. It checks the entry against UtilsField.locknumber(), or, with
 * the config mode "set", takes a new code entered twice. Built in code; the pad and the box
 * colours follow widget.main.numberlock.
 */
public class UnLockNumberController extends ConfigController {
    /** Digits in a code. */
    private final static int LENGTH = 4;

    private Context _context;
    private PasswordTextView[] _boxes = new PasswordTextView[LENGTH];
    private NumericKeyboard _keyboard;
    private Button _login;
    private int _mode;
    /**
     * Digits typed so far. The length never goes past LENGTH and always equals the index of the
     * next empty box.
     */
    private String _input = "";
    private String _pwd;
    /**
     * 0 while waiting for the first entry of a new code, 1 while waiting for its repeat.
     */
    private int _step = 0;
    /**
     * Wrong codes in check mode. Nothing here resets it, so five misses in a row or spread out
     * both end in the login.
     */
    private int _retury = 0;
    Handler _hp = new Handler(Looper.getMainLooper());

    private View.OnClickListener login = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            ControllerHelper.showLogin("LoginController");
        }
    };

    /**
     * Digits fill the boxes; the arrow key (10) takes the last digit back. The last digit is shown
     * briefly before the code is handled.
     */
    NumericKeyboard.OnNumberClick number = new NumericKeyboard.OnNumberClick() {
        @Override
        public void onNumberReturn(int number) {
            if (number == 10) {
                if (_input.length() > 0) {
                    _input = _input.substring(0, _input.length() - 1);
                    // After the shortening, the length is the index of the box that held the
                    // removed digit: "123" becomes "12" and box 2 is cleared.
                    _boxes[_input.length()].setTextContent("");
                }
                return;
            }
            // Stops further digits while a full code waits for the delayed handler.
            if (_input.length() >= LENGTH)
                return;
            _boxes[_input.length()].setTextContent(number + "");
            _input += number;
            if (_input.length() == LENGTH) {
                _hp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // _input is copied before clearInput empties it, so onCode gets the whole
                        // entry and the boxes are blank for the next try.
                        String code = _input;
                        clearInput();
                        onCode(code);
                    }
                }, 200);
            }
        }
    };

    public UnLockNumberController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        // Returns "UnLockNumberController", which also holds for any subclass name since getClass
        // is used.
        return this.getClass().getSimpleName();
    }

    private void clearInput() {
        _input = "";
        for (PasswordTextView box : _boxes)
            box.setTextContent("");
    }

    /**
     * _mode 1 checks the code and 0 records a new one, as in UnLockController.
     */
    private void onCode(String code) {
        if (_mode == 1) {
            if (code.equals(UtilsField.locknumber())) {
                // A match marks the user logged in, saves, and opens the main screen.
                UtilsField.setLogin(1);
                UtilsField.save();
                ConfigActivity.topActivity().showMain();
            }
            else {
                _retury++;
                // After the fifth wrong code the stored code is emptied and the user is sent to
                // the password login.
                if (_retury >= 5) {
                    UtilsField.setLocknumber("");
                    UtilsField.saveRuntime();
                    ControllerHelper.showLogin("LoginController");
                }
                else {
                    // The count left is 5 minus the misses: after the second wrong code the
                    // message gets 3.
                    String txt = String.format(Lang.get("lang.numberlock.retry"), 5 - _retury);
                    ToastUtil.makeText(_context, txt, Toast.LENGTH_SHORT, -1);
                }
            }
        }
        else {
            // Setting takes two entries; the second must repeat the first.
            if (_step == 0) {
                _pwd = code;
                _titleView.setTitleText(Lang.get("lang.numberlock.title_again"));
                _step = 1;
            }
            else if (_pwd.equals(code)) {
                ToastUtil.makeText(_context, Lang.get("lang.numberlock.success"), Toast.LENGTH_SHORT, -1);
                UtilsField.setLocknumber(_pwd);
                UtilsField.saveRuntime();
                UtilsField.setLogin(1);
                UtilsField.save();
                ConfigActivity.topActivity().showMain();
            }
            else {
                _titleView.setTitleText(Lang.get("lang.numberlock.title_set"));
                ToastUtil.makeText(_context, Lang.get("lang.numberlock.notfit"), Toast.LENGTH_SHORT, -1);
                // A mismatch throws away the first entry and starts the two-entry setting again.
                _step = 0;
            }
        }
    }

    private void findView() {
        int hst = (int) getResources().getDimension(R.dimen.main_title_bar_height);
        // Each box is an eighth of the base width; with _bwidth 1080 a box is 135 px.
        int size = ConfigActivity._bwidth / 8;
        String color = MyApplication.gsAppCfg().node("widget.main.numberlock").get("keyboard.text.color");
        int textColor = color.isEmpty() ? Color.WHITE : DensityUtil.getRgb(color);

        // Clears any earlier views so a second call rebuilds the screen instead of stacking a new
        // one on top.
        removeAllViews();
        setBackgroundColor(Color.BLACK);

        _titleView = new TitleBarView(getContext());
        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(ConfigActivity._bwidth, hst);
        addView(_titleView, ptitle);
        _titleView.initView(new Rect(0, 0, ConfigActivity._bwidth, hst));

        // The boxes are centred in a row half a box under the title, half a box apart.
        int left = (ConfigActivity._bwidth - (LENGTH * size + (LENGTH - 1) * size / 2)) / 2;
        // With width 1080 and size 135 the row is 540 + 405/2 = 742 px, so left is 169 and boxes
        // start at 169, 371, 573 and 775, each 202 px apart.
        for (int i = 0; i < LENGTH; i++) {
            _boxes[i] = new PasswordTextView(getContext(), null);
            _boxes[i].setGravity(Gravity.CENTER);
            _boxes[i].setTextColor(textColor);
            _boxes[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.5f);
            GradientDrawable frame = new GradientDrawable();
            frame.setStroke(2, textColor);
            _boxes[i].setBackgroundDrawable(frame);
            RelativeLayout.LayoutParams pbox = new RelativeLayout.LayoutParams(size, size);
            pbox.leftMargin = left + i * (size + size / 2);
            // The boxes sit half a box under the title, so they end one and a half boxes under it.
            pbox.topMargin = hst + size / 2;
            addView(_boxes[i], pbox);
        }

        _keyboard = new NumericKeyboard(getContext());
        _keyboard.setOnNumberClick(number);
        RelativeLayout.LayoutParams pkey = new RelativeLayout.LayoutParams(ConfigActivity._bwidth,
                ConfigActivity.getAheight() - hst - size * 2);
        // The pad starts two box heights under the title, which leaves half a box of space below
        // the boxes, and it fills the rest of the height.
        pkey.topMargin = hst + size * 2;
        addView(_keyboard, pkey);

        _login = new Button(getContext());
        _login.setText(Lang.get("lang.login.change"));
        RelativeLayout.LayoutParams plogin = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        plogin.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        plogin.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(_login, plogin);

        setLayoutParams(new RelativeLayout.LayoutParams(ConfigActivity._bwidth, ConfigActivity.getAheight()));
        setClickable(true);
    }

    protected void loadCheckView() {
        _titleView.setCommonTitle(8, 0, 8, 8);
        _titleView.setTitleText(Lang.get("lang.numberlock.title_check"));
        _login.setOnClickListener(login);
    }

    protected void loadSetView() {
        // In setting mode there is no switch to the password login; the left title button pops
        // this controller instead.
        _login.setVisibility(View.GONE);
        _titleView.setCommonTitle(0, 0, 8, 8);
        _titleView.setTitleText(Lang.get("lang.numberlock.title_set"));
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {ControllerHelper.popControler(true);}
        });
    }

    /**
     * A background image in this view's config wins, else the app-wide login background.
     */
    public void initView() {
        _titleView.setConfig(_vcfg);
        // A view config with a "background" node but no image leaves the black background from
        // findView.
        String img = _vcfg.has("background") ? _vcfg.get("background.image")
                : MyApplication.gsAppCfg().node("widget.root.login").get("background.image");
        if (!img.isEmpty())
            setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
    }

    @Override
    public void viewDidAppear() {
    }

    @Override
    public void viewDidLoad() {
        // Starts in check mode; only a config whose mode is UnLockController.MODE_SET switches to
        // setting, and then _cfg is kept as given.
        _mode = 1;
        // Any mode other than "set", or no config at all, checks against the stored code with the
        // shared number-lock config.
        if (_cfg == null || !UtilsField.getMode(_cfg).equals(UnLockController.MODE_SET))
            _vcfg = _cfg = MyApplication.gsAppCfg().node("widget.main.numberlock");
        else
            _mode = 0;

        // This must come before the load and init calls, because it creates the _titleView and
        // _login they use.
        findView();
        if (_mode == 0)
            loadSetView();
        else
            loadCheckView();

        UtilsDialog.hideWaiting();
        initView();

        // The permission check waits 2 s after loading and then runs on the top activity's UI
        // thread.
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
}
