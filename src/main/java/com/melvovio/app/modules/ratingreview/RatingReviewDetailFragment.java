/*
 * Shows the stored results at once, then again once the server's answer is stored, both times
 * through one render method that reads only the local tables. The header comes from the rating
 * screen's shared helper and uses the same intent extras. The arguments decide whether the rating
 * block and the review list are visible at all.
 */
package com.melvovio.app.modules.ratingreview;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;

/**
 * The results for an item: its average rating with the spread over the stars (when ratings are
 * shown) and its published reviews (when reviews are shown), refreshed from the server.
 */
public class RatingReviewDetailFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating_review_detail, container, false);
        RatingReviewFragment.showHeader(this, view, getArguments());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Renders what the tables already hold before the request, so the screen isn't blank while
        // it runs. The callback renders a second time from the refreshed rows, because loadResults
        // stores the answer before calling back.
        showResults();
        new RatingReviewController().loadResults(getActivity(), getArguments().getString("type"), getArguments().getString("id"),
                new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) {
                        showResults();
                    }
                });
    }

    private void showResults() {
        View view = getView();
        // The callback can arrive after the view is gone, and then there is nothing to draw into.
        if (view == null) {
            return;
        }
        Bundle args = getArguments();
        TCObject rating = DB.getFirstObject("ratings", "ratingid", args.getString("id"));
        TextView average = (TextView) view.findViewById(R.id.tv_rating);
        average.setVisibility(args.getBoolean("showRating") ? View.VISIBLE : View.GONE);
        StringBuilder spread = new StringBuilder(getString(R.string.feed_rating_average, rating.get("averagerating", "0"), rating.get("numberofrates", "0")));
        // One line per star count, from 5 down to 1, under the average line. A missing rated_N
        // column shows as 0, so an item that was never rated reads 0 on every line.
        for (int stars = 5; stars >= 1; stars--) {
            spread.append('\n').append(getString(R.string.feed_rating_stars, stars, rating.get("rated_" + stars, "0")));
        }
        average.setText(spread);

        LinearLayout reviews = (LinearLayout) view.findViewById(R.id.ll_reviews);
        // Cleared first because this method runs twice; without it every review would be listed
        // twice after the refresh.
        reviews.removeAllViews();
        reviews.setVisibility(args.getBoolean("showReview") ? View.VISIBLE : View.GONE);
        // Only approved reviews of this item are listed, newest first by creation time.
        for (TCObject review : DB.getListFromDb("reviews", "reviewstatus = 'approved' AND reviewid", args.getString("id"), "rr_timestampcreated DESC")) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.layout_comment_item, reviews, false);
            String author = StringUtil.concatenate(review.get("registrantfirstname"), review.get("registrantname"));
            ((TextView) row.findViewById(R.id.tv_name)).setText(StringUtil.isNullOREmpty(author) ? getString(R.string.Anonymous) : author);
            ((TextView) row.findViewById(R.id.tv_text)).setText(review.get("review"));
            reviews.addView(row);
        }
    }
}
