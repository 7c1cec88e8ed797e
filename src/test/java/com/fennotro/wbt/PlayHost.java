package com.fennotro.wbt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import org.json.JSONArray;
import org.json.JSONObject;
import xmlwise.Plist;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What the host needs to play a song: it can't decode audio, so each track of an installed song is
 * registered as a square wave (44.1 kHz stereo PCM unless said) behind a pass-through decoder, and the
 * permission the play screen asks for is granted.
 */
final class PlayHost {
    /**
     * Serves as the audio track's minimum buffer size and as the decoder's input and output buffer
     * sizes.
     */
    private static final int BUFFER = 4096;

    static void registerTracks(String folder) throws Exception {
        registerTracks(folder, 44100);
    }

    static void registerTracks(String folder, int sampleRate) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The player opens tracks by file descriptor: name a descriptor by the file it is open on.
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> {
            try {
                // Reads the descriptor's private int by reflection and resolves /proc/self/fd/N to
                // the path the file is open on, which matches the canonical path each track is
                // registered under below. If that fails, the key is fd.toString(), which matches
                // no track.
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
            } catch (Exception e) {
                return fd.toString();
            }
        });
        ShadowAudioTrack.setMinBufferSize(BUFFER);
        // The decoder copies each input buffer to its output, so the bytes registered for a track
        // come out unchanged as its PCM.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, (in, out) -> out.put(in)));
        // 24 s: more chunks than the player's ring of 1000, so every slot of it has a level to show.
        byte[] pcm = new byte[44100 * 4 * 24];
        // Only the high byte of each little-endian 16-bit sample is set, on both channels. Frames
        // 0-49 of every 100 are 0x2000 and frames 50-99 are 0xE000, a 441 Hz square wave at 44.1
        // kHz. The byte count is fixed, so at 48 kHz the same data lasts about 22 s.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) ((i / 4) % 100 < 50 ? 0x20 : 0xE0);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/" + folder);
        // listFiles gives null when the folder is absent, so the song must be installed first.
        for (File track : dir.listFiles((d, name) -> name.endsWith(".m4a"))) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 2);
            // Both durations say 16 s: microseconds here, and milliseconds for the retriever
            // below.
            format.setLong(MediaFormat.KEY_DURATION, 16000000L);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(track.getCanonicalPath()), format, pcm);
            // The retriever is keyed by the file Uri, not by the descriptor path.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(track)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "16000");
        }
    }

    /** A saved playlist, each entry as the app writes one (every track of an installed song at full volume). */
    static void savePlaylist(String name, String... folders) throws Exception {
        JSONArray songs = new JSONArray();
        for (String folder : folders) {
            File plist = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs/" + folder + "/song.plist");
            // A folder without song.plist gets empty track arrays.
            List<?> tracks = plist.exists() ? (List<?>) Plist.load(plist).get("Tracks") : new java.util.ArrayList<>();
            JSONArray volume = new JSONArray(), pan = new JSONArray(), solo = new JSONArray(), mute = new JSONArray();
            for (Object track : tracks) {
                volume.put("1");
                pan.put("0");
                solo.put("0");
                // Only a Boolean true under Mute saves a track muted. Every value is written as a
                // string.
                mute.put(Boolean.TRUE.equals(((Map<?, ?>) track).get("Mute")) ? "1" : "0");
            }
            String title = null;
            for (String line : Files.readAllLines(Paths.get("stubs/data/catalog/catalog.tsv"))) {
                // The tab after the folder keeps one folder from matching another that starts with
                // it. The last matching line wins, and with none the title stays null.
                if (line.startsWith(folder + "\t")) title = line.split("\t")[1];
            }
            // position is the index this entry is about to take, so entries count from 0 in
            // argument order.
            songs.put(new JSONObject().put("title", title).put("folder", folder).put("pitch", "0").put("speed", "1")
                    .put("volume", volume).put("pan", pan).put("solo", solo).put("mute", mute).put("position", songs.length()));
        }
        JSONArray playlists = new JSONArray().put(new JSONObject().put("PlaylistName", name).put("Songs", songs)
                .put("IsAutoPlay", "yes").put("PadName", "Calm Pad [F] 50s.m4a").put("IsAutoPad", "yes").put("Position", 0));
        // The file holds only this playlist, so it replaces any saved before.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlistinfo.json").toPath(),
                playlists.toString().getBytes());
    }

    /** Opens the playlist on the main screen and taps its song at the position; returns the play screen. */
    static PlayTabletActivity playFromPlaylist(MainActivity main, String name, int position) throws Exception {
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(1).select();
        android.widget.ListView playlists = main.findViewById(R.id.playlistList);
        for (int i = 0; i < playlists.getAdapter().getCount(); i++) {
            if (name.equals(playlists.getAdapter().getItem(i))) playlists.performItemClick(null, i, i);
        }
        RecyclerView songs = main.objPlaylistFragment.layoutDetailView.findViewById(R.id.recycler_view);
        // The song list has to lay out first; until then the view holder at the position is null.
        AppStart.idle(100);
        songs.findViewHolderForAdapterPosition(position).itemView.performClick();
        PlayTabletActivity play = (PlayTabletActivity) startedBy(main);
        AppStart.idle(3500);
        return play;
    }

    /** Builds the screen the activity started last. */
    static Activity startedBy(Activity activity) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each call builds the next
        // screen started. With none started, it is null and this fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private PlayHost() {}
}
