/*
 * Two looping players of one pad file share a tick on the main looper every 50 ms, which sets both
 * volumes from the seconds since the start. The current pad fades in over fadeInSec and holds
 * until padSec, the two cross over fadeOutSec, and the next pad then fades out over fadeInSec.
 * setCancelCrossfade only flips a flag that the next tick reads, and release stops the tick and
 * frees both players.
 */
package com.fennotro.wbt.pad;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays a playlist's transition pad (assets/Pads/): it fades in under the end of the current song at that
 * song's pitch, crossfades into a copy at the next song's pitch as that song starts, and fades out.
 * A cancelled crossfade (the song is fading out or auto-play was cancelled) fades the pad out instead.
 */
public class CrossfadePadPlayerManager {
    private static final long TICK_MS = 50;

    public boolean isPadPlaying;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer currentPad, nextPad;
    private float nextPitch, volume;
    private double padSec, fadeOutSec, fadeInSec;
    private long startedAt;
    private boolean cancelCrossfade;
    /**
     * Multiplies both volumes; it falls toward 0 while the crossfade is cancelled and returns to 1
     * once the flag clears.
     */
    private double cancelLevel = 1;

    public CrossfadePadPlayerManager(Context context) {
        this.context = context;
    }

    public void startCrossfade(String padFile, float curPitch, float nextPitch, float padPlayDurationSec,
                               double fadeOutSec, double fadeInSec, float volume) {
        File file = padFile(padFile);
        // Both players open the same copied file.
        currentPad = file == null ? null : preparedPlayer(file);
        nextPad = file == null ? null : preparedPlayer(file);
        // If either player cannot be prepared, both are freed and nothing plays.
        if (currentPad == null || nextPad == null) {
            release();
            return;
        }
        this.nextPitch = nextPitch;
        this.padSec = padPlayDurationSec;
        this.fadeOutSec = fadeOutSec;
        this.fadeInSec = fadeInSec;
        this.volume = volume;
        start(currentPad, curPitch);
        isPadPlaying = true;
        // Time zero for the tick is taken after the current pad has started.
        startedAt = SystemClock.uptimeMillis();
        // The first tick runs on a later turn of the main loop; until then both players stay at
        // the silent volume they were prepared with.
        handler.post(tick);
    }

    public void setCancelCrossfade(boolean cancel) {
        cancelCrossfade = cancel;
    }

    public void release() {
        handler.removeCallbacks(tick);
        if (currentPad != null) currentPad.release();
        if (nextPad != null) nextPad.release();
        currentPad = null;
        nextPad = null;
        isPadPlaying = false;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            double t = (SystemClock.uptimeMillis() - startedAt) / 1000.0;
            // Each tick lowers the level by 0.05 s / fadeOutSec. With fadeOutSec 2 that is 0.025,
            // so 40 ticks (2 s) reach 0.
            cancelLevel = cancelCrossfade ? Math.max(0, cancelLevel - TICK_MS / 1000.0 / fadeOutSec) : 1;
            // Example: with fadeInSec 4, t 1 gives 0.25. After padSec the value stays where it was
            // when t reached padSec.
            double fadedIn = Math.min(1, Math.min(t, padSec) / fadeInSec);
            double current, next;
            if (t < padSec) {
                current = fadedIn;
                next = 0;
            } else if (t < padSec + fadeOutSec) {
                // Example: with padSec 10 and fadeOutSec 4, t 11 gives x 0.25, so the current pad
                // plays at 0.75 of its faded-in level and the next at 0.25.
                double x = (t - padSec) / fadeOutSec;
                current = fadedIn * (1 - x);
                next = x;
            } else {
                current = 0;
                // After the crossover, the next pad falls from 1 to 0 over fadeInSec.
                next = Math.max(0, 1 - (t - padSec - fadeOutSec) / fadeInSec);
            }
            // The next pad starts on the first tick its level is above zero, unless the crossfade
            // is cancelled.
            if (next > 0 && !cancelCrossfade && !nextPad.isPlaying()) start(nextPad, nextPitch);
            float a = (float) (current * cancelLevel * volume), b = (float) (next * cancelLevel * volume);
            currentPad.setVolume(a, a);
            nextPad.setVolume(b, b);
            // Ends when the cancel fade reaches zero or the whole span has passed; for example, 10
            // + 4 + 4 = 18 s.
            if (cancelLevel == 0 || t >= padSec + fadeOutSec + fadeInSec) {
                release();
                return;
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    private MediaPlayer preparedPlayer(File file) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            // Looping keeps the pad sounding however long padSec is; each player stays silent
            // until a tick sets its volume.
            player.setLooping(true);
            player.setVolume(0, 0);
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.e("CrossfadePadPlayer", "Can't play the pad " + file, e);
            player.release();
            return null;
        }
    }

    private void start(MediaPlayer player, float semitones) {
        // Semitones become the pitch ratio 2^(s/12) at unchanged speed: +12 doubles the pitch, and
        // −5 gives about 0.75.
        player.setPlaybackParams(new PlaybackParams().setSpeed(1f).setPitch((float) Math.pow(2, semitones / 12.0)));
        player.start();
    }

    /** The pad shipped in assets/Pads, copied once to the files folder so that a player can open it. */
    private File padFile(String name) {
        File file = new File(context.getFilesDir(), "Pads/" + name);
        // An existing file is reused. The copy is written to a .part file and renamed, so a
        // half-written copy never passes this check.
        if (file.exists()) return file;
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try (InputStream in = context.getAssets().open("Pads/" + name);
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            // Closed before the rename, so every byte is written out first.
            out.close();
            return part.renameTo(file) ? file : null;
        } catch (Exception e) {
            Log.e("CrossfadePadPlayer", "No pad " + name, e);
            part.delete();
            return null;
        }
    }
}
