package com.fennotro.wbt;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every playlist as one JSONArray of records (PlaylistName, Songs, IsAutoPlay, PadName, IsAutoPad,
 * ModifiedDate, Position, PadVolume), kept in a file of the app's files folder. Screens edit the records
 * and song entries of this very array in place, then save it.
 */
public class PlaylistManager {
    private static final String FILE_NAME = "playlistinfo.json";
    /**
     * One instance, so every screen edits the same array.
     */
    private static final PlaylistManager instance = new PlaylistManager();

    public JSONArray jsonPlaylistInfoArr;
    private File file;

    public static PlaylistManager getInstance() {
        return instance;
    }

    private PlaylistManager() {
    }

    /** Reads the playlists from the app's files folder (none yet: an empty list). */
    public void loadPlaylistInfo(Context context) {
        // The file is set even when it does not exist yet, so the first save can create it.
        file = new File(context.getFilesDir(), FILE_NAME);
        jsonPlaylistInfoArr = new JSONArray();
        if (!file.exists()) return;
        try {
            jsonPlaylistInfoArr = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // A failed read leaves the empty list, and the next save writes that list over the
            // file.
            Log.e("PlaylistManager", "Error reading playlists", e);
        }
    }

    public JSONArray getPlaylistInfo() {
        return jsonPlaylistInfoArr;
    }

    public void savePlaylistInfo() {
        // Before loadPlaylistInfo nothing is saved.
        if (file == null || jsonPlaylistInfoArr == null) return;
        // Written whole beside the file, then put in its place: an interrupted write leaves the old playlists.
        File written = new File(file.getPath() + ".tmp");
        try (FileWriter writer = new FileWriter(written)) {
            writer.write(jsonPlaylistInfoArr.toString());
        } catch (IOException e) {
            Log.e("PlaylistManager", "Error saving playlists", e);
            return;
        }
        written.renameTo(file);
    }

    /**
     * The first record whose name matches exactly; a null name finds nothing.
     */
    public JSONObject getPlaylist(String playlistName) {
        if (jsonPlaylistInfoArr == null || playlistName == null) return null;
        for (int i = 0; i < jsonPlaylistInfoArr.length(); i++) {
            JSONObject playlist = jsonPlaylistInfoArr.optJSONObject(i);
            if (playlist != null && playlistName.equals(playlist.optString("PlaylistName"))) return playlist;
        }
        return null;
    }

    /** The playlist's record, or an empty one when there is no such playlist. */
    public JSONObject findInfoForKey(String playlistName) {
        JSONObject playlist = getPlaylist(playlistName);
        return playlist != null ? playlist : new JSONObject();
    }

    /**
     * Only changes the record in memory; the caller saves.
     */
    public void updateModifiedDate(String playlistName) {
        JSONObject playlist = getPlaylist(playlistName);
        if (playlist == null) return;
        try {
            playlist.put("ModifiedDate",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
        } catch (JSONException e) {
            Log.e("PlaylistManager", "Error setting the modified date", e);
        }
    }

    public float getCurrentPadVolume(String playlistName) {
        // A playlist without PadVolume, or no such playlist, plays the pad at full volume 1.
        return (float) findInfoForKey(playlistName).optDouble("PadVolume", 1);
    }
}
