package com.fennotro.wbt.advancedsearch;

import android.content.Context;

/**
 * Factory that returns a {@link StaticEmbedder} if it can be created and is
 * ready, otherwise null. Callers must handle null.
 */
public final class EmbedderFactory {
    private EmbedderFactory() {}

    public static TextEmbedder create(Context ctx) {
        try {
            StaticEmbedder e = new StaticEmbedder(ctx);
            return e.isReady() ? e : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
