/*
 * Lets the user pick an hour, a minute and a set of weekdays for a new scheduled task, then
 * submits it. viewDidLoad runs findView, which builds the hour-minute wheel and the styled add
 * button, then initView, which sizes the title bar and shows the default repeat text, then
 * initTitleView. The chosen weekdays live in cycle as a bitmask changed by the repeat popup, and
 * the time lives in the wheel. The add button copies both into the shared swap tree and runs the
 * schedule add action. parseRepeat, also used by the list screen, turns a bitmask into day names
 * or numbers.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.view.WheelTime;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.popup.SelectRemindCyclePopup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("ValidFragment")
public class ScheduleSetController extends ConfigController implements WheelTime.onChange {

    private LinearLayout allLayout,timesel;
    private TextView date_tv,tv_repeat_value;
    private RelativeLayout repeat_rl;
    private View mBaseView;
    private Button _button;
    private RelativeLayout _root;
    private String time;
    /**
     * Weekday bitmask sent as task.week: bit 0 is Monday and bit 6 is Sunday, so 127 means every
     * day, while -1 marks a one-time task.
     */
    private int cycle =127;
    Calendar date;
    TimePickerView _tvTime;
    private int mIndex = 0;
    private Handler handler = new Handler();
    /**
     * Any message posted to this main-thread handler shows the waiting dialog.
     */
    Handler mDel = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            UtilsDialog.showWaiting();
        }
    };
    View.OnClickListener onList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public ScheduleSetController(Context context) {
        super(context);
        // date starts as the current time, so setTime opens the wheel at now.
        date=Calendar.getInstance();
        _context = context;
    }

    @Override
    public void viewDidLoad() {
        findView();
        initView();
        initTitleView();
    }

    private void findView() {
        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_schedule_set, null);
        _root = (RelativeLayout) mBaseView.findViewById(R.id.root);
        timesel = (LinearLayout) mBaseView.findViewById(R.id.timesel);
        _titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
        date_tv = (TextView) mBaseView.findViewById(R.id.date_tv);
        repeat_rl = (RelativeLayout) mBaseView.findViewById(R.id.repeat_rl);
        tv_repeat_value = (TextView) mBaseView.findViewById(R.id.tv_repeat_value);
        _button = (Button) mBaseView.findViewById(R.id.add);

        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = 0;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity.getAheight();
        this.addView(mBaseView, ptitle);

        // Of the year, month, day, hour, minute and second wheels, the flags show only hour and
        // minute.
        wheelTime = new WheelTime(timesel, new boolean[]{false, false, false, true, true, false}, 17, 18);
        wheelTime.setLunarCalendar(false);
       // setTime calls into wheelTime, so it must run after the constructor above.
       setTime();
        wheelTime.setLabels(null, null, null, "", "", null);
        wheelTime.setTextXOffset(0, 0, 0, 0, 0, 0);
        wheelTime.setCyclic(false);
        wheelTime.setDividerColor(0);

        wheelTime.setDividerType(WheelView.DividerType.FILL);
        wheelTime.setLineSpacingMultiplier(1.6f);
        wheelTime.setTextColorOut(0);
        wheelTime.setTextColorCenter(0);
        wheelTime.isCenterLabel(true);
        wheelTime.setOnchangeListener(this);
        // Calling the listener once by hand puts the starting time into date_tv before any scroll.
        wheelChange(wheelTime);

        // The button style comes from the global app config. A text colour is applied if given.
        // The background is chosen in this priority: transparent, an @ resource name, an asset
        // image, a layer drawable, then the blue default.
        final TreeNode ptree = MyApplication.gsAppCfg().node("widget.root.style.button");
        String image = ptree.get("style.button.background");
        String color = ptree.get("style.button.color");

        if (!color.isEmpty())
            _button.setTextColor(DensityUtil.getRgb(color));

        if (image.equalsIgnoreCase("transparent"))
            _button.setBackgroundResource(R.drawable.transparent);
        else if (!image.isEmpty()) {
            // A leading @ names a drawable resource; if ResUtil.getDraw returns an id that is not
            // above 0, the button keeps its current background.
            if (image.charAt(0) == '@') {
                int id = ResUtil.getDraw(image);
                if (id > 0)
                    _button.setBackgroundResource(id);
            } else
                _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
        } else if (ptree.has("style.layer"))
            _button.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree.node("style.layer")));
        else
            _button.setBackgroundResource(R.drawable.btn_blue_rect_selector);

        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the swap tree first drops values left by other screens, such as a
                // task_id from a list delete, so only these task fields are present when the add
                // action runs.
                MyApplication.gsSwap().clear();
                MyApplication.gsSwap().set("task.tid", UtilsField.tid());
                MyApplication.gsSwap().set("task.min", wheelTime.getMin());
                MyApplication.gsSwap().set("task.hour", wheelTime.getHour());
                MyApplication.gsSwap().set("task.sec", "00");
                // cycle is sent as decimal text; for example, 127 becomes "127" and a one-time
                // task becomes "-1".
                MyApplication.gsSwap().set("task.week", cycle+"");
                MyApplication.gsSwap().set("task.tskcode", "303120");
                CmdHelper.ctrlAction("actions.schedule.add", -1);

            }
        });
    }
    /**
     * Assigned in findView, so it is null until viewDidLoad has run.
     */
    WheelTime wheelTime;

    @Override
    public void wheelChange(WheelTime wheel) {
        date_tv.setText(wheelTime.getHourMin());

    }

    /**
     * Takes every field from date, or from the current clock if date is null, and passes all six
     * to setPicker, although only hour and minute are visible.
     */
    private void setTime() {
        Calendar calendar = Calendar.getInstance();
        int year, month, day, hours, minute, seconds;
        if (date == null) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            seconds = calendar.get(Calendar.SECOND);
        } else {
            year = date.get(Calendar.YEAR);
            month = date.get(Calendar.MONTH);
            day = date.get(Calendar.DAY_OF_MONTH);
            hours = date.get(Calendar.HOUR_OF_DAY);
            minute = date.get(Calendar.MINUTE);
            seconds = date.get(Calendar.SECOND);
        }
        wheelTime.setPicker(year, month, day, hours, minute, seconds);
    }

    private void initView() {
        Rect rect = new Rect();
        int hst = (int) this.getResources().getDimension(R.dimen.fragment_title_head);
        if (_vcfg.has("titlebar.layout.height")) {
            int height = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (height > hst) {
                RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ptitle.leftMargin = 0;
                ptitle.topMargin = 0;
                ptitle.width = ConfigActivity._bwidth;
                ptitle.height = height;
                _titleView.setLayoutParams(ptitle);
                hst = height;
            }
        }

        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        rect.bottom = hst;
        _titleView.initView(rect);
        _titleView.setConfig(_vcfg);

        //底部
        int height = DensityUtil.dip2px(this.getContext(), 150);
        RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ptitle.leftMargin = 0;
        ptitle.topMargin = hst;
        ptitle.width = ConfigActivity._bwidth;
        ptitle.height = ConfigActivity._height2 - hst - height;

        String img = _vcfg.get("background.image");
        if (!img.isEmpty()) {
            _root.setBackgroundResource(0);
            _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
            mBaseView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
        }

        // Tapping the repeat row opens the weekday popup. The label starts with the every-day text
        // that parseRepeat gives for 127, matching the initial cycle.
        repeat_rl.setClickable(true);
        repeat_rl.setOnClickListener(new MyViewClicker());
        tv_repeat_value.setText(parseRepeat(127,0));
    }

    protected void initTitleView() {
        this._titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }

        });
    }

    //格式化时间 格式：时：分
    public static String getTime(Date date) {
        // Formats in 24-hour hour and minute using the default locale, and builds a new formatter
        // on each call so that calls share no SimpleDateFormat state.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(date);
    }

    /**
     * 将星期位掩码转换为文字（model 为 0）或编号列表
     * @param model
     */
    public static String parseRepeat(int cycle1,int model){
        // Zero is treated as 127, every day. Each test isolates one bit by remainder and appends
        // that day in Monday-to-Sunday order, separated by commas, while week holds the same days
        // as numbers 1 to 7. For example, 5 is 101 in binary: 5 % 2 = 1 adds Monday and 5 % 8 = 5
        // ≥ 4 adds Wednesday, giving 周一,周三 in mode 0 or 1,3 otherwise.
        String cycle="";
        String week = "";
        if (cycle1 == 0) {
            cycle1 = 127;
        }

        // Java's remainder keeps the sign of its left operand, so for a negative value such as -1
        // every test fails and both strings stay empty.
        if (cycle1 % 2 == 1) {
            cycle = "周一";
            week = "1";
        }
        if (cycle1 % 4 >= 2) {
            if ("".equals(cycle)) {
                cycle = "周二";
                week = "2";
            } else {
                cycle += ","+"周二";
                week += ","+2;
            }
        }
        if (cycle1 % 8 >= 4) {
            if ("".equals(cycle)) {
                cycle = "周三";
                week = "3";
            } else {
                cycle += ","+"周三";
                week += ","+3;
            }
        }
        if (cycle1 % 16 >= 8) {
            if ("".equals(cycle)) {
                cycle = "周四";
                week = "4";
            } else {
                cycle += ","+"周四";
                week += ","+4;
            }
        }
        if (cycle1 % 32 >= 16) {
            if ("".equals(cycle)) {
                cycle = "周五";
                week = "5";
            } else {
                cycle += ","+"周五";
                week += ","+5;
            }
        }
        if (cycle1 % 64 >= 32) {
            if ("".equals(cycle)) {
                cycle = "周六";
                week = "6";
            } else {
                cycle += ","+"周六";
                week += ","+6;
            }
        }
        // Sunday uses integer division, which equals 1 only for values 64 to 127, so larger values
        // never add Sunday.
        if (cycle1 / 64 == 1) {
            if ("".equals(cycle)) {
                cycle = "周日";
                week = "7";
            } else {
                cycle += ","+"周日";
                week +=","+7;
            }
        }
        cycle = model == 0 ? cycle : week;
        return cycle;
    }

    @Override
    public void viewDidAppear() {
        if (this._tvTime != null) {
            this._tvTime.show();
        }
    }

    @Override
    public void viewDidDisappear() {

    }

    //选择星期监听器
    public class MyViewClicker implements OnClickListener {
        MyViewClicker() {
        }

        @Override
        public void onClick(View view) {
            selectRemindCycle();
        }
        //选择提醒循环周期
        public void selectRemindCycle() {
            final SelectRemindCyclePopup fp = new SelectRemindCyclePopup(_context);
            fp.showPopup(_root);
            //提醒循环窗口监听器
            fp.setOnSelectRemindCyclePopupListener(new SelectRemindCyclePopup.SelectRemindCyclePopupOnClickListener() {
                @Override
                public void obtainMessage(int i, String s) {
                    // i is the popup's result code: 0 carries a decimal bitmask in s, -1 means
                    // every day and -2 means only once. Any other code changes nothing and leaves
                    // the popup open.
                    switch (i) {
                        case 0:
                            //弹窗返回十进制的星期位掩码
                            int repeat = Integer.valueOf(s);
                            String repeatText=parseRepeat(repeat,0);
                                tv_repeat_value.setText(repeatText);
                                if (cycle == 0)
                                    cycle = 127;
                                // The mask is stored exactly as returned, so a 0 from the popup is
                                // sent as 0, while the label shows every day through parseRepeat.
                                cycle=repeat;
                                fp.dismiss();
                            break;
                        case -1:
                            tv_repeat_value.setText("每天");
                            cycle=127;
                            fp.dismiss();
                            break;
                        case -2:
                            tv_repeat_value.setText("只响一次");
                            // -1 is the one-time marker sent as task.week. parseRepeat would give
                            // an empty string for it, so the label is set directly.
                            cycle=-1;
                            fp.dismiss();
                            break;
                    }
                }
            });
        }
    }
}
