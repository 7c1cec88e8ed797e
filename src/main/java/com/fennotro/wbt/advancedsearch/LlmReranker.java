package com.fennotro.wbt.advancedsearch;

import java.util.List;

/**
 * Hook for an LLM-based reranker.  Given a query + a set of
 * candidate songs (folder name + title + summary), an implementation
 * can re-order them by relevance to the query.
 */
public interface LlmReranker {

    /**
     * Rerank {@code candidates} for {@code query}, returning their folder names
     * in relevance order.
     */
    List<String> rerank(
        String query,
        int topK,
        List<Candidate> candidates);

    /** Best-effort warmup before the first {@link #rerank} call. */
    void warmUp();

    /** True iff the implementation has a backing model available. */
    boolean isAvailable();

    /** A candidate song: its folder name, title and a textual summary
     *  for the model to reason over. */
    final class Candidate {
        /**
         * folder is the value rerank returns, so it identifies each candidate in the result.
         */
        public final String folder;
        public final String title;
        public final String summary;
        /**
         * Arguments are stored as given, without null checks.
         */
        public Candidate(String folder,
                         String title,
                         String summary) {
            this.folder = folder;
            this.title = title;
            this.summary = summary;
        }
    }
}
