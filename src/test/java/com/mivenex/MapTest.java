/*
 * Opens the map tab through MapJobTest's openMap, reads the AMap it shows, and checks the car's
 * marker and the address text. It then taps the layer buttons and checks the map type and traffic
 * flags they set.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import org.junit.Test;

/** The map tab: the car where the back end has it, its address, the map layers. */
public class MapTest extends MapJobTest {

    @Test
    public void carMarkerAtItsPositionWithAddressAndLayers() throws Exception {
        openMap();
        // The marker sits at the car's raw position passed through MapUtils.gdMars. The address
        // line shows the raw figures rounded to four places, so 22.543096 shows as 22.5431 and
        // 114.057865 as 114.0579.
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
        // A second tap on the satellite button brings back MAP_TYPE_NORMAL, so that button
        // switches between the two map types.
        tapId(R.id.satellite);
        assertEquals(AMap.MAP_TYPE_NORMAL, map().getMapType());
    }
}
