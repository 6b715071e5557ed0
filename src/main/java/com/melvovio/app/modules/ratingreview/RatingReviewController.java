package com.melvovio.app.modules.ratingreview;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.User;

/**
 * Opens the rating and review screens for an item (type "1" is a speaker) and talks to the server
 * for them. Ratings and reviews come back into the tables ratings and reviews; the user's own
 * rating is kept with this device's id, which is how a second rating is noticed.
 */
public class RatingReviewController {

    public void showRatingReviewScreen(FragmentActivity activity, String title, String type, String id, String imageUrl, String name,
                                       String company, String function, boolean allowRating, boolean allowReview, boolean allowAnonymous,
                                       boolean moderation, boolean showResult, boolean showReview, boolean showRating) {
        Intent intent = extras(type, id, name, imageUrl, company, function, allowRating, allowReview, showRating, showReview);
        intent.putExtra("allowAnonymous", allowAnonymous);
        intent.putExtra("moderation", moderation);
        intent.putExtra("showResult", showResult);
        Navigation.open(activity, intent, Navigation.AAD_RATING_REVIEW, title);
    }

    public void showRatingReviewResultScreen(FragmentActivity activity, String type, String id, String name, boolean showRating, boolean showReview,
                                             String imageUrl, String company, String function, boolean allowRating, boolean allowReview) {
        Navigation.open(activity, extras(type, id, name, imageUrl, company, function, allowRating, allowReview, showRating, showReview),
                Navigation.RATING_REVIEW_DETAIL, name);
    }

    private static Intent extras(String type, String id, String name, String imageUrl, String company, String function,
                                 boolean allowRating, boolean allowReview, boolean showRating, boolean showReview) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("imageurl", imageUrl);
        intent.putExtra("company", company);
        intent.putExtra("function", function);
        intent.putExtra("allowRating", allowRating);
        intent.putExtra("allowReview", allowReview);
        intent.putExtra("showRating", showRating);
        intent.putExtra("showReview", showReview);
        return intent;
    }

    /**
     * Sends a rating (1 to 5, or 0 for none) and/or a review; the answer is stored before the
     * callback gets it.
     */
    public void submit(Context context, String type, String id, int rating, String review, boolean anonymous, RequestBuilder.RequestCallback callback) {
        new RequestBuilder(context, "rating/add")
                .addParameter("eventid", Event.getInstance().getId())
                .addParameter("type", type)
                .addParameter("id", id)
                .addParameter("rating", rating > 0 ? String.valueOf(rating) : "")
                .addParameter("review", review)
                .addParameter("anonymous", anonymous ? "1" : "0")
                .addParameter("deviceid", User.getDeviceId(context))
                .parseResponseToLocalDB()
                .disableErrorDialog()
                .setCallback(callback)
                .execute();
    }

    /**
     * Refreshes the item's rating and its published reviews; they are stored before the callback
     * gets them.
     */
    public void loadResults(Context context, String type, String id, RequestBuilder.RequestCallback callback) {
        new RequestBuilder(context, "rating/get")
                .addParameter("eventid", Event.getInstance().getId())
                .addParameter("type", type)
                .addParameter("id", id)
                .addParameter("deviceid", User.getDeviceId(context))
                .parseResponseToLocalDB()
                .disableErrorDialog()
                .setCallback(callback)
                .execute();
    }
}
