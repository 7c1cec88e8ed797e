/*
 * Device flags are set on the main thread, then the catalog is fetched and parsed on a worker
 * thread. Only a successful fetch continues, back on the main thread, to fill Global's song lists,
 * load the playlists, start the search index and open MainActivity. A failed fetch leaves the
 * splash showing a tap-to-retry status. Installed songs are compared with the catalog using the
 * Version in their song.plist.
 */
package com.fennotro.wbt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennotro.wbt.advancedsearch.EmbedderFactory;
import com.fennotro.wbt.advancedsearch.LocalSongSearch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/** The launcher: sets up the device flags, loads the song catalog from the server and opens the main screen. */
public class Splash extends AppCompatActivity {

    /**
     * Set just before MainActivity opens, after the song lists and playlists have loaded.
     */
    public static boolean isAppInitialized = false;

    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        txtStatus = findViewById(R.id.splashStatus);

        Global.getInstance().isDeviceTablet = Global.getInstance().isTablet(this);
        Global.getInstance().isLowMemoryDevice = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
        loadCatalog();
    }

    private void loadCatalog() {
        txtStatus.setText("Loading songs...");
        // Removes the retry tap while a load runs, so a second tap cannot start another thread.
        txtStatus.setOnClickListener(null);
        findViewById(R.id.splashProgress).setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(SongRequestManager.BASE_URL + "/worship/songs/catalog.json").openConnection();
                String json;
                try (InputStream in = conn.getInputStream()) {
                    json = new String(readAll(in), StandardCharsets.UTF_8);
                } finally {
                    conn.disconnect();
                }
                // The whole body is parsed as a JSON array of Song records.
                List<Song> songs = new Gson().fromJson(json, new TypeToken<ArrayList<Song>>() {}.getType());
                // Checked on the worker thread, because each check reads a plist file.
                for (Song song : songs) markIfUpdated(song);
                // Global's lists are only changed back on the main thread.
                runOnUiThread(() -> onCatalogLoaded(songs));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    findViewById(R.id.splashProgress).setVisibility(View.GONE);
                    txtStatus.setText("Couldn't load the songs. Tap to try again.");
                    txtStatus.setOnClickListener(v -> loadCatalog());
                });
            }
        }).start();
    }

    /** A downloaded song whose catalog version is newer than the installed one can be updated. */
    private void markIfUpdated(Song song) {
        File plist = new File(getFilesDir() + "/Songs/" + song.folder + "/song.plist");
        if (!plist.exists()) return;
        try {
            Map<String, Object> installed = Plist.load(plist);
            Object version = installed.get("Version");
            // Example: catalog "2.1" against installed "2.0" marks the song, while equal versions
            // do not. A plist without a Version also counts as older. A version that is not a
            // number throws and leaves the status as it was.
            if (version == null || Double.parseDouble(song.version) > Double.parseDouble(version.toString())) {
                song.status = "update";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCatalogLoaded(List<Song> songs) {
        // Both lists are replaced rather than merged, so a reload starts from the catalog alone.
        Global.getInstance().arrSongsServer.clear();
        Global.getInstance().arrSongsServer.addAll(songs);
        Global.getInstance().songList.clear();
        Global.getInstance().songList.addAll(songs);
        PlaylistManager.getInstance().loadPlaylistInfo(getApplicationContext());
        // Advanced Search: the embedder copies and maps its model file, so off the main thread.
        final Context app = getApplicationContext();
        new Thread(() -> LocalSongSearch.getInstance().init(app, EmbedderFactory.create(app))).start();
        isAppInitialized = true;
        // finish removes the splash, so Back does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Reads to the end of the stream and keeps the whole body in memory.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
