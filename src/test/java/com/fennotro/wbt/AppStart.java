package com.fennotro.wbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.fennotro.wbt.advancedsearch.LocalSongSearch;
import com.fennotro.wbt.advancedsearch.SummaryStore;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts the app from its launcher as a user does, against the server stand-in, with nothing left of a test before. */
final class AppStart {

    /** A fresh Global and screen statics: the app's classes outlive a test in the host. */
    static void resetApp() throws Exception {
        Player player = Global.getInstance().player;
        if (player != null) {
            // A song a test before left playing stops, or its threads would post into this test.
            player.isPlaying = false;
            // Gives the player's threads time to see the flag, then runs what they posted before
            // Global is replaced.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A new Global in place of the singleton, so no state from an earlier test carries over.
        Constructor<Global> constructor = Global.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = Global.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        Global.objMainActivity = null;
        Global.objPlayActivity = null;
        Global.objPlayTabletActivity = null;
        Global.objMixerViewActivity = null;
        Global.objDownloadFileAsync = null;
        Global.isPlayScreenVisible = Global.isMixerShown = Global.isMainActivityVisible = false;
        Global.willLoadNewSong = Global.isMeterDisabled = false;
        // Makes the next launch run Splash's full startup again.
        Splash.isAppInitialized = false;
        // FileProvider keeps the files folder of the first test that shared a file.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Any field typed as the class itself is nulled, so the next use creates a fresh instance.
        for (Class<?> singleton : new Class<?>[]{LocalSongSearch.class, SummaryStore.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    static void setPaid() {
        // commit writes before returning, so the flag is in place for the launch that follows.
        RuntimeEnvironment.getApplication().getSharedPreferences("purchase", Context.MODE_PRIVATE)
                .edit().putString("ispurchased", "yes").commit();
    }

    /** Puts a song of the stand-in catalog on the device as a finished download would. */
    static File install(String folder) throws Exception {
        // Copies the catalog folder into files/Songs; a file already there makes Files.copy throw,
        // so install a folder once per test.
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/" + folder);
        target.mkdirs();
        for (File f : new File("stubs/data/catalog/" + folder).listFiles()) {
            Files.copy(f.toPath(), new File(target, f.getName()).toPath());
        }
        return target;
    }

    static MainActivity start() throws Exception {
        // Server first, then the reset, then Splash from the launcher intent, as a user starts it.
        TestServer.start();
        resetApp();
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(Splash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent[] next = new Intent[1];
        // Splash starts the main screen once the catalog is in; the array carries the intent out
        // of the lambda.
        TestServer.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // Buttons of the song list ignore taps within 2 s of the last one.
        idle(2100);
        return main.get();
    }

    /** The main screen's lifecycle, to bring it back after another screen. */
    static ActivityController<MainActivity> main;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The song list's row showing the title, laid out. */
    static View row(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.listSongs);
        // Lays out the rows so getChildAt finds them.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    static String button(MainActivity main, String title) {
        return ((TextView) row(main, title).findViewById(R.id.btnpreview)).getText().toString();
    }

    /** Taps a button of the row, then lets the song list's 2 s tap guard pass without running the looper. */
    static void tap(MainActivity main, String title, int buttonId) {
        row(main, title).findViewById(buttonId).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
    }

    /** Presses a button of the dialog on top, as its click handler runs. */
    static void press(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog on top may be a platform or an appcompat AlertDialog; any other kind fails
        // the cast.
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Lets the handler's posted work run.
        idle(100);
    }

    /** The text box of the dialog on top. */
    static EditText dialogEditText() {
        // The first EditText depth-first; null if the dialog has none.
        return findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    static Song song(String name) {
        // The first song whose name matches exactly.
        for (Song song : Global.getInstance().songList) if (song.name.equals(name)) return song;
        throw new AssertionError("no song " + name);
    }

    private AppStart() {}
}
