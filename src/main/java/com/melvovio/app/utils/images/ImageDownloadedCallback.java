package com.melvovio.app.utils.images;

/**
 * Told on the main thread when FastImageLoader.downloadImage has finished, whether or not the
 * download succeeded.
 */
public interface ImageDownloadedCallback {
    void downloadCompleted();
}
