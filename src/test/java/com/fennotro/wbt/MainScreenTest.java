package com.fennotro.wbt;

import static com.fennotro.wbt.AppStart.button;
import static com.fennotro.wbt.AppStart.idle;
import static com.fennotro.wbt.AppStart.install;
import static com.fennotro.wbt.AppStart.press;
import static com.fennotro.wbt.AppStart.row;
import static com.fennotro.wbt.AppStart.song;
import static com.fennotro.wbt.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.CountDownLatch;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests the main screen's song catalog at phone size. Each test boots the app through AppStart
 * against the test server, sometimes with songs installed first, then taps rows and dialogs. It
 * checks the files under the app's Songs folder, Global's download queue and flags, and the rows'
 * button labels. Two helpers point one song's download URL at a local HttpServer of the test's
 * own, for a download stalled mid-way and for a zip that can't be unzipped. Other tests cover
 * subscribing, updating, deleting, opening the play screens and creating a playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * A song counts as installed once song.plist exists in its folder under Songs.
     */
    private static File songFile(String folder) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/" + folder + "/song.plist");
    }

    @Test
    public void catalogShowsAfterSplashAndADownloadedRowExpands() throws Exception {
        install("it_is_well");
        MainActivity main = AppStart.start();
        ListView list = main.findViewById(R.id.listSongs);
        // The catalog has 8 songs; a song not yet installed shows DOWNLOAD when it can be fetched
        // and Subscribe when it needs a subscription.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("DOWNLOAD", button(main, "Amazing Grace [G]"));
        assertEquals("Subscribe", button(main, "Grace Greater Than Our Sin [G]"));
        assertFalse(Global.getInstance().isDeviceTablet);

        View row = row(main, "It Is Well with My Soul [C]");
        int collapsed = row.getLayoutParams().height;
        // Clicking position 3 expands that row; the row is then looked up again, since the list
        // lays out its rows afresh.
        list.performItemClick(row, 3, 3);
        row = row(main, "It Is Well with My Soul [C]");
        assertTrue(row.getLayoutParams().height > collapsed);
        assertEquals("Key : C", ((TextView) row.findViewById(R.id.textViewkey)).getText().toString());
        assertEquals("Hold the last chord.", ((TextView) row.findViewById(R.id.textViewNotes)).getText().toString());

        main.findViewById(R.id.btnRequestSong).performClick();
        assertEquals(MusicSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSongRowOpensItsOriginalSongAndItsBackingTrack() throws Exception {
        MainActivity main = AppStart.start();
        ListView list = main.findViewById(R.id.listSongs);
        list.performItemClick(row(main, "Holy, Holy, Holy [D]"), 6, 6);
        // A layout pass at the window's size, with the open row scrolled into view.
        list.setSelection(6);
        idle(100);
        // List children hold only visible rows, so position 6 is at index 6 minus the first
        // visible position.
        View row = list.getChildAt(6 - list.getFirstVisiblePosition());
        assertEquals("Holy, Holy, Holy [D]", ((TextView) row.findViewById(R.id.text)).getText().toString());
        for (int id : new int[]{R.id.imageView2, R.id.imageView5}) {
            View image = row.findViewById(id);
            Rect shown = new Rect();
            image.getGlobalVisibleRect(shown);
            // The visible rect matches each image's laid-out size, so neither image is clipped off
            // screen.
            assertEquals(image.getLayoutParams().width, shown.width());
            assertEquals(image.getLayoutParams().height, shown.height());
        }
        // Clears earlier intents so each getNextStartedActivity below reads exactly one tap's
        // intent.
        shadowOf(main).clearNextStartedActivities();
        row.findViewById(R.id.imageView2).performClick();
        Intent original = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, original.getAction());
        assertEquals("https://www.youtube.com/watch?v=HhhOrig0007", original.getDataString());
        row.findViewById(R.id.imageView5).performClick();
        assertEquals("https://www.youtube.com/watch?v=HhhTrck0007", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchBoxFiltersTheSongs() throws Exception {
        MainActivity main = AppStart.start();
        ((EditText) main.findViewById(R.id.searchSongs)).setText("CROSS");
        ListView list = main.findViewById(R.id.listSongs);
        // Filtering ignores case: "CROSS" matches two titles, and clearing the box brings back all
        // eight.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SUBSCRIBE".toLowerCase(), button(main, "The Old Rugged Cross [Bb]").toLowerCase());
        ((EditText) main.findViewById(R.id.searchSongs)).setText("");
        assertEquals(8, list.getAdapter().getCount());
    }

    @Test
    public void freeSongsDownloadOneAfterTheOther() throws Exception {
        MainActivity main = AppStart.start();
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter("DownloadProgressBar"));

        // tap advances the clock past the 2 s tap guard, so the second tap counts without running
        // the looper; both songs are queued and the second waits.
        tap(main, "Amazing Grace [G]", R.id.btnpreview);
        tap(main, "How Great Thou Art [Bb]", R.id.btnpreview);
        assertEquals(2, Global.getInstance().arrSongsDownloadQueue.size());
        assertEquals("Waiting....", song("How Great Thou Art [Bb]").status);

        // Waiting on the second song is enough, since the downloads run one after the other.
        TestServer.waitFor(() -> songFile("how_great_thou_art").exists() && !Global.getInstance().isDownloading);
        assertTrue(songFile("amazing_grace").exists());
        // The downloaded zip is removed from Songs once it is unpacked.
        assertFalse(new File(songFile("amazing_grace").getParentFile().getParent(), "amazing_grace.zip").exists());
        // Broadcasts run from "started" through "progress" to "finished".
        assertEquals("started", broadcasts.get(0));
        assertTrue(broadcasts.contains("progress"));
        assertEquals("finished", broadcasts.get(broadcasts.size() - 1));
        assertEquals("OPEN", button(main, "Amazing Grace [G]"));
        assertEquals(0, Global.getInstance().arrSongsDownloadQueue.size());
    }

    /** Serves the song's zip in two halves, the second only once released: a download still under way. */
    private static void stallDownloadOf(Song song, CountDownLatch release) throws Exception {
        // Fetches the real zip once, so the handler can send exactly its bytes in two halves.
        byte[] zip;
        try (InputStream in = new URL(song.url).openStream()) {
            zip = Splash.readAll(in);
        }
        serveDownloadOf(song, exchange -> {
            // The header gives the full length, so the client keeps reading after the first half
            // until the latch lets the rest through.
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip, 0, zip.length / 2);
            exchange.getResponseBody().flush();
            try {
                release.await();
                exchange.getResponseBody().write(zip, zip.length / 2, zip.length - zip.length / 2);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
    }

    /** Points the song's download at a server of the test's own that answers with the handler. */
    private static void serveDownloadOf(Song song, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        // Only the song's url changes, and the new server keeps running for the rest of the test.
        song.url = "http://localhost:" + server.getAddress().getPort() + "/" + song.folder + ".zip";
    }

    @Test
    public void cancellingADownloadLeavesNothingInstalled() throws Exception {
        MainActivity main = AppStart.start();
        CountDownLatch release = new CountDownLatch(1);
        stallDownloadOf(song("It Is Well with My Soul [C]"), release);
        tap(main, "It Is Well with My Soul [C]", R.id.btnpreview);
        // The download is under way, stalled after the first half.
        assertTrue(Global.getInstance().isDownloading);
        tap(main, "It Is Well with My Soul [C]", R.id.btn_cancel_download);
        press(DialogInterface.BUTTON_POSITIVE);
        // Releasing the latch after the cancel lets the server thread send the rest and close the
        // exchange.
        release.countDown();
        // A real sleep lets the background download thread finish; idle then runs what it posted
        // to the main thread.
        Thread.sleep(1000);
        idle(100);
        assertFalse(songFile("it_is_well").exists());
        assertFalse(Global.getInstance().isDownloading);
        assertEquals(0, Global.getInstance().arrSongsDownloadQueue.size());
        assertEquals("DOWNLOAD", button(main, "It Is Well with My Soul [C]"));
    }

    @Test
    public void aPartialZipResumesOnlyWhileItsETagMatches() throws Exception {
        MainActivity main = AppStart.start();
        Song song = song("Holy, Holy, Holy [D]");
        byte[] zip;
        try (InputStream in = new URL(song.url).openStream()) {
            zip = Splash.readAll(in);
        }
        // The ETag the server sends for the current zip, read on a second request.
        String etag = new URL(song.url).openConnection().getHeaderField("ETag");
        File songs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs");
        songs.mkdirs();

        // The first half is on disk under the current ETag: the rest is fetched and appended.
        try (FileOutputStream out = new FileOutputStream(new File(songs, "holy_holy_holy.zip"))) {
            out.write(zip, 0, zip.length / 2);
        }
        // Half the zip saved under the current ETag makes the tap resume from that byte count.
        Global.getInstance().saveDownloadETag("holy_holy_holy", etag);
        tap(main, "Holy, Holy, Holy [D]", R.id.btnpreview);
        TestServer.waitFor(() -> songFile("holy_holy_holy").exists() && !Global.getInstance().isDownloading);

        // Bytes kept under an ETag the server no longer has are replaced by the whole zip.
        AppStart.tap(main, "Holy, Holy, Holy [D]", R.id.b_delete_in_list);
        press(DialogInterface.BUTTON_POSITIVE);
        try (FileOutputStream out = new FileOutputStream(new File(songs, "holy_holy_holy.zip"))) {
            // Half a zip's worth of zeros under an ETag the server doesn't send; kept and appended
            // to, they would break the unzip.
            out.write(new byte[zip.length / 2]);
        }
        Global.getInstance().saveDownloadETag("holy_holy_holy", "\"stale\"");
        tap(main, "Holy, Holy, Holy [D]", R.id.btnpreview);
        TestServer.waitFor(() -> songFile("holy_holy_holy").exists() && !Global.getInstance().isDownloading);
        assertEquals("OPEN", button(main, "Holy, Holy, Holy [D]"));

        // A whole zip, under the current ETag, that can't be unzipped: the next download starts over.
        AppStart.tap(main, "Holy, Holy, Holy [D]", R.id.b_delete_in_list);
        press(DialogInterface.BUTTON_POSITIVE);
        byte[] broken = zip.clone();
        // XOR with 0x55 flips 64 bytes starting at a sixth of the zip, keeping its length and ETag
        // but spoiling its contents.
        for (int i = broken.length / 6; i < broken.length / 6 + 64; i++) broken[i] ^= 0x55;
        // The real URL is kept so the last download can use it again.
        String url = song.url;
        serveDownloadOf(song, exchange -> {
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.sendResponseHeaders(200, broken.length);
            exchange.getResponseBody().write(broken);
            exchange.close();
        });
        tap(main, "Holy, Holy, Holy [D]", R.id.btnpreview);
        TestServer.waitFor(() -> !Global.getInstance().isDownloading);
        // The failed unzip leaves nothing installed, and the next download from the real URL
        // installs the song.
        assertFalse(songFile("holy_holy_holy").exists());
        song.url = url;
        tap(main, "Holy, Holy, Holy [D]", R.id.btnpreview);
        TestServer.waitFor(() -> songFile("holy_holy_holy").exists() && !Global.getInstance().isDownloading);
    }

    @Test
    public void anUnpaidUserIsAskedToSubscribeAndNothingDownloads() throws Exception {
        MainActivity main = AppStart.start();
        // This song needs a subscription, and no subscription was set.
        tap(main, "When I Survey the Wondrous Cross [F]", R.id.btnpreview);
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Subscribe $9.99 per month?",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting shows only a toast: nothing is queued or installed, and the button still reads
        // Subscribe.
        assertEquals("Subscriptions aren't available in this build.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Global.getInstance().arrSongsDownloadQueue.size());
        assertFalse(songFile("when_i_survey").exists());
        assertEquals("Subscribe", button(main, "When I Survey the Wondrous Cross [F]"));
    }

    @Test
    public void aPaidUserUpdatesASongWithANewerVersion() throws Exception {
        File installed = install("amazing_grace");
        String plist = new String(java.nio.file.Files.readAllBytes(new File(installed, "song.plist").toPath()));
        // Lowers the installed plist's Version from 2 to 1, so the catalog's copy is the newer
        // one.
        java.nio.file.Files.write(new File(installed, "song.plist").toPath(),
                plist.replace("<key>Version</key>\n\t<string>2</string>", "<key>Version</key>\n\t<string>1</string>").getBytes());
        AppStart.setPaid();
        MainActivity main = AppStart.start();
        // A paid user with an older copy gets status "update" at start, and only that row's update
        // button is visible.
        assertEquals("update", song("Amazing Grace [G]").status);
        View update = row(main, "Amazing Grace [G]").findViewById(R.id.btnupdate);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals(View.INVISIBLE, row(main, "How Great Thou Art [Bb]").findViewById(R.id.btnupdate).getVisibility());

        update.performClick();
        // The status returns to "" once the new version is installed.
        TestServer.waitFor(() -> !Global.getInstance().isDownloading && "".equals(song("Amazing Grace [G]").status));
        assertTrue(new String(java.nio.file.Files.readAllBytes(songFile("amazing_grace").toPath())).contains("<string>2</string>"));
        assertEquals(View.INVISIBLE, row(main, "Amazing Grace [G]").findViewById(R.id.btnupdate).getVisibility());
    }

    @Test
    public void deletingADownloadedSong() throws Exception {
        install("it_is_well");
        install("amazing_grace");
        install("grace_greater");
        MainActivity main = AppStart.start();
        assertEquals("OPEN", button(main, "It Is Well with My Soul [C]"));
        tap(main, "It Is Well with My Soul [C]", R.id.b_delete_in_list);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(songFile("it_is_well").getParentFile().exists());
        assertEquals("DOWNLOAD", button(main, "It Is Well with My Soul [C]"));

        // A title that is part of an earlier one's, found by a search: only its own folder goes.
        song("Grace Greater Than Our Sin [G]").name = "Grace [G]";
        ((EditText) main.findViewById(R.id.searchSongs)).setText("Grace [G]");
        tap(main, "Grace [G]", R.id.b_delete_in_list);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(songFile("grace_greater").getParentFile().exists());
        assertTrue(songFile("amazing_grace").exists());
    }

    @Test
    public void openingADownloadedSongStartsThePhonePlayScreen() throws Exception {
        install("it_is_well");
        MainActivity main = AppStart.start();
        tap(main, "It Is Well with My Soul [C]", R.id.btnpreview);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        // The phone play screen opens, yet the folder is still read from PlayTabletActivity's
        // static field.
        assertEquals("it_is_well", PlayTabletActivity.strFolder);
        // Opening the song also puts its title in the mini player.
        assertEquals("It Is Well with My Soul [C]", ((TextView) main.findViewById(R.id.miniTitle)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void openingADownloadedSongStartsTheTabletPlayScreen() throws Exception {
        install("it_is_well");
        MainActivity main = AppStart.start();
        assertTrue(Global.getInstance().isDeviceTablet);
        tap(main, "It Is Well with My Soul [C]", R.id.btnpreview);
        assertEquals(PlayTabletActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creatingAPlaylistOpensIt() throws Exception {
        MainActivity main = AppStart.start();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(1).select();
        // Naming a new playlist creates it and opens it in the detail pane.
        main.findViewById(R.id.btnNewPlaylist).performClick();
        AppStart.dialogEditText().setText("Sunday Morning");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Sunday Morning", PlaylistManager.getInstance().getPlaylist("Sunday Morning").getString("PlaylistName"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.detailPane).getVisibility());
        assertEquals("Sunday Morning", ((TextView) main.objPlaylistFragment.layoutDetailView.findViewById(R.id.textViewTitle)).getText().toString());
        // An identity check: the detail view holds the very Songs array PlaylistManager keeps, so
        // changes made through it change the stored playlist.
        assertTrue(DetailPlaylistView.jsonArr == PlaylistManager.getInstance().getPlaylist("Sunday Morning").getJSONArray("Songs"));
    }
}
