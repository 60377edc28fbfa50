/*
 * Runs the app in the gps18 distribution, chosen by a system property set before each test and
 * cleared after so it does not carry into other tests. Login goes through a third-party platform;
 * the tests check a refused account, the polled position with its speed and looked-up address, a
 * day's track and its request, and a platform that stops answering.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.mivenex.Activity.PushActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The 18gps distribute: the platform's account, car, polled position, address and history. */
public class Gps18Test extends MapJobTest {

    @Before
    public void runThe18gpsDistribute() {
        System.setProperty("app_distribute", "gps18");
    }

    @After
    public void backToTheManifests() {
        System.clearProperty("app_distribute");
    }

    @Test
    public void thePlatformsCarWithPositionAddressAndADaysTrack() throws Exception {
        launch();
        assertTrue(shows("18GPS账号"));
        // a wrong account: the platform refuses, the form stays
        login("gps18", "654321");
        assertTrue(until(3, () -> "第三方登录未完成".equals(toast())));
        assertTrue(shows("登录"));
        // The stored login flag stays 0, the value the other tests see after a refused login.
        assertEquals(0, UtilsField.login());

        login("gps18", "123456");
        // the platform's car, its position polled from the platform
        assertTrue(until(10, () -> shows("GPS car") && shows("22.5431") && shows("114.0579")));
        assertTrue(shows("速度 36km/h"));

        tap("地图");
        LatLng at = MapUtils.gdMars(22.5431, 114.0579);
        // The first marker is the car, placed at the gdMars conversion of the polled position.
        Marker car = map().getMarkers().get(0);
        assertEquals(at.latitude, car.getPosition().latitude, 1e-9);
        assertEquals(at.longitude, car.getPosition().longitude, 1e-9);
        // the address the platform looks up for that position, on the map and the dashboard
        assertTrue(until(15, () -> shows("深圳市福田区")));
        tap("首页");
        assertTrue(shows("地址 深圳市福田区"));

        tap("历史轨迹");
        assertTrue(follow() instanceof PushActivity);
        // the date picker opens first: today
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2);
        // The platform's day track has three points, and the playback slider gets the same
        // maximum.
        assertEquals(3, map().getPolylines().get(0).getPoints().size());
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.hisProcess)).getMax());
        Calendar day = Calendar.getInstance();
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // From must be today's local midnight in seconds with 000 appended; dividing by 1000 drops
        // the milliseconds Calendar.set leaves in place, e.g. 1700000000 s is sent as
        // from=1700000000000.
        String asked = "method=getOneHistoryTravel&macid=8800001&from=" + day.getTimeInMillis() / 1000 + "000&";
        assertTrue(backend.gps18().calls().stream().anyMatch(c -> c.contains(asked)));
    }

    @Test
    public void aPlatformThatDoesNotAnswerTimesTheLoginOut() throws Exception {
        launch();
        // With the back end stopped before the login, the platform call gets no answer and the app
        // must show its timeout toast and stay on the form.
        backend.stop();
        login("gps18", "123456");
        assertTrue(until(10, () -> "服务器响应超时".equals(toast())));
        assertTrue(shows("登录"));
        assertEquals(0, UtilsField.login());
    }
}
