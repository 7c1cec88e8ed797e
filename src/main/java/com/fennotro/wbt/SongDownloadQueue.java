/*
 * Runs as one AsyncTask per song. onPreExecute marks Global's shared download state,
 * doInBackground fetches and unpacks into a side folder on a worker thread, and onPostExecute, on
 * the main thread, swaps that folder in, drops the song from the queue and starts a fresh task for
 * the next one. The ETag kept in Global for each song folder decides whether a leftover zip is
 * resumed. A cancel is noticed at the next buffer or zip entry, and onCancelled then removes the
 * side folder.
 */
package com.fennotro.wbt;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the song at the head of the download queue: its zip goes to filesDir/Songs/<folder>.zip
 * (a partial zip resumes when its ETag still matches), is unzipped to Songs/<folder>/ and deleted.
 * Progress goes out as local "DownloadProgressBar" broadcasts; when done, the next queued song starts.
 */
public class SongDownloadQueue extends AsyncTask<String, Integer, Boolean> {
    /**
     * Progress is sent in ten-thousandths, so 5000 means half of the bytes are written.
     */
    private static final int MAX_PROGRESS = 10000;

    private final Song song;
    private final Context context;
    private final File songsDir;

    public SongDownloadQueue(Song song) {
        this.song = song;
        // Needs Global.objMainActivity to be set; only its application context is kept.
        this.context = Global.objMainActivity.getApplicationContext();
        this.songsDir = new File(context.getFilesDir() + "/Songs/");
    }

    @Override
    protected void onPreExecute() {
        Global.getInstance().isDownloading = true;
        Global.getInstance().downloadingSongName = song.name;
        broadcast("started", 0);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File zip = new File(songsDir, song.folder + ".zip");
        // Entries are unpacked into this side folder, so a failed or cancelled download leaves the
        // installed Songs/<folder> untouched.
        File unzipped = new File(songsDir, song.folder + ".unzipping");
        songsDir.mkdirs();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            String etag = Global.getInstance().getDownloadETag(song.folder);
            // A download resumes only when a non-empty partial zip exists along with the ETag
            // stored from the earlier response. By HTTP's If-Range rule, a changed file comes back
            // whole with status 200.
            if (zip.exists() && zip.length() > 0 && etag != null) {
                conn.setRequestProperty("Range", "bytes=" + zip.length() + "-");
                conn.setRequestProperty("If-Range", etag);
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                conn.disconnect();
                throw new IOException("Server responded with: " + status);
            }
            // 206 sends only the missing bytes, which are appended; 200 sends the full file, which
            // overwrites the zip from its start.
            boolean resume = status == HttpURLConnection.HTTP_PARTIAL;
            if (conn.getHeaderField("ETag") != null) {
                Global.getInstance().saveDownloadETag(song.folder, conn.getHeaderField("ETag"));
            }
            // Example: 3 MB on disk and a 206 with a 2 MB Content-Length give done 3 MB and total
            // 5 MB, so the first update is about 6000. An unknown length of -1 makes total done −
            // 1.
            long done = resume ? zip.length() : 0;
            long total = done + conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(zip, resume)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    // A cancel stops here, keeping the partial zip and its stored ETag for a later
                    // resume.
                    if (isCancelled()) return false;
                    out.write(buffer, 0, read);
                    done += read;
                    // The multiplication is done in long, so large files cannot overflow before
                    // the division, and Math.max keeps the divisor at 1 or more.
                    publishProgress((int) (done * MAX_PROGRESS / Math.max(total, 1)));
                }
            } finally {
                conn.disconnect();
            }
            // The zip is whole: if unzipping fails, the next download starts over instead of asking past its end.
            Global.getInstance().removeDownloadETag(song.folder);
            // Clears whatever an earlier attempt left in the side folder before unpacking afresh.
            Global.getInstance().deleteRecursive(unzipped);
            unzipped.mkdirs();
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = in.getNextEntry()) != null && !isCancelled()) {
                    // Only the last part of each entry's path is kept, so every file lands
                    // directly in the side folder, and directory entries are skipped.
                    File target = new File(unzipped, new File(entry.getName()).getName());
                    if (entry.isDirectory()) continue;
                    try (OutputStream out = new FileOutputStream(target)) {
                        int read;
                        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                    }
                }
            }
            zip.delete();
            // This point is reached only when unpacking ends without an exception. Success means
            // the unpacked folder holds a song.plist.
            return new File(unzipped, "song.plist").exists();
        } catch (Exception e) {
            Log.e("SongDownloadQueue", "Download of " + song.name + " failed", e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        broadcast("progress", progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The status is cleared after success and failure alike.
        song.status = "";
        if (success) {
            // Put the unzipped song in place of any older version.
            File folder = new File(songsDir, song.folder);
            Global.getInstance().deleteRecursive(folder);
            new File(songsDir, song.folder + ".unzipping").renameTo(folder);
            song.dataloaded = false;
        } else {
            Toast.makeText(context, "Download of \"" + song.name + "\" failed.", Toast.LENGTH_SHORT).show();
        }
        // The finished song is index 0, the head of the queue this task was started from.
        Global.getInstance().removeSongAndUpdateDownloadQueue(0);
        if (Global.getInstance().arrSongsDownloadQueue.size() > 0) {
            Song nextSongToDownload = Global.getInstance().arrSongsDownloadQueue.get(0);
            Global.getInstance().isDownloading = true;
            Global.getInstance().downloadingSongName = nextSongToDownload.name;
            nextSongToDownload.status = "Downloading...";
            // Each task starts the next and is stored here, so the queue drains one song at a
            // time.
            Global.objDownloadFileAsync = (SongDownloadQueue) new SongDownloadQueue(nextSongToDownload).execute(nextSongToDownload.url);
        } else {
            Global.getInstance().isDownloading = false;
            Global.getInstance().downloadingSongName = "Null";
            Global.objDownloadFileAsync = null;
        }
        // Sent after the queue has moved on, so receivers already see the next song marked as
        // downloading.
        broadcast("finished", MAX_PROGRESS);
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Global.cancelSongDownload moves the queue on; nothing of this download stays installed.
        Global.getInstance().deleteRecursive(new File(songsDir, song.folder + ".unzipping"));
    }

    /** Asks every list showing the download queue to redraw itself. */
    public void refreshAllViews() {
        // Sends the same broadcast that a new download sends at its start.
        broadcast("started", 0);
    }

    /**
     * Every message shares the "DownloadProgressBar" action and carries a status (started,
     * progress or finished) and a progress from 0 to MAX_PROGRESS, through the app-local broadcast
     * manager.
     */
    private void broadcast(String status, int progress) {
        Intent intent = new Intent("DownloadProgressBar");
        intent.putExtra("status", status);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
