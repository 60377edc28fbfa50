package com.mivenex.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivenex.Utils.Lang;

/**
 * Bottom popup for a schedule's repeat days: "every day", "once", the seven weekdays as check
 * boxes and OK. The choice goes to the listener; the listener dismisses the popup.
 */
public class SelectRemindCyclePopup {

    /**
     * code 0: s is the decimal weekday mask of the checked days (bit 0 Monday .. bit 6 Sunday);
     * code -1: every day (s "127"); code -2: once (s "-1").
     */
    public interface SelectRemindCyclePopupOnClickListener {
        void obtainMessage(int code, String s);
    }

    /** Labels as ScheduleSetController shows the days. */
    private static final String[] DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private PopupWindow _popup;
    private CheckBox[] _days = new CheckBox[7];
    private SelectRemindCyclePopupOnClickListener _listener;

    public SelectRemindCyclePopup(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        layout.addView(choice(context, "每天", -1, "127"));
        layout.addView(choice(context, "只响一次", -2, "-1"));
        for (int i = 0; i < 7; i++) {
            _days[i] = new CheckBox(context);
            _days[i].setText(DAYS[i]);
            _days[i].setTextColor(Color.BLACK);
            layout.addView(_days[i]);
        }

        Button ok = new Button(context);
        ok.setText(Lang.get("lang.common.ok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mask = 0;
                for (int i = 0; i < 7; i++) {
                    if (_days[i].isChecked())
                        mask |= 1 << i;
                }
                send(0, mask + "");
            }
        });
        layout.addView(ok);

        _popup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside close the popup.
        _popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        _popup.setOutsideTouchable(true);
    }

    private TextView choice(Context context, String label, final int code, final String s) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(Color.BLACK);
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 20, 0, 20);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(code, s);
            }
        });
        return view;
    }

    private void send(int code, String s) {
        if (_listener != null)
            _listener.obtainMessage(code, s);
    }

    public void setOnSelectRemindCyclePopupListener(SelectRemindCyclePopupOnClickListener listener) {
        _listener = listener;
    }

    public void showPopup(View root) {
        _popup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        _popup.dismiss();
    }
}
