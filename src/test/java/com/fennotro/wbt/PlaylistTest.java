/*
 * Drives the playlist tab of MainActivity end to end under Robolectric, using AppStart, PlayHost
 * and TestServer helpers to install songs, save playlists and wait for downloads. Each test opens
 * a saved playlist through the tab and list UI and acts on its song list or the screens it starts.
 * It then checks the outcome on disk through PlaylistManagerFile. One test adds and removes songs
 * with the searchable add screen. The other reorders, deletes, plays a song not yet downloaded,
 * flips the playlist settings switches and exports the share file.
 */
package com.fennotro.wbt;

import static com.fennotro.wbt.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import androidx.recyclerview.widget.RecyclerView;
import com.fennotro.wbt.pad.PlaylistSettingActivity;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A fixed phone-sized screen keeps the song rows the tests touch laid out, since RecyclerView only
 * has view holders for visible positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistTest {

    /**
     * Selects the second main tab and taps the first row of the playlist list. It then idles 100
     * ms so the detail view exists before callers look up views in it.
     */
    private static MainActivity openPlaylist(String name) throws Exception {
        MainActivity main = AppStart.start();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(1).select();
        ((ListView) main.findViewById(R.id.playlistList)).performItemClick(null, 0, 0);
        idle(100);
        return main;
    }

    private static RecyclerView songs(MainActivity main) {
        // Idling first lets pending adapter changes lay out, so view holders read right after
        // match the saved data.
        idle(100);
        return main.objPlaylistFragment.layoutDetailView.findViewById(R.id.recycler_view);
    }

    private static View songRow(MainActivity main, int position) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100)); // rows ignore taps within 2 s of the last one
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers only pass rows visible on this screen size.
        return songs(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects each saved song's folder in stored order, so a list comparison checks both which
     * songs are saved and their order.
     */
    private static List<String> savedFolders(String playlist) {
        JSONArray saved = PlaylistManagerFile.songs(playlist);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) out.add(saved.optJSONObject(i).optString("folder"));
        return out;
    }

    @Test
    public void songsAreAddedAndRemovedWithTheSearchableSongList() throws Exception {
        AppStart.install("amazing_grace");
        // A song on the device whose song.plist can't be read.
        java.nio.file.Files.write(new File(AppStart.install("it_is_well"), "song.plist").toPath(), "<plist><dict>".getBytes());
        // Sunday starts with no songs, so the saved folders below reflect only what the add screen
        // does.
        PlayHost.savePlaylist("Sunday");
        AppStart.setPaid();
        MainActivity main = openPlaylist("Sunday");
        AppStart.song("Grace Greater Than Our Sin [G]").name += ".mp3"; // a catalog name may keep the file's extension
        // button2 on the detail view starts AddAudioPlaylistActivity, which PlayHost.startedBy
        // builds from the intent main fired.
        main.objPlaylistFragment.layoutDetailView.findViewById(R.id.button2).performClick();
        AddAudioPlaylistActivity add = (AddAudioPlaylistActivity) PlayHost.startedBy(main);
        ((EditText) add.findViewById(R.id.editText4)).setText("grace");
        ListView list = add.findViewById(R.id.list_view);
        // The grace filter leaves two catalog rows: Amazing Grace, installed, at 0 and Grace
        // Greater Than Our Sin, not installed, at 1.
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0); // Amazing Grace, on the device: added
        list.performItemClick(null, 1, 1); // Grace Greater, not yet: downloaded and added
        // The download queue keeps the catalog name with its .mp3 ending, and the row shows the
        // downloading label while the song waits.
        assertEquals("Grace Greater Than Our Sin [G].mp3", Global.getInstance().arrSongsDownloadQueue.get(0).name);
        assertEquals("Downloading.....", ((android.widget.TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.textViewDownloading)).getText().toString().trim());
        list.performItemClick(null, 0, 0); // Amazing Grace again: removed
        // Grace Greater is saved as soon as its download is queued, so after Amazing Grace is
        // removed it is the only entry.
        assertEquals(Arrays.asList("grace_greater"), savedFolders("Sunday"));
        ((EditText) add.findViewById(R.id.editText4)).setText("well");
        list.performItemClick(null, 0, 0); // It Is Well: added, its mixer settings made when it plays
        // The unreadable song is still added, after the existing entry.
        assertEquals(Arrays.asList("grace_greater", "it_is_well"), savedFolders("Sunday"));

        add.finish();
        // After the add screen finishes and the main activity pauses and resumes, the detail list
        // is expected to show both saved entries.
        AppStart.main.pause().resume();
        assertEquals(2, songs(main).getAdapter().getItemCount());
    }

    @Test
    public void reorderDeletePlayAMissingSongSettingsAndExport() throws Exception {
        AppStart.install("amazing_grace");
        AppStart.install("it_is_well");
        // holy_holy_holy is saved but not installed, which the play step below relies on to start
        // a download.
        PlayHost.savePlaylist("Sunday", "amazing_grace", "it_is_well", "holy_holy_holy");
        // Holy, Holy, Holy's entry has no mixer settings at all: they are made when it first plays.
        org.json.JSONObject sunday = PlaylistManagerFile.playlist("Sunday");
        for (String key : new String[]{"volume", "pan", "solo", "mute"}) sunday.getJSONArray("Songs").getJSONObject(2).remove(key);
        // The file is rewritten with only this edited Sunday record, so the app loads the third
        // entry with no volume, pan, solo or mute keys.
        java.nio.file.Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlistinfo.json").toPath(),
                new JSONArray().put(sunday).toString().getBytes());
        MainActivity main = openPlaylist("Sunday");

        // Dragging row 0 to row 2 moves Amazing Grace to the end. The saved order changes at once,
        // and each entry's position field follows its new index: the entry at index 2 has position
        // 2.
        PlayScreenTest.drag(songs(main), 0, 2);
        assertEquals(Arrays.asList("it_is_well", "holy_holy_holy", "amazing_grace"), savedFolders("Sunday"));
        assertEquals(2, PlaylistManagerFile.songs("Sunday").optJSONObject(2).optInt("position"));
        // At index 2 is now Amazing Grace; button6 asks for confirmation, and the positive button
        // removes it from the saved list.
        songs(main).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.button6).performClick();
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("it_is_well", "holy_holy_holy"), savedFolders("Sunday"));

        // Holy, Holy, Holy is now at index 1 and not on the device, so the first tap starts its
        // download instead of playing.
        songRow(main, 1).performClick();
        assertEquals("Holy, Holy, Holy [D]", Global.getInstance().downloadingSongName);
        TestServer.waitFor(() -> !Global.getInstance().isDownloading);
        // With the download finished and its tracks registered, a second tap opens PlayActivity
        // for that folder with the playlist flag set. songRow's clock advance keeps this tap from
        // being ignored.
        PlayHost.registerTracks("holy_holy_holy");
        songRow(main, 1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("holy_holy_holy", PlayTabletActivity.strFolder);
        assertTrue(Global.getInstance().isPlaylist);
        // The first play writes the missing mixer settings to the saved entry, with solo created
        // as an array of three "0" strings.
        assertEquals("[\"0\",\"0\",\"0\"]", PlaylistManagerFile.songs("Sunday").getJSONObject(1).getJSONArray("solo").toString());

        // Each switch change is written to the file at once, with no save step, so the file reads
        // no straight after each one is turned off.
        main.objPlaylistFragment.layoutDetailView.findViewById(R.id.buttonSettings).performClick();
        PlaylistSettingActivity settings = (PlaylistSettingActivity) PlayHost.startedBy(main);
        ((Switch) settings.findViewById(R.id.switchAutoPlay)).setChecked(false);
        ((Switch) settings.findViewById(R.id.switchAutoPad)).setChecked(false);
        assertEquals("no", PlaylistManagerFile.playlist("Sunday").optString("IsAutoPlay"));
        assertEquals("no", PlaylistManagerFile.playlist("Sunday").optString("IsAutoPad"));

        // Sharing opens a chooser whose wrapped intent streams Sunday.wbtpl through the app's
        // content provider. The exported file sits in the files directory and is XML with key and
        // string elements, holding song titles and the IsAutoPlay setting.
        main.objPlaylistFragment.layoutDetailView.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fennotro.wbt.provider/files/Sunday.wbtpl", shared.toString());
        String exported = new String(java.nio.file.Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "Sunday.wbtpl").toPath()));
        assertTrue(exported.contains("<string>Holy, Holy, Holy [D]</string>"));
        assertTrue(exported.contains("<key>IsAutoPlay</key>"));
    }
}
