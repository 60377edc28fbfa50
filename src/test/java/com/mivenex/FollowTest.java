package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.mivenex.Activity.PushActivity;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import java.util.List;

import org.junit.Test;

/** Follow the car: each pushed position adds a segment to the trail; the phone-to-car distance. */
public class FollowTest extends MapJobTest {

    @Test
    public void pushedPositionsDrawTheTrailAndTheDistanceToThePhone() throws Exception {
        openMap();
        tapButton("flow");
        assertTrue(follow() instanceof PushActivity);
        AMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        phoneAt(map, 22.5500, 114.0600);

        backend.drive("T0001", 22.5440, 114.0580, 30);
        run(1);
        backend.drive("T0001", 22.5480, 114.0600, 40);
        run(2);
        // the trail: a segment to each new position, the last one from the first to the second
        List<Polyline> lines = map.getPolylines();
        Polyline last = lines.get(lines.size() - 1);
        Polyline before = lines.get(lines.size() - 2);
        LatLng a = MapUtils.gdMars(22.5440, 114.0580), b = MapUtils.gdMars(22.5480, 114.0600);
        assertEquals(a.latitude, before.getPoints().get(1).latitude, 1e-9);
        assertEquals(a.latitude, last.getPoints().get(0).latitude, 1e-9);
        assertEquals(b.latitude, last.getPoints().get(1).latitude, 1e-9);
        assertEquals(b.longitude, last.getPoints().get(1).longitude, 1e-9);

        double km = MapUtils.getDistance(22.5480, 114.0600, 22.5500, 114.0600) / 1000;
        assertTrue(shows("人车距离 " + String.format("%.2f", km) + "km"));
    }
}
