package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.Utils;

import java.io.FileOutputStream;

/**
 * Image helpers over FastImageLoader and local picture files.
 */
public class ImageUtil {

    public interface ImageCallBack {
        void onSuccess();

        void onError();
    }

    public static void showImage(Context context, ImageView imageView, String url) {
        new FastImageLoader(context).DisplayImage(url, imageView);
    }

    /**
     * The placeholder shows until the image has loaded, and stays when it cannot be loaded.
     */
    public static void showImage(Context context, ImageView imageView, String url, int placeholder) {
        imageView.setImageResource(placeholder);
        new FastImageLoader(context).DisplayImage(url, imageView);
    }

    public static void showImageWithResize(Context context, ImageView imageView, String url, int height, int width, int placeholder) {
        imageView.setImageResource(placeholder);
        new FastImageLoader(context).DisplayImage(url, imageView, height, width);
    }

    /**
     * Tells the callback whether the image could be shown.
     */
    public static void showImage(Activity activity, String url, final ImageView imageView, final ImageCallBack callback) {
        new FastImageLoader(activity).getBitmap(url, new FastImageLoader.LoadBitmapListener() {
            @Override
            public void bitmapLoaded(@Nullable Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        }, activity);
    }

    public static void showImageUsingPath(Context context, ImageView imageView, String path, int width, int height) {
        imageView.setImageBitmap(Utils.decode(path, width, height));
    }

    /**
     * Blocking: call off the main thread. Null when the image cannot be had.
     */
    @Nullable
    public static Bitmap getBitmapFromUrl(Context context, String url) {
        return new FastImageLoader(context).getBitmap(url);
    }

    /**
     * Writes the source picture, shrunk to fit maxX x maxY with its aspect ratio kept, to the
     * destination. False when it cannot be read or written.
     */
    public static boolean compressImage(String sourcePath, String destinationPath, Bitmap.CompressFormat format, int quality, float maxX, float maxY) {
        Bitmap bitmap = Utils.decode(sourcePath, (int) maxX, (int) maxY);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, Math.min(maxX / bitmap.getWidth(), maxY / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            FileOutputStream out = new FileOutputStream(destinationPath);
            boolean written = bitmap.compress(format, quality, out);
            out.close();
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
