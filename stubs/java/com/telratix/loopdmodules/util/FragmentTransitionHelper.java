// Stand-in for the Telratix modules library's FragmentTransitionHelper: moves a screen snapshot into a dialog's preview and back.
package com.telratix.loopdmodules.util;

import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * The bitmap is the screen at the given scale. On entry it covers the whole dialog and shrinks to
 * afterWidth x afterHeight, moved by the translation from the centre; on exit it grows back.
 */
public class FragmentTransitionHelper {
    private final DialogFragment fragment;
    private final Bitmap bitmap;
    private final float scale;
    private final int afterWidth;
    private final int afterHeight;
    private final int translationX;
    private final int translationY;
    private final int durationMs;
    private Animator.AnimatorListener enterAnimationListener;
    private boolean duringTransition;
    private ViewGroup root;
    private ImageView snapshot;

    public FragmentTransitionHelper(DialogFragment fragment, Bitmap bitmap, float scale, int afterWidth, int afterHeight,
                                    int translationX, int translationY, int durationMs) {
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.scale = scale;
        this.afterWidth = afterWidth;
        this.afterHeight = afterHeight;
        this.translationX = translationX;
        this.translationY = translationY;
        this.durationMs = durationMs;
    }

    public void setEnterAnimationListener(Animator.AnimatorListener listener) {
        enterAnimationListener = listener;
    }

    public void setIsDuringTransition(boolean duringTransition) {
        this.duringTransition = duringTransition;
    }

    public boolean isDuringTransition() {
        return duringTransition;
    }

    /** Starts the entry: the snapshot lies over the dialog's root view until it has shrunk into place. */
    public void onViewCreated(View rootView) {
        root = (ViewGroup) rootView;
        duringTransition = true;
        animate(bitmap, 0f, 1f, enterAnimationListener);
    }

    /** Grows the snapshot from the preview's place back over the whole dialog, then tells the listener. */
    public void startExitAnimation(Bitmap bitmap, Animator.AnimatorListener listener) {
        animate(bitmap, 1f, 0f, listener);
    }

    private void animate(Bitmap image, float from, float to, final Animator.AnimatorListener listener) {
        if (snapshot == null) {
            snapshot = new ImageView(fragment.getContext());
            snapshot.setScaleType(ImageView.ScaleType.FIT_XY);
            root.addView(snapshot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The exit may start before the entry has ended: each animation moves the view it began with.
        final ImageView view = snapshot;
        view.setImageBitmap(image);
        final float screenWidth = image.getWidth() / scale;
        final float screenHeight = image.getHeight() / scale;
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMs);
        animator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            view.setScaleX(1 + (afterWidth / screenWidth - 1) * f);
            view.setScaleY(1 + (afterHeight / screenHeight - 1) * f);
            view.setTranslationX(translationX * f);
            view.setTranslationY(translationY * f);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (to > from) {
                    root.removeView(view);
                    snapshot = null;
                }
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
