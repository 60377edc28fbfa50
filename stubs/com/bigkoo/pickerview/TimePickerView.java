// Stand-in for PickerView 3.x's TimePickerView, which Maven Central does not serve; only the
// members this app calls.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.view.WheelTime;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog with WheelTime wheels for the fields the Builder's type flags show. OK calls
 * onTimeSelect with the chosen date and the OK button; the cancel button, the back key and (when
 * allowed) a touch outside call onCancel.
 */
public class TimePickerView {
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);

        void onCancel();
    }

    public static class Builder {
        private final Context mContext;
        private final OnTimeSelectListener mListener;
        private boolean[] mType = {true, true, true, true, true, true};
        private boolean mOutSideCancelable = true;

        public Builder(Context context, OnTimeSelectListener listener) {
            mContext = context;
            mListener = listener;
        }

        /** Year, month, day, hour, minute, second: which wheels are shown. */
        public Builder setType(boolean[] type) {
            mType = type;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            mOutSideCancelable = cancelable;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final WheelTime mWheelTime;
    private final AlertDialog mDialog;

    private TimePickerView(Builder builder) {
        final OnTimeSelectListener listener = builder.mListener;
        LinearLayout content = new LinearLayout(builder.mContext);
        mWheelTime = new WheelTime(content, builder.mType, Gravity.CENTER, 18);
        mDialog = new AlertDialog.Builder(builder.mContext)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onTimeSelect(mWheelTime.getDate(), ((AlertDialog) dialog).getButton(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
        mDialog.setCanceledOnTouchOutside(builder.mOutSideCancelable);
    }

    /** Sets the wheels to this date. */
    public void setDate(Calendar date) {
        mWheelTime.setPicker(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
    }

    public void show() {
        mDialog.show();
    }
}
