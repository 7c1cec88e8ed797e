package com.fennotro.wbt.pad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CrossfadePadPlayerManagerTest {
    private static final String PAD = "Calm Pad [F] 50s.m4a";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerThePadWithTheHost() {
        // The host can't decode audio: tell its media player how long the shipped pad is.
        String path = new File(app.getFilesDir(), "Pads/" + PAD).getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void cancellingTheCrossfadeFadesThePadOut() {
        CrossfadePadPlayerManager pad = new CrossfadePadPlayerManager(app);
        pad.startCrossfade(PAD, 2, -3, 8, 3.0, 6.0, 0.8f);
        idle(5000);
        assertTrue(pad.isPadPlaying);
        pad.setCancelCrossfade(true);
        idle(1000);
        assertTrue(pad.isPadPlaying);
        idle(2500);
        assertFalse(pad.isPadPlaying);
    }

    @Test
    public void uncancelledPadCarriesIntoTheNextSongThenEnds() {
        CrossfadePadPlayerManager pad = new CrossfadePadPlayerManager(app);
        pad.startCrossfade(PAD, 0, 5, 4, 3.0, 6.0, 1f);
        pad.setCancelCrossfade(true);
        pad.setCancelCrossfade(false);
        idle(12000);
        assertTrue(pad.isPadPlaying);
        idle(1500);
        assertFalse(pad.isPadPlaying);
    }

    @Test
    public void releaseStopsThePad() {
        CrossfadePadPlayerManager pad = new CrossfadePadPlayerManager(app);
        pad.startCrossfade(PAD, 0, 0, 4, 3.0, 6.0, 1f);
        assertTrue(pad.isPadPlaying);
        pad.release();
        assertFalse(pad.isPadPlaying);
        idle(1000);
        assertFalse(pad.isPadPlaying);
    }
}
