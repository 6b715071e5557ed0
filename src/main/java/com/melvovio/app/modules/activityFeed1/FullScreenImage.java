/*
 * Shows one image full screen on a black background, with the poster's avatar and name above it.
 * onCreate reads the image URL, avatar URL and first and last names from the fragment arguments
 * under the public KEY_ constants, and finishes the host activity when there is no image URL.
 * onViewCreated hides a BaseActivity host's action bar, builds the header from the stored fields
 * and loads both images through ImageUtil; the close button finishes the activity.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

public class FullScreenImage extends BaseFragment {

    private String imageUrl;
    private String profileUrl;
    private String firstName;
    private String lastName;

    /**
     * Callers fill the argument bundle under these keys, so changing a value breaks any caller
     * still using the old string.
     */
    public static final String KEY_IMAGE_URL = "KEY_IMAGE_URL";
    public static final String KEY_PROFILE_URL = "KEY_PROFILE_URL";
    public static final String KEY_FIRST_NAME = "KEY_FIRST_NAME";
    public static final String KEY_LAST_NAME = "KEY_LAST_NAME";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        // Missing keys default to empty strings; with no arguments at all the fields stay null,
        // which the later isNullOREmpty checks treat the same as empty.
        if (bundle != null) {
            firstName = bundle.getString(KEY_FIRST_NAME, "");
            lastName = bundle.getString(KEY_LAST_NAME, "");
            imageUrl = bundle.getString(KEY_IMAGE_URL, "");
            profileUrl = bundle.getString(KEY_PROFILE_URL, "");
        }

        // The image URL is the one required input: without it there is nothing to show, so the
        // host is closed.
        if (StringUtil.isNullOREmpty(imageUrl)) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity.getSupportActionBar() != null) {
                baseActivity.getSupportActionBar().hide();
            }
        }
        view.setBackgroundColor(Color.BLACK);
        final RoundedImageView profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        final TextView initialText = (TextView) view.findViewById(R.id.tv_initial);
        final TextView name = (TextView) view.findViewById(R.id.tv_name);
        name.setTextColor(Color.WHITE);
        final ImageView fullImage = (ImageView) view.findViewById(R.id.iv_image);
        final View closeBtn = view.findViewById(R.id.iv_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click may arrive after the fragment has been detached, when getActivity
                // returns null.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // With no avatar URL the round picture is replaced by initials, e.g. "anna" and "lee" give
        // "AL"; a missing name adds no letter, so with both missing the text is empty.
        if (StringUtil.isNullOREmpty(profileUrl)) {
            profilePic.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            StringBuilder initialName = new StringBuilder();
            if (!StringUtil.isNullOREmpty(firstName)) {
                initialName.append(Character.toUpperCase(firstName.charAt(0)));
            }
            if (!StringUtil.isNullOREmpty(lastName)) {
                initialName.append(Character.toUpperCase(lastName.charAt(0)));
            }
            initialText.setText(initialName);
        } else {
            profilePic.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            ImageUtil.showImage(getContext(), profilePic, profileUrl, R.drawable.icon_exhibitors);
        }
        // The parts are joined with a space, e.g. "anna lee"; a first name alone keeps a trailing
        // space, while a last name alone has no leading one.
        StringBuilder fullName= new StringBuilder();
        if (!StringUtil.isNullOREmpty(firstName)) {
            fullName.append(firstName).append(" ");
        }
        if (!StringUtil.isNullOREmpty(lastName)) {
            fullName.append(lastName);
        }
        name.setText(fullName);
        ImageUtil.showImage(getContext(), fullImage, imageUrl);
        UI.setFont((ViewGroup) view);
        // Only the initials take the theme text colour; the name stays white against the black
        // background set above.
        final int textColor = LO.getLo("textcolor");
        initialText.setTextColor(textColor);
    }
}
