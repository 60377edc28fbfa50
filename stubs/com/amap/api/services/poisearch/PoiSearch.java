package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for AMap's PoiSearch (search SDK), which is not served by Maven Central; holds only the
 * members this app calls. AMap's place search runs on its web service, which cannot be reached
 * here; this one searches a small place list of its own, places.tsv beside this file (id, kind,
 * name, position, address). searchPOIAsyn answers the listener, posted on the main looper, with
 * code 1000 (AMap's success code) and the places whose name or kind holds the query's keyword,
 * inside the bound's circle when one is set, nearest its centre first, one page of the query's
 * size. The category and city of the query narrow nothing.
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

    private static final List<PoiItem> PLACES = new ArrayList<PoiItem>();
    private static final List<String> KINDS = new ArrayList<String>();

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PoiSearch.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (line.startsWith("#") || f.length < 6) continue;
                PLACES.add(new PoiItem(f[0], new LatLonPoint(Double.parseDouble(f[3]),
                        Double.parseDouble(f[4])), f[2], f[5]));
                KINDS.add(f[1]);
            }
        } catch (IOException e) {
            throw new IllegalStateException("places.tsv", e);
        }
    }

    /** The places this stand-in knows, in the order of places.tsv (Inputtips names them too). */
    public static List<PoiItem> places() {
        return Collections.unmodifiableList(PLACES);
    }

    private final Query mQuery;
    private SearchBound mBound;
    private OnPoiSearchListener mListener;

    public PoiSearch(Context context, Query query) {
        mQuery = query;
    }

    /** The circle the search keeps to. */
    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public void searchPOIAsyn() {
        final OnPoiSearchListener listener = mListener;
        if (listener == null) return;
        final List<PoiItem> found = new ArrayList<PoiItem>();
        String key = mQuery.getQueryString();
        for (int i = 0; i < PLACES.size(); i++) {
            PoiItem p = PLACES.get(i);
            if ((p.getTitle().contains(key) || KINDS.get(i).contains(key))
                    && (mBound == null || metres(mBound.getCenter(), p.getLatLonPoint()) <= mBound.getRange()))
                found.add(p);
        }
        if (mBound != null) {
            final LatLonPoint c = mBound.getCenter();
            found.sort(Comparator.comparingDouble(p -> metres(c, p.getLatLonPoint())));
        }
        int from = Math.min(found.size(), mQuery.getPageNum() * mQuery.getPageSize());
        int to = Math.min(found.size(), from + mQuery.getPageSize());
        final PoiResult result = new PoiResult(mQuery, new ArrayList<PoiItem>(found.subList(from, to)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPoiSearched(result, 1000);
            }
        });
    }

    /** Great-circle distance in metres (haversine, earth radius 6371000 m). */
    private static double metres(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }
}
