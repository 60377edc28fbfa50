package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import org.junit.Test;

/** The map tab: the car where the back end has it, its address, the map layers. */
public class MapTest extends AppTest {

    /** The map the shown screen holds. */
    protected AMap map() {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** Taps a view of the shown screen by its layout id (the map's icon buttons have no text). */
    protected void tapId(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        run(1);
    }

    protected void openMap() throws Exception {
        launch();
        login("demo", "123456");
        tap("地图");
        run(1);
    }

    @Test
    public void carMarkerAtItsPositionWithAddressAndLayers() throws Exception {
        openMap();
        LatLng car = MapUtils.gdMars(22.543096, 114.057865);
        Marker m = map().getMarkers().get(0);
        assertEquals(car.latitude, m.getPosition().latitude, 1e-9);
        assertEquals(car.longitude, m.getPosition().longitude, 1e-9);
        assertEquals("Demo car", m.getTitle());
        assertTrue(shows("北纬22.5431 东经114.0579"));

        tapId(R.id.satellite);
        tapId(R.id.traffic);
        assertEquals(AMap.MAP_TYPE_SATELLITE, map().getMapType());
        assertTrue(map().isTrafficEnabled());
        assertTrue(activity.findViewById(R.id.satellite).isSelected());
        tapId(R.id.satellite);
        assertEquals(AMap.MAP_TYPE_NORMAL, map().getMapType());
    }
}
