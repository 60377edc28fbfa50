package com.mivenex.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

/**
 * Driving route from the phone to the current car on a gaode map. The phone's location comes
 * from the map (IMap._plat/_plng, set on its first fix); the route is planned by RouteSearch and
 * drawn by the map's own route result handler.
 */
public class NavDriveActivity extends Activity {
    protected IMap _map;
    protected RouteSearch _search;
    Handler _hp = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapView view = new MapView(this);
        setContentView(view);

        _map = MapUtils.getMapView("gaode", view);
        _map.onCreate(savedInstanceState);
        // Switches the phone location on; the first fix fills IMap._plat/_plng.
        _map.onPhone(true);

        _search = new RouteSearch(this);
        // GaodeMapImp draws the drive and walk results on its map.
        _search.setRouteSearchListener((RouteSearch.OnRouteSearchListener) _map);
        _hp.post(_route);
    }

    /**
     * Waits, checking once a second, until the phone position is known, then plans the route
     * from it to the car's last position.
     */
    Runnable _route = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(IMap._plat) <= 0.001 && Math.abs(IMap._plng) <= 0.001) {
                _hp.postDelayed(this, 1000);
                return;
            }
            TreeNode lloc = UtilsField.curdev().node("lloc");
            // The car's position is GPS; the phone's comes from the map and is already in map
            // coordinates.
            LatLng car = MapUtils.gdMars(lloc.getDouble("lat"), lloc.getDouble("lng"));
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(IMap._plat, IMap._plng),
                    new LatLonPoint(car.latitude, car.longitude));
            search(fromAndTo);
        }
    };

    protected void search(RouteSearch.FromAndTo fromAndTo) {
        // Drive mode 0, with no pass-through points, no avoid areas and an empty avoid road.
        _search.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        _map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _map.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _map.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        _hp.removeCallbacks(_route);
        _map.onDestroy();
        super.onDestroy();
    }
}
