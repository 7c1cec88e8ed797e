package com.fennotro.wbt.pad;

import com.fennotro.wbt.Global;
import com.fennotro.wbt.PlaylistManager;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works out how many semitones the transition pad must be shifted so that it sounds in the key of a
 * playlist song: the song's key (the "[Key]" in its title) plus its own "pitch", against the pad's key
 * (the "[Key]" in the playlist's PadName).
 */
public class PitchHelper {
    private final String playlistName;
    private final JSONArray songs;
    private final String[] arrPitchString;

    public PitchHelper(String playlistName, JSONArray songs, String[] arrPitchString,
                       ArrayList<Map<String, String>> arrSection) {
        this.playlistName = playlistName;
        this.songs = songs;
        this.arrPitchString = arrPitchString;
    }

    public float getPitchOfCurrentSongForPad() throws JSONException {
        return pitchForPad(songs.getJSONObject(Global.getInstance().selectedSongIndexPlayList));
    }

    public float getPitchOfNextSongForPad() throws JSONException {
        // Throws JSONException when the current song is the last one.
        return pitchForPad(songs.getJSONObject(Global.getInstance().selectedSongIndexPlayList + 1));
    }

    private float pitchForPad(JSONObject song) throws JSONException {
        int songKey = keyIndex(song.getString("title"));
        // The same default pad a new playlist gets.
        int padKey = keyIndex(PlaylistManager.getInstance().findInfoForKey(playlistName)
                .optString(Global.PAD_NAME, "Calm Pad [F] 50s.m4a"));
        // A song or pad without a known key is not shifted.
        if (songKey == -1 || padKey == -1) return 0;
        // Key indexes are positions in arrPitchString; a pitch that is not a number throws
        // NumberFormatException.
        int shift = songKey + Integer.parseInt(song.optString("pitch", "0")) - padKey;
        // The nearest shift, in the song pitch range -5 ... +6.
        shift = ((shift % 12) + 12) % 12;
        return shift > 6 ? shift - 12 : shift;
    }

    private int keyIndex(String name) {
        // The first key, in arrPitchString's order, found in brackets in the name.
        for (int i = 0; i < arrPitchString.length; i++) {
            if (name.contains("[" + arrPitchString[i] + "]")) return i;
        }
        return -1;
    }
}
