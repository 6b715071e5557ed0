/*
 * Shows an event's polls in a RecyclerView and keeps them current. onCreateView inflates the
 * layout, wires the views and makes the first request with the progress bar showing. onResume
 * repeats the request without the bar, and swipe-to-refresh repeats it when the device is online.
 * Each request goes through a new PollsController built on this fragment. The loader callbacks
 * build a JSONAsyncLoader and handle its result in onLoadFinished, which drops hidden polls and
 * shows either the list or the empty view. One PollsAdapter is reused across refreshes and view
 * rebuilds until onDestroy stops its handler and timer.
 */
package com.melvovio.app.modules.voting;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.JSONAsyncLoader;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Poll fragment to handle the operations related to fetching the polls from the server.
 */
public class PollsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Object> {

    private String mEventId;
    private RecyclerView mRecyclerViewPolls;
    private PollsAdapter mPollsAdapter;
    private View mViewPolls;
    private ProgressBar mProgressBar;
    private TextView mTextViewNoQuestionAvailable;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the polls from the latest successful response after hidden ones are removed, and the
     * adapter displays this list.
     */
    private List<PollObject> pollObjects = new ArrayList<>();
    private LinearLayout mNoContent;


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // The fragment must be created with arguments, because this read has no null check, unlike
        // the one in onResume.
        mEventId = getArguments().getString("eventid");
        super.onCreate(savedInstanceState);

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mViewPolls = inflater.inflate(R.layout.fragment_polls, container,
                false);
        // initializeViews must run before prepareViews, which uses mProgressBar and
        // mSwipeRefreshLayout right away.
        initializeViews();
        prepareViews();
        return mViewPolls;
    }

    private void initializeViews() {
        mRecyclerViewPolls = (RecyclerView) mViewPolls.findViewById(R.id.recycle_view_polls);
        mProgressBar = (ProgressBar) mViewPolls.findViewById(R.id.pb_loading);
        mTextViewNoQuestionAvailable = (TextView) mViewPolls.findViewById(R.id.tv_polls_not_available);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mViewPolls.findViewById(R.id.srl_polls_refresh);
        LinearLayoutManager linearLayoutManager;
        // This layout manager keeps linear layout and replaces only smoothScrollToPosition, so
        // programmatic smooth scrolls run at a fixed speed.
        linearLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                    private static final float SPEED = 300f;

                    @Override
                    protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                        // This gives milliseconds per pixel, so one inch always takes 300 ms. At
                        // 480 dpi that is 0.625 ms per pixel, and a 1000 px scroll takes about 625
                        // ms.
                        return SPEED / displayMetrics.densityDpi;
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(final int targetPosition) {
                        return null;
                    }
                };
                smoothScroller.setTargetPosition(position);

                startSmoothScroll(smoothScroller);

            }
        };
        mRecyclerViewPolls.setLayoutManager(linearLayoutManager);
        mNoContent = (LinearLayout) mViewPolls.findViewById(R.id.view_no_content);
        // The empty view stays hidden until a successful response leaves zero polls.
        mNoContent.setVisibility(View.GONE);
        mTextViewNoQuestionAvailable.setText(Localization.getStringByName(getActivity(),
                "activityfeed_label_no_content_yet"));
        mRecyclerViewPolls.
                setNestedScrollingEnabled(false);


    }

    @Override
    public void onResume() {
        super.onResume();
        final Bundle arguments = getArguments();
        // A page view is tracked only when the arguments carry "launcherid".
        if (arguments != null && arguments.containsKey("launcherid")) {
            MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
        }

        // Each resume refreshes quietly. On first display this comes after the request from
        // prepareViews, so two requests go out.
        requestPolls(false);
    }


    /**
     * To prepare the views.
     */
    private void prepareViews() {

        // Only the first load shows the progress bar. Later refreshes rely on the swipe indicator
        // or on nothing.
        requestPolls(true);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the refresh spinner is stopped at once and a localized snackbar is
                // shown, because no request is made to clear it.
                if (Check.isConnectedToInternet(getActivity())) {
                    requestPolls(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Snackbar.make(mViewPolls, Localization.getStringByName(getActivity(), Constants.VotingLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                }

            }
        });

    }

    private void requestPolls(final boolean isLoaderRequested) {

        if (isLoaderRequested) {

            mProgressBar.setVisibility(View.VISIBLE);
        }
        new PollsController(this).requestPolls();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's handler and timer are stopped before the reference is dropped, so they
        // don't keep running after the fragment is gone.
        if (mPollsAdapter != null) {
            mPollsAdapter.stopHandler();
            mPollsAdapter.cancelTimer();
        }
        mPollsAdapter = null;

    }


    @Override
    @NonNull
    public Loader<Object> onCreateLoader(final int id, @Nullable final Bundle args) {
        // With no arguments, or no "votingRequestObject" entry, the loader receives a null input
        // object.
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("votingRequestObject");
        }
        return new JSONAsyncLoader(getActivity(), new PollsController(
                this), asyncInputOperations);
    }

    @Override
    public void onLoadFinished(@NonNull final Loader<Object> loader, @Nullable final Object data) {
        switch (loader.getId()) {
            // Only loader id 200001 is handled, and results from any other id are ignored.
            case 200001:
                // Both loading indicators are cleared before the outcome is checked, so they stop
                // on success and on error alike.
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if (data != null) {
                    final VotingResponseObject votingResponseObject = (VotingResponseObject) data;
                    if (votingResponseObject != null) {
                        // A result counts as success only if it has a status and no error, and the
                        // status is "200" or "dbsuccess" in any case. Any other error-free status
                        // leaves the current list as it is.
                        if (votingResponseObject.getmStatus() != null && votingResponseObject.getmError() == null) {
                            if (votingResponseObject.getmStatus().equalsIgnoreCase("200") ||
                                    votingResponseObject.getmStatus().equalsIgnoreCase("dbsuccess")) {
                                pollObjects = (List<PollObject>) votingResponseObject.getmResponse();

                                // The loop walks a copy because removing from pollObjects while
                                // iterating over it directly would throw
                                // ConcurrentModificationException.
                                List<PollObject> mPollObjectArrayList = new ArrayList<>();
                                mPollObjectArrayList.addAll(pollObjects);

                                for (PollObject poll : mPollObjectArrayList) {
                                    // A flag of "0" hides a poll from this overview. For example,
                                    // flags "1","0","1" leave two polls. The flag must be
                                    // non-null, or this call throws.
                                    if (poll.getShowinpolloverviewinapp().equalsIgnoreCase("0")) {
                                        pollObjects.remove(poll);
                                    }
                                }

                                // The size is checked after the hidden polls are filtered out.
                                if (pollObjects.size() > 0) {
                                    mRecyclerViewPolls.setVisibility(View.VISIBLE);
                                    mNoContent.setVisibility(View.GONE);
                                    mSwipeRefreshLayout.setEnabled(true);
                                    // The adapter survives onDestroyView, so after the view is
                                    // rebuilt it is given the new list and attached again to the
                                    // new RecyclerView.
                                    if (mPollsAdapter != null) {
                                        mPollsAdapter.resetList(pollObjects);
                                        if (mRecyclerViewPolls.getAdapter() != mPollsAdapter) {
                                            mRecyclerViewPolls.setAdapter(mPollsAdapter);
                                        }
                                    } else {
                                        mPollsAdapter = new PollsAdapter(pollObjects, getActivity(), getActivity(), "105");
                                        mRecyclerViewPolls.setAdapter(mPollsAdapter);
                                    }

                                } else if (pollObjects.size() == 0) {
                                    // INVISIBLE keeps the list's layout space. Swipe is turned
                                    // off, so the list is refreshed again only on resume.
                                    mRecyclerViewPolls.setVisibility(View.INVISIBLE);

                                    mNoContent.setVisibility(View.VISIBLE);
                                    mSwipeRefreshLayout.setEnabled(false);
                                }
                            }
                        } else {
                            // A response that has an error or no status shows the generic
                            // localized failure message.
                            Snackbar.make(mViewPolls, Localization.getStringByName(getActivity(),
                                    Constants.VotingLabel.LABEL_GENERAL_ALERT_SOMETHING_WENT_WRONG), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // The same generic failure message covers a response object that is null.
                        Snackbar.make(mViewPolls, Localization.getStringByName(getActivity(),
                                Constants.VotingLabel.LABEL_GENERAL_ALERT_SOMETHING_WENT_WRONG), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // A null result from the loader shows the generic failure message too.
                    Snackbar.make(mViewPolls, Localization.getStringByName(getActivity(), Constants.VotingLabel.LABEL_GENERAL_ALERT_SOMETHING_WENT_WRONG),
                            Snackbar.LENGTH_LONG).show();
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(final Loader<Object> loader) {
        // Nothing to do.
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are cleared when the view is destroyed. pollObjects and mPollsAdapter
        // are kept until onDestroy so they can be reused for a new view.
        mRecyclerViewPolls = null;
        mViewPolls = null;
        mProgressBar = null;
        mTextViewNoQuestionAvailable = null;
        mSwipeRefreshLayout = null;
        mEventId = null;
        loading = null;
        mNoContent = null;
    }

}
