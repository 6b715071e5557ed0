/*
 * Shows a banner strip of the current event's non-fullscreen ads, filtered by the screen path
 * given to showAds and rotated on a timer. showAds only records the path, and loading waits until
 * the view exists and the fragment is resumed; onResume then calls load. load rebuilds the ad list
 * and starts showNext, which reposts the shared rotate Runnable on the handler as long as more
 * than one ad is left. onPause and each load cancel that Runnable, so at most one rotation is ever
 * pending.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Banner strip in R.id.ads. It shows the current event's banner ads whose "paths" hold the path
 * of the screen (an ad without paths shows everywhere), one after the other for "time" seconds
 * each; a tap opens the ad's website.
 */
public class AdFragment extends Fragment {
    /**
     * Created in onCreateView and null before it, so showAds and showNext check it before use.
     */
    private ImageView banner;
    @Nullable
    private String path;
    /**
     * Tells "showAds not yet called" apart from "called with a null path", so onResume loads only
     * after a path was given.
     */
    private boolean pathSet;
    @NonNull
    private List<TCObject> ads = new ArrayList<>();
    /**
     * Index in ads of the ad on screen; load sets it to -1 so the first showNext lands on 0.
     */
    private int current;
    private final Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks(rotate) can cancel the one pending rotation.
     */
    private final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    @NonNull
    public static AdFragment newInstance() {
        return new AdFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        banner = new ImageView(getActivity());
        banner.setAdjustViewBounds(true);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setVisibility(View.GONE);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // current is valid here because showNext sets it whenever ads is not empty.
                if (!ads.isEmpty() && ads.get(current).has("website")) {
                    Actions.openUrl(AdFragment.this, ads.get(current).get("website"));
                }
            }
        });
        return banner;
    }

    /**
     * Shows the ads of the screen with this path (null or "" for screens without a path).
     */
    public void showAds(@Nullable String path) {
        this.path = path;
        pathSet = true;
        // Before the view exists or while paused, only the path is kept and onResume loads it
        // later.
        if (banner != null && isResumed()) {
            load();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pathSet) {
            load();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the rotation while hidden; the next onResume runs load, which starts it again.
        handler.removeCallbacks(rotate);
    }

    private void load() {
        // Cancels a pending rotation so reloading never runs two timers at once.
        handler.removeCallbacks(rotate);
        ads = new ArrayList<>();
        // Adding 0 to order_value makes SQLite sort it as a number, so 10 comes before 9 in
        // descending order.
        for (TCObject ad : DB.getListFromDb("ad", "IFNULL(type, '') != 'fullscreen' AND eventid", Event.getInstance().getId(), "order_value +0 DESC")) {
            String paths = ad.get("paths", "");
            // Paths are split on commas with no trimming: "home,news" matches the path "news", but
            // "home, news" does not. A screen with a null or empty path gets only the ads without
            // paths.
            if (paths.isEmpty() || (!StringUtil.isNullOREmpty(path) && Arrays.asList(paths.split(",")).contains(path))) {
                ads.add(ad);
            }
        }
        current = -1;
        showNext();
    }

    private void showNext() {
        // Stops the chain once the view or the activity is gone.
        if (banner == null || getActivity() == null) {
            return;
        }
        if (ads.isEmpty()) {
            banner.setVisibility(View.GONE);
            return;
        }
        // Wraps around: with 3 ads, index 2 is followed by 0.
        current = (current + 1) % ads.size();
        TCObject ad = ads.get(current);
        // Tablets use image_ipad when the ad has one, otherwise image.
        String image = App.tablet && ad.has("image_ipad") ? ad.get("image_ipad") : ad.get("image");
        new FastImageLoader(getActivity()).DisplayImage(image, banner);
        banner.setContentDescription(ad.get("name"));
        banner.setVisibility(View.VISIBLE);

        // A single ad stays up with no timer. Otherwise "time" seconds become milliseconds (the
        // default 10 gives 10000 ms), and each shown ad schedules the next one.
        if (ads.size() > 1) {
            handler.postDelayed(rotate, Long.parseLong(ad.get("time", "10")) * 1000);
        }
    }
}
