package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's Inputtips (search SDK), which is not served by Maven Central; holds only the
 * members this app calls. AMap's suggestions come from its web service, which cannot be reached
 * here, so nothing can be looked up: requestInputtipsAsyn answers the listener, posted on the main
 * looper, with an empty list and code 1000 (AMap's success code).
 */
public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final InputtipsQuery mQuery; // kept as given; nothing is looked up here
    private InputtipsListener mListener;

    public Inputtips(Context context, InputtipsQuery query) {
        mQuery = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        mListener = listener;
    }

    public void requestInputtipsAsyn() {
        final InputtipsListener listener = mListener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetInputtips(new ArrayList<Tip>(), 1000);
            }
        });
    }
}
