/*
 * Previews a post's text and image and starts sharing it from the action bar or from a tap on the
 * share view. onCreate reads the text, local image path, image URL and post id from the arguments,
 * and finishes the host activity when the arguments are missing or hold none of the three
 * contents. onViewCreated shows whatever content is present; the first time, a local image file is
 * downsampled and rewritten as PNG, and the retained instance keeps imageShrunk so later views
 * decode it at full size. share builds a TCObject with the post text and an image marker, builds
 * the post's web URL and runs a ShareUtil.ShareTask, cancelling any earlier task first.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ShareUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.io.FileOutputStream;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    public static final String KEY_TEXT = "KEY_TEXT";
    public static final String KEY_IMAGE_PATH = "KEY_IMAGE_PATH";
    public static final String KEY_IMAGE_URL = "KEY_IMAGE_URL";

    private String text;
    private String imagePath;
    private String imageUrl;
    private String postId;
    @Nullable
    private ShareUtil.ShareTask shareTask;
    /**
     * True once the local image file has been overwritten with its downsampled version. It is
     * retained with the fragment, so the file is not shrunk again each time the view is created.
     */
    private boolean imageShrunk;

    private static final int MENU_SHARE = 77;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Missing arguments, or no text, local image or URL, leave nothing to share, so the host
        // activity is closed.
        if (getArguments() == null) {
            Log.i("TC : Share UI", "Data not set");
            getActivity().finish();
        } else {
            this.text = getArguments().getString(KEY_TEXT, "");
            this.imagePath = getArguments().getString(KEY_IMAGE_PATH, "");
            this.imageUrl = getArguments().getString(KEY_IMAGE_URL, "");
            this.postId = getArguments().getString("id", "");
            if (StringUtil.isNullOREmpty(this.text) && StringUtil.isNullOREmpty(this.imagePath) && StringUtil.isNullOREmpty(this.imageUrl)) {
                Log.i("TC : Share UI", "Data not found");
                getActivity().finish();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_share, container, false);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.add(0, MENU_SHARE, 0, Localization.getStringByName(getActivity(), "session_action_filter"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.ic_holo_share, LO.getLo("navigationColor")));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SHARE:
                share();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        int textColor = LO.getLo("textcolor");

        if (StringUtil.isNullOREmpty(text) == false) {
            TextView text = (TextView) view.findViewById(R.id.tv_text);
            text.setText(this.text);
            text.setTextColor(textColor);
        }
        if (StringUtil.isNullOREmpty(this.imagePath) == false) {
            ImageView picture = (ImageView) view.findViewById(R.id.iv_picture);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // On the first view creation, decodes at a quarter of the width and height, 1/16 of
            // the pixels. For example, 4000x3000 becomes 1000x750.
            options.inSampleSize = imageShrunk ? 1 : 4;
            Bitmap bmp = BitmapFactory.decodeFile(this.imagePath, options);
            try {
                // Overwrites the original file with the downsampled bitmap as PNG, so later
                // decodes at sample size 1 read the smaller image. A failure is only logged, and
                // the preview is still shown.
                if (!imageShrunk) {
                    FileOutputStream out = new FileOutputStream(imagePath);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    imageShrunk = true;
                }
            } catch (Exception e) {
                Log.i("TC : ActivityFeed", "Error while processing captured image data : " + e.getMessage());
            }
            picture.setVisibility(View.VISIBLE);
            picture.setImageBitmap(bmp);
        }

        // A URL image is loaded by ImageUtil into the same picture view; when both a path and a
        // URL are set, the URL load is requested after the local bitmap is shown.
        if (StringUtil.isNullOREmpty(this.imageUrl) == false) {
            ImageView picture = (ImageView) view.findViewById(R.id.iv_picture);
            picture.setVisibility(View.VISIBLE);
            ImageUtil.showImage(this.getContext(), picture, this.imageUrl);
        }
        UI.setFont((ViewGroup) view);
    }

    @Override
    public void onClick(@NonNull View v) {
        // Only the share view's id triggers a share; taps on any other view are ignored.
        switch (v.getId()) {
            case R.id.view_share_on_facebook:
                share();
                break;
        }
    }

    private void share() {
        // Does nothing when there is no view, because view_post_share is looked up from it.
        if (getView() != null) {
            View postView = getView().findViewById(R.id.view_post_share);

            // Cancels any running share task so that only the latest share runs.
            if (this.shareTask != null) {
                shareTask.cancel(true);
                shareTask = null;
            }

            TCObject post = new TCObject();
            post.vars.put("PostText", this.text);
            // With only a local image, the placeholder "Image exist" makes PostImage non-empty. It
            // is not stored in the field.
            String postImage = this.imageUrl;
            if (StringUtil.isNullOREmpty(this.imagePath) == false && StringUtil.isNullOREmpty(this.imageUrl)) {
                postImage = "Image exist";
            }
            post.vars.put("PostImage", postImage);
            // In the web-app path, %1$s takes the current event id and %2$s the post id.
            String postUrl = UrlUtil.webappUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
            String locationId = "";
            String url = String.format(postUrl, Event.getInstance().getId(), this.postId, locationId);
            this.shareTask = new ShareUtil.ShareTask(this, url, postView, post);
            // postImage is the image URL, the local-image placeholder, or an empty string when the
            // post is text only.
            this.shareTask.execute(postImage);
        }
    }
}
