// Stand-in for PickerView 3.x's OptionsPickerView, which Maven Central does not serve; only the
// members this app calls.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the items given to setPicker (their toString). Tapping one closes the dialog
 * and calls onOptionsSelect(index, 0, 0, row view); the stand-in has one column only.
 */
public class OptionsPickerView<T> {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context mContext;
        private final OnOptionsSelectListener mListener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            mContext = context;
            mListener = listener;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<T>(mContext, mListener);
        }
    }

    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private List<T> mItems = new ArrayList<T>();

    private OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setPicker(List<T> items) {
        mItems = items;
    }

    public void show() {
        ListView list = new ListView(mContext);
        list.setAdapter(new ArrayAdapter<T>(mContext, android.R.layout.simple_list_item_1, mItems));
        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                mListener.onOptionsSelect(position, 0, 0, view);
            }
        });
        dialog.show();
    }
}
