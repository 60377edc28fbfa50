package com.mivenex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.mivenex.core.R;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.TrackControler;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;
import com.mivenex.map.IMap;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Driving code for the map jobs: the map a screen holds, dialogs, screens the app starts. */
public abstract class MapJobTest extends AppTest {

    @Before
    public void freshProcessState() {
        // a new process starts without a phone position
        IMap._plat = 0;
        IMap._plng = 0;
    }


    /** The map the shown screen holds. */
    protected AMap map() {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** Taps a view of the shown screen by its layout id (the map's icon buttons have no text). */
    protected void tapId(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        run(1);
    }

    /** Taps the button with this text in the dialog shown last. */
    protected void tapDialog(String text) throws InterruptedException {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no dialog button \"" + text + "\"", v);
        v.performClick();
        run(1);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Taps a button the map tab's config adds (by its id in widget.map.track). */
    protected void tapButton(String id) throws InterruptedException {
        for (Object c : (List<?>) ReflectionHelpers.getStaticField(MainActivity.class, "_ctls"))
            if (c instanceof TrackControler)
                ViewHelper.getCreator(((TrackControler) c)._map._vid, id).getView().performClick();
        run(1);
    }

    /** Taps the list row that shows this text. */
    protected void tapRow(String text) throws InterruptedException {
        View row = find(text);
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        run(1);
    }

    /** Opens the screen the app started last (as the system would) and works on it from now on. */
    protected Activity follow() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = Robolectric.buildActivity(cls, intent).setup().get();
        run(1);
        return activity;
    }

    /** The phone's location source reports a fix on this map. */
    protected static void phoneAt(AMap map, double lat, double lng) throws InterruptedException {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        map.getOnMyLocationChangeListener().onMyLocationChange(fix);
        run(1);
    }

    protected void openMap() throws Exception {
        launch();
        login("demo", "123456");
        tap("地图");
        waitForCar();
    }

    /** The map tab as openMap opens it, with the phone and the account keeping the google map type. */
    protected void openGoogleMap() throws Exception {
        // app settings byte 1 = 2
        backend.setAppSetting("demo", "0002000000");
        activity = standin.StartApp.launch();
        MyApplication.gsRuntime().set("config.maptype", "google");
        run(2);
        login("demo", "123456");
        tap("地图");
        waitForCar();
    }

    /**
     * Lets the app run until the condition holds, at most the given seconds of real time (the
     * back end pushes on the wall clock, which runs slower than the app's looper time here).
     */
    protected static void waitFor(BooleanSupplier done, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            run(0.5);
    }

    /** Lets the app run until the status channel has brought the car's position. */
    protected static void waitForCar() throws InterruptedException {
        waitFor(() -> UtilsField.curdev().get("lloc.lat").matches("[-0-9.]+"), 20);
        run(1);
    }
}
