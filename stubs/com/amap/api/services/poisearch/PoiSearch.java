package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Stand-in for AMap's PoiSearch (search SDK), which is not served by Maven Central; holds only the
 * members this app calls. AMap's place search runs on its web service, which cannot be reached
 * here, so nothing can be looked up: searchPOIAsyn answers the listener, posted on the main
 * looper, with an empty result for the query and code 1000 (AMap's success code).
 */
public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    /** What to look for; equal when all its values are equal. */
    public static class Query {
        private final String mQuery;
        private final String mCtgr;
        private final String mCity;
        private int mPageSize = 20;
        private int mPageNum;

        public Query(String query, String ctgr, String city) {
            mQuery = query;
            mCtgr = ctgr;
            mCity = city;
        }

        public String getQueryString() {
            return mQuery;
        }

        public String getCategory() {
            return mCtgr;
        }

        public String getCity() {
            return mCity;
        }

        public void setPageSize(int size) {
            mPageSize = size;
        }

        public int getPageSize() {
            return mPageSize;
        }

        public void setPageNum(int num) {
            mPageNum = num;
        }

        public int getPageNum() {
            return mPageNum;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) return false;
            Query q = (Query) o;
            return Objects.equals(mQuery, q.mQuery) && Objects.equals(mCtgr, q.mCtgr)
                    && Objects.equals(mCity, q.mCity) && mPageSize == q.mPageSize && mPageNum == q.mPageNum;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mQuery, mCtgr, mCity, mPageSize, mPageNum);
        }
    }

    /** A circle to search in: centre and radius in metres. */
    public static class SearchBound {
        private final LatLonPoint mCenter;
        private final int mRange;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            mCenter = center;
            mRange = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return mCenter;
        }

        public int getRange() {
            return mRange;
        }
    }

    private final Query mQuery;
    private SearchBound mBound;
    private OnPoiSearchListener mListener;

    public PoiSearch(Context context, Query query) {
        mQuery = query;
    }

    /** Kept as given; nothing is searched here. */
    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public void searchPOIAsyn() {
        final OnPoiSearchListener listener = mListener;
        if (listener == null) return;
        final PoiResult result = new PoiResult(mQuery, new ArrayList<PoiItem>());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPoiSearched(result, 1000);
            }
        });
    }
}
