package com.fennotro.wbt.advancedsearch;

/** Abstraction over a text-embedding model. */
public interface TextEmbedder {
    boolean isReady();
    /** Embed arbitrary text (query or doc chunk/summary). Returns float[dimension()]. */
    float[] embed(String text);
    /**
     * Length of every array embed returns, used to size and compare vectors.
     */
    int dimension();
}
