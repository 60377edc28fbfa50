package com.mivenex;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternView;
import com.mivenex.View.NumericKeyboard;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StartApp;
import standin.backend.Backend;

/**
 * Shared driving code: each test gets the back-end stand-in and a fresh app state, launches the
 * manifest's launcher activity (StartApp.launch) and works the screens the config built, as a user
 * does: finds views by their text or hint, types, taps, draws, and lets the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Activity activity;

    @Before
    public void startBackend() throws Exception {
        // Robolectric keeps static fields from test to test; a new process would start with these.
        ReflectionHelpers.setStaticField(DbUtil.class, "instance", null);
        MyApplication.gsVar().clear();   // loaded from the last test's store (e.g. the day's update check)
        ReflectionHelpers.setStaticField(com.mivenex.Activity.MainActivity.class, "_cursel", -1);
        ((List<?>) ReflectionHelpers.getStaticField(ConfigActivity.class, "_ctrls")).clear();
        ControllerHelper._update.clear();
        com.mivenex.Controller.ControllerHelper._notify.clear();
        UtilsField.gsLogin = 0;
        // nor a status channel (the last test's thread talked to its own back end)
        ReflectionHelpers.setStaticField(ConnTcpStatus.class, "_conn", null);
        ReflectionHelpers.setStaticField(ConnTcpStatus.class, "_req", null);
        ReflectionHelpers.setStaticField(ConnTcpStatus.class, "_ssk", "");
        ReflectionHelpers.setStaticField(ConnTcpStatus.class, "_trecv", 0L);
        ReflectionHelpers.setStaticField(ConnTcpStatus.class, "_tloop", 0L);
        java.util.Timer watch = ReflectionHelpers.getStaticField(ConnTcpStatus.class, "_timer");
        if (watch != null)
            watch.cancel();
        ReflectionHelpers.setStaticField(ConnTcpStatus.class, "_timer", null);
        // nor a pushed screen on top (PushActivity)
        ConfigActivity._topActivity = null;
        com.mivenex.Cmd.Third18GPS.ssk = "";
        backend = new Backend();
        backend.start("127.0.0.1", 3050, 3010, 80);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Launches the app and waits past the 2 s loading screen. */
    protected void launch() throws Exception {
        activity = StartApp.launch();
        run(2);
    }

    /** Lets the app run (main looper and, in real time, its network threads). */
    protected static void run(double seconds) throws InterruptedException {
        StartApp.run(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * Lets the app run until the condition holds, at most the given wall-clock time (the network
     * threads run in real time); returns the condition.
     */
    protected static boolean until(double seconds, java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
            run(0.5);
        return cond.getAsBoolean();
    }

    /** The texts shown, for failure messages. */
    protected String texts() {
        StringBuilder b = new StringBuilder();
        texts(activity.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View view, StringBuilder b) {
        if (!view.isShown())
            return;
        if (view instanceof TextView)
            b.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), b);
    }

    /** The shown dialog's view whose text is the given one (null when there is none). */
    protected View inDialog(String text) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    /** The texts of the shown dialog, for failure messages. */
    protected String dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StringBuilder b = new StringBuilder();
        if (d != null && d.isShowing())
            texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    /** Taps a button of the shown dialog and lets the app answer. */
    protected void tapDialog(String text) throws InterruptedException {
        View v = inDialog(text);
        assertNotNull("the dialog shows no \"" + text + "\"", v);
        v.performClick();
        run(1);
    }

    /** Swipes the list row that shows the text to the left and taps its menu item. */
    protected void swipe(String text, String item) throws InterruptedException {
        View row = find(text);
        while (!(row.getParent() instanceof android.widget.ListView))
            row = (View) row.getParent();
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - row.getWidth() / 2f, y);
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf((Application) MyApplication.getInstance()).getLatestPopupWindow();
        assertNotNull("no swipe menu", menu);
        View v = find(menu.getContentView(), item);
        assertNotNull("the swipe menu shows no \"" + item + "\"", v);
        v.performClick();
        run(1);
    }

    /**
     * The shown view whose text (or, for a field, hint) is the given one, in the topmost window
     * that has it (dialogs and popups lie over the activity).
     */
    protected View find(String text) {
        View v = findInWindows(text);
        assertNotNull("no view shows \"" + text + "\"", v);
        return v;
    }

    protected boolean shows(String text) {
        return findInWindows(text) != null;
    }

    private View findInWindows(String text) {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text);
            if (v != null)
                return v;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text.equals(String.valueOf(t instanceof EditText ? t.getHint() : t.getText()).trim()))
                return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            // the last child is drawn on top
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View v = find(g.getChildAt(i), text);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    /** The first view of the type below view, shown or not. */
    protected static <T extends View> T firstAny(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T v = firstAny(((ViewGroup) view).getChildAt(i), type);
                if (v != null)
                    return v;
            }
        return null;
    }

    protected static <T extends View> T first(View view, Class<T> type) {
        if (!view.isShown())
            return null;
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T v = first(((ViewGroup) view).getChildAt(i), type);
                if (v != null)
                    return v;
            }
        return null;
    }

    protected void type(String hint, String value) {
        ((EditText) find(hint)).setText(value);
    }

    /** Taps the text, or the row or tab it sits in, and lets the app answer. */
    protected void tap(String text) throws InterruptedException {
        View v = find(text);
        while (!v.isClickable()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                // a list row: the list reports the click on the item
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                run(1);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        run(1);
    }

    /** Taps the back arrow of the screen on top (the last title bar that shows one). */
    protected void back() throws InterruptedException {
        View arrow = null;
        for (com.mivenex.View.TitleBarView bar : all(com.mivenex.View.TitleBarView.class)) {
            View left = ReflectionHelpers.getField(bar, "_btnLeft");
            if (left.isShown())
                arrow = left;
        }
        assertNotNull("no back arrow shown", arrow);
        arrow.performClick();
        run(1);
    }

    /** Whether the loading spinner (its dialog) lies over the screen. */
    protected static boolean spinning() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots)
            if (root.isShown() && root.findViewById(com.mivenex.core.R.id.dialog_loading_view) != null)
                return true;
        return false;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sends the app to the background for the given time and brings it back. The lifecycle
     * callback measures the time away with the wall clock, which Robolectric does not move for
     * app code, so its stop time is set back by that much.
     */
    protected void away(Duration time) throws Exception {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        for (Object cb : (List<?>) callbacks.get(MyApplication.getInstance()))
            if (cb instanceof AppForeBackStatusCallback) {
                long stopped = ReflectionHelpers.getField(cb, "lastTime");
                ReflectionHelpers.setField(cb, "lastTime", stopped - time.toMillis());
            }
        in.callActivityOnRestart(activity);
        in.callActivityOnStart(activity);
        in.callActivityOnResume(activity);
        run(1);
    }

    protected void login(String lname, String paswd) throws InterruptedException {
        type("账号", lname);
        type("密码", paswd);
        tap("登录");
    }

    /** Draws a pattern on the lock view: cells 0..8, row by row, e.g. "0125". */
    protected void draw(String cells) throws InterruptedException {
        LockPatternView lock = first(activity.getWindow().getDecorView(), LockPatternView.class);
        assertNotNull("no pattern lock shown", lock);
        float side = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '0';
            float x = (lock.getWidth() - side * 3) / 2 + side * (cell % 3) + side / 2;
            float y = (lock.getHeight() - side * 3) / 2 + side * (cell / 3) + side / 2;
            touch(lock, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length() - 1)
                touch(lock, MotionEvent.ACTION_UP, x, y);
        }
        run(1);
    }

    /** Taps the digits on the number pad, where NumericKeyboard draws them. */
    protected void keys(String digits) throws InterruptedException {
        NumericKeyboard pad = first(activity.getWindow().getDecorView(), NumericKeyboard.class);
        assertNotNull("no number pad shown", pad);
        int w = ConfigActivity._awidth, h = activity.getResources().getDisplayMetrics().heightPixels;
        float col = w / 4, font = w / 4 / 4, top = (h - h / 3) / 4 + font - w / 10 * 0.3f;
        for (char c : digits.toCharArray()) {
            int d = c - '0', pos = d == 0 ? 10 : d - 1;
            float x = col * (pos % 3 + 1) + font / 4, y = top + col * (pos / 3);
            touch(pad, MotionEvent.ACTION_DOWN, x, y);
            touch(pad, MotionEvent.ACTION_UP, x, y);
        }
        run(1);
    }

    /** Swipes the row that shows the text to the left, in the list it sits in. */
    protected void swipeLeft(String text) throws InterruptedException {
        View row = find(text);
        View list = row;
        while (!(list instanceof android.widget.ListView))
            list = (View) list.getParent();
        int[] r = new int[2], l = new int[2];
        row.getLocationInWindow(r);
        list.getLocationInWindow(l);
        float x = list.getWidth() * 0.8f, y = r[1] - l[1] + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - list.getWidth() / 2f, y);
        touch(list, MotionEvent.ACTION_UP, x - list.getWidth() / 2f, y);
        run(1);
    }

    /** The shown views of a type in the activity, in layout order. */
    protected <T extends View> List<T> all(Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        all(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void all(View view, Class<T> type, List<T> out) {
        if (!view.isShown())
            return;
        if (type.isInstance(view))
            out.add(type.cast(view));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all(((ViewGroup) view).getChildAt(i), type, out);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
