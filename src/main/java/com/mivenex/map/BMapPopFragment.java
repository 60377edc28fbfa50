/*
 * A RelativeLayout that inflates the map pop layout and shows a tid in its single name field.
 * mMode starts at 0, so the init called from the constructor does nothing; setMode(TRACK) clears
 * the text, and updateTrack then shows the given tid.
 */
package com.mivenex.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.MyApplication;
import com.mivenex.core.R;

@SuppressLint("ValidFragment")
public class BMapPopFragment extends RelativeLayout {
	public final int TRACK = 1;

	private MyApplication mApp;
	private Context mContext;
	private TextView mName1;

	private int mMode;
	private String mTid;

	public BMapPopFragment(Context context) {
		super(context);
		mContext = context;
		mApp = MyApplication.getInstance();
		LayoutInflater.from(mContext).inflate(R.layout.fragment_map_baidu_pop, this);
		findView();
		init();
	}

	/**
	 * 初始化变量
	 */
	private void findView() {
		mName1 = (TextView) findViewById(R.id.name1);
	}

	/**
	 * 初始化操作
	 */
	private void init() {
		if (mMode == TRACK) {
			intTrack();
		}
	}

	/**
	 * Reruns init, so only TRACK clears the field; any other mode leaves the current text.
	 */
	public void setMode(int mode) {
		mMode = mode;
		init();
	}

	public void intTrack() {
		mName1.setText("");
	}

	public void updateTrack(String tid) {
		mName1.setText(tid);
	}
}
