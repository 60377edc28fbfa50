/*
 * Opens the drive and walk route screens from the map tab's navigate dialog and from the 我的 menu
 * row, and checks the geo intent used when the map type is Google. Once a route screen is up, the
 * test finds its AMap by searching the window's view tree and calls phoneAt with a position. It
 * then inspects the polylines drawn, and the drive case also checks the distance stored under
 * navi.dis.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.mivenex.Activity.NavDriveActivity;
import com.mivenex.Activity.NavWalkActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Navigate to the car: a route planned from the phone to the car, or the system's maps app. */
public class NaviTest extends MapJobTest {

    @Test
    public void naviButtonDrawsTheDriveRouteFromThePhoneToTheCar() throws Exception {
        openMap();
        tapId(R.id.navi);
        tapDialog("驾车");
        assertTrue(follow() instanceof NavDriveActivity);
        AMap map = mapOf(activity);
        phoneAt(map, 22.55, 114.06);
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        List<LatLng> route = lines.get(0).getPoints();
        LatLng car = MapUtils.gdMars(22.543096, 114.057865);
        // The route starts at the phone's latitude as given, unconverted, and ends at the car's
        // converted position, both to within 1e-6.
        assertEquals(22.55, route.get(0).latitude, 1e-6);
        assertEquals(car.latitude, route.get(route.size() - 1).latitude, 1e-6);
        assertEquals(car.longitude, route.get(route.size() - 1).longitude, 1e-6);
        // the route's length as the map reports it (km)
        double km = MapUtils.getDistance(22.55, 114.06, car.latitude, car.longitude) / 1000;
        // navi.dis is stored as a decimal string, so it is parsed and compared with the
        // metres-to-kilometres figure within 0.01 km.
        assertEquals(km, Double.parseDouble(MyApplication.gsSwap().get("navi.dis")), 0.01);
    }

    @Test
    public void naviChoiceWalkOpensTheWalkRoute() throws Exception {
        openMap();
        tapId(R.id.navi);
        tapDialog("步行");
        assertTrue(follow() instanceof NavWalkActivity);
        AMap map = mapOf(activity);
        phoneAt(map, 22.545, 114.05);
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void meMenuRowRunsTheNaviStepToTheDriveRoute() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("导航到车");
        assertTrue(follow() instanceof NavDriveActivity);
    }

    @Test
    public void googleMapTypeHandsAGeoIntentToTheSystem() throws Exception {
        openGoogleMap();
        tapId(R.id.navi);
        tapDialog("导航");
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        // With the Google map type no route screen opens. The next started activity is an
        // ACTION_VIEW geo URI holding the car's raw coordinates, not the converted ones.
        assertEquals("geo:0,0?q=22.543096,114.057865( Location vehicle)", it.getData().toString());
    }

    /**
     * Returns the first AMap under the activity's decor view, or null when no MapView is present.
     */
    private static AMap mapOf(android.app.Activity a) {
        return find(a.getWindow().getDecorView());
    }

    /**
     * Depth-first search: a MapView returns its map at once, and a ViewGroup's children are
     * searched in order with the first non-null result winning. Any other view, or a group with no
     * MapView below it, gives null.
     */
    private static AMap find(android.view.View v) {
        if (v instanceof MapView)
            return ((MapView) v).getMap();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                AMap m = find(((android.view.ViewGroup) v).getChildAt(i));
                if (m != null)
                    return m;
            }
        return null;
    }
}
