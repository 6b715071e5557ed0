/*
 * Loads images on a shared pool of four threads and hands each bitmap back on the main thread,
 * keeping a memory cache keyed by url and size and a file cache with one file per url.
 * DisplayImage answers from memory at once when it can; otherwise load runs on the pool, reading
 * the file cache or calling download, and the result reaches the view only if the view still wants
 * that url. The memory cache, executor, main handler and view map are static, so every instance
 * shares them, and instances for the same app also share the same cache directory.
 */
package com.melvovio.app.utils.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvovio.app.utils.Converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images by url: from memory, else from the file cache (the app's cache dir), else over
 * HTTP into the file cache. Loads run on a small thread pool; results reach views and listeners
 * on the main thread. A failed load gives null.
 */
public class FastImageLoader {

    public interface LoadBitmapListener {
        void bitmapLoaded(@Nullable Bitmap bitmap);
    }

    /**
     * The limit is one eighth of the heap ceiling and sizeOf counts bitmap bytes, so the cache
     * holds bytes, not entries: a 256 MB ceiling allows 32 MB of bitmaps.
     */
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    // Daemon threads: pending image loads never keep the process alive.
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "image-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * DisplayImage and downloadImage post their results through this handler; the listener form of
     * getBitmap goes through the activity instead.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    // The url each view should show last; a slower earlier load for a reused view is dropped.
    private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * Every instance made from the same app resolves the same directory, so a file one instance
     * downloaded is found by another.
     */
    private final File dir;

    public FastImageLoader(Context context) {
        dir = new File(context.getApplicationContext().getCacheDir(), "images");
    }

    public void DisplayImage(String url, ImageView imageView) {
        DisplayImage(url, imageView, 0, 0);
    }

    /**
     * A size of 0 means no limit. An empty url leaves the view as it is.
     */
    public void DisplayImage(final String url, final ImageView imageView, final int maxHeight, final int maxWidth) {
        // Removing the entry makes a load still pending for this view be dropped when it arrives,
        // while the view keeps the image it already shows.
        if (url == null || url.isEmpty()) {
            views.remove(imageView);
            return;
        }
        // This is recorded before the memory check, so even a cache hit overrides an earlier load
        // that has not finished yet.
        views.put(imageView, url);
        Bitmap cached = memory.get(key(url, maxHeight, maxWidth));
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, maxHeight, maxWidth);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was first given url A and then B, and A finishes last, the
                        // map holds B and A's bitmap is dropped; a null bitmap never changes the
                        // view.
                        if (bitmap != null && url.equals(views.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void getBitmap(String url, LoadBitmapListener listener, Activity activity) {
        getBitmap(url, listener, 0, 0, activity);
    }

    public void getBitmap(final String url, final LoadBitmapListener listener, final int maxHeight, final int maxWidth, final Activity activity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, maxHeight, maxWidth);
                // The listener also receives null when the load fails, so it has to handle both
                // outcomes.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.bitmapLoaded(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Blocking: call off the main thread.
     */
    @Nullable
    public Bitmap getBitmap(String url) {
        // Size 0 x 0 decodes at full size and caches it under its own key, apart from any scaled
        // copies.
        return load(url, 0, 0);
    }

    /**
     * Blocking: fills the file cache for later loads.
     */
    public void downloadIfNotExists(String url) {
        if (url != null && !url.isEmpty()) {
            File file = file(url);
            // Only the file's presence is checked; nothing is decoded or put into the memory cache
            // here.
            if (!file.exists()) {
                download(url, file);
            }
        }
    }

    /**
     * The cache file of the url (it exists once the image was loaded).
     */
    public String getPath(String url) {
        return file(url).getAbsolutePath();
    }

    public static void downloadImage(Context context, final String url, final ImageDownloadedCallback callback) {
        // A fresh loader works here because the directory and all shared state are the same; the
        // callback runs even when the download failed.
        final FastImageLoader loader = new FastImageLoader(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loader.downloadIfNotExists(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.downloadCompleted();
                    }
                });
            }
        });
    }

    @Nullable
    private Bitmap load(String url, int maxHeight, int maxWidth) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String key = key(url, maxHeight, maxWidth);
        Bitmap bitmap = memory.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        File file = file(url);
        // A download is attempted only when the file is missing; a failed one returns null and
        // leaves nothing cached.
        if (!file.exists() && !download(url, file)) {
            return null;
        }
        // A file that cannot be decoded gives null, which is not stored, so the next call decodes
        // it again.
        bitmap = Utils.decode(file.getAbsolutePath(), maxWidth, maxHeight);
        if (bitmap != null) {
            memory.put(key, bitmap);
        }
        return bitmap;
    }

    private boolean download(String url, File file) {
        // The thread id in the temporary name keeps two threads that download the same url at once
        // from writing into one file.
        File part = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // A status other than 200 after redirects returns before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Written under a temporary name first, so a broken download never counts as cached.
            return part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            // Whatever was written to the temporary file before the error is removed.
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The name depends only on the url, so every requested size shares one file and the sizes
     * differ only in the memory cache.
     */
    private File file(String url) {
        return new File(dir, Converter.md5(url));
    }

    /**
     * Height comes before width: maxHeight 200 and maxWidth 100 give "<url>|200x100".
     */
    private static String key(String url, int maxHeight, int maxWidth) {
        return url + "|" + maxHeight + "x" + maxWidth;
    }
}
