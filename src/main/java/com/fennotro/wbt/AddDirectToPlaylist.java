/*
 * Lists the saved playlists by name and, when one is tapped, appends the song held in the static
 * strSong and songFolder fields to that playlist, unless a song with the same title is already in
 * it. Both static fields must be set before this screen starts, since onCreate and addTo read them
 * directly. The new entry gets one mute, solo, volume and pan value for each track listed in the
 * song's song.plist. The playlist's modified date is then updated and the playlist info saved
 * before the screen closes.
 */
package com.fennotro.wbt;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/** Adds the song that is playing (strSong, in songFolder) to the playlist the user picks. */
public class AddDirectToPlaylist extends AppCompatActivity {

    public static String strSong, songFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until Splash has run, the app is sent back through it and this screen closes; the return
        // keeps the rest of onCreate from running.
        if (!Splash.isAppInitialized) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_add_direct_to_playlist);
        ((TextView) findViewById(R.id.addDirectTitle)).setText("Add \"" + strSong + "\" to a playlist");

        JSONArray playlists = PlaylistManager.getInstance().getPlaylistInfo();
        List<String> names = new ArrayList<>();
        // names keeps the playlists' order, so the tapped row's position picks the matching
        // playlist name.
        for (int i = 0; i < playlists.length(); i++) {
            names.add(playlists.optJSONObject(i).optString(Global.PLAYLIST_NAME));
        }
        ListView list = findViewById(R.id.addDirectList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> addTo(names.get(position)));
    }

    private void addTo(String playlistName) {
        try {
            JSONArray songs = PlaylistManager.getInstance().getPlaylist(playlistName).getJSONArray(Global.SONGS);
            for (int i = 0; i < songs.length(); i++) {
                // Duplicates are matched by title only: if any entry's title equals strSong, the
                // user is told and nothing is written.
                if (strSong.equals(songs.getJSONObject(i).optString("title"))) {
                    Toast.makeText(this, "\"" + playlistName + "\" already has this song.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            JSONArray mute = new JSONArray(), solo = new JSONArray(), volume = new JSONArray(), pan = new JSONArray();
            Map<String, Object> plist = Plist.load(new File(getFilesDir() + "/Songs/" + songFolder + "/song.plist"));
            // Each track gives volume "1", pan "0", solo "0", and mute "1" only when its Mute
            // value prints as "true"; e.g. three tracks with the second muted give mute
            // ["0","1","0"].
            for (Object track : (List<?>) plist.get("Tracks")) {
                volume.put("1");
                pan.put("0");
                solo.put("0");
                mute.put(String.valueOf(((Map<?, ?>) track).get("Mute")).equals("true") ? "1" : "0");
            }
            // The entry is built before put appends it, so position is read first: with four songs
            // already listed, the new one gets position 4, its zero-based index.
            songs.put(new JSONObject().put("pitch", "0").put("mute", mute).put("solo", solo).put("volume", volume)
                    .put("pan", pan).put("position", songs.length()).put("title", strSong).put("speed", "1")
                    .put("folder", songFolder));
            PlaylistManager.getInstance().updateModifiedDate(playlistName);
            PlaylistManager.getInstance().savePlaylistInfo();
            Toast.makeText(this, "Added to \"" + playlistName + "\".", Toast.LENGTH_SHORT).show();
            finish();
        } catch (JSONException | IOException | XmlParseException e) {
            // On a JSON, file or plist failure the trace is printed and the screen stays open with
            // no message.
            e.printStackTrace();
        }
    }
}
