/*
 * Tracks one touch gesture at a time on the list. A down picks the dismissable row under the
 * finger. Moves turn the gesture into a swipe once it is mostly sideways, then slide and fade that
 * row. An up either slides the row out or springs it back. A row that slid out then collapses in
 * height. The pending lists and the runningAnimations counter are shared by all rows, so rows
 * swiped in quick succession are reported together in a single onDismiss call. setFirst resets the
 * gesture fields after every up or cancel, but the pending lists live on until the last collapse
 * ends.
 */
package com.melvovio.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe list rows away sideways. A row slides out when dragged past half the list's
 * width or flung; once every sliding row has collapsed, the callbacks get all their positions,
 * highest first. Set as the list's touch listener, with makeScrollListener() as its scroll
 * listener so no swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on each touch down; a false answer leaves that row alone for the whole
     * gesture. Because positions arrive highest first, removing them in that order keeps the lower
     * positions valid while the caller removes.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Distance in pixels the finger must move sideways before a gesture becomes a swipe.
     */
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * The slop, signed like the drag. It is subtracted from the row's translation so the row
     * starts from 0 when the swipe begins instead of jumping by slop pixels.
     */
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    /**
     * True while the user drags the list to scroll it; no new gesture is picked up then.
     */
    private boolean paused;

    /**
     * Parallel lists where the same index means the same row. collapse fills them, and they are
     * emptied once the last running collapse ends.
     */
    private final List<Integer> pendingPositions = new ArrayList<>();
    private final List<View> pendingViews = new ArrayList<>();
    private final List<Integer> pendingHeights = new ArrayList<>();
    /**
     * Counts rows from the start of their slide-out to the end of their collapse; the batch is
     * reported only when it falls back to zero.
     */
    private int runningAnimations;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // A fling counts only at sixteen times the system minimum fling speed or more;
        // maxFlingVelocity also caps the speed measured on up.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // One duration shared by the slide-out, the spring-back and the height collapse.
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * Forgets any gesture in progress, so the next touch starts a new one (used when the rows
     * change under the finger).
     */
    public void setFirst() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
        paused = false;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // With no row picked, velocityTracker stays null, so the following moves and the
                // up do nothing.
                if (paused) {
                    return false;
                }
                View child = childAt((int) event.getRawX(), (int) event.getRawY());
                if (child != null) {
                    int position = listView.getPositionForView(child);
                    if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
                        downView = child;
                        downPosition = position;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }
                }
                // The down is never consumed, so the list can still scroll or click until a swipe
                // takes over.
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Only a row that actually moved needs to spring back.
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                setFirst();
                return false;
            }
            case MotionEvent.ACTION_UP: {
                // Null when the down hit no dismissable row, or the gesture was already reset.
                if (velocityTracker == null) {
                    return false;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocities come out in pixels per second, clamped to maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean right = false;
                // Example: on a list 1000 px wide, a drag of 600 px dismisses at any speed, while
                // a drag of 300 px needs a qualifying fling.
                if (Math.abs(deltaX) > listView.getWidth() / 2 && swiping) {
                    dismiss = true;
                    right = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && swiping) {
                    // A fling counts only in the direction of the drag.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    right = velocityX > 0;
                }
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    // Counted before the slide starts, so a collapse of another row that ends
                    // meanwhile sees a non-zero count and does not report the batch early.
                    runningAnimations++;
                    // Slides a full list width toward the side the row was moving, fading it out.
                    dismissView.animate().translationX(right ? listView.getWidth() : -listView.getWidth()).alpha(0)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    collapse(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                // This clears downView, but the slide-out listener holds its own dismissView and
                // dismissPosition.
                setFirst();
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe starts when the sideways move beats the slop and the vertical move is
                // under half of it. Example with slop 16: dx 20, dy 9 starts a swipe; dx 20, dy 10
                // does not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Keeps the list from taking over the gesture as a vertical scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the list's own handling (press state, item click) of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Example: slop 16, dragged 20 px right, so the row sits 4 px right.
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Alpha falls to 0 at half the list width, the same point where the drag alone
                    // dismisses. Example: width 1000, drag 250 gives 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / listView.getWidth())));
                    // Consuming the move keeps the list from scrolling during the swipe.
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private View childAt(int rawX, int rawY) {
        int[] listPosition = new int[2];
        // Raw coordinates are on-screen, and hit rects are relative to the list. Example: list at
        // screen (0, 200), touch at (50, 350), so the test point is (50, 150).
        listView.getLocationOnScreen(listPosition);
        int x = rawX - listPosition[0];
        int y = rawY - listPosition[1];
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Shrinks the row to nothing; when the last running collapse ends, the callbacks get all
     * pending positions and the rows' views are restored for reuse.
     */
    private void collapse(final View view, int position) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Shrinks the row's layout height step by step from its current height down to 1 pixel.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimations--;
                // Only the collapse that ends last reports, so every row swiped in the meantime
                // goes out in one call.
                if (runningAnimations == 0) {
                    Collections.sort(pendingPositions, Collections.<Integer>reverseOrder());
                    int[] positions = new int[pendingPositions.size()];
                    for (int i = 0; i < positions.length; i++) {
                        positions[i] = pendingPositions.get(i);
                    }
                    callbacks.onDismiss(listView, positions);
                    // After the callback the views get their alpha, translation and layout height
                    // back, since the list can reuse them for other rows.
                    for (int i = 0; i < pendingViews.size(); i++) {
                        View pending = pendingViews.get(i);
                        pending.setAlpha(1f);
                        pending.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pending.getLayoutParams();
                        lp.height = pendingHeights.get(i);
                        pending.setLayoutParams(lp);
                    }
                    pendingPositions.clear();
                    pendingViews.clear();
                    pendingHeights.clear();
                }
            }
        });
        pendingPositions.add(position);
        pendingViews.add(view);
        // Stored before the animator changes params.height, so the original value, even a wrap or
        // match constant, can be restored later.
        pendingHeights.add(params.height);
        animator.start();
    }
}
