/*
 * Builds the form from the intent extras, where each flag shows or hides the rating bar, the
 * review box and the anonymous box. On a tap it checks the input, sends it through the controller
 * and reacts to the answer. The static header helper is also used by the results screen, so both
 * screens show the item the same way. The three input fields are set in onCreateView and read in
 * onClick, which depends on that order.
 */
package com.melvovio.app.modules.ratingreview;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;

/**
 * Rates and/or reviews an item (a speaker). A rating or a review must be given; after sending, the
 * results open when they are public.
 */
public class RatingReviewFragment extends BaseFragment implements View.OnClickListener {

    private RatingBar ratingBar;
    private EditText reviewText;
    private CheckBox anonymous;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating_review, container, false);
        Bundle args = getArguments();
        showHeader(this, view, args);
        ratingBar = (RatingBar) view.findViewById(R.id.rb_rating);
        ratingBar.setVisibility(args.getBoolean("allowRating") ? View.VISIBLE : View.GONE);
        reviewText = (EditText) view.findViewById(R.id.et_review);
        reviewText.setVisibility(args.getBoolean("allowReview") ? View.VISIBLE : View.GONE);
        anonymous = (CheckBox) view.findViewById(R.id.cb_anonymous);
        // The anonymous choice only concerns a review, so it stays hidden unless reviews are
        // allowed as well.
        anonymous.setVisibility(args.getBoolean("allowReview") && args.getBoolean("allowAnonymous") ? View.VISIBLE : View.GONE);
        Button submit = (Button) view.findViewById(R.id.bt_submit);
        submit.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        submit.setTextColor(LO.getLo("textcolorButtons"));
        submit.setOnClickListener(this);
        return view;
    }

    /**
     * Fills the item header (picture, name, company and function) shared with the results screen.
     */
    static void showHeader(BaseFragment fragment, View view, Bundle args) {
        ImageView picture = (ImageView) view.findViewById(R.id.iv_profile_picture);
        // Without an image URL the picture view is removed instead of being left empty.
        if (StringUtil.isNullOREmpty(args.getString("imageurl"))) {
            picture.setVisibility(View.GONE);
        } else {
            ImageUtil.showImage(fragment.getContext(), picture, args.getString("imageurl"));
        }
        TextView name = (TextView) view.findViewById(R.id.tv_name);
        name.setText(args.getString("name"));
        name.setTextColor(LO.getLo("textcolor"));
        ((TextView) view.findViewById(R.id.tv_position)).setText(StringUtil.concatenateWithGlue(", ", args.getString("function"), args.getString("company")));
        UI.setFont((ViewGroup) view);
    }

    @Override
    public void onClick(final View v) {
        final Bundle args = getArguments();
        // A hidden bar counts as no rating. The bar's float is rounded, so 3.5 is sent as 4 and
        // anything under 0.5 as 0, which the controller sends as an empty rating.
        int rating = ratingBar.getVisibility() == View.VISIBLE ? Math.round(ratingBar.getRating()) : 0;
        // A hidden review box also counts as empty. Its text is trimmed, so a review made only of
        // spaces counts as no review.
        String review = reviewText.getVisibility() == View.VISIBLE ? reviewText.getText().toString().trim() : "";
        if (rating == 0 && review.isEmpty()) {
            Toast.makeText(getActivity(), R.string.feed_rating_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocks a second send while the request runs. Only the error path enables the button
        // again; the success path closes the screen.
        v.setEnabled(false);
        new RatingReviewController().submit(getActivity(), args.getString("type"), args.getString("id"), rating, review,
                anonymous.isChecked(), new RequestBuilder.RequestCallback() {
                    @Override
                    public void error(String message) {
                        // The answer can come after the fragment has left its activity, and then
                        // the toast and the button are skipped.
                        if (getActivity() != null) {
                            v.setEnabled(true);
                            Toast.makeText(getActivity(), StringUtil.isNullOREmpty(message) ? getString(R.string.somethingwrong) : message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void receivedJsonObject(JSONObject data) {
                        if (getActivity() == null) {
                            return;
                        }
                        // The moderation message appears only when a review was actually sent and
                        // moderation is on; a rating sent alone always gets the saved message.
                        Toast.makeText(getActivity(), args.getBoolean("moderation") && !review.isEmpty()
                                ? R.string.feed_rating_moderated : R.string.feed_rating_saved, Toast.LENGTH_SHORT).show();
                        // The results screen opens with the same extras before this activity
                        // finishes, so the user goes from the form straight to the results instead
                        // of back to the item.
                        if (args.getBoolean("showResult")) {
                            new RatingReviewController().showRatingReviewResultScreen(getActivity(), args.getString("type"), args.getString("id"),
                                    args.getString("name"), args.getBoolean("showRating"), args.getBoolean("showReview"), args.getString("imageurl"),
                                    args.getString("company"), args.getString("function"), args.getBoolean("allowRating"), args.getBoolean("allowReview"));
                        }
                        getActivity().finish();
                    }
                });
    }
}
