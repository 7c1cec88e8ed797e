/*
 * Holds app-wide state for playback, mixing, lyrics and song downloads in one instance created
 * when the class loads and reached through getInstance, plus static references to the live
 * activities. The auto-download queue is saved as a JSON list of song names in the default
 * SharedPreferences, and per-song ETags are kept in a separate private preferences file keyed by
 * song folder. At startup, loadAutoDownloadQueue rebuilds the queue from the saved names, and
 * setAutoDownloadQueue starts a SongDownloadQueue task for the head. cancelSongDownload either
 * stops the running task and moves on to the next song, or drops a waiting entry, then broadcasts
 * so the UI refreshes. objMainActivity is the Context for every preference and file call, so it
 * must be set before the list helpers run.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Global {

    public boolean isVideoLaunch;
    public boolean isFeaturedVideoLaunch;
    public int currentPlayingIndexA, currentPlayingIndexB, currentPlayingIndexC;
    public boolean isAutoPlay, isAutoPlayCountdownStarted;
    /**
     * isLowMemoryDevice starts as true, while the other flags declared here start false.
     */
    public boolean isLowMemoryDevice = true,isPlaylist,isCrossfade,isPledge;
    public boolean isSearchFiltered;
    public String StrLyrics = "";
    public String StrNextLyrics = "";
    public int selectedSection ;
    public boolean shouldAnimate, repeatToogle;
    public Player player;
    public PlayerLyrics playerLyrics;
    public boolean animating;
    public static boolean isPlayScreenVisible;
    public static boolean isMixerShown = false;
    public static boolean isMainActivityVisible = false;
    public boolean isDeviceTablet;
    public boolean isScreenRecording;
    public String selectedStrLoops = "Christian Loops";
    public boolean isChangeStartTimerCalled = false;
    public boolean isPlayButtonClickedProgramatical = false;
    ArrayList<Integer> arrVolume = new ArrayList<Integer>();
    ArrayList<Integer> arrPitch = new ArrayList<Integer>();
    ArrayList<Song> songList = new ArrayList<Song>();
    ArrayList<Song> filteredSongs = new ArrayList<Song>();
    public ArrayList<Song> arrSongsServer = new ArrayList<Song>();
    ArrayList<Song> stringArraySongLocal = new ArrayList<Song>();
    ArrayList<Song> arrSongsDownloadList = new ArrayList<Song>();
    public ArrayList<Song> arrSongsDownloadQueue = new ArrayList<Song>();
    ArrayList<String> arrSongVideoURLQueue = new ArrayList<String>();
    ArrayList<String> arrPreviewVideoURLQueue = new ArrayList<String>();
    /**
     * The literal "Null" means no download is running; cancelSongDownload compares this field
     * against a song's name to decide whether that song is the active one.
     */
    public String downloadingSongName = "Null";
    public String purchaseItemID = "";
    public boolean isFirstSong = true;
    public boolean isNewSong;
    public boolean isDownloading;
    public boolean isFirstSectionSelected = false;
    public boolean autoPlayBtnCaceClicked = false;
    public boolean autoPlayGoNowClicked = false;
    boolean playing = false;
    public float playback = 1.0f;
    String btnPlayTitle = "Play";
    public int soloCounter = 0;
    public int pitch = 0;
    boolean isFadeCancelClicked = false;
    public String selectedSongName;
    public String selectedSongPath;
    public String selectedSongFolder;
    public boolean isNextAlreadyClicked = false;
    public int selectedSongIndex;
    public int selectedSongIndexPlayList;
    public int nextRearrangedSectionIndex;
    public int currentRearrangedSectionIndex;
    public int currentPlayingRearrangedSectionIndex;
    public List<Integer> arrSectionRearranged;
    public List<String> arrSectionRearrangedSectionString;
    public String playingSongName;
    public String playlistplayingSongName;
    public String strSongs[];
    public String strSongsMuted[];
    public String strSongsPitch[];
    public String[] arrSoloTrack = null;
    public String[] arrMuteTrack = null;
    public String[] arrVolTrack = null;
    public String[] arrPanTrack = null;

    public JSONArray arrPlaylistSoloTrack = null;
    public JSONArray arrPlaylistMuteTrack = null;
    public JSONArray arrPlaylistVolTrack = null;
    public JSONArray arrPlaylistPanTrack = null;
    public Map<String, Object> dicSong = new HashMap<>();
    public Map<String, Object> dicPlaylistSong = new HashMap<>();
    public ArrayList<Map<String, String>> arTracks;
    public ArrayList<Map<String, String>> arrSection;
    public ArrayList<Map<String, String>> arrLyrics;
    public JSONArray jsonPlayArr = null;
    boolean isAllowNextSection;
    /**
     * Twelve pitch names, one per semitone, starting from A and ending at Ab, so a semitone offset
     * from A can index this array directly.
     */
    String[] arrPitchString = {"A", "Bb", "B", "C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab"};

    double rearrangeSectionFadeTime;
    boolean sectionRearrangedFadeNow;
    HashMap<String, String> arrImagesFeatured = new HashMap<String, String>();
    HashMap<String, String> arrImagesMedia = new HashMap<String, String>();
    public String strAddLyrics;

    public static boolean isMeterDisabled = false;
    public static final long INFINITE_TIME = 1000000000L;
    public static final int CHECK_POSITION_DELAY = 100;
    public static final int ADJUSTED_DELAY_STARTTIMER = 160;
    public static final int ADJUSTED_DELAY_SWITCHTIMER = 25;
    /**
     * Together with BYTES_PER_SAMPLE, one stereo 16-bit frame is 2 × 2 = 4 bytes.
     */
    public static final int CHANNEL_COUNT = 2;
    public static final int BYTES_PER_SAMPLE = 2;
    public static final float DEFAULT_VOLUME = 1f;
    public static final float DEFAULT_TEMPO = 1f;
    public static final int DEFAULT_PAN = 0;
    public static final int DEFAULT_MUTE = 1;
    public static final int DEFAULT_FADEOUT_TIMING = 3;
    public static final String PAD_VOLUME_KEY = "PadVolume";

    public static final String SONGS = "Songs";
    public static final String MODIFIED_DATE = "ModifiedDate";
    public static final String IS_AUTO_PAD = "IsAutoPad";
    public static final String PAD_NAME = "PadName";
    public static final String POSITION = "Position";
    public static final String PLAYLIST_NAME = "PlaylistName";
    public static final String AUTO_PLAY = "IsAutoPlay";

    public static MainActivity objMainActivity;
    public static PlayActivity objPlayActivity;
    public static PlayTabletActivity objPlayTabletActivity;
    public static MixerActivity objMixerViewActivity;
    public static SongDownloadQueue objDownloadFileAsync;
    public ProgressBar viewAnim;
    public ProgressBar viewLyricsAnim;
    public boolean isAppLaunched;

    public boolean isEngineLoading=false;
    public static boolean willLoadNewSong = false;

    /**
     * Created eagerly. Because the constructor is private, this is the only instance, and every
     * getInstance() call in this class refers to the same object as this.
     */
    private static Global instance = new Global();
    private Global(){
    }
    public static Global getInstance(){
        return instance;
    }

    /**
     * Finds the physical diagonal in inches from the pixel counts and per-axis dpi, and treats 7
     * inches or more as a tablet. For example, 1200×1920 px at 240 dpi gives 5 and 8 inches, and
     * sqrt(25+64) ≈ 9.43, so it returns true.
     */
    public boolean isTablet(Activity objActivity) {
        DisplayMetrics dm = new DisplayMetrics();
        objActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The int is divided by a float dpi, so this is floating-point division and keeps
        // fractional inches.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        if (screenInches >= 7) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Serialises the list to a JSON string with Gson and stores it under key; apply() writes to
     * disk asynchronously.
     */
    public void saveArrayList(ArrayList<String> list, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(objMainActivity);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }
    /**
     * If the key was never saved, json is null and Gson returns null, so callers must handle a
     * null list.
     */
    public ArrayList<String> getArrayList(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(objMainActivity);
        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Appends to the in-memory queue and rewrites the saved name list; this does not start a
     * download.
     */
    public void addSongAndUpdateDownloadQueue(Song newSong) {
        getInstance().arrSongsDownloadQueue.add(newSong);
        saveAutoDownloadArray();
    }

    /**
     * An index outside the list is only logged, and both the queue and the saved list stay
     * unchanged.
     */
    public void removeSongAndUpdateDownloadQueue(int index) {
        if (index >= 0 && index < getInstance().arrSongsDownloadQueue.size()) {
            getInstance().arrSongsDownloadQueue.remove(index);
            saveAutoDownloadArray(); // Save updated list
        } else {
            Log.e("removeSongAndUpdateDownloadQueue",
                    "Invalid index: " + index + ", List size: " + getInstance().arrSongsDownloadQueue.size());
        }
    }

    /**
     * Save the ETag for a song's download.
     * Key: song folder name, Value: the ETag.
     */
    private static final String ETAG_PREFS = "download_etags";

    /**
     * Silently does nothing if the activity or either argument is null, so no ETag is stored in
     * that case.
     */
    public void saveDownloadETag(String songFolder, String etag) {
        if (objMainActivity == null || songFolder == null || etag == null) return;
        objMainActivity.getSharedPreferences(ETAG_PREFS, Context.MODE_PRIVATE)
                .edit().putString(songFolder, etag).apply();
    }

    /**
     * Get the stored ETag for a song's download, or null if none.
     */
    public String getDownloadETag(String songFolder) {
        if (objMainActivity == null || songFolder == null) return null;
        return objMainActivity.getSharedPreferences(ETAG_PREFS, Context.MODE_PRIVATE)
                .getString(songFolder, null);
    }

    /**
     * Remove the stored ETag for a song.
     */
    public void removeDownloadETag(String songFolder) {
        if (objMainActivity == null || songFolder == null) return;
        objMainActivity.getSharedPreferences(ETAG_PREFS, Context.MODE_PRIVATE)
                .edit().remove(songFolder).apply();
    }

    /**
     * Songs are matched by name. The active song is cancelled and its partial files are cleaned
     * up, while a waiting song is simply removed from the queue.
     */
    public void cancelSongDownload(Song song) {
        if (song == null || song.name == null) return;
        if (this.downloadingSongName.equals(song.name)) {
            // Currently downloading song
            if (objDownloadFileAsync != null) {
                // Asks the running task to stop, then drops the reference so nothing else tries to
                // cancel it again.
                objDownloadFileAsync.cancel(true);
                objDownloadFileAsync = null;
            }
            // Delete partial zip file
            if (objMainActivity != null) {
                // The partial archive lives at filesDir/Songs/<folder>.zip, the same path
                // loadAutoDownloadQueue checks for stale zips.
                File zipFile = new File(objMainActivity.getFilesDir() + "/Songs/", song.folder + ".zip");
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
            removeDownloadETag(song.folder);
            this.isDownloading = false;
            this.downloadingSongName = "Null";
            song.status = "";
            // Remove from queue and start next
            removeSongAndUpdateDownloadQueue(0);
            // The next song starts right away so the queue keeps moving after a cancel.
            if (this.arrSongsDownloadQueue.size() > 0) {
                Song nextSongToDownload = this.arrSongsDownloadQueue.get(0);
                this.isDownloading = true;
                this.downloadingSongName = nextSongToDownload.name;
                nextSongToDownload.status = "Downloading...";
                objDownloadFileAsync = (SongDownloadQueue) new SongDownloadQueue(nextSongToDownload).execute(nextSongToDownload.url);
            }
        } else {
            // Song is in queue but not downloading - just remove from queue
            int idx = findSongIndexInDownloadQueue(song.name);
            // A name that is not queued returns -1, so nothing is removed, but the song's status
            // is still cleared.
            if (idx >= 0) {
                removeSongAndUpdateDownloadQueue(idx);
            }
            song.status = "";
        }
        // Send broadcast so UI updates (only if activity is ready)
        if (objMainActivity != null) {
            // "finished" is sent on cancel too, so listeners on DownloadProgressBar reset their
            // progress display.
            Intent broadcastIntent = new Intent("DownloadProgressBar");
            broadcastIntent.putExtra("status", "finished");
            LocalBroadcastManager.getInstance(objMainActivity).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Linear scan that returns the first queued song whose name equals songName, or -1 when there
     * is none.
     */
    public int findSongIndexInDownloadQueue(String songName) {
        for (int i = 0; i < this.arrSongsDownloadQueue.size(); i++) {
            if (this.arrSongsDownloadQueue.get(i).name.equals(songName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Deletes depth-first: children go before their parent because File.delete fails on a
     * non-empty directory. A null listFiles result, such as after an I/O error, is skipped.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }
    /**
     * Only names are saved, not Song objects, so reloading must match them back against songList.
     */
    public void saveAutoDownloadArray() {
        ArrayList<String> arrSongsList = new ArrayList<>();
        for (Song song : getInstance().arrSongsDownloadQueue) {
            arrSongsList.add(song.name);
        }
        saveArrayList(arrSongsList, "AutoDownloadSongs");
    }

    /**
     * When offline, it shows a toast if possible and returns early, leaving the in-memory queue as
     * it was.
     */
    public void loadAutoDownloadQueue() {
        // Check internet before loading queue
        if (!isNetworkAvailable()) {
            if (objMainActivity != null) {
                Toast.makeText(objMainActivity, "No internet connection...", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        ArrayList<String> arrSongsList = getArrayList("AutoDownloadSongs");
        if (arrSongsList == null) return; // Exit if no songs are saved

        ArrayList<String> arrSongsToRemove = new ArrayList<>(); // Songs that are already downloaded
        int counter = 0;
        // Saved names with no matching entry in songList are skipped and stay in the saved list.
        for (String songName : arrSongsList) {
            for (Song song : getInstance().songList) {
                if (songName.equals(song.name)) {
                    File folderPath = new File(objMainActivity.getFilesDir() + "/Songs/", song.folder);
                    File plistPath = new File(folderPath + "/song.plist");

                    // song.plist in the song's folder marks a finished download, so that song is
                    // dropped from the saved queue instead of being fetched again.
                    if (plistPath.exists()) {
                        arrSongsToRemove.add(songName);
                        song.status = ""; // Clear status - song is already downloaded
                    } else {
                        // Delete stale zip file if it exists
                        File zipFile = new File(objMainActivity.getFilesDir() + "/Songs/", song.folder + ".zip");
                        // A zip without a plist is treated as leftover from an interrupted
                        // download. Both the file and its stored ETag are removed, so the song is
                        // downloaded again as a new file.
                        if (zipFile.exists()) {
                            Log.d("loadAutoDownloadQueue", "Deleting stale zip for: " + song.name);
                            zipFile.delete();
                            removeDownloadETag(song.folder);
                        }

                        // Add song to download queue only if not already downloaded
                        if (counter == 0) {
                            song.status = "   Downloading....";
                        } else {
                            song.status = "   Waiting....";
                        }
                        getInstance().arrSongsDownloadQueue.add(song);
                        counter++;
                    }
                    // Only the first song in songList with a given name is used.
                    break; // Stop looping once the song is found
                }
            }
        }

        // Remove the songs that are already downloaded
        if (arrSongsToRemove.size() > 0) {
            // Writes back the saved list without the finished songs, so they are not checked again
            // on the next launch.
            arrSongsList.removeAll(arrSongsToRemove);
            saveArrayList(arrSongsList, "AutoDownloadSongs"); // Save updated list
        }

        // Safe to call when nothing was queued, because setAutoDownloadQueue does nothing on an
        // empty queue.
        setAutoDownloadQueue();
    }
    /**
     * Starts only the head of the queue; the following songs are started by cancelSongDownload or
     * elsewhere once the current one ends.
     */
    public void setAutoDownloadQueue() {
        if (getInstance().arrSongsDownloadQueue.size() > 0) {
            // Start downloading the first song in the queue
            Song songToDownload = getInstance().arrSongsDownloadQueue.get(0);
            getInstance().downloadingSongName = songToDownload.name;
            songToDownload.status = "Downloading....";
            objDownloadFileAsync = (SongDownloadQueue) new SongDownloadQueue(songToDownload).execute(songToDownload.url);
        }
    }
    public boolean isNetworkAvailable() {
        if (objMainActivity != null) {
            ConnectivityManager cm = (ConnectivityManager) objMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // offline.
            NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            return netInfo != null && netInfo.isConnected();
        }
        return true; // Assume network is available if activity is null
    }


}
