/*
 * Tests the PlaylistManager singleton against its saved file under Robolectric. The first test
 * edits a song inside the array returned by getPlaylist, saves, reloads, and checks that the edit,
 * a modified date and the pad volume came back. The second checks what an unknown playlist name
 * returns.
 */
package com.fennotro.wbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void inPlaceEditsAreWhatASavedAndFreshlyLoadedListHolds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlaylistManager manager = PlaylistManager.getInstance();
        // The later check for exactly one playlist expects the loaded list to hold nothing before
        // Sunday is added.
        manager.loadPlaylistInfo(app);
        JSONObject song = new JSONObject().put("title", "Amazing Grace [G]").put("folder", "amazing_grace").put("pitch", "0");
        manager.getPlaylistInfo().put(new JSONObject().put("PlaylistName", "Sunday")
                .put("Songs", new JSONArray().put(song)).put("PadVolume", 0.4));
        manager.savePlaylistInfo();

        // A screen holds the playlist's live Songs array and edits an entry in place.
        manager.getPlaylist("Sunday").getJSONArray("Songs").getJSONObject(0).put("pitch", "2");
        // The modified date is set on the same record that holds the edited song, and the assert
        // on ModifiedDate below checks that it reached the file.
        manager.updateModifiedDate("Sunday");
        manager.savePlaylistInfo();

        // Loading again makes the asserts read what savePlaylistInfo wrote, not the objects edited
        // above.
        manager.loadPlaylistInfo(app);
        JSONObject loaded = manager.getPlaylist("Sunday");
        assertEquals(1, manager.getPlaylistInfo().length());
        assertEquals("2", loaded.getJSONArray("Songs").getJSONObject(0).getString("pitch"));
        assertNotNull(loaded.optString("ModifiedDate", null));
        // PadVolume was stored as the double 0.4, so it is compared with a 1e-6 tolerance to allow
        // for float rounding.
        assertEquals(0.4f, manager.getCurrentPadVolume("Sunday"), 1e-6);
    }

    @Test
    public void unknownPlaylistGivesAnEmptyRecordAndDefaults() {
        PlaylistManager manager = PlaylistManager.getInstance();
        manager.loadPlaylistInfo(RuntimeEnvironment.getApplication());
        // An unknown name gives a record with no keys rather than null or an exception, and the
        // pad volume then falls back to 1.
        assertEquals(0, manager.findInfoForKey("No such list").length());
        assertEquals(1f, manager.getCurrentPadVolume("No such list"), 1e-6);
    }
}
