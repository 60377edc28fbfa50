package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.Backend;

/**
 * The start command: starts the back-end stand-in, launches the manifest's launcher activity the
 * way the phone does, lets the main looper run until the first screen shows, and writes that
 * screen to target/start-screen.png and its visible texts to target/start-screen.txt.
 * Run it with: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StartApp
 *   -Drobolectric.usePreinstrumentedJars=false [-Dapp_distribute=gps18]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric leaves its main thread running: end the JVM here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        backend.start("127.0.0.1", 3050, 3010, 80);
        try {
            Activity activity = launch();
            run(Duration.ofSeconds(3));
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "start-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (PrintWriter out = new PrintWriter(new File(dir, "start-screen.txt"), "UTF-8")) {
                texts(root, out);
            }
            System.out.println("start: " + activity.getClass().getName() + " shown; screen written to target/start-screen.png and target/start-screen.txt");
        } finally {
            backend.stop();
        }
    }

    /**
     * Launches the activity the manifest names as launcher and lets its start-up steps (0.7 s) run.
     * -Dapp_distribute=NAME runs another distribute (assets NAME/), as a flavour's manifest names it
     * in its app_distribute meta-data, which the app reads.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dist = System.getProperty("app_distribute");
        if (dist != null)
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("app_distribute", dist);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        run(Duration.ofSeconds(1));
        return activity;
    }

    /** Lets the main looper run for the given app time, giving background threads real time too. */
    public static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void texts(View view, PrintWriter out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
