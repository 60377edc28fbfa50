package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's Inputtips (search SDK), which is not served by Maven Central; holds only the
 * members this app calls. AMap's suggestions come from its web service, which cannot be reached
 * here; these come from the place search stand-in's own list (PoiSearch.places()):
 * requestInputtipsAsyn answers the listener, posted on the main looper, with code 1000 (AMap's
 * success code) and a tip for each place whose name holds the query's keyword. The city narrows
 * nothing.
 */
public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final InputtipsQuery mQuery;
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
        final List<Tip> tips = new ArrayList<Tip>();
        for (PoiItem p : PoiSearch.places())
            if (p.getTitle().contains(mQuery.getKeyword())) {
                Tip tip = new Tip();
                tip.setName(p.getTitle());
                tips.add(tip);
            }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetInputtips(tips, 1000);
            }
        });
    }
}
