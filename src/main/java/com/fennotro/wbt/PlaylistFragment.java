/*
 * Shows the saved playlists in a list pane and an opened playlist's songs in a detail pane,
 * switching between the two by visibility. The list is rebuilt from PlaylistManager's array when
 * the view is created, on resume, after a confirmed review and on returning from the detail pane.
 * The names field mirrors the adapter, so each row can check by position whether it is the playing
 * playlist. Opening a playlist hands its live Songs array to DetailPlaylistView's static fields.
 * Advanced Search returns song folders, which are named into a playlist and passed to the review
 * screen.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fennotro.wbt.advancedsearch.AdvancedPlaylistReviewActivity;
import com.fennotro.wbt.advancedsearch.AdvancedSearchActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The playlists of PlaylistManager: lists them, creates one by name and opens one in DetailPlaylistView. */
public class PlaylistFragment extends Fragment {

    /**
     * Request codes that tell onActivityResult which started screen has returned; they only need
     * to differ from each other.
     */
    private static final int REQUEST_ADVANCED_SEARCH = 1;
    private static final int REQUEST_REVIEW = 2;

    /**
     * The one detail view inside detailPane; every opened playlist is loaded into it through
     * initData, and onResume refreshes it.
     */
    public DetailPlaylistView layoutDetailView;

    private View playlistsPane, detailPane;
    private ArrayAdapter<String> adapter;
    /**
     * Playlist names in list order, kept in step with the adapter's items; getView reads from here
     * by position, so both must be refilled together, as refreshPlaylists does.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * openPlaylistName is null while the list pane shows and set while a playlist is open;
     * playingPlaylistName picks the row drawn with a play sign.
     */
    private String openPlaylistName, playingPlaylistName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        playlistsPane = view.findViewById(R.id.playlistsPane);
        detailPane = view.findViewById(R.id.detailPane);
        layoutDetailView = view.findViewById(R.id.layoutDetailView);

        ListView list = view.findViewById(R.id.playlistList);
        // The adapter holds its own list of the names; the getView override only changes each
        // row's text.
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String name = names.get(position);
                ((android.widget.TextView) row).setText(name.equals(playingPlaylistName) ? "\u25B6 " + name : name);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> openPlaylist(names.get(position)));
        view.findViewById(R.id.btnNewPlaylist).setOnClickListener(v -> askForNewPlaylist());
        view.findViewById(R.id.btnAdvancedSearch).setOnClickListener(v -> {
            // Advanced Search adds songs to a playlist: for subscribers only, as the playlist's "+" is
            if (requireContext().getSharedPreferences("purchase", 0).getString("ispurchased", "").equals("yes"))
                startActivityForResult(new Intent(requireContext(), AdvancedSearchActivity.class), REQUEST_ADVANCED_SEARCH);
            else
                Global.objMainActivity.purchaseAlert();
        });
        view.findViewById(R.id.btnBackToPlaylists).setOnClickListener(v -> showList());
        refreshPlaylists();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPlaylists();
        // Only an open playlist has anything loaded in the detail view to refresh.
        if (openPlaylistName != null) layoutDetailView.onResume();
    }

    public void refreshPlaylists() {
        names.clear();
        JSONArray playlists = PlaylistManager.getInstance().getPlaylistInfo();
        // A null array, as before the playlists are loaded, leaves the list empty instead of
        // failing.
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            // optString gives an empty string for a record without a name, so such a row still
            // appears, blank.
            names.add(playlists.optJSONObject(i).optString(Global.PLAYLIST_NAME));
        }
        // Replaces every adapter row with the freshly read names.
        adapter.clear();
        adapter.addAll(names);
    }

    /** Shows the playlist, on the live "Songs" array that PlaylistManager saves. */
    public void openPlaylist(String name) {
        JSONObject playlist = PlaylistManager.getInstance().getPlaylist(name);
        // An unknown name, such as one removed since the list was drawn, leaves the current pane
        // as it is.
        if (playlist == null) return;
        // A record without a Songs array gets an empty one, so DetailPlaylistView always receives
        // an array that belongs to the record and is saved with it.
        if (playlist.optJSONArray(Global.SONGS) == null) {
            try {
                playlist.put(Global.SONGS, new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        openPlaylistName = name;
        // This is the record's own array, not a copy, so changes made through DetailPlaylistView
        // land in PlaylistManager's data.
        DetailPlaylistView.jsonArr = playlist.optJSONArray(Global.SONGS);
        DetailPlaylistView.playlistTitle = name;
        layoutDetailView.initData();
        playlistsPane.setVisibility(View.GONE);
        detailPane.setVisibility(View.VISIBLE);
    }

    private void showList() {
        // Clearing the open name stops onResume and review results from refreshing the hidden
        // detail view.
        openPlaylistName = null;
        detailPane.setVisibility(View.GONE);
        playlistsPane.setVisibility(View.VISIBLE);
        refreshPlaylists();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing here.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_ADVANCED_SEARCH) {
            // The found songs' folders are carried on to the review screen once a playlist name is
            // chosen.
            askNameForFoundSongs(data.getStringArrayListExtra(AdvancedSearchActivity.EXTRA_FOLDERS));
        } else if (requestCode == REQUEST_REVIEW) {
            // After a confirmed review, the list and any open playlist are reloaded from the
            // manager.
            refreshPlaylists();
            if (openPlaylistName != null) layoutDetailView.onResume();
        }
    }

    /** Names the playlist the found songs go to: a new one, or an existing one they are added to. */
    private void askNameForFoundSongs(ArrayList<String> folders) {
        final EditText input = new EditText(requireContext());
        input.setHint("Playlist name");
        // Starts from the open playlist's name, so confirming it unchanged sends the songs to that
        // playlist.
        if (openPlaylistName != null) input.setText(openPlaylistName);
        new AlertDialog.Builder(requireContext())
                .setTitle("Playlist for these songs")
                .setView(input)
                .setPositiveButton("Review", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // A blank name closes the dialog without opening the review.
                    if (name.isEmpty()) return;
                    // EXTRA_APPEND is true when a playlist of the typed name already exists: an
                    // existing name passes true, a new one false.
                    startActivityForResult(new Intent(requireContext(), AdvancedPlaylistReviewActivity.class)
                            .putExtra(AdvancedPlaylistReviewActivity.EXTRA_NAME, name)
                            .putStringArrayListExtra(AdvancedPlaylistReviewActivity.EXTRA_FOLDERS, folders)
                            .putExtra(AdvancedPlaylistReviewActivity.EXTRA_APPEND,
                                    PlaylistManager.getInstance().getPlaylist(name) != null), REQUEST_REVIEW);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The open playlist is the one whose songs now play. */
    public void selectSelectedIndexAsAPlayingIndex() {
        // Takes the open playlist's name; the redraw moves the play sign to its row, or removes it
        // from every row when no playlist is open.
        playingPlaylistName = openPlaylistName;
        adapter.notifyDataSetChanged();
    }

    private void askForNewPlaylist() {
        final EditText input = new EditText(requireContext());
        input.setHint("Playlist name");
        new AlertDialog.Builder(requireContext())
                .setTitle("New Playlist")
                .setView(input)
                .setPositiveButton("Create", (dialog, which) -> createPlaylist(input.getText().toString().trim()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void createPlaylist(String name) {
        // A blank name creates nothing.
        if (name.isEmpty()) return;
        // Names are how PlaylistManager finds a playlist, so a duplicate name is refused with a
        // message instead of being added.
        if (PlaylistManager.getInstance().getPlaylist(name) != null) {
            Toast.makeText(requireContext(), "A playlist named \"" + name + "\" already exists.", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray playlists = PlaylistManager.getInstance().getPlaylistInfo();
        try {
            // A new record with an empty song list, auto-play and auto-pad on, and the default
            // pad. Its Position is the count before adding, so three existing playlists give
            // Position 3.
            playlists.put(new JSONObject().put(Global.PLAYLIST_NAME, name).put(Global.SONGS, new JSONArray())
                    .put(Global.AUTO_PLAY, "yes").put(Global.PAD_NAME, "Calm Pad [F] 50s.m4a").put(Global.IS_AUTO_PAD, "yes")
                    .put(Global.MODIFIED_DATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()))
                    .put(Global.POSITION, playlists.length()));
        } catch (JSONException e) {
            e.printStackTrace();
            // The chain fails before playlists.put runs, so the array stays unchanged and nothing
            // is saved.
            return;
        }
        // Saved first, so the file already holds the new playlist when the list refreshes and the
        // playlist opens in the detail pane.
        PlaylistManager.getInstance().savePlaylistInfo();
        refreshPlaylists();
        openPlaylist(name);
    }
}
