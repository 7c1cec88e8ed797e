package com.fennotro.wbt.pad;

import static org.junit.Assert.assertEquals;

import com.fennotro.wbt.Global;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PitchHelperTest {
    private static final String[] KEYS = {"A", "Bb", "B", "C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab"};

    private static float[] padPitches(int currentIndex, JSONObject... songs) throws Exception {
        Global.getInstance().selectedSongIndexPlayList = currentIndex;
        PitchHelper helper = new PitchHelper("No saved settings", new JSONArray(java.util.Arrays.asList(songs)), KEYS, null);
        return new float[]{helper.getPitchOfCurrentSongForPad(), helper.getPitchOfNextSongForPad()};
    }

    private static JSONObject song(String title, String pitch) throws Exception {
        return new JSONObject().put("title", title).put("pitch", pitch);
    }

    @Test
    public void shiftsThePadFromItsKeyToEachSongsKeyTheShortWay() throws Exception {
        // The default pad is in F: G is two semitones up; Bb is five up rather than seven down.
        float[] pitches = padPitches(0, song("Amazing Grace [G]", "0"), song("How Great Thou Art [Bb]", "0"));
        assertEquals(2f, pitches[0], 0);
        assertEquals(5f, pitches[1], 0);
    }

    @Test
    public void addsTheSongsOwnPitch() throws Exception {
        float[] pitches = padPitches(1, song("Intro", "0"), song("It Is Well [C]", "-3"), song("Holy [D]", "4"));
        assertEquals(4f, pitches[0], 0);
        assertEquals(1f, pitches[1], 0);
    }

    @Test
    public void aTitleWithoutAKeyLeavesThePadAlone() throws Exception {
        float[] pitches = padPitches(0, song("Spontaneous worship", "2"), song("Grace [Ab]", "0"));
        assertEquals(0f, pitches[0], 0);
        assertEquals(3f, pitches[1], 0);
    }
}
