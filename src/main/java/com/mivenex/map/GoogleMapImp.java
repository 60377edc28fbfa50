/*
 * Drives a Google Maps MapView in one of several integer modes: live markers with name labels for
 * every device, playback of a recorded path, a geofence editor with a centre cross and circle, and
 * a follow view that links the handset's own position to the current device. The host forwards
 * lifecycle calls to the MapView, and init requests the map asynchronously. onMapReady stores it,
 * registers this object for marker, click, camera and my-location events, and builds overlays for
 * whatever mode was set before the map existed. Each mode's init method clears the map and
 * rebuilds markers from UtilsField's device tree or UtilsMapPath's path, keeping them in mMarks
 * and mTexts so the update methods can move them in place. Geofence centre and radius travel
 * through MyApplication's swap store, and addresses and clicks are reported through _mapevt.
 */
package com.mivenex.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.PermissionUtils;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GoogleMapImp extends IMap implements
        LocationListener,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleMap.OnMyLocationChangeListener {

    private static final String TAG = "GoogleMapImp";

    /**
     * Set by init from the host's view. Every lifecycle forwarder checks it for null, so those
     * calls are harmless before init.
     */
    MapView _mapview = null;
    /**
     * Null until onMapReady delivers the map. Most drawing methods test it and do nothing while it
     * is null.
     */
    GoogleMap _gmap;
    View _layout;
    /**
     * Holds the enable flag passed to onPhone when no usable handset position was known at that
     * call.
     */
    boolean _lphone = false;
    private Geocoder geocoderSearch;
    /**
     * Markers keyed by device tid, plus the keys "begin" and "dev" in flow mode. clear() empties
     * it together with the map.
     */
    private Map<String, Marker> mMarks = new TreeMap<>();
    /**
     * Marker treated as selected in track mode. onMarkerClick and onMapClick use it to hide the
     * previous info window.
     */
    private Marker _curMark;

    /**
     * Used only by onPhone to read the last fused location, which it does only while connected.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Geofence overlays from updateGeoFenceCross: the circle plus a horizontal arm (polygon) and a
     * vertical arm (polygon2) of the centre cross.
     */
    Circle circle;
    Polyline polygon;
    Polyline polygon2;
    /**
     * Geofence centre. Camera callbacks move it in mode 5, and updateGeoFenceCross reads it, so it
     * must be set before that method runs.
     */
    LatLng centerLatLng;

    @Override
    public void init(View parent) {

        _mapview = (MapView) parent;
        _layout = (View) _mapview;

        _gmap = null;

        try {
            _mapview.getMapAsync(this);
        } catch (ClassCastException ce) {
            ce.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (_mapview != null) {
            _mapview.onCreate(savedInstanceState);

            mGoogleApiClient = new GoogleApiClient.Builder(_layout.getContext())
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_mapview != null) {
            _mapview.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_mapview != null) {
            _mapview.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (_mapview != null) {
            _mapview.onDestroy();
        }
    }

    @Override
    public void onResume() {
        if (_mapview != null) {
            _mapview.onResume();
        }
    }

    @Override
    public void release() {

    }

    @Override
    public View getMap() {
        return (View) _mapview;
    }

    /**
     * Rebuilds the overlays for the stored mode. onMapReady calls it because setMode only stores
     * the mode while the map is still null.
     */
    public void initMode() {
        if (_layout == null || _gmap == null) return;

        clear();
        switch (_curMode) {
            case 1:
                initTrack();
                break;
            case 2:
                initHistory();
                break;
            case 5:
                initGeoFence();
                break;
            case 6:
                initFlow();
                break;
        }
    }

    @Override
    public void setMode(int mode) {
        // Clears first in every case, so an unlisted mode number leaves an empty map. Modes 1, 2,
        // 5 and 6 go to initTrack, initHistory, initGeoFence and initFlow.
        clear();
        _curMode = mode;
        if (_gmap != null)
            switch (mode) {
                case 1:
                    initTrack();
                    break;
                case 2:
                    initHistory();
                    break;
                case 5:
                    initGeoFence();
                    break;
                case 6:
                    initFlow();
                    break;
            }
    }

    @Override
    public void setLocation(double lat, double lng) {
        _gmap.clear();
        mMarks.clear();

        LatLng latlng = new LatLng(lat, lng);
        _gmap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(latlng));
        _gmap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
        _gmap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

    /**
     * Besides wiping overlays and mMarks, calls onPhone(false), which recentres on the handset
     * when a usable position is known.
     */
    public void clear() {
        if (_gmap != null) {
            _gmap.clear();
            onPhone(false);
        }
        mMarks.clear();
    }

    /**
     * A CameraPosition built with only a target carries the builder's default zoom, so the zoomTo
     * must come second; in reverse order the position update would override the requested zoom.
     */
    public void setCamera(LatLng latlng, float zoom) {
        if (_gmap != null) {
            CameraPosition cp = CameraPosition.builder().target(latlng).build();

            _gmap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
            _gmap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    /**
     * Moves without changing zoom. Unlike the two-argument form, it does not check _gmap for null.
     */
    public void setCamera(LatLng latlng) {
        _gmap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
    }

    private void setCamera(double lat, double lng) {
        LatLng latlng = new LatLng(lat, lng);
        setCamera(latlng);
    }

    void initNavi() {

    }

    /**
     * Playback state from initHistory. _maxspd is the highest "s" value among drawn points,
     * _hcount the number of drawn points, and _hmark the marker onPlayMove moves.
     */
    private int _maxspd;
    private int _hcount;
    private Marker _hmark;

    /**
     * Draws at most the first 10000 entries of the recorded path in enumerator order as one
     * polyline. For example, 12000 rows give cnt = 10000 and the last 2000 are ignored. Fewer than
     * 2 rows draw nothing. Begin and playback markers go on the first point and an end marker on
     * the last.
     */
    void initHistory() {
        double lat;
        double lng;
        TreeNode txn = null;
        TreeNode last = null;

        if (_gmap != null) {
            _gmap.clear();

            TreeNode rows = UtilsMapPath.path();
            int cnt = rows.size();
            if (cnt >= 2) {
                if (cnt > 10000) cnt = 10000;

                LatLng latlng;

                _hcount = cnt;
                _maxspd = 0;

                // Without a configured trip colour the line falls back to rgb(255, 34, 0). Width
                // is fixed at 10 px.
                String color = MyApplication.gsAppCfg().get("widget.map.config.trip.color");
                PolylineOptions po;

                if (color.isEmpty()) {
                    po = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));
                } else {
                    po = new PolylineOptions().width(10).color(DensityUtil.getRgb(color));
                }

                Set<String> list = rows.enumerator(-1);
                Iterator<String> it = list.iterator();
                for (int i = 0; i < cnt && it.hasNext(); i++) {
                    String key = it.next();
                    TreeNode item = rows.node(key);

                    // Path rows store speed under "s", latitude under "t", longitude under "g" and
                    // heading under "d".
                    int speed = item.getInt("s");
                    lat = item.getDouble("t");
                    lng = item.getDouble("g");

                    if (_maxspd < speed) {
                        _maxspd = speed;
                    }

                    // Records the first and last visited rows. Because cnt >= 2 and the loop runs
                    // at least once, txn and last are non-null below.
                    if (txn == null) {
                        txn = item;
                    }
                    last = item;

                    latlng = new LatLng(lat, lng);
                    po.add(latlng);
                }
                _gmap.addPolyline(po);

                lat = txn.getDouble("t");
                lng = txn.getDouble("g");
                float d = (float) txn.getDouble("d");
                latlng = new LatLng(lat, lng);
                MarkerOptions marker = new MarkerOptions();

                marker.position(latlng);
                marker.draggable(false);
                marker.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")));
                _gmap.addMarker(marker);

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(latlng);
                markerOption.draggable(false);
                // With rotation enabled the icon is anchored at its centre, because a marker
                // rotates about its anchor and the icon should spin in place.
                if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                    markerOption.anchor(0.5f, 0.5f);
                }
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory()));
                _hmark = _gmap.addMarker(markerOption);
                if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                    _hmark.setRotation(d);
                }
                lat = last.getDouble("t");
                lng = last.getDouble("g");
                MarkerOptions marker2 = new MarkerOptions();
                marker2.position(new LatLng(lat, lng));
                marker2.draggable(false);
                marker2.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("end")));
                _gmap.addMarker(marker2);

                // latlng still holds the first point, so the view starts at the beginning of the
                // path at zoom 13.
                setCamera(latlng, 13);
            }
        }
    }

    @Override
    public void onPlay() {
        onPlayMove();
    }

    /**
     * Advances the shared UtilsMapPath cursor on every call, but moves _hmark only if initHistory
     * created it. When UtilsMapPath.setCenter() is 0, the camera follows at the current zoom.
     */
    protected void onPlayMove() {
        double lat;
        double lng;
        if (_gmap != null) {

            UtilsMapPath.next();
            lat = UtilsMapPath.lat();
            lng = UtilsMapPath.lng();
            float d = (float) UtilsMapPath.rotate();
            LatLng latlng = new LatLng(lat, lng);

            if (_hmark != null) {
                if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                    _hmark.setRotation(d);
                }
                _hmark.setPosition(latlng);

                if (UtilsMapPath.setCenter() == 0) {
                    setCamera(latlng);
                }
            }
        }

    }

    /**
     * Adds one car marker and one label marker per device, from each device's "lloc" node. The
     * camera goes to the current device (UtilsField.tid()) if it is listed, otherwise to the first
     * device enumerated, at zoom 15.
     */
    public void initTrack() {

        clear();

        TreeNode devs = UtilsField.devices();
        double lat, lng;
        String tid;
        String ctid = UtilsField.tid();
        LatLng ll = null;

        if (_gmap != null) {
            if (devs != null) {
                Set<String> lst = devs.enumerator(-1);
                Iterator<String> it = lst.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    TreeNode dev = devs.node(key);
                    TreeNode lloc = dev.node("lloc");

                    lat = lloc.getDouble("lat");
                    lng = lloc.getDouble("lng");

                    LatLng latlng = new LatLng(lat, lng);

                    tid = dev.get("tid");
                    String tname = dev.get("dev_name");
                    // A position within 0.0001 of zero in both axes asks for a state refresh
                    // through CmdHelper. The marker is still placed at that position.
                    if (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001) {
                        CmdHelper.runUpdateState();
                    }

                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(latlng);
                    // The snippet holds the tid for click handling, and the title holds the colour
                    // value so updateVecl can tell when the icon must be redrawn.
                    markerOption.snippet(tid);
                    markerOption.title(UtilsField.getVeclColor(dev));
                    markerOption.draggable(false);
                    // Bottom-centre anchor puts the car icon above the point. The label below uses
                    // a top anchor and hangs underneath.
                    markerOption.anchor(0.5f, 1);

                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
                    Marker marker = _gmap.addMarker(markerOption);
                    if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                        marker.setRotation(lloc.getInt("dir"));
                    }

                    mMarks.put(tid, marker);

                    TextPaint paintText = new TextPaint();
                    Paint paint = new Paint();
                    Rect rect = new Rect();
                    paintText.setTextSize(FONT_SIZE);
                    paintText.getTextBounds(tid, 0, tid.length(), rect);

                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    // decodeResource gives an immutable bitmap, and Canvas needs a mutable one,
                    // hence the ARGB_8888 copy.
                    Bitmap bm = BitmapFactory.decodeResource(_layout.getResources(), R.drawable.vecl_label).copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bm);

                    Paint pTxt = new Paint();
                    pTxt.setColor(Color.BLUE);
                    pTxt.setTextAlign(Paint.Align.CENTER);
                    pTxt.setTextSize(26);
                    pTxt.setStyle(Paint.Style.STROKE);

                    // The y argument is the text baseline, so the name sits in the upper half of
                    // the label image, centred horizontally.
                    canvas.drawText(tname, bm.getWidth() / 2, bm.getHeight() / 2, pTxt);

                    Drawable drawable = new BitmapDrawable(_layout.getResources(), bm);
                    Bitmap drawBmp = ((BitmapDrawable) drawable).getBitmap();

                    MarkerOptions textOption = new MarkerOptions();
                    textOption.position(latlng);
                    textOption.draggable(false);
                    textOption.anchor(0.5f, 0.0f);
                    // Stores the name drawn into the label so updateVecl can detect a renamed
                    // device and redraw it.
                    textOption.snippet(tname);
                    textOption.icon(BitmapDescriptorFactory.fromBitmap(drawBmp));
                    Marker text = _gmap.addMarker(textOption);
                    if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                        text.setRotation(lloc.getInt("dir"));
                    }

                    mTexts.put(tid, text);

                    // Trace: if the current device is enumerated third, the first device sets ll
                    // and the third overwrites it; if it comes first, later devices leave ll alone
                    // because it is already set.
                    if (tid.equals(ctid)) {
                        ll = latlng;
                    } else {
                        if (ll == null) ll = latlng;
                    }
                }
            }
            if (ll != null) setCamera(ll, 15);
        }
    }

    @Override
    public void updateLocation() {
        updateVecl();
    }

    /**
     * Moves existing track markers to fresh device positions without rebuilding them. Devices with
     * either coordinate within 0.001 of zero, or with no marker from initTrack, are skipped. A
     * device flagged "ontrack" = "1" pulls the camera to it at the current zoom, and the last
     * flagged device wins.
     */
    public void updateVecl() {
        double lat, lng;
        String tid;
        String ctid = UtilsField.tid();

        if (_gmap != null) {

            TreeNode devs = UtilsField.devices();

            LatLng ll = null;

            if (devs != null) {
                Set<String> lst = devs.enumerator(-1);
                Iterator<String> it = lst.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    TreeNode dev = devs.node(key);
                    TreeNode lloc = dev.node("lloc");

                    lat = lloc.getDouble("lat");
                    lng = lloc.getDouble("lng");

                    if (Math.abs(lat) > 0.001 && Math.abs(lng) > 0.001) {
                        LatLng latlng = new LatLng(lat, lng);

                        tid = dev.get("tid");
                        String tname = dev.get("dev_name");

                        Marker mark = mMarks.get(tid);
                        if (mark != null) {

                            // The label is looked up by the same tid. initTrack stores car and
                            // label markers together, so a car marker implies a label.
                            Marker text = mTexts.get(tid);

                            text.setPosition(latlng);
                            mark.setPosition(latlng);
                            // The car icon is rebuilt only when getVeclColor(dev) differs from the
                            // title given at creation.
                            if (!mark.getTitle().equals(UtilsField.getVeclColor(dev)))
                                mark.setIcon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));

                            if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                                mark.setRotation(lloc.getInt("dir"));
                                text.setRotation(lloc.getInt("dir"));
                            }
                            // The label image is redrawn the same way as in initTrack whenever
                            // dev_name differs from the label's snippet.
                            if (!text.getSnippet().equals(tname)) {
                                Bitmap.Config config = Bitmap.Config.ARGB_8888;
                                Bitmap bm = BitmapFactory.decodeResource(_layout.getResources(), R.drawable.vecl_label).copy(Bitmap.Config.ARGB_8888, true);
                                Canvas canvas = new Canvas(bm);

                                Paint pTxt = new Paint();
                                pTxt.setColor(Color.BLUE);
                                pTxt.setTextAlign(Paint.Align.CENTER);
                                pTxt.setTextSize(26);
                                pTxt.setStyle(Paint.Style.STROKE);

                                canvas.drawText(tname, bm.getWidth() / 2, bm.getHeight() / 2, pTxt);
                                text.setIcon(BitmapDescriptorFactory.fromBitmap((new BitmapDrawable(_layout.getResources(), bm)).getBitmap()));
                            }

                            // Requests a reverse-geocoded address for the current device when its
                            // stored "lloc.addr" is empty.
                            if (tid.compareTo(ctid) == 0 && dev.get("lloc.addr").isEmpty()) {
                                getLocalAddress(lat, lng);
                            }

                            // The "ontrack" request is consumed by resetting it to "0", so each
                            // request moves the camera once.
                            if (dev.get("ontrack").equals("1")) {
                                ll = latlng;
                                dev.set("ontrack", "0");
                                getLocalAddress(lat, lng);
                            }
                        }
                    } else {
                        // For a device at near-zero coordinates the flag is still consumed, and
                        // the camera targets those coordinates.
                        if (dev.get("ontrack").equals("1")) {
                            LatLng latlng = new LatLng(lat, lng);
                            ll = latlng;
                            dev.set("ontrack", "0");
                        }
                    }
                }
            }

            if (ll != null) setCamera(ll);
        }
    }

    /**
     * Flow state: flow_latlng is the device's last drawn position, flow_plpc the line from handset
     * to device, and flow_lat/flow_lng the raw coordinate strings used to detect movement.
     */
    LatLng flow_latlng;
    Polyline flow_plpc;
    String flow_lat, flow_lng;

    /**
     * Places a begin marker and a car marker at the current device's position, plus one line from
     * the handset position (_plat, _plng) to the device. If the handset position was never set,
     * that end is whatever _plat/_plng hold.
     */
    public void initFlow() {

        clear();

        TreeNode dev = UtilsField.curdev();

        if (_layout == null || _gmap == null || dev == null) return;

        TreeNode lloc = dev.node("lloc");
        flow_lat = lloc.get("lat");
        flow_lng = lloc.get("lng");
        double lat = lloc.getDouble("lat");
        double lng = lloc.getDouble("lng");

        flow_latlng = new LatLng(lat, lng);

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(flow_latlng);
        markerOption.draggable(false);

        markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")));
        Marker mst = _gmap.addMarker(markerOption);
        mMarks.put("begin", mst);

        MarkerOptions markerOption1 = new MarkerOptions();
        markerOption1.position(flow_latlng);
        markerOption1.draggable(false);
        markerOption1.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
        Marker marker = _gmap.addMarker(markerOption1);
        if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
            marker.setRotation(lloc.getInt("dir"));
        }
        // Lifts the car 100 z-levels above the begin marker so the car is drawn on top while both
        // share one point.
        marker.setZIndex(mst.getZIndex() + 100);

        // Stored under "dev" for updateFlow and under the tid so onCar and onTrack find it too.
        mMarks.put("dev", marker);
        mMarks.put(dev.get("tid"), marker);

        PolylineOptions po = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));

        po.add(new LatLng(_plat, _plng));
        po.add(flow_latlng);
        flow_plpc = _gmap.addPolyline(po);

        setCamera(flow_latlng, 13);
    }

    /**
     * Runs only when the coordinate strings differ from the last seen ones; an identical fix does
     * nothing. Each move appends a segment from the previous to the new position as a trail, moves
     * the car, and redraws the handset-to-device line.
     */
    @Override
    public void updateFlow() {

        TreeNode dev = UtilsField.curdev();

        if (_layout == null || _gmap == null || dev == null) return;

        double lat;
        double lng;

        TreeNode lloc = dev.node("lloc");
        if (!lloc.get("lat").equals(flow_lat) || !lloc.get("lng").equals(flow_lng)) {
            flow_lat = lloc.get("lat");
            flow_lng = lloc.get("lng");

            lat = lloc.getDouble("lat");
            lng = lloc.getDouble("lng");

            LatLng latlng = new LatLng(lat, lng);
            PolylineOptions po = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));
            po.add(flow_latlng);
            po.add(latlng);
            // The trail segment is not kept in a field, so it stays until the next clear().
            _gmap.addPolyline(po);

            Marker mark = mMarks.get("dev");
            if (mark != null) {
                if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                    mark.setRotation((float) dev.getDouble("lloc.dir"));
                }
                mark.setPosition(latlng);
            }

            // Updated only after the trail segment is drawn: the segment needs the old position as
            // its start, and updating it first would make the segment zero-length.
            flow_latlng = latlng;
            if (flow_plpc != null) {
                List<LatLng> mPoints = new ArrayList<>();
                mPoints.add(new LatLng(_plat, _plng));
                mPoints.add(flow_latlng);
                flow_plpc.setPoints(mPoints);
            }

            getLocalAddress(lat, lng);

            setCamera(latlng);
        }
    }

    /**
     * Shows only the current device's marker, with the camera at its position and the current
     * zoom. The cross and circle come later from onGeoFence.
     */
    public void initGeoFence() {

        clear();
        TreeNode devs = UtilsField.devices();
        String ctid = UtilsField.tid();

        if (_layout == null || _gmap == null) return;

        TreeNode dev = UtilsField.curdev();
        double lat = 0, lng = 0;
        String tid;
        if (dev != null) {
            TreeNode lloc = dev.node("lloc");

            lat = lloc.getDouble("lat");
            lng = lloc.getDouble("lng");

            LatLng latlng = new LatLng(lat, lng);

            tid = dev.get("tid");
            String tname = dev.get("dev_name");

            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(latlng);
            markerOption.title(tname);
            markerOption.snippet(tid);
            markerOption.draggable(false);

            markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
            Marker marker = _gmap.addMarker(markerOption);
            if (!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                marker.setRotation(lloc.getInt("dir"));
            }

            mMarks.put(tid, marker);

            LatLng ll = latlng;

            setCamera(ll);
        }
    }

    @Override
    public void onGeoFence(int type) {
        if (_gmap == null) return;

        double lat, lng;

        String tid = UtilsField.tid();
        TreeNode dev = UtilsField.curdev();

        if (type == 2) {
            lat = MyApplication.gsSwap().getFloat("geo.circle.lat");
            lng = MyApplication.gsSwap().getFloat("geo.circle.lng");

            centerLatLng = new LatLng(lat, lng);
        } else {
            if (type == 0 || centerLatLng == null) {
                lat = MyApplication.gsSwap().getFloat("geo.circle.lat");
                lng = MyApplication.gsSwap().getFloat("geo.circle.lng");

                // A stored centre near zero, such as one never set, fails this test, and the
                // device position is used instead.
                if (Math.abs(lat) > 1 && Math.abs(lng) > 2) {
                    centerLatLng = new LatLng(lat, lng);
                } else {
                    if (dev != null) {
                        lat = dev.getDouble("lloc.lat");
                        lng = dev.getDouble("lloc.lng");

                        centerLatLng = new LatLng(lat, lng);
                    }
                }
            }
        }

        String rsc = MyApplication.gsSwap().get("geo.circle.reset");
        double r0 = MyApplication.gsSwap().getDouble("geo.circle.radius");
        // A reset request is consumed so the zoom jumps only once. For example, radius 15000 gives
        // zoom 9, 11000 gives 10, and 5000 gives 11.
        if (rsc.equals("1")) {
            MyApplication.gsSwap().set("geo.circle.reset", "0");

            // zoom out further the larger the fence radius is
            if (r0 > 40000)
                setCamera(centerLatLng, 8);
            else if (r0 > 30000)
                setCamera(centerLatLng, 8);
            else if (r0 > 12000)
                setCamera(centerLatLng, 9);
            else if (r0 > 10000)
                setCamera(centerLatLng, 10);
            else
                setCamera(centerLatLng, 11);
        }

        updateGeoFenceCross();
    }

    /**
     * Draws a cross and a circle around centerLatLng, with arms sized from the current screen.
     * Each call removes the previous overlays and adds new ones. The centre is written back to the
     * swap store with six decimals, so a later type 0 or 2 call reads the same point.
     */
    void updateGeoFenceCross() {
        Point pl = new Point(), pr = new Point(), pt = new Point(), pb = new Point(), pc = new Point();

        Projection projection = _gmap.getProjection();
        double lat = centerLatLng.latitude;
        double lng = centerLatLng.longitude;
        LatLng gps = new LatLng(lat, lng);
        MyApplication.gsSwap().set("geo.circle.lat", String.format("%.6f", gps.latitude));
        MyApplication.gsSwap().set("geo.circle.lng", String.format("%.6f", gps.longitude));

        // Example with _width 1080 and getheight() 1920: left (54, 960), right (1026, 960), top
        // (540, 474), bottom (540, 1446). Both arms span 90 % of the width, centred at screen
        // mid-height.
        pl.x = (int) (ConfigActivity._width * 0.05);
        pl.y = (int) (ConfigActivity.getheight() * 0.5);

        pr.x = (int) (ConfigActivity._width * 0.95);
        pr.y = (int) (ConfigActivity.getheight() * 0.5);

        pt.x = (int) (ConfigActivity._width * 0.5);
        pt.y = (int) (ConfigActivity.getheight() * 0.5 - ConfigActivity._width * 0.45);

        pb.x = (int) (ConfigActivity._width * 0.5);
        pb.y = (int) (ConfigActivity.getheight() * 0.5 + ConfigActivity._width * 0.45);

        pc.x = (int) (ConfigActivity._width * 0.5);
        pc.y = (int) (ConfigActivity.getheight() * 0.5);

        List<LatLng> mPoints = new ArrayList<>();
        List<LatLng> mPoints2 = new ArrayList<>();

        LatLng hl = projection.fromScreenLocation(pl);
        LatLng hr = projection.fromScreenLocation(pr);
        LatLng hc = centerLatLng;
        LatLng ht = projection.fromScreenLocation(pt);
        LatLng hb = projection.fromScreenLocation(pb);

        // The horizontal arm keeps the centre's own latitude and only borrows longitudes from the
        // screen edges, so it passes exactly through the centre.
        LatLng hl1 = new LatLng(lat, hl.longitude);
        LatLng hr1 = new LatLng(lat, hr.longitude);
        mPoints.add(hl1);
        mPoints.add(hc);
        mPoints.add(hr1);

        mPoints2.add(ht);
        mPoints2.add(hb);

        // Both line widths are configured in dp and converted to pixels for the current display.
        int width = DensityUtil.dip2px(_layout.getContext(), MyApplication.gsAppCfg().getInt("widget.map.config.geofence.cross.width"));
        int wc = DensityUtil.dip2px(_layout.getContext(), MyApplication.gsAppCfg().getInt("widget.map.config.geofence.circle.width"));
        // The circle radius is in metres, as CircleOptions expects, read as an integer from the
        // swap store.
        int r = MyApplication.gsSwap().getInt("geo.circle.radius");
        if (polygon != null) {
            polygon.remove();
            polygon2.remove();
            circle.remove();
            polygon = null;
        }
        if (polygon == null) {

            polygon = _gmap.addPolyline(new PolylineOptions()
                    .addAll(mPoints).width(width)
                    .color(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.cross.color"))));
            polygon2 = _gmap.addPolyline(new PolylineOptions()
                    .addAll(mPoints2).width(width)
                    .color(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.cross.color"))));

            circle = _gmap.addCircle(new CircleOptions()
                    .center(hc).radius(r)
                    .fillColor(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.circle.fill.color")))
                    .strokeColor(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.circle.stroke.color")))
                    .strokeWidth(wc));
        } else {
            polygon.setPoints(mPoints);
            polygon2.setPoints(mPoints2);
            circle.setRadius(r);
            circle.setCenter(hc);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onPhone(boolean enable) {
        Location mLastKnownLocation = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mLastKnownLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
        }
        if (mLastKnownLocation != null) {
            _plat = mLastKnownLocation.getLatitude();
            _plng = mLastKnownLocation.getLongitude();
        }

        if (Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001) {
            setCamera(_plat, _plng);
        } else {
            _lphone = enable;
        }
    }

    @Override
    public void onCar() {
        String tid = UtilsField.tid();

        if (_gmap != null) {
            Marker mark = mMarks.get(tid);

            if (mark != null) {
                setCamera(mark.getPosition());
            }
        }
    }

    @Override
    public void onTrack(boolean checked) {
        String tid = UtilsField.tid();
        if (_gmap != null) {
            Marker mark = mMarks.get(tid);
            _curMark = mark;
        }
    }

    @Override
    public void setSatellite(boolean checked) {
        if (_gmap != null) {
            if (checked) {
                _gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                _gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    @Override
    public void setTraffic(boolean checked) {
        if (_gmap != null) {
            _gmap.setTrafficEnabled(checked);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _gmap = googleMap;

        _gmap.setOnMyLocationButtonClickListener(this);
        _gmap.setOnMapClickListener(this);
        _gmap.setOnMarkerClickListener(this);
        _gmap.setOnCameraIdleListener(this);
        _gmap.setOnCameraMoveListener(this);
        _gmap.setOnMyLocationChangeListener(this);

        if (ContextCompat.checkSelfPermission(
                ConfigActivity.topActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermission(ConfigActivity.topActivity(), 100, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (_gmap != null) {
            _gmap.setMyLocationEnabled(true);
        }
        _gmap.getUiSettings().setMyLocationButtonEnabled(false);

        initMode();
    }

    private static final int TITLE_MARGIN = 3;
    /**
     * Text size for the TextPaint that measures the tid in initTrack. The drawn label itself uses
     * size 26.
     */
    private static final int FONT_SIZE = 25;

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Blocking reverse geocode of one result, reported as addr, city and province. city joins
     * locality and sub-locality, treating null as empty, so locality "A" with no sub-locality
     * gives "A". Nothing is sent when no address is found or _mapevt is null, and any exception is
     * printed and dropped.
     */
    public void getLocalAddress(double lat, double lng) {
        if (geocoderSearch == null) {
            geocoderSearch = new Geocoder(ConfigActivity.topActivity());
        }
        try {
            List<Address> lst = geocoderSearch.getFromLocation(lat, lng, 1);
            if (lst.size() > 0 && _mapevt != null) {
                TreeNode tree = new TreeNode();
                tree.set("addr", lst.get(0).getAddressLine(0));
                String locality = lst.get(0).getLocality();
                String subLocality = lst.get(0).getSubLocality();
                tree.set("city", (locality == null ? "" : locality) + (subLocality == null ? "" : subLocality));
                tree.set("province", lst.get(0).getAdminArea());

                _mapevt.OnGetAddress(tree);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean ok = false;

        if (_curMode == 1) {

            ok = true;
            if (_curMark != null && null != mMarks.get(_curMark.getSnippet())) {
                _curMark.hideInfoWindow();
            }
            _curMark = marker;

            if (_mapevt != null) {
                TreeNode tree = new TreeNode();
                // Car markers carry the tid as snippet, but label markers carry the name, so a
                // clicked label is turned back into its tid through mTexts.
                String tid = marker.getSnippet();
                for (Map.Entry<String, Marker> e : mTexts.entrySet()) {
                    if (e.getValue().equals(marker)) {
                        tid = e.getKey();
                        break;
                    }
                }
                tree.set("tid", tid);

                _mapevt.OnMarkClick(tree);
            }

            marker.hideInfoWindow();
        }

        return ok;
    }

    @Override
    public void onMapClick(LatLng latlng) {
        if (_curMode == 1) {
            if (_mapevt != null) _mapevt.OnMapClick(null);
            if (_curMark != null && mMarks.get(_curMark.getSnippet()) != null) {
                _curMark.hideInfoWindow();
                _curMark = null;
            } else {
                _curMark = null;
            }
        }
    }

    @Override
    public void onCameraIdle() {
        if (_curMode == 5) {
            centerLatLng = _gmap.getCameraPosition().target;
            onGeoFence(1);
        }
    }

    @Override
    public void onCameraMove() {
        if (_curMode == 5) {
            centerLatLng = _gmap.getCameraPosition().target;
            onGeoFence(1);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onMyLocationChange(Location location) {
        _plng = location.getLongitude();
        _plat = location.getLatitude();
    }

    /**
     * Label markers keyed by tid, added in initTrack and read by updateVecl and onMarkerClick.
     * clear() does not empty it, and initTrack replaces entries by tid.
     */
    private Map<String, Marker> mTexts = new TreeMap<>();
}
