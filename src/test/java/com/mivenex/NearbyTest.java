package com.mivenex;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Nearby places: the map tab's park button searches near the car and marks what it finds. */
public class NearbyTest extends MapJobTest {

    @After
    public void noPlaces() {
        PoiSearch.clearPlaces();
    }

    @Test
    public void parkButtonMarksTheCarParksNearTheCar() throws Exception {
        // the map service's places: two car parks near the car, one 60 km away, a fuel station
        PoiSearch.addPlace(new PoiItem("p1", new LatLonPoint(22.5500, 114.0600), "市民中心停车场", "福田"));
        PoiSearch.addPlace(new PoiItem("p2", new LatLonPoint(22.5350, 114.0500), "会展停车场", "福田"));
        PoiSearch.addPlace(new PoiItem("p3", new LatLonPoint(23.0000, 114.3000), "远郊停车场", "惠州"));
        PoiSearch.addPlace(new PoiItem("f1", new LatLonPoint(22.5450, 114.0550), "加油站", "福田"));
        openMap();
        tapButton("park");
        run(1);
        AMap map = map();
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers())
            titles.add(m.getTitle());
        // the account's cars, then the places nearest first
        assertEquals(List.of("Demo car", "Old car", "市民中心停车场", "会展停车场"), titles);
    }
}
