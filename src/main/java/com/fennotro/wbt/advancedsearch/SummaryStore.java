/*
 * Keeps one shared in-memory map from lowercased hymn file names to their text, filled once from
 * the app's bundled assets. getInstance hands out the single instance, load must run before
 * lookups find anything, and later calls to load do nothing. Every instance method locks on the
 * instance, so loading and reading may happen on different threads.
 */
package com.fennotro.wbt.advancedsearch;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the per-hymn overview texts bundled under
 * assets/collection_docs/<hymn_id>.txt.
 */
public class SummaryStore {
    private static final String ASSET_DIR = "collection_docs";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static SummaryStore instance;

    private final Map<String, String> docs = new HashMap<>();
    private boolean loaded = false;

    public static SummaryStore getInstance() {
        synchronized (SummaryStore.class) {
            if (instance == null) instance = new SummaryStore();
            return instance;
        }
    }

    /**
     * Lazy one-time load. Reads every *.txt under
     * assets/collection_docs/ and keys it by filename without the .txt
     * extension — e.g. "I_Love_to_Tell_the_Story.txt" -> key
     * "i_love_to_tell_the_story".
     */
    public void load(Context context) {
        synchronized (this) {
            if (loaded) return;
            // Set before any early return, so a call with a null context or a failed directory
            // listing still marks the store loaded, and later calls do not try again.
            loaded = true;
            if (context == null) return;

            AssetManager assets = context.getApplicationContext().getAssets();
            String[] names;
            try {
                names = assets.list(ASSET_DIR);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            if (names == null) return;

            for (String name : names) {
                // The extension check ignores case, so "Amazing_Grace.TXT" is accepted and stored
                // under the key "amazing_grace".
                if (name == null || !name.toLowerCase().endsWith(".txt")) continue;
                String content = readAsset(assets, ASSET_DIR + "/" + name);
                // Empty files and files readAsset could not read are left out, so lookups treat
                // them as absent.
                if (content == null || content.length() <= 0) continue;
                String key = name.substring(0, name.length() - 4).toLowerCase();
                docs.put(key, content);
            }
        }
    }

    private String readAsset(AssetManager assets, String path) {
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = assets.open(path);
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Re-terminating each line with '\n' turns any line ending into '\n' and makes
                // non-empty content always end with one.
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            // A missing or unreadable file yields null (no summary for that hymn).
            e.printStackTrace();
            return null;
        } finally {
            // Closing the reader also closes the wrapped stream; the second close covers a failure
            // before the reader was created.
            if (reader != null) try { reader.close(); } catch (IOException ignored) {}
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
    }

    public boolean isReady() {
        synchronized (this) {
            // Stays false after a load that found no usable files.
            return docs.size() > 0;
        }
    }

    public int count() {
        synchronized (this) {
            return docs.size();
        }
    }

    /** The overview for one hymn folder, or null if absent/unknown. */
    public String summaryForFolder(String folder) {
        synchronized (this) {
            if (folder == null || folder.length() == 0) return null;
            // Lowercases the folder to match the keys built in load, so lookups ignore case.
            return docs.get(folder.toLowerCase());
        }
    }

    /** Snapshot copy of every loaded summary. */
    public Map<String, String> allSummaries() {
        synchronized (this) {
            return new HashMap<>(docs);
        }
    }
}
