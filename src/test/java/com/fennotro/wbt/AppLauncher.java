package com.fennotro.wbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import songserver.SongServer;

/**
 * "Starts the app" headlessly: starts the server stand-in (stubs/) with its data and points the app at it,
 * boots Robolectric, launches the manifest's launcher activity and follows the screens it opens, lets the
 * main looper run, prints the view tree and writes target/app.png.
 * Not matched by surefire's default includes; run with: mvn -q test-compile exec:java
 * (-Dapp.qualifiers=w1024dp-h768dp-mdpi for a tablet, -Dapp.seconds=N to let it run longer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public static void main(String[] args) throws Exception {
        // Port 0 takes any free port; the server serves the stubs/data folder.
        int port = SongServer.start(0, new File("stubs/data")).getAddress().getPort();
        // Set before the tests run, so the app reads this address when it starts.
        System.setProperty("wbt.server", "http://localhost:" + port);
        // Run through JUnitCore so the Robolectric runner builds the Android environment main
        // itself lacks.
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // Robolectric keeps a non-daemon "SDK 35 Main Thread" alive, which exec:java would wait for forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Phone size unless app.qualifiers says otherwise.
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers", "w360dp-h640dp-xhdpi"));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        // Follow the screens the app opens (Splash opens the main screen once the catalog is in).
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the work the current screen posted, so it can start its next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A started screen is built and followed; with none, stop unless still on Splash,
            // which waits for the catalog.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) activity = start(next);
            else if (!(activity instanceof Splash)) break;
            else Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("app.seconds", 5)));
        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        dump(activity.getWindow().getDecorView(), "  ");
        System.out.println("Screenshot: " + Screenshots.capture(activity, "target/app.png").getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The screen class comes from the intent's component, so any activity the app starts can
        // be built.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void dump(View v, String indent) {
        // Views without an id have no resource name to look up.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + id + text + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
