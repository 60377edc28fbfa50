/*
 * Shows a yyyy-MM-dd date between two tappable areas that step it back or forward by one day.
 * initView inflates fragment_date_title, wires the prev and next areas to goToPrevPage and
 * goToNextPage, and sets the date to today at local midnight. Each step updates mQryDate, the
 * shown day in epoch milliseconds, and saves the value it replaced in mLastDate.
 */
package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期标题栏，支持按天前后切换
 */
public class DateTitleView extends RelativeLayout {

    private View mBaseView;
    private TextView mDate;
    private RelativeLayout mPrev;
    private RelativeLayout mNext;
    private long mQryDate;
    private long mLastDate;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Context mContext;
    /**
     * 24 × 3600 × 1000 = 86,400,000, which fits in an int.
     */
    private final int mDayUsec = 24*3600*1000;
    public DateTitleView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public DateTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        // A null context skips inflation and leaves the child views unset.
        if(mContext != null) {
            mBaseView = LayoutInflater.from(mContext).inflate(R.layout.fragment_date_title, this);
            mDate = (TextView) mBaseView.findViewById(R.id.date);
            mPrev = (RelativeLayout) mBaseView.findViewById(R.id.prev);
            mNext = (RelativeLayout) mBaseView.findViewById(R.id.next);
            mPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPrevPage();
                }
            });
            mNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNextPage();
                }
            });
            init();
        }
    }

    private void init() {
        Date dt = new Date();
        // Zeroing hours, minutes and seconds and then cutting the time to whole seconds drops the
        // milliseconds too, so mQryDate is exactly local midnight.
        dt.setHours(0);
        dt.setMinutes(0);
        dt.setSeconds(0);
        mQryDate = (dt.getTime()/1000L)*1000L;
        dt.setTime(mQryDate);
        mDate.setText(mFormat.format(dt));
    }

    /**
     * Steps back one calendar day and keeps the previous value in mLastDate.
     */
    public void goToPrevPage() {
        mLastDate = mQryDate;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mQryDate);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        mQryDate = cal.getTimeInMillis();
        Date dt = new Date();
        dt.setTime(mQryDate);
        mDate.setText(mFormat.format(dt));

    }

    public void goToNextPage() {
        mLastDate = mQryDate;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mQryDate);
        // Calendar adds a calendar day rather than a fixed 24 hours, so the time stays at midnight
        // across daylight-saving changes.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        mQryDate = cal.getTimeInMillis();
        Date dt = new Date();
        dt.setTime(mQryDate);
        mDate.setText(mFormat.format(dt));
    }
}
