/*
 * Shows a bitmap fetched from a URL in an ImageView, fetching on a pool of three threads and
 * keeping up to 64 decoded bitmaps in an LruCache, which counts entries because sizeOf is not
 * overridden. The URL is stored as the view's tag so that a late download is applied only if the
 * view still asks for that URL. cancel clears the tag.
 */
package com.fennotro.wbt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads song artwork off the main thread into ImageViews, with a memory cache. */
public class ArtworkLoader {
    private static final ArtworkLoader instance = new ArtworkLoader();
    public static ArtworkLoader getInstance() { return instance; }

    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    private ArtworkLoader() {
    }

    public void load(String url, ImageView view) {
        view.setTag(R.id.amsArtwork, url);
        // A cached bitmap shows at once; otherwise the view is cleared so a reused view doesn't
        // keep its old picture. A null or empty URL stops here.
        Bitmap cached = url == null ? null : cache.get(url);
        view.setImageBitmap(cached);
        if (cached != null || url == null || url.isEmpty()) return;
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed request or undecodable data leaves nothing cached, so a later load of the
            // same URL tries again.
            if (bitmap == null) return;
            cache.put(url, bitmap);
            final Bitmap loaded = bitmap;
            main.post(() -> {
                // Skips views that were re-tagged or cancelled while the download ran; the bitmap
                // stays cached either way.
                if (url.equals(view.getTag(R.id.amsArtwork))) view.setImageBitmap(loaded);
            });
        });
    }

    /** The view no longer wants what it asked for (e.g. it is being recycled). */
    public void cancel(ImageView view) {
        view.setTag(R.id.amsArtwork, null);
    }
}
