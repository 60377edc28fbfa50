package com.mivenex;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Nearby places: the map tab's park button searches near the car and marks what it finds. */
public class NearbyTest extends MapJobTest {

    @Test
    public void parkButtonMarksTheCarParksNearTheCar() throws Exception {
        // the place search's own places (places.tsv): car parks near the car, one far away
        openMap();
        tapButton("park");
        run(1);
        AMap map = map();
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers())
            titles.add(m.getTitle());
        // the account's cars, then the places nearest first
        assertEquals(List.of("Demo car", "Old car", "市民中心停车场", "会展中心停车场"), titles);
    }
}
