package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.mivenex.Activity.PushActivity;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import java.util.List;

import org.junit.Test;

/** History: the day's trips from the back end, a tapped trip played back on the map. */
public class HistoryTest extends MapJobTest {

    @Test
    public void tappedTripPlaysItsTrackWithTimeSpeedAndDistance() throws Exception {
        backend.drive("T0001", 22.5440, 114.0580, 30);
        backend.drive("T0001", 22.5480, 114.0600, 50);
        backend.drive("T0001", 22.5520, 114.0650, 40);
        openMap();
        tapId(R.id.history);
        assertTrue(follow() instanceof PushActivity);
        run(2);
        assertTrue(shows("北纬22.5440 东经114.0580"));
        assertTrue(shows("北纬22.5520 东经114.0650"));
        assertTrue(shows("最高速度50.0km/h"));

        tapRow("北纬22.5440 东经114.0580");
        run(1);
        AMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        List<LatLng> path = map.getPolylines().get(0).getPoints();
        assertEquals(3, path.size());
        LatLng end = MapUtils.gdMars(22.5520, 114.0650);
        assertEquals(end.latitude, path.get(2).latitude, 1e-6);
        SeekBar seek = (SeekBar) activity.findViewById(R.id.hisProcess);
        assertEquals(3, seek.getMax());
        String info = ((TextView) activity.findViewById(R.id.info)).getText().toString();
        assertTrue(info, info.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 速度\\d+km/h 里程[0-9.]+km"));

        // pause, then seek to the end: the car (the marker after the start flag) is on the last leg
        activity.findViewById(R.id.ctl_play).performClick();
        seek.setProgress(3);
        run(1);
        LatLng car = map.getMarkers().get(1).getPosition();
        assertTrue(car.latitude > path.get(1).latitude && car.latitude <= end.latitude);
    }

    @Test
    public void previousDayHasNoTrips() throws Exception {
        backend.drive("T0001", 22.5440, 114.0580, 30);
        backend.drive("T0001", 22.5480, 114.0600, 50);
        openMap();
        tapId(R.id.history);
        follow();
        run(2);
        assertTrue(shows("北纬22.5440 东经114.0580"));
        activity.findViewById(R.id.prev).performClick();
        run(2);
        assertFalse(shows("北纬22.5440 东经114.0580"));
        activity.findViewById(R.id.next).performClick();
        run(2);
        assertTrue(shows("北纬22.5440 东经114.0580"));
    }
}
