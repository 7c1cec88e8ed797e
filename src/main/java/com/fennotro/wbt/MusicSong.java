/*
 * Holds one song object from the song-request server, reading each field from one of two key names
 * and defaulting missing values to empty text, zero or false. The raw object is kept as text so
 * the class stays Serializable for Intent extras, and toJson rebuilds it.
 */
package com.fennotro.wbt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A song as the song-request server returns it (search result, top request or one of the user's requests). */
public class MusicSong implements Serializable {
    public String appleMusicId, title, artist, artworkUrl, status, createdAt;
    public int requestCount;
    public boolean isOriginator, userWasOriginator;
    /** The server's object, kept whole for MusicRequestPayload.fromSong. */
    private final String json;

    public MusicSong(JSONObject o) {
        json = o.toString();
        // The second key is read only when the first is absent, so a result that has only "name"
        // still fills title.
        appleMusicId = o.optString("apple_music_id", o.optString("id"));
        title = o.optString("title", o.optString("name"));
        artist = o.optString("artist", o.optString("artistName"));
        artworkUrl = o.optString("artwork_url", o.optString("artworkUrl"));
        status = o.optString("status");
        createdAt = o.optString("created_at");
        requestCount = o.optInt("request_count");
        isOriginator = o.optBoolean("is_originator");
        userWasOriginator = o.optBoolean("user_was_originator");
    }

    public JSONObject toJson() {
        try {
            // Each call parses a fresh object, so changes made by the caller never reach this
            // song.
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static List<MusicSong> listFromArray(JSONArray array) {
        List<MusicSong> out = new ArrayList<>();
        // A null array gives an empty list, and entries that are not objects are skipped.
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) out.add(new MusicSong(o));
        }
        return out;
    }
}
