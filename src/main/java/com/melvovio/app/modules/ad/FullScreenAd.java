/*
 * Builds the ad screen in code: a full-size image in a frame and a close button in its top end
 * corner. The ad row comes from the ad table by the adid argument. A tap on the image opens the
 * ad's website when it has one; the close button finishes the screen through Navigation.
 */
package com.melvovio.app.modules.ad;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.naseba7855.R;

/**
 * The full-screen ad "adid" over the launcher: a tap on the ad opens its website, the close
 * button goes back.
 */
public class FullScreenAd extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final, so both click listeners can read the ad row.
        final TCObject ad = DB.getFirstObject("ad", "id", getArguments().getString("adid"));
        FrameLayout frame = new FrameLayout(getActivity());

        ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(ad.get("name"));
        // Tablets show image_ipad when the ad has one; phones, and tablets without it, show image.
        new FastImageLoader(getActivity()).DisplayImage(App.tablet && ad.has("image_ipad") ? ad.get("image_ipad") : ad.get("image"), image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ad without a website ignores taps.
                if (ad.has("website")) {
                    Actions.openUrl(FullScreenAd.this, ad.get("website"));
                }
            }
        });
        // The image fills the frame; the button is added after it, so it is drawn on top.
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(getActivity());
        close.setText(R.string.ad_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigation.finish(FullScreenAd.this);
            }
        });
        // The close button is placed in the top end corner, which is the top right in
        // left-to-right layouts.
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return frame;
    }
}
