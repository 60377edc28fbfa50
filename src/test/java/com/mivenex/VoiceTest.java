/*
 * These tests drive the voice item of the main tab bar as a user would, pressing it, letting
 * recognition run, then releasing it. They check that the recognized words open the matching
 * screen, send the matching remote command or report an unknown command. say writes the words to
 * the infile setting and presses the item. It then runs the recognizer's service by reflection and
 * routes its answer back through the recognizer's shadow to the app's listener. Each test logs in
 * and grants the audio permission first.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.AttributionSource;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.baidu.speech.VoiceRecognitionService;
import com.mivenex.Utils.MyApplication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The voice item of the main tab bar: hold it, speak, let go. */
public class VoiceTest extends AppTest {

    /**
     * The static field outlives a single test within the JVM, so each test starts with no
     * recognizer.
     */
    @Before
    public void newRecognizer() {
        // a new process would create the recognizer anew
        ReflectionHelpers.setStaticField(com.mivenex.speech.SpeechRecognizer.class, "baidu", null);
    }

    /**
     * Holds the voice item while the words are spoken. The Baidu engine takes its audio from the
     * "infile" setting; the words go there. Robolectric's SpeechRecognizer does not bind its
     * service, so this does what the system does: starts the recognizer's service (the Baidu
     * stand-in) with the recognizer's intent and hands its answer to the recognizer's listener.
     */
    private void say(String words) throws Exception {
        File audio = File.createTempFile("speech", ".txt");
        Files.write(audio.toPath(), words.getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the setting is in place before recognition starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("infile", audio.getPath()).commit();

        // The voice item is the _tabs entry under key -1, and its _lay view takes the touches.
        Map<Integer, ?> tabs = ReflectionHelpers.getStaticField(com.mivenex.Activity.MainActivity.class, "_tabs");
        View voice = ReflectionHelpers.getField(tabs.get(-1), "_lay");
        touch(voice, MotionEvent.ACTION_DOWN);
        run(0.2);
        assertTrue("no listening tip", shows("请说出指令，如：锁车、寻车"));

        // This is the recognizer the app created on touch-down, so it must be read after the
        // press.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        VoiceRecognitionService service = Robolectric.buildService(VoiceRecognitionService.class).create().get();
        // Results and errors are forwarded into the shadow, which delivers them to the app's
        // listener; other callbacks keep the default no-op.
        IRecognitionListener client = new IRecognitionListener.Default() {
            @Override
            public void onResults(Bundle results) {
                recognizer.triggerOnResults(results);
            }

            @Override
            public void onError(int error) {
                recognizer.triggerOnError(error);
            }
        };
        // The Callback constructor is not public, so it is reached by reflection with the service,
        // the listener and the activity's attribution source.
        Constructor<RecognitionService.Callback> callback = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        callback.setAccessible(true);
        // onStartListening is protected, so it is called reflectively with the intent the app gave
        // its recognizer.
        ReflectionHelpers.callInstanceMethod(RecognitionService.class, service, "onStartListening",
                ClassParameter.from(Intent.class, recognizer.getLastRecognizerIntent()),
                ClassParameter.from(RecognitionService.Callback.class,
                        callback.newInstance(service, client, activity.getAttributionSource())));
        run(0.2);
        // Releasing ends the hold; the following second of app time lets the result be handled.
        touch(voice, MotionEvent.ACTION_UP);
        run(1);
    }

    /**
     * This dispatches one event at (1, 1) with equal down and event times and no modifier state,
     * then recycles it.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aSpokenCommandRunsItsAction() throws Exception {
        launch();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        login("demo", "123456");
        say("打开帮助");
        assertEquals("帮助", toast());
        assertNotNull("the help page is not shown", first(activity.getWindow().getDecorView(), WebView.class));
    }

    @Test
    public void aSpokenRemoteCommandRunsAsItsButton() throws Exception {
        launch();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        login("demo", "123456");
        // The car must report locked before the unlock is spoken, or the later 已解锁 would prove
        // nothing.
        assertTrue(until(6, () -> shows("已上锁")));
        // "解锁车门" also holds 锁车: the unlock word is the one meant
        say("解锁车门");
        assertTrue(texts(), until(6, () -> shows("已解锁")));
        // The backend must have received 303115 for the unlock.
        assertTrue(backend.received().contains("303115"));
    }

    @Test
    public void wordsThatNameNoCommandAreUnknown() throws Exception {
        launch();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        login("demo", "123456");
        say("唱首歌");
        // Unrecognized words come back in the toast inside brackets.
        assertEquals("无法识别的指令[唱首歌]", toast());
    }
}
