/*
 * Holds one song's request data and normalizes it in the constructor. The four identifying strings
 * are never null, the duration is never negative, and storefront falls back to "us". fromSong
 * reads a JSON song, where each field may come from either a snake_case or a camelCase key, and
 * returns null when an identifying field is empty. toJson writes the values back with snake_case
 * keys only. It leaves out optional values that are null or empty, and a zero duration.
 */
package com.fennotro.wbt;

import org.json.JSONException;
import org.json.JSONObject;

/** Payload describing a single music request. */
public class MusicRequestPayload {
    /**
     * id, isrc, title and artist become empty strings instead of null, which isValid then treats
     * as missing.
     */
    public final String appleMusicId;
    public final String isrc;
    public final String title;
    public final String artist;
    public final String album;
    public final String artworkUrl;
    public final String previewUrl;
    public final String appleMusicUrl;
    public final int durationSeconds;
    /** Optional YouTube source URL for this song. May be null. */
    public String youtubeUrl;
    /**
     * Never null or empty: a null or empty argument becomes "us".
     */
    public final String storefront;

    public MusicRequestPayload(String appleMusicId, String isrc, String title,
                               String artist, String album, String artworkUrl,
                               String previewUrl, String appleMusicUrl,
                               int durationSeconds, String storefront) {
        this.appleMusicId = appleMusicId != null ? appleMusicId : "";
        this.isrc = isrc != null ? isrc : "";
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        // Unlike the required fields, the optional strings keep null as given; toJson skips them
        // when null or empty.
        this.album = album;
        this.artworkUrl = artworkUrl;
        this.previewUrl = previewUrl;
        this.appleMusicUrl = appleMusicUrl;
        // Negative durations clamp to 0, e.g. -5 becomes 0, which toJson then leaves out.
        this.durationSeconds = Math.max(0, durationSeconds);
        this.storefront = storefront != null && !storefront.isEmpty() ? storefront : "us";
    }

    /** Builds a payload from a song JSONObject; returns null when a required field is missing. */
    public static MusicRequestPayload fromSong(JSONObject o) {
        if (o == null) return null;
        // Each lookup takes the first key whose value is present and non-empty, so a song carrying
        // both "apple_music_id" and "id" uses the former.
        String id = firstNonEmpty(o, "apple_music_id", "id");
        String isrc = firstNonEmpty(o, "isrc");
        String title = firstNonEmpty(o, "title", "name");
        String artist = firstNonEmpty(o, "artist", "artistName");
        // Returning null here means any payload this method does return passes isValid.
        if (id.isEmpty() || isrc.isEmpty() || title.isEmpty() || artist.isEmpty()) {
            return null;
        }
        String album = firstNonEmpty(o, "album", "collectionName");
        String artworkUrl = firstNonEmpty(o, "artwork_url", "artworkUrl");
        String previewUrl = firstNonEmpty(o, "preview_url", "previewUrl");
        String appleMusicUrl = firstNonEmpty(o, "apple_music_url", "url");
        // "duration_seconds" wins over "durationSeconds"; optInt gives 0 when the value cannot be
        // read as an int.
        int durationSeconds = o.has("duration_seconds")
            ? o.optInt("duration_seconds", 0)
            : o.has("durationSeconds") ? o.optInt("durationSeconds", 0) : 0;
        String storefront = firstNonEmpty(o, "storefront");
        MusicRequestPayload payload = new MusicRequestPayload(
            id, isrc, title, artist,
            emptyToNull(album), emptyToNull(artworkUrl), emptyToNull(previewUrl),
            emptyToNull(appleMusicUrl), durationSeconds, storefront
        );
        // youtubeUrl is not a constructor parameter, so it is set afterwards and stays null when
        // the key is absent or empty.
        String youtubeUrl = firstNonEmpty(o, "youtube_url");
        if (!youtubeUrl.isEmpty()) payload.youtubeUrl = youtubeUrl;
        return payload;
    }

    /**
     * True only when all four identifying fields are non-empty; storefront and optional fields
     * play no part.
     */
    public boolean isValid() {
        return !appleMusicId.isEmpty() && !isrc.isEmpty()
            && !title.isEmpty() && !artist.isEmpty();
    }

    /** Serializes the payload, omitting empty optional fields. */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // put declares the checked JSONException; if it is thrown, the object is returned with
        // whatever keys were added before.
        try {
            o.put("apple_music_id", appleMusicId);
            o.put("isrc", isrc);
            o.put("title", title);
            o.put("artist", artist);
            // Required fields and storefront are always written, even when empty; optional ones
            // only when non-empty.
            o.put("storefront", storefront);
            if (album != null && !album.isEmpty()) o.put("album", album);
            if (artworkUrl != null && !artworkUrl.isEmpty()) o.put("artwork_url", artworkUrl);
            if (previewUrl != null && !previewUrl.isEmpty()) o.put("preview_url", previewUrl);
            if (appleMusicUrl != null && !appleMusicUrl.isEmpty()) {
                o.put("apple_music_url", appleMusicUrl);
            }
            if (youtubeUrl != null && !youtubeUrl.isEmpty()) {
                o.put("youtube_url", youtubeUrl);
            }
            if (durationSeconds > 0) o.put("duration_seconds", durationSeconds);
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static String firstNonEmpty(JSONObject o, String... keys) {
        for (String key : keys) {
            // Explicit JSON nulls are skipped like absent keys; non-string values are turned into
            // text by optString, e.g. a numeric id 123 yields "123".
            if (o.has(key) && !o.isNull(key)) {
                String v = o.optString(key, "");
                if (!v.isEmpty()) return v;
            }
        }
        // Returns "" rather than null when no key matches, so callers can call isEmpty directly.
        return "";
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
