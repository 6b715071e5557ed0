/*
 * Checks that FastImageLoader fetches images from the app's stream url on the stub server. A found
 * image is displayed and its file is cached under the path that getPath gives for the url. A
 * missing image gives null to the bitmap listener, still fires the download callback, and leaves
 * no cache file.
 */
package com.melvovio.app.utils.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.UrlUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FastImageLoaderTest {

    @Rule
    public final TestApp app = new TestApp();

    /** An image under the app's stream url reaches the view, and its file is kept in the cache. */
    @Test
    public void showsServedImageAndCachesIt() throws Exception {
        // The loader is built from a started Activity, which is also passed to getBitmap later.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        String url = UrlUtil.streamUrl(activity) + "ui_sample.png";
        FastImageLoader loader = new FastImageLoader(activity);

        loader.DisplayImage(url, view);
        // Loading is asynchronous; waitFor polls until the view holds a bitmap drawable.
        app.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(16, shown.getWidth());
        // The cached file must match the stub server's file byte for byte. The path is read
        // relative to the test's working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/ui_sample.png")),
                Files.readAllBytes(new File(loader.getPath(url)).toPath()));
    }

    /** A missing image gives the listener null, still completes a download, and caches nothing. */
    @Test
    public void missingImageGivesNullAndStillCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = UrlUtil.streamUrl(activity) + "no_such_image.png";
        FastImageLoader loader = new FastImageLoader(activity);
        Bitmap[] loaded = {null};
        // One flag is for the getBitmap listener and one for the downloadImage callback; the wait
        // ends only when both have fired.
        boolean[] done = {false, false};

        loader.getBitmap(url, bitmap -> {
            loaded[0] = bitmap;
            done[0] = true;
        }, activity);
        FastImageLoader.downloadImage(activity, url, () -> done[1] = true);
        app.waitFor(() -> done[0] && done[1]);

        assertNull(loaded[0]);
        // A failed fetch writes no file at the url's cache path.
        assertFalse(new File(loader.getPath(url)).exists());
    }
}
