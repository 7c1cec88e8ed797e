/*
 * Checks that MusicRequestPayload.fromSong reads a song JSON given under either catalog-style keys
 * (id, name, artistName) or the server's own keys (apple_music_id, title, artist). It also checks
 * that fromSong returns null when a required field is absent or empty. On the output side, toJson
 * must write snake_case server keys, add a storefront of "us" when the song gives none, and drop
 * optional fields that are empty, JSON null or never given.
 */
package com.fennotro.wbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class MusicRequestPayloadTest {

    @Test
    public void fromSongReadsAliasesAndToJsonWritesServerKeys() throws Exception {
        JSONObject song = new JSONObject()
                .put("id", "1440").put("isrc", "USXX1").put("name", "Way Maker")
                .put("artistName", "Leeland").put("collectionName", "Better Word")
                .put("artworkUrl", "https://art/1.jpg").put("durationSeconds", 300);
        // The input has no storefront key, so the "us" asserted below comes from the payload
        // itself.
        JSONObject json = MusicRequestPayload.fromSong(song).toJson();
        assertEquals("1440", json.getString("apple_music_id"));
        assertEquals("Way Maker", json.getString("title"));
        assertEquals("Leeland", json.getString("artist"));
        assertEquals("Better Word", json.getString("album"));
        assertEquals("https://art/1.jpg", json.getString("artwork_url"));
        assertEquals(300, json.getInt("duration_seconds"));
        assertEquals("us", json.getString("storefront"));
    }

    @Test
    public void missingRequiredFieldGivesNull() throws Exception {
        // Everything but isrc is present here, so the null shows that isrc is required.
        assertNull(MusicRequestPayload.fromSong(new JSONObject()
                .put("id", "1").put("title", "Song").put("artist", "Someone")));
        // An empty title counts as missing, not as a value, so the payload is still null.
        assertNull(MusicRequestPayload.fromSong(new JSONObject()
                .put("id", "1").put("isrc", "X").put("title", "").put("artist", "Someone")));
    }

    @Test
    public void emptyOptionalsAreLeftOut() throws Exception {
        // Server-style keys are accepted as input too. The album is an empty string and
        // preview_url is JSON null, and both must be dropped rather than written.
        JSONObject json = MusicRequestPayload.fromSong(new JSONObject()
                .put("apple_music_id", "1").put("isrc", "X").put("title", "Song")
                .put("artist", "Someone").put("album", "").put("preview_url", JSONObject.NULL)).toJson();
        assertFalse(json.has("album"));
        assertFalse(json.has("preview_url"));
        // Neither duration nor a YouTube link is given, so toJson must not invent either key.
        assertFalse(json.has("duration_seconds"));
        assertFalse(json.has("youtube_url"));
    }
}
