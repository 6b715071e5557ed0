/*
 * Builds an ACTION_SEND intent from text, an optional web url and an optional local picture file,
 * then opens the system chooser with it. The two short onShareClick overloads pass no local
 * picture and withImage false, so they share plain text. ShareTask works in three steps: it draws
 * the post's view to a bitmap on the main thread, writes that bitmap as a JPEG in the background,
 * then calls the full onShareClick with the file path. When there is no file, it passes an empty
 * path and the post is shared as text.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

/**
 * Shares text, links and pictures through the system share sheet.
 */
public class ShareUtil {

    public static void onShareClick(Activity activity, String text, String imageUrl, String chooserTitle) {
        onShareClick(activity, text, imageUrl, chooserTitle, null, null, false);
    }

    public static void onShareClick(Activity activity, String text, String imageUrl, String chooserTitle, String webUrl) {
        onShareClick(activity, text, imageUrl, chooserTitle, null, webUrl, false);
    }

    /**
     * The web url goes on a line of its own after the text unless the text already holds it. With
     * withImage the local picture file is attached as well.
     */
    public static void onShareClick(Activity activity, String text, String imageUrl, String chooserTitle, String localImagePath, String webUrl, boolean withImage) {
        String body = text == null ? "" : text;
        if (!StringUtil.isNullOREmpty(webUrl) && !body.contains(webUrl)) {
            // For example, text "Talk" and url U give "Talk", a newline, then U. An empty text
            // gives U alone, with no leading newline.
            body += (body.isEmpty() ? "" : "\n") + webUrl;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The picture is attached only if its file is still on disk. Otherwise the same intent
        // goes out as plain text.
        if (withImage && !StringUtil.isNullOREmpty(localImagePath) && new File(localImagePath).exists()) {
            // FileProvider turns the path into a content uri under this authority, which must
            // match a provider the app declares. The read grant lets the chosen app open that uri.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(localImagePath));
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(activity, true);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Shares an activity feed post: its text (PostText, URL-encoded) and the post's url. A post
     * with a picture (PostImage set) is shared as a snapshot of its view, saved to
     * files/images/ShareImage.jpeg.
     */
    public static class ShareTask extends AsyncTask<String, Void, String> {
        /**
         * A weak reference, so the task does not keep a closed fragment alive while the file is
         * being written.
         */
        private final WeakReference<Fragment> fragment;
        private final String url;
        private final TCObject post;
        /**
         * Set in onPreExecute and read in doInBackground. It stays null when there is nothing to
         * save.
         */
        private Bitmap snapshot;
        private View view;

        public ShareTask(Fragment fragment, String url, View view, TCObject post) {
            this.fragment = new WeakReference<>(fragment);
            this.url = url;
            this.view = view;
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            // Views may only be drawn on the main thread.
            if (!StringUtil.isNullOREmpty(post.get("PostImage")) && view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(snapshot));
            }
            // The view is released after drawing, so the background step holds no reference to it.
            view = null;
        }

        @Override
        protected String doInBackground(String... imageUrls) {
            Fragment f = fragment.get();
            // No snapshot means the post has no picture or the view had no size. The empty path
            // then makes onPostExecute share text only.
            if (snapshot == null || f == null || f.getContext() == null) {
                return "";
            }
            File dir = new File(f.getContext().getFilesDir(), "images");
            dir.mkdirs();
            // Every share writes to the same file name, so the newest snapshot replaces the
            // previous one.
            File file = new File(dir, "ShareImage.jpeg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String path) {
            Fragment f = fragment.get();
            // If the fragment is gone or detached, there is no activity to start the chooser from,
            // so nothing is shared.
            if (f == null || f.getActivity() == null) {
                return;
            }
            String text = post.get("PostText", "");
            try {
                // "Hello%20world" or "Hello+world" becomes "Hello world". Text with a stray %
                // throws IllegalArgumentException and is shared unchanged.
                text = URLDecoder.decode(text, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // Not encoded: shared as it is.
            }
            // A non-empty path turns withImage on, which attaches the saved snapshot.
            onShareClick(f.getActivity(), text, post.get("PostImage"),
                    Localization.getStringByName(f.getActivity(), "session_action_share"), path, url, !path.isEmpty());
        }
    }
}
