/*
 * Shows the song folders passed in the launching intent as a checklist that can be reordered by
 * dragging. On confirm, the checked folders are written, in their on-screen order, into the
 * playlist JSON held by PlaylistManager. They go into a new playlist, or are appended to an
 * existing one with the given name. Songs whose files are not yet on disk are then queued for
 * download. Rows are built once from LocalSongSearch lookups, the adapter owns selection and
 * order, and refreshState keeps the counter and buttons in step after every selection change.
 */
package com.fennotro.wbt.advancedsearch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennotro.wbt.Global;
import com.fennotro.wbt.PlaylistManager;
import xmlwise.Plist;
import com.fennotro.wbt.R;
import com.fennotro.wbt.Song;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedPlaylistReviewActivity extends AppCompatActivity {

    public static final String EXTRA_NAME = "playlist_name";
    public static final String EXTRA_FOLDERS = "playlist_folders";
    public static final String EXTRA_APPEND = "append_mode";

    private String playlistName;
    private AdvancedReviewAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private TextView tvCount;
    private Button btnCreate;
    private Button btnSelectAll;
    /**
     * False means a new playlist is created; true means the folders are added to the playlist
     * named by EXTRA_NAME.
     */
    private boolean appendMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.activity_advanced_playlist_review);

        playlistName = getIntent().getStringExtra(EXTRA_NAME);
        appendMode = getIntent().getBooleanExtra(EXTRA_APPEND, false);
        // A missing extra becomes an empty list, so the screen shows no rows and Create stays
        // disabled.
        ArrayList<String> folders = getIntent().getStringArrayListExtra(EXTRA_FOLDERS);
        if (folders == null) folders = new ArrayList<>();

        TextView tvTitle = findViewById(R.id.tvTitle);
        // The layout's default title is kept when no name or an empty name is passed.
        if (playlistName != null && !playlistName.isEmpty()) tvTitle.setText(playlistName);
        tvCount = findViewById(R.id.tvCount);
        btnCreate = findViewById(R.id.btnCreate);
        btnSelectAll = findViewById(R.id.btnSelectAll);

        List<AdvancedReviewAdapter.Item> items = buildItems(folders);

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The drag lambda reads the itemTouchHelper field when it is called, not when it is
        // created, so the field only needs to be assigned before the first touch.
        adapter = new AdvancedReviewAdapter(items,
                holder -> itemTouchHelper.startDrag(holder),
                this::refreshState);
        recycler.setAdapter(adapter);

        // Only vertical drags are allowed; the swipe flags are 0.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from,
                                  RecyclerView.ViewHolder to) {
                // Reorders the adapter's list itself, so getSelectedOrdered follows the dragged
                // order.
                adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            // Required by SimpleCallback; with no swipe directions it is not triggered.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // Long-press dragging is off, so a drag starts only from a touch on a row's handle.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        };
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recycler);

        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
        // Acts as a toggle: when every row is selected it clears the selection, otherwise it
        // selects all rows.
        btnSelectAll.setOnClickListener(v -> adapter.setAllSelected(!adapter.allSelected()));
        btnCreate.setOnClickListener(v -> doCreate());

        // The adapter starts with rows preselected, so the counter and buttons need this first
        // refresh to match.
        refreshState();
    }

    /**
     * Makes one row per folder in the given order. The title falls back to the folder string when
     * no song is found or its name is empty. The subtitle joins the tags with ", ", so tags [A, B]
     * give "A, B". It stays empty when there are no tags, and the adapter then hides it.
     */
    private List<AdvancedReviewAdapter.Item> buildItems(List<String> folders) {
        List<AdvancedReviewAdapter.Item> out = new ArrayList<>();
        for (String folder : folders) {
            Song song = LocalSongSearch.getInstance().songForFolder(folder);
            String title = (song != null && song.name != null && !song.name.isEmpty())
                    ? song.name : folder;
            String subtitle = "";
            if (song != null && song.arrTags != null && !song.arrTags.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < song.arrTags.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(song.arrTags.get(i));
                }
                subtitle = sb.toString();
            }
            out.add(new AdvancedReviewAdapter.Item(folder, title, subtitle));
        }
        return out;
    }

    /**
     * For example, 3 of 5 checked gives "3 of 5 selected · drag ☰ to reorder" and an enabled
     * "Create Playlist (3)". With 0 checked the button is disabled and shows the plain label.
     */
    private void refreshState() {
        int sel = adapter.selectedCount();
        int total = adapter.getItemCount();
        tvCount.setText(sel + " of " + total + " selected \u00b7 drag \u2630 to reorder");
        btnCreate.setEnabled(sel > 0);
        btnCreate.setText(sel > 0 ? "Create Playlist (" + sel + ")" : "Create Playlist");
        btnSelectAll.setText(adapter.allSelected() ? "Deselect all" : "Select all");
    }

    private void doCreate() {
        List<String> selected = adapter.getSelectedOrdered();
        // With nothing checked it returns without finishing; the disabled button normally prevents
        // this case.
        if (selected.isEmpty()) return;

        if (appendMode) {
            appendToPlaylist(playlistName, selected);
        } else {
            createPlaylist(playlistName, selected);
        }
        // Runs whether or not the playlist write succeeded, because both write methods catch their
        // own exceptions.
        autoDownloadMissingSongs(selected);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Adds a new playlist object at the end of the shared playlist array and saves it. Its
     * position is the array length before the add, so with 4 playlists it gets position 4. A null
     * array makes it return without saving.
     */
    private void createPlaylist(String name, List<String> folders) {
        JSONArray playlistInfo = PlaylistManager.getInstance().getPlaylistInfo();
        if (playlistInfo == null) return;
        try {
            JSONArray songs = new JSONArray();
            for (String folder : folders) {
                // songs.length() is read before put, so entries get positions 0, 1, 2 in selection
                // order.
                songs.put(buildSongEntry(folder, songs.length()));
            }
            JSONObject newPlaylist = new JSONObject();
            newPlaylist.put(Global.PLAYLIST_NAME, name);
            newPlaylist.put(Global.SONGS, songs);
            newPlaylist.put(Global.AUTO_PLAY, "yes");
            // A fixed pad name and auto-play/auto-pad flags are set for every playlist created
            // here.
            newPlaylist.put(Global.PAD_NAME, "Calm Pad [F] 50s.m4a");
            newPlaylist.put(Global.IS_AUTO_PAD, "yes");
            // The timestamp ends in a numeric zone offset such as +0000; Locale.US keeps the
            // digits ASCII.
            newPlaylist.put(Global.MODIFIED_DATE,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
            newPlaylist.put(Global.POSITION, playlistInfo.length());
            playlistInfo.put(newPlaylist);
            PlaylistManager.getInstance().savePlaylistInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void appendToPlaylist(String name, List<String> folders) {
        JSONArray playlistInfo = PlaylistManager.getInstance().getPlaylistInfo();
        // A null name cannot be matched, so nothing is appended.
        if (playlistInfo == null || name == null) return;
        try {
            JSONObject target = null;
            for (int i = 0; i < playlistInfo.length(); i++) {
                JSONObject pl = playlistInfo.optJSONObject(i);
                // The first playlist whose name matches exactly, case included, is the target.
                if (pl != null && name.equals(pl.optString(Global.PLAYLIST_NAME))) {
                    target = pl;
                    break;
                }
            }
            if (target == null) {
                // Fall back to create if it somehow doesn't exist
                createPlaylist(name, folders);
                return;
            }
            JSONArray songs = target.optJSONArray(Global.SONGS);
            if (songs == null) songs = new JSONArray();
            // Folders already in the playlist are compared in lower case, so an existing "SongA"
            // blocks a new "songa".
            HashSet<String> existing = new HashSet<>();
            for (int i = 0; i < songs.length(); i++) {
                JSONObject s = songs.optJSONObject(i);
                if (s == null) continue;
                String f = s.optString("folder");
                if (f != null && !f.isEmpty()) existing.add(f.toLowerCase());
            }
            // Append the newly selected songs in the order chosen, skipping
            // any songs this playlist already contains.
            for (String folder : folders) {
                if (folder == null) continue;
                if (existing.contains(folder.toLowerCase())) continue;
                // New entries continue the numbering, so a playlist holding 5 songs gets positions
                // 5, 6, …
                songs.put(buildSongEntry(folder, songs.length()));
            }
            // The array is put back because it may be a new array created when the key was absent.
            target.put(Global.SONGS, songs);
            target.put(Global.MODIFIED_DATE,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
            PlaylistManager.getInstance().savePlaylistInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one playlist song entry with per-track mixer arrays sized from the Tracks list in the
     * folder's song.plist. With 4 tracks, volume is ["1","1","1","1"] and pan, mute and solo are
     * four "0"s. All values are stored as strings. A song not yet downloaded has 0 tracks and gets
     * empty arrays.
     */
    private JSONObject buildSongEntry(String folder, int position) throws Exception {
        Song song = LocalSongSearch.getInstance().songForFolder(folder);
        String title = (song != null && song.name != null && !song.name.isEmpty())
                ? song.name : folder;
        int trackCount = trackCountForFolder(folder);
        JSONArray volume = new JSONArray();
        JSONArray pan = new JSONArray();
        JSONArray mute = new JSONArray();
        JSONArray solo = new JSONArray();
        for (int t = 0; t < trackCount; t++) {
            volume.put("1");
            pan.put("0");
            mute.put("0");
            solo.put("0");
        }
        JSONObject entry = new JSONObject();
        entry.put("pitch", "0");
        entry.put("mute", mute);
        entry.put("solo", solo);
        entry.put("volume", volume);
        entry.put("pan", pan);
        entry.put("position", position);
        entry.put("title", title);
        entry.put("speed", "1");
        entry.put("folder", folder);
        return entry;
    }

    /**
     * Queues each selected song that LocalSongSearch knows but that is not on disk, not already
     * queued and not the one downloading, with the name as the match key. The queue is started
     * only if something was added and no download is running.
     */
    private void autoDownloadMissingSongs(List<String> folders) {
        boolean added = false;
        for (String folder : folders) {
            Song song = LocalSongSearch.getInstance().songForFolder(folder);
            if (song == null || song.folder == null || song.name == null) continue;
            // Uses the song's own folder field for the path; the presence of song.plist counts as
            // downloaded.
            File songFile = new File(getApplicationContext().getFilesDir() +
                    "/Songs/" + song.folder + "/song.plist");
            if (songFile.exists()) continue;
            if (Global.getInstance().findSongIndexInDownloadQueue(song.name) >= 0) continue;
            if (song.name.equals(Global.getInstance().downloadingSongName)) continue;
            Global.getInstance().addSongAndUpdateDownloadQueue(song);
            added = true;
        }
        if (added && !Global.getInstance().isDownloading
                && Global.getInstance().arrSongsDownloadQueue.size() > 0) {
            Global.getInstance().setAutoDownloadQueue();
            // Setting the flag after starting stops later calls from starting the queue again.
            Global.getInstance().isDownloading = true;
        }
    }

    /**
     * Returns the size of the plist's Tracks list, or 0 when the file is absent, loads as null,
     * has no Tracks list, or throws.
     */
    private int trackCountForFolder(String folder) {
        try {
            File songFile = new File(getApplicationContext().getFilesDir() +
                    "/Songs/" + folder + "/song.plist");
            if (!songFile.exists()) return 0;
            Map<String, Object> rootDict = Plist.load(songFile);
            if (rootDict == null) return 0;
            Object t = rootDict.get("Tracks");
            if (t instanceof List) return ((List<?>) t).size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
