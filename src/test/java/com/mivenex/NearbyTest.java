package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.mivenex.core.R;
import com.mivenex.Utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Nearby places: the map tab's park button searches near the car and marks what it finds; its
 * search button opens the place search panel over the map.
 */
public class NearbyTest extends MapJobTest {

    @Test
    public void parkButtonMarksTheCarParksNearTheCar() throws Exception {
        // the place search's own places (places.tsv): car parks near the car, one far away
        openMap();
        tapButton("park");
        run(1);
        // the account's cars, then the places nearest first
        assertEquals(List.of("Demo car", "Old car", "市民中心停车场", "会展中心停车场"), titles(map()));
    }

    @Test
    public void searchPanelTipsAKeywordAndMarksThePlaceFound() throws Exception {
        openMap();
        // the screen's window is visible and has the focus, as on a phone (Robolectric leaves both
        // off; the keyword's tips show only then)
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        window.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        tapId(R.id.poi);
        ((EditText) activity.findViewById(R.id.endCity)).setText("深圳");
        EditText keyword = (EditText) activity.findViewById(R.id.end);
        keyword.requestFocus();
        keyword.setText("停车");
        run(1);
        // the tips: the stand-in's places whose name holds the keyword, near the car or not
        assertTrue(texts(), shows("市民中心停车场") && shows("会展中心停车场") && shows("南城广场停车场"));

        tap("会展中心停车场");
        tap("查询");
        // the place is marked on the map, which stays in view below the panel
        assertEquals(List.of("Demo car", "Old car", "会展中心停车场"), titles(map()));
        assertTrue(shows("查询"));
        assertFalse(find("上一页").isEnabled());

        // the next page (page 1) holds no more places: the map keeps its marks, the previous page
        // opens
        tap("下一页");
        assertEquals(List.of("Demo car", "Old car", "会展中心停车场"), titles(map()));
        assertTrue(find("上一页").isEnabled());

        // a keyword with no place: no tips, nothing chosen, back on the first page
        keyword.setText("学校");
        run(1);
        tap("查询");
        assertFalse(shows("会展中心停车场"));
        assertEquals("", ((TextView) activity.findViewById(R.id.start)).getText().toString());
        assertFalse(find("上一页").isEnabled());

        // closed by a tap beside it, the map is back in its track mode: a gas station's marker
        // tap draws the route to it
        tapId(R.id.pop);
        tapButton("oil");
        Marker station = map().getMarkers().get(2);
        map().getOnMarkerClickListener().onMarkerClick(station);
        run(1);
        assertEquals(station.getTitle(), MyApplication.gsSwap().get("navi.addr1"));
        assertEquals(1, map().getPolylines().size());
    }

    private static List<String> titles(AMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers())
            titles.add(m.getTitle());
        return titles;
    }
}
