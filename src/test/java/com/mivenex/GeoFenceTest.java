/*
 * Drives the geofence screen opened from the me tab: a fence is added by pressing the title bar's
 * right button, panning the map so its centre becomes the fence centre, setting the radius slider
 * and typing a name, then saving. The tests check the drawn circle, the list rows built from what
 * the back end keeps, deletion through the swipe menu's popup, and a name with quotes. addFence,
 * swipeLeft and find act on the views directly because the add button and the popup have no text
 * the shared helpers can reach.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.mivenex.Activity.PushActivity;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Geofences: list, add (centre by moving the map, radius by the slider, a name), save, delete. */
public class GeoFenceTest extends MapJobTest {

    @Test
    public void addedFenceIsDrawnListedAndDeletedBySwipe() throws Exception {
        AMap map = openFences();

        addFence(map, 22.5500, 114.0600, "公司");
        Circle c = map.getCircles().get(map.getCircles().size() - 1);
        // With slider progress 20 the newest circle, last in the map's list, has a 2000 m radius,
        // within 0.1.
        assertEquals(2000, c.getRadius(), 0.1);

        // the back end keeps it; the list shows it
        assertTrue(shows("名称:公司"));
        assertTrue(shows("半径:2.0km"));
        // The address row shows the raw centre passed to addFence, not its gdMars conversion, to
        // four decimals.
        assertTrue(shows("地址:北纬22.5500 东经114.0600"));
        addFence(map, 22.5300, 114.0400, "家");
        assertTrue(shows("名称:家"));

        // swipe the last row left and tap delete: the list shows exactly the back end's rows
        swipeLeft(find("名称:家"));
        // The swipe opens its delete menu as a PopupWindow, found through the application's latest
        // popup rather than the activity's view tree.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View del = find(menu.getContentView(), "删除");
        del.performClick();
        // run(2) gives the delete request and the list's refresh time to finish before the rows
        // are read.
        run(2);
        assertFalse(shows("名称:家"));
        assertTrue(shows("名称:公司"));
    }

    @Test
    public void aFenceNameWithQuotesIsSavedAndListed() throws Exception {
        AMap map = openFences();

        // Single and double quotes in the name must survive the save and come back unchanged in
        // the list.
        addFence(map, 22.5500, 114.0600, "Bob's \"home\"");
        assertTrue(texts(), shows("名称:Bob's \"home\""));
    }

    /** Logged in, 我的 -> 电子围栏 with the car on its map. */
    private AMap openFences() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("电子围栏");
        assertTrue(follow() instanceof PushActivity);
        waitForCar();
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** The title's right button, then the map moved to the centre, the radius (2 km), a name. */
    private void addFence(AMap map, double lat, double lng, String name) throws InterruptedException {
        // The add button has no text to tap by, so it is read from the title bar's _btnRight field
        // by reflection.
        View add = ReflectionHelpers.getField(firstAny(activity.getWindow().getDecorView(), TitleBarView.class), "_btnRight");
        add.performClick();
        run(1);
        // The centre is set by moving the camera to the converted point, as a pan would; each
        // run(1) between steps lets that step's handlers finish.
        map.moveCamera(CameraUpdateFactory.changeLatLng(MapUtils.gdMars(lat, lng)));
        run(1);
        firstAny(activity.getWindow().getDecorView(), SeekBar.class).setProgress(20);
        run(1);
        type("围栏名称", name);
        tap("保存");
        run(1);
    }

    private void swipeLeft(View text) throws InterruptedException {
        // Climbs from the text to the view whose parent is the ListView, i.e. the row itself.
        View row = text;
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // The touch starts at 80% of the row's width and half its height and moves half a width
        // left, e.g. a 1000 px row goes from x 800 to 300.
        float x = row.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        list.dispatchTouchEvent(e);
        e = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - row.getWidth() * 0.5f, y, 0);
        list.dispatchTouchEvent(e);
        run(1);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given one exactly, untrimmed,
     * returning the first match or null; used to look inside the popup's own views.
     */
    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

}
