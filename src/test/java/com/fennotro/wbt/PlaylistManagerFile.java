/*
 * Reads playlistinfo.json straight from the test application's files directory, so tests can check
 * what was actually saved rather than any in-memory copy. A read or parse failure, or no record
 * with the given PlaylistName, fails the test with an AssertionError.
 */
package com.fennotro.wbt;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The playlists as saved on disk. */
final class PlaylistManagerFile {
    static JSONObject playlist(String name) {
        try {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(
                    new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlistinfo.json").toPath())));
            for (int i = 0; i < all.length(); i++) {
                if (name.equals(all.getJSONObject(i).getString("PlaylistName"))) return all.getJSONObject(i);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no playlist " + name);
    }

    static JSONArray songs(String name) {
        // optJSONArray gives null when the record has no Songs array, so callers that loop over
        // the result need the key present.
        return playlist(name).optJSONArray("Songs");
    }

    private PlaylistManagerFile() {}
}
