/*
 * Covers the history screen opened from the map's history button: the day's trips listed from the
 * back end, a tapped trip drawn and played on the map with a slider and an info line, day paging,
 * a date picked from the query dialog, and the google map type. The helpers push positions with
 * backend.drive before the map opens, so the day has a trip; playFirstTrip then opens the screen
 * and taps that trip by its start address.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.mivenex.Activity.PushActivity;
import com.mivenex.core.R;
import com.mivenex.map.MapUtils;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** History: the day's trips from the back end, a tapped trip played back on the map. */
public class HistoryTest extends MapJobTest {

    @Test
    public void tappedTripPlaysItsTrackWithTimeSpeedAndDistance() throws Exception {
        driveThreeLegs();
        openMap();
        tapId(R.id.history);
        assertTrue(follow() instanceof PushActivity);
        run(2);
        // A trip row shows its start and end as raw coordinates and its highest speed, 50 of the
        // driven 30, 50 and 40.
        assertTrue(shows("北纬22.5440 东经114.0580"));
        assertTrue(shows("北纬22.5520 东经114.0650"));
        assertTrue(shows("最高速度50.0km/h"));

        tapRow("北纬22.5440 东经114.0580");
        run(1);
        AMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        List<LatLng> path = map.getPolylines().get(0).getPoints();
        // Three driven positions give three polyline points, the last being the gdMars conversion
        // of the last drive, compared to 1e-6.
        assertEquals(3, path.size());
        LatLng end = MapUtils.gdMars(22.5520, 114.0650);
        assertEquals(end.latitude, path.get(2).latitude, 1e-6);
        SeekBar seek = (SeekBar) activity.findViewById(R.id.hisProcess);
        // The slider's maximum equals the point count, 3.
        assertEquals(3, seek.getMax());
        String info = ((TextView) activity.findViewById(R.id.info)).getText().toString();
        // The info line holds date and time, a whole speed in km/h and a decimal mileage in km,
        // e.g. a time stamp then 速度30km/h 里程0.45km.
        assertTrue(info, info.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 速度\\d+km/h 里程[0-9.]+km"));

        // pause, then seek to the end: the car (the marker after the start flag) is on the last leg
        activity.findViewById(R.id.ctl_play).performClick();
        seek.setProgress(3);
        run(1);
        LatLng car = map.getMarkers().get(1).getPosition();
        // Marker 0 is the start flag; the car must lie past the second point and not beyond the
        // end, checked by latitude alone since the track runs north from 22.5440 to 22.5520.
        assertTrue(car.latitude > path.get(1).latitude && car.latitude <= end.latitude);
    }

    @Test
    public void aStoppedPlaybackStaysStoppedWhenTheAppComesBack() throws Exception {
        driveThreeLegs();
        openMap();
        playFirstTrip();
        SeekBar seek = (SeekBar) activity.findViewById(R.id.hisProcess);
        seek.setProgress(1);
        run(1);
        // After a second away the slider must still read 1, so coming back neither restarts nor
        // advances the playback.
        away(Duration.ofSeconds(1));
        assertEquals(1, seek.getProgress());
    }

    @Test
    public void previousDayHasNoTrips() throws Exception {
        openTodaysTrips();
        assertTrue(shows("北纬22.5440 东经114.0580"));
        // prev goes back a day and next forward again: the trip must vanish and then come back.
        activity.findViewById(R.id.prev).performClick();
        run(2);
        assertFalse(shows("北纬22.5440 东经114.0580"));
        activity.findViewById(R.id.next).performClick();
        run(2);
        assertTrue(shows("北纬22.5440 东经114.0580"));
    }

    @Test
    public void theDayTappedToLastShowsItsTripsWhenTheFirstAnswerComesLate() throws Exception {
        openTodaysTrips();
        // Both taps happen before any run, so two queries are outstanding; the list must show
        // today, the day chosen last, even if yesterday's answer arrives later.
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.next).performClick();
        run(2);
        assertTrue(shows("北纬22.5440 东经114.0580"));
    }

    @Test
    public void queriedDayWithFewerThanTwoPointsShowsNoHistory() throws Exception {
        openTodaysTrips();
        // The trip is tapped so that the query button, shown with the track, appears.
        tapRow("北纬22.5440 东经114.0580");
        // the query button (shown with the track) opens the date picker: the same day a year back
        tap("查询");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker year = firstAny(picker.getWindow().getDecorView(), NumberPicker.class);
        // The year is stepped back one and the change listener called by hand, since
        // NumberPicker.setValue does not fire it, so the dialog's date follows the new value.
        year.setValue(year.getValue() - 1);
        shadowOf(year).getOnValueChangeListener().onValueChange(year, year.getValue() + 1, year.getValue());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2);
        // the alert (a centred toast while operations need no confirmation)
        assertEquals("该时段没有历史轨迹", toast());

        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -1);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        List<Map<String, Object>> asked = backend.received("901011");
        // The last 901011 request is the one the picker made.
        Map<String, Object> q = asked.get(asked.size() - 1);
        assertEquals("" + day.getTimeInMillis() / 1000, q.get("bgdt"));
        // The query covers that whole day: bgdt is local midnight in seconds and eddt 86400 s
        // later, e.g. bgdt 1700000000 gives eddt 1700086400.
        assertEquals("" + (day.getTimeInMillis() / 1000 + 86400), q.get("eddt"));
    }

    @Test
    public void googleMapTypeMarksTheTrackEnd() throws Exception {
        driveThreeLegs();
        openGoogleMap();
        playFirstTrip();
        // The GoogleMap only arrives through a callback, so a one-element array carries it out of
        // the lambda and run(1) lets the callback fire.
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        run(1);
        // the start flag, the car and the end flag
        List<com.google.android.gms.maps.model.Marker> marks = map[0].getMarkers();
        assertEquals(3, marks.size());
        // The third marker, the end flag, sits at the last driven position without gdMars
        // conversion, unlike the AMap points above.
        assertEquals(22.5520, marks.get(2).getPosition().latitude, 1e-6);
        assertEquals(114.0650, marks.get(2).getPosition().longitude, 1e-6);
    }

    /** The map's history button, then the day's trip from the first position tapped. */
    private void playFirstTrip() throws Exception {
        tapId(R.id.history);
        follow();
        run(2);
        tapRow("北纬22.5440 东经114.0580");
        run(1);
    }

    /** Two positions of the demo car today, then the map's history button: today's trip list. */
    private void openTodaysTrips() throws Exception {
        backend.drive("T0001", 22.5440, 114.0580, 30);
        backend.drive("T0001", 22.5480, 114.0600, 50);
        openMap();
        tapId(R.id.history);
        follow();
        run(2);
    }

    /** Three positions of the demo car, from 22.5440/114.0580 to 22.5520/114.0650. */
    private void driveThreeLegs() {
        backend.drive("T0001", 22.5440, 114.0580, 30);
        backend.drive("T0001", 22.5480, 114.0600, 50);
        backend.drive("T0001", 22.5520, 114.0650, 40);
    }
}
