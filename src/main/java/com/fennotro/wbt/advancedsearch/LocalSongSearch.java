/*
 * Ranks song folders against a free-text request on one background thread and posts the resulting
 * folder list to the main thread. prepareIndex fills a catalog of songs keyed by lower-cased
 * folder and embeds each stored summary. search then has doSearch split the query into parts. For
 * each part, rankCandidates blends keyword counts with vector similarity, applyRerank may reorder
 * the top of that list, and the parts are merged without repeating a folder. The summaries,
 * vectors and catalog maps are written on the executor thread, except that songForFolder may
 * rebuild the catalog on the calling thread. init has to set the embedder before prepareIndex can
 * produce any vectors.
 */
package com.fennotro.wbt.advancedsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fennotro.wbt.Global;
import com.fennotro.wbt.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Orchestrates Advanced Search entirely on-device.
 *
 * Indexing ({@link #prepareIndex(IndexCallback)}) loads the song summaries
 * from {@link SummaryStore} into memory and, if semantic embeddings are
 * available, embeds each summary once.
 *
 * Querying ({@link #search(String, int, SearchCallback)}) runs the
 * "Context Mixer" hybrid pipeline: keyword/token-overlap matching
 * (obvious hits) and, when an embedding model is present, vector
 * cosine similarity (thematic matches), combined into a single ranking.
 * A {@link com.fennotro.wbt.advancedsearch.StructuredQuery} splits
 * multi-part requests into independently-ranked parts.
 *
 * All work runs on a background thread; callbacks are delivered on the
 * Android main thread.
 */
public class LocalSongSearch {

    /**
     * Created lazily under the class lock in getInstance and then reused for every caller.
     */
    private static LocalSongSearch shared;

    public static LocalSongSearch getInstance() {
        synchronized (LocalSongSearch.class) {
            if (shared == null) shared = new LocalSongSearch();
            return shared;
        }
    }

    /** Relative floor (fraction of the top score) for unbounded parts. */
    private static final double UNBOUNDED_RELATIVE_FLOOR = 0.5;
    /**
     * Tier 2: minimum number of candidates passed to the on-device LLM re-ranker.
     * Only used when {@link LlmReranker} is available; otherwise results are untouched.
     */
    private static final int LLM_RERANK_POOL = 20;
    /** Unbounded "best matches" is capped at a fixed number of results. */
    private static final int FLAT_SEARCH_MAX = 30;
    /**
     * Tokens shorter than this, such as "joy" or "god", are dropped by keywordsForText.
     */
    private static final int MIN_WORD_LEN = 4;

    /**
     * Common request words that say nothing about a song's theme; dropping them stops, for
     * example, "looking" or "songs" from adding keyword score to every summary that happens to
     * contain them.
     */
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "the", "and", "for", "about", "with", "that", "this", "songs", "song",
            "music", "worship", "christian", "give", "want", "need", "looking",
            "list", "please", "some", "any", "find", "search", "sermon", "service",
            "playlist"
    ));

    /**
     * One worker thread runs indexing and search tasks strictly in submission order, so two tasks
     * never touch the maps at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private Context appContext;
    private TextEmbedder embedder;
    /** Optional on-device LLM re-ranker (Tier 2). May be null or unavailable. */
    private LlmReranker reranker;

    // indexed songs
    private Map<String, String> summaries = new HashMap<>();
    private final Map<String, float[]> vectors = new HashMap<>();
    /**
     * rankCandidates looks songs up here by the summary key exactly as stored, so only summaries
     * whose key equals a lower-cased folder name are ever ranked.
     */
    private final Map<String, Song> catalog = new HashMap<>();

    /**
     * Volatile so that prepareIndex and isAvailable, called on other threads, see the value
     * written by the executor thread.
     */
    private volatile boolean indexReady = false;
    private volatile boolean indexBuilding = false;

    public interface IndexCallback { void onReady(boolean ready); }

    public interface SearchCallback { void onResults(List<String> folders); }

    /** Wire up the Tier-1 background embedder and load cached summaries. */
    public synchronized void init(Context context, TextEmbedder embedder) {
        // Keeps the application context rather than the one passed in, so this long-lived
        // singleton does not hold on to an Activity.
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.embedder = embedder;
        if (this.appContext != null) {
            // isSupported reports false until this store load has completed.
            SummaryStore.getInstance().load(this.appContext);
        }
    }

    /** True when the summaries are loaded and the semantic Tier-1 model is ready. */
    public synchronized boolean isSupported() {
        return SummaryStore.getInstance().isReady()
                && embedder != null && embedder.isReady();
    }

    /** True when search is supported and the index has been built. */
    public boolean isAvailable() {
        return isSupported() && indexReady;
    }

    /** Build the summary (+ optional embedding) index in the background. */
    public void prepareIndex(final IndexCallback callback) {
        // Even the fast path posts through the main handler, so the callback never runs inline
        // inside prepareIndex.
        if (indexReady) {
            if (callback != null) main.post(() -> callback.onReady(true));
            return;
        }
        executor.execute(() -> {
            if (!indexBuilding) {
                indexBuilding = true;
                buildCatalogLocked();
                buildIndexLocked();
                indexBuilding = false;
            }
            // Copied into a final local so the posted lambda reports the readiness as it stood
            // when this task finished.
            final boolean ok = indexReady;
            if (callback != null) main.post(() -> callback.onReady(ok));
        });
    }

    private void buildCatalogLocked() {
        // Rebuilt from scratch so songs gone from arrSongsServer drop out; entries with a null or
        // empty folder are skipped, and a later song whose folder differs only in case replaces
        // the earlier one.
        catalog.clear();
        ArrayList<Song> songs = Global.getInstance().arrSongsServer;
        if (songs == null) return;
        for (Song song : songs) {
            if (song != null && song.folder != null && !song.folder.isEmpty()) {
                catalog.put(song.folder.toLowerCase(), song);
            }
        }
    }

    private void buildIndexLocked() {
        SummaryStore store = SummaryStore.getInstance();
        summaries = store.allSummaries();
        vectors.clear();
        if (embedder != null && embedder.isReady()) {
            for (Map.Entry<String, String> e : summaries.entrySet()) {
                float[] v = embedder.embed(e.getValue());
                if (v != null) vectors.put(e.getKey(), v);
            }
        }
        // Ready only if at least one summary got a vector, so with no embedder this stays false
        // even though search still works on keywords alone.
        indexReady = !vectors.isEmpty();
    }

    /** Run the Context Mixer pipeline asynchronously. */
    public void search(final String query, final int desiredCount, final SearchCallback callback) {
        executor.execute(() -> {
            // search does not wait for prepareIndex: catalog and summaries are filled lazily here,
            // and with an empty vectors map every score is keyword-only.
            if (catalog.isEmpty()) buildCatalogLocked();
            if (summaries.isEmpty()) summaries = SummaryStore.getInstance().allSummaries();

            List<String> results = doSearch(query, desiredCount);

            if (callback != null) {
                main.post(() -> callback.onResults(results));
            }
        });
    }

    // -------------------------------------------------------------------------
    // Context Mixer (structured + hybrid retrieval)
    // -------------------------------------------------------------------------

    private List<String> doSearch(String query, int desiredCount) {
        List<StructuredQuery.Part> parts = StructuredQuery.parse(query);
        boolean structured = !parts.isEmpty();
        if (parts.isEmpty()) {
            // A negative desired count is treated as 0, which the loop below handles as an
            // unbounded part.
            int c = desiredCount > 0 ? desiredCount : 0;
            parts = new ArrayList<>();
            parts.add(new StructuredQuery.Part(c, query == null ? "" : query.trim()));
        }

        Log.d("LocalSongSearch", "query=\"" + query + "\" structured=" + structured
                + " parts=" + parts.size()
                + " summaries=" + summaries.size() + " catalog=" + catalog.size()
                + " vectors=" + vectors.size()
                + " embedderReady=" + (embedder != null && embedder.isReady()));

        List<String> finalList = new ArrayList<>();
        // Lower-cased folders already emitted, so a song matched by two parts appears only once,
        // under the earlier part.
        Set<String> seen = new HashSet<>();

        for (StructuredQuery.Part part : parts) {
            List<Ranked> ranked = applyRerank(part.text,
                    rankCandidates(part.text), part.count);
            int before = finalList.size();
            // Unbounded part: with a top score of 0.8 the floor is 0.4, and results are taken in
            // order until one scores below 0.4 or FLAT_SEARCH_MAX have been added.
            if (part.count == 0) {
                double top = ranked.isEmpty() ? 0 : ranked.get(0).score;
                double floor = top * UNBOUNDED_RELATIVE_FLOOR;
                int added = 0;
                for (Ranked r : ranked) {
                    if (added >= FLAT_SEARCH_MAX || r.score < floor) break;
                    String key = r.folder.toLowerCase();
                    if (seen.contains(key)) continue;
                    seen.add(key);
                    finalList.add(r.folder);
                    added++;
                }
            } else {
                // Bounded part: takes the first count unseen folders with no score floor, and
                // yields fewer when the ranked pool runs out.
                int need = part.count;
                int got = 0;
                for (Ranked r : ranked) {
                    if (got >= need) break;
                    String key = r.folder.toLowerCase();
                    if (seen.contains(key)) continue;
                    seen.add(key);
                    finalList.add(r.folder);
                    got++;
                }
            }
            Log.d("LocalSongSearch", "  part count=" + part.count
                    + " text=\"" + part.text + "\" rankedPool=" + ranked.size()
                    + " added=" + (finalList.size() - before));
        }
        Log.d("LocalSongSearch", "RESULT total=" + finalList.size()
                + " -> " + finalList.subList(0, Math.min(12, finalList.size())));
        return finalList;
    }

    /**
     * Tier 2: let the on-device LLM re-order the top candidates. A null or empty
     * answer returns the input list unchanged. Never adds or removes candidates;
     * only reorders. Safe with a null reranker.
     */
    private List<Ranked> applyRerank(String text, List<Ranked> ranked, int limit) {
        LlmReranker rr = reranker;
        if (rr == null || !rr.isAvailable() || ranked.size() < 2) return ranked;

        // Pool size is at least LLM_RERANK_POOL, or three times the limit if larger, capped by the
        // list length: limit 5 gives 20, limit 10 gives 30, and unbounded (0) gives 20.
        int pool = Math.min(ranked.size(), Math.max(LLM_RERANK_POOL, limit > 0 ? limit * 3 : 0));
        List<LlmReranker.Candidate> candidates = new ArrayList<>();
        for (int i = 0; i < pool; i++) {
            Ranked r = ranked.get(i);
            String key = r.folder.toLowerCase();
            Song s = catalog.get(key);
            // Falls back to the folder name when the catalog has no song or the song has no name.
            String name = (s != null && s.name != null) ? s.name : r.folder;
            candidates.add(new LlmReranker.Candidate(r.folder, name, summaries.get(key)));
        }

        List<String> order = rr.rerank(text, limit, candidates);
        if (order == null || order.isEmpty()) return ranked;

        Map<String, Ranked> byFolder = new HashMap<>();
        for (Ranked r : ranked) byFolder.put(r.folder.toLowerCase(), r);
        List<Ranked> reordered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String folder : order) {
            // Folder names from the model are matched case-insensitively; unknown names and
            // repeats are skipped.
            Ranked r = byFolder.get(folder == null ? "" : folder.toLowerCase());
            if (r != null && seen.add(r.folder.toLowerCase())) reordered.add(r);
        }
        // Append anything the model omitted, preserving the original order.
        for (Ranked r : ranked) {
            if (seen.add(r.folder.toLowerCase())) reordered.add(r);
        }
        Log.d("LocalSongSearch", "  Tier-2 rerank applied (reordered=" + order.size() + ")");
        return reordered;
    }

    static final class Ranked {
        /**
         * Folder keeps its original case for output, while every comparison lower-cases it.
         */
        final String folder;
        final double score;
        Ranked(String folder, double score) { this.folder = folder; this.score = score; }
    }

    private List<Ranked> rankCandidates(String text) {
        List<String> keywords = keywordsForText(text);
        float[] queryVector = null;
        if (embedder != null && embedder.isReady()) {
            queryVector = embedder.embed(text);
        }

        // First pass collects raw keyword scores and their maximum, so that the second pass can
        // scale them.
        Map<String, Double> kwRaw = new HashMap<>();
        double kwMax = 0;
        for (Map.Entry<String, String> entry : summaries.entrySet()) {
            String key = entry.getKey();
            Song song = catalog.get(key);
            if (song == null) continue;
            String summaryLower = entry.getValue().toLowerCase();
            String nameLower = song.name != null ? song.name.toLowerCase() : "";
            String tagsLower = joinTags(song).toLowerCase();

            double score = 0;
            for (String kw : keywords) {
                // Each keyword counts its non-overlapping hits in the summary, plus 3 if it occurs
                // in the name and 2 if in the tags. "grace" twice in the summary and once in the
                // name scores 2 + 3 = 5.
                score += countOccurrences(summaryLower, kw);
                if (nameLower.contains(kw)) score += 3;
                if (tagsLower.contains(kw)) score += 2;
            }
            if (score > 0) {
                kwRaw.put(key, score);
                if (score > kwMax) kwMax = score;
            }
        }

        List<Ranked> all = new ArrayList<>();
        for (Map.Entry<String, String> entry : summaries.entrySet()) {
            String key = entry.getKey();
            Song song = catalog.get(key);
            if (song == null) continue;
            double kw = 0;
            if (kwMax > 0) {
                // Scaled so the best keyword match scores 1.0; a raw score of 5 against a maximum
                // of 10 gives 0.5.
                double raw = kwRaw.containsKey(key) ? kwRaw.get(key) : 0;
                kw = raw / kwMax;
            }
            float[] vec = queryVector != null ? vectors.get(key) : null;
            double combined;
            if (vec != null) {
                // Negative similarity is clamped to 0. With sim 0.5 and kw 0.25, the combined
                // score is 0.3 + 0.1 = 0.4.
                double sim = Math.max(0, dot(queryVector, vec));
                combined = sim * 0.6 + kw * 0.4;
            } else {
                // With no query vector or no stored vector for this song, the scaled keyword score
                // alone is used, at full weight.
                combined = kw;
            }
            // Songs with neither keyword hits nor positive similarity are left out of the ranking.
            if (combined > 0) {
                all.add(new Ranked(song.folder, combined));
            }
        }
        // Descending by score; ties keep the HashMap iteration order, which carries no meaning.
        Collections.sort(all, (a, b) -> Double.compare(b.score, a.score));
        return all;
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    /** Map a folder to its current {@code arrSongsServer} entry. */
    public synchronized Song songForFolder(String folder) {
        if (folder == null) return null;
        // Builds the catalog on first use if no search has done so yet.
        if (catalog.isEmpty()) buildCatalogLocked();
        return catalog.get(folder.toLowerCase());
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static List<String> keywordsForText(String text) {
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        if (text == null) return new ArrayList<>(tokens);
        // Splits on anything but ASCII letters, so digits, apostrophes and accented letters act as
        // separators; the LinkedHashSet drops repeats but keeps first-seen order.
        for (String raw : text.toLowerCase().split("[^a-z]+")) {
            if (raw.length() >= MIN_WORD_LEN && !STOP_WORDS.contains(raw)) {
                tokens.add(raw);
            }
        }
        return new ArrayList<>(tokens);
    }

    private static String joinTags(Song song) {
        if (song == null || song.arrTags == null || song.arrTags.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < song.arrTags.size(); i++) {
            // The comma keeps the end of one tag and the start of the next from joining into a
            // false keyword match.
            if (i > 0) sb.append(',');
            sb.append(song.arrTags.get(i));
        }
        return sb.toString();
    }

    private static int countOccurrences(String haystack, String needle) {
        if (needle == null || needle.isEmpty()) return 0;
        int count = 0;
        int from = 0;
        // Counts non-overlapping hits by jumping past each match: "lala" is found once in
        // "lalala".
        while ((from = haystack.indexOf(needle, from)) >= 0) {
            count++;
            from += needle.length();
        }
        return count;
    }

    private static double dot(float[] a, float[] b) {
        // Mismatched or missing vectors give 0, so such a song gets no similarity share. For
        // unit-length vectors, such as those StaticEmbedder returns, this dot product equals
        // cosine similarity.
        if (a == null || b == null || a.length != b.length) return 0;
        double sum = 0;
        for (int i = 0; i < a.length; i++) sum += (double) a[i] * b[i];
        return sum;
    }
}
