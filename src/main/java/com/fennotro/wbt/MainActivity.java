/*
 * Builds the main screen: a song list filtered by a search box, a playlist fragment under a second
 * tab, and a mini player that mirrors the song being played. Song rows are rebuilt from Global's
 * full or filtered song list whenever the search text changes. The activity registers itself in
 * Global.objMainActivity, and its public mini-player and auto-play methods mostly forward button
 * presses to the PlayTabletActivity held in Global. It also loads the auto-download queue at
 * startup and reports whether it is in the foreground through Global.isMainActivityVisible.
 */
package com.fennotro.wbt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.json.JSONObject;

/** The main screen: the song catalog with its search box, the playlists, and the mini player. */
public class MainActivity extends AppCompatActivity {

    public Button btnPlayMiniPlayer;
    public TextView txtSectionMiniPlayer;
    public String currentTextMiniPlayer = "";
    public boolean reloadMiniPlayerData;
    public PlaylistFragment objPlaylistFragment;

    private final ArrayList<ListItem> listItems = new ArrayList<>();
    private ListAdapter adapter;
    private RelativeLayout miniPlayer;
    private TextView txtTitleMiniPlayer;
    private ImageView imgMiniPlayer;
    private ProgressBar progressMiniPlayer;
    private int collapsedRowHeight, expandedRowHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Splash has run, this screen hands over to it and closes; the return skips all the
        // setup below.
        if (!Splash.isAppInitialized) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Published so other screens can reach the mini player and the playlist fragment.
        Global.objMainActivity = this;

        // 92 dp at a density of 2.0 is 184 pixels.
        collapsedRowHeight = dpToPx(92);
        ListView listView = findViewById(R.id.listSongs);
        // An open row holds all of list_item: its measured height with no notes.
        View openRow = getLayoutInflater().inflate(R.layout.list_item, listView, false);
        // Measured at exactly the screen width with unlimited height, so the result is the row's
        // natural height at full width.
        openRow.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        expandedRowHeight = openRow.getMeasuredHeight();
        adapter = new ListAdapter(this, R.layout.list_item, listItems);
        listView.setAdapter(adapter);
        // Items are added in showSongs in list order, so the clicked position picks its own item.
        listView.setOnItemClickListener((parent, view, position, id) -> listItems.get(position).toggle());
        showSongs();
        ((EditText) findViewById(R.id.searchSongs)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Surrounding spaces are dropped, so a box holding only spaces counts as no
                // search.
                filterSongs(s.toString().trim());
            }
        });

        miniPlayer = findViewById(R.id.miniPlayer);
        txtTitleMiniPlayer = findViewById(R.id.miniTitle);
        imgMiniPlayer = findViewById(R.id.miniImage);
        txtSectionMiniPlayer = findViewById(R.id.miniSection);
        progressMiniPlayer = findViewById(R.id.miniProgress);
        btnPlayMiniPlayer = findViewById(R.id.miniPlay);
        // Does nothing unless the play screen is registered in Global and has its play button.
        btnPlayMiniPlayer.setOnClickListener(v -> {
            if (Global.objPlayTabletActivity != null && Global.objPlayTabletActivity.btnPlay != null) {
                Global.objPlayTabletActivity.btnPlay.performClick();
            }
        });
        txtTitleMiniPlayer.setOnClickListener(v -> openPlayScreen());

        findViewById(R.id.btnRequestSong).setOnClickListener(v ->
                startActivity(new Intent(this, MusicSearchActivity.class)));

        objPlaylistFragment = new PlaylistFragment();
        // commitNow adds the fragment at once rather than later, so objPlaylistFragment is
        // attached by the time onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.playlistsContainer, objPlaylistFragment).commitNow();
        TabLayout tabs = findViewById(R.id.mainTabs);
        // Songs starts selected; choosing a tab shows its own pane and hides the other.
        tabs.addTab(tabs.newTab().setText("Songs"), true);
        tabs.addTab(tabs.newTab().setText("Playlists"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                boolean songs = tab.getPosition() == 0;
                findViewById(R.id.songsPane).setVisibility(songs ? View.VISIBLE : View.GONE);
                findViewById(R.id.playlistsContainer).setVisibility(songs ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Global.getInstance().loadAutoDownloadQueue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.isMainActivityVisible = true;
        // Rows are redrawn on return so they show changes made meanwhile; adapter is still null
        // when onCreate redirected to Splash.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.isMainActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when onCreate redirected before the adapter existed.
        if (adapter != null) adapter.onDestroy();
    }

    private void filterSongs(String text) {
        // filteredSongs is cleared and refilled from songList on each change, using a
        // case-insensitive substring test, so "grace" finds "Amazing Grace"; empty text switches
        // back to the whole list.
        Global.getInstance().isSearchFiltered = !text.isEmpty();
        Global.getInstance().filteredSongs.clear();
        for (Song song : Global.getInstance().songList) {
            if (song.name.toLowerCase().contains(text.toLowerCase())) Global.getInstance().filteredSongs.add(song);
        }
        showSongs();
    }

    /** One row item per song shown, collapsed; ListAdapter adds a downloaded song's notes to its open height. */
    private void showSongs() {
        listItems.clear();
        ArrayList<Song> songs = Global.getInstance().isSearchFiltered
                ? Global.getInstance().filteredSongs : Global.getInstance().songList;
        for (Song song : songs) {
            ListItem item = new ListItem(song.name, song.tempo);
            item.setInitialHeight(expandedRowHeight);
            item.setCollapsedHeight(collapsedRowHeight);
            item.setExpandedHeight(expandedRowHeight);
            listItems.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void openPlayScreen() {
        // With no player yet there is nothing to show, so the tap is ignored; otherwise isNewSong
        // is cleared and the tablet or phone play screen opens, chosen by device type.
        if (Global.getInstance().player == null) return;
        Global.getInstance().isNewSong = false;
        startActivity(new Intent(this, Global.getInstance().isDeviceTablet ? PlayTabletActivity.class : PlayActivity.class));
    }

    public void setDataInMiniPlayer(String songName, Bitmap image) {
        miniPlayer.setVisibility(View.VISIBLE);
        txtTitleMiniPlayer.setText(songName);
        imgMiniPlayer.setImageBitmap(image);
    }

    public void setAnimationProgressMiniPlayer(long duration, int progressValue) {
        // The running animation is cleared first so two animations never drive the bar at once;
        // the bar then jumps to progressValue and animates with 1000 as its other end, linearly
        // over duration milliseconds.
        progressMiniPlayer.clearAnimation();
        progressMiniPlayer.setVisibility(View.VISIBLE);
        progressMiniPlayer.setProgress(progressValue);
        ProgressBarAnimation animation = new ProgressBarAnimation(progressMiniPlayer, progressValue, 1000);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        progressMiniPlayer.startAnimation(animation);
    }

    public void hideProgressBarMiniPlayer() {
        // Bar, section text and currentTextMiniPlayer are reset together so the next section
        // starts from empty.
        progressMiniPlayer.clearAnimation();
        progressMiniPlayer.setProgress(0);
        progressMiniPlayer.setVisibility(View.INVISIBLE);
        txtSectionMiniPlayer.setText("");
        currentTextMiniPlayer = "";
    }

    public void showAutoPlayPopup() {
        String songTitle = "";
        try {
            // The upcoming entry is the one after selectedSongIndexPlayList; if it can't be read,
            // e.g. at the end of the list, the popup still shows with an empty title.
            JSONObject next = PlayTabletActivity.jsonArr.getJSONObject(Global.getInstance().selectedSongIndexPlayList + 1);
            songTitle = next.getString("title").replace(".mp3", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.textViewAutoPlay)).setText("Song \"" + songTitle + "\"");
        RelativeLayout progressLayout = findViewById(R.id.relativeProgress);
        progressLayout.setVisibility(View.VISIBLE);
        CircularProgressBar circularProgressBar = findViewById(R.id.circularProgressBar);
        circularProgressBar.setProgress(0f);
        // The ring fills over 5 s; the layout hides 0.5 s later unless either Global flag for Go
        // Now or Cancel is set by then.
        circularProgressBar.setProgressWithAnimation(100f, 5000L);
        circularProgressBar.setProgressMax(100f);
        new Handler().postDelayed(() -> {
            if (!Global.getInstance().autoPlayGoNowClicked && !Global.getInstance().autoPlayBtnCaceClicked) {
                progressLayout.setVisibility(View.GONE);
            }
        }, 5500);
    }

    public void btnDoNowClicked(View v) {
        // Hides the popup, then hands the press on to the play screen, which must be registered in
        // Global.
        findViewById(R.id.relativeProgress).setVisibility(View.GONE);
        Global.objPlayTabletActivity.btnDoNowClicked(v);
    }

    public void btnCancelClicked(View v) {
        findViewById(R.id.relativeProgress).setVisibility(View.GONE);
        Global.objPlayTabletActivity.btnCancelClicked(v);
    }

    public void purchaseAlert() {
        // setCancelable(false) means the dialog can only be closed through its two buttons.
        new AlertDialog.Builder(this)
                .setMessage("Subscribe $9.99 per month?")
                .setCancelable(false)
                // Billing is not part of this build: its stand-in always answers unpaid and records nothing.
                .setPositiveButton("Yes", (dialog, id) -> Toast.makeText(this,
                        "Subscriptions aren't available in this build.", Toast.LENGTH_LONG).show())
                .setNegativeButton("No", (dialog, id) -> dialog.cancel())
                .create().show();
    }

    private int dpToPx(int dp) {
        // The int cast rounds down: 92 dp at density 2.625 is 241.5, so 241 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
