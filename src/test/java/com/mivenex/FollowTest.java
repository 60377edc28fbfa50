/*
 * Tests the follow screen reached from the map tab's flow button. Positions are given to the back
 * end in raw coordinates and compared with MapUtils.gdMars of the same input, the conversion the
 * map's points carry. waitFor lets the app run until the trail's last point matches, since the
 * pushes follow the wall clock.
 */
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

import java.time.Duration;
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
        // The phone fix is set before any push so a distance can be worked out at a later status.
        phoneAt(map, 22.5500, 114.0600);

        LatLng a = MapUtils.gdMars(22.5440, 114.0580), b = MapUtils.gdMars(22.5480, 114.0600);
        backend.drive("T0001", 22.5440, 114.0580, 30);
        // Latitudes are compared with == because both sides come from the same gdMars conversion
        // of the same input.
        waitFor(() -> trailEnd(map).latitude == a.latitude, 8);
        backend.drive("T0001", 22.5480, 114.0600, 40);
        waitFor(() -> trailEnd(map).latitude == b.latitude, 8);
        // the last segment of the trail runs from the first new position to the second
        List<Polyline> lines = map.getPolylines();
        List<LatLng> last = lines.get(lines.size() - 1).getPoints();
        // The newest segment's first point is the earlier push and its second the later one.
        assertEquals(a.latitude, last.get(0).latitude, 1e-9);
        assertEquals(b.latitude, last.get(1).latitude, 1e-9);
        assertEquals(b.longitude, last.get(1).longitude, 1e-9);

        // the label shows the distance worked out at the refresh before (the status comes every 5 s)
        double km = MapUtils.getDistance(22.5480, 114.0600, 22.5500, 114.0600) / 1000;
        String text = "人车距离 " + String.format("%.2f", km) + "km";
        waitFor(() -> shows(text), 12);
        assertTrue(shows(text));
    }

    @Test
    public void theTrailGoesOnAfterTheAppWasAwayForAMoment() throws Exception {
        openMap();
        tapButton("flow");
        follow();
        AMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // A second away must not stop the trail: a position pushed afterwards still lands at its
        // end.
        away(Duration.ofSeconds(1));
        LatLng a = MapUtils.gdMars(22.5440, 114.0580);
        backend.drive("T0001", 22.5440, 114.0580, 30);
        waitFor(() -> trailEnd(map).latitude == a.latitude, 8);
        assertEquals(a.latitude, trailEnd(map).latitude, 1e-9);
    }

    /**
     * Last point of the last polyline, the newest end of the trail; it throws if the map has no
     * polylines or the last one has no points.
     */
    private static LatLng trailEnd(AMap map) {
        List<Polyline> lines = map.getPolylines();
        List<LatLng> p = lines.get(lines.size() - 1).getPoints();
        return p.get(p.size() - 1);
    }
}
