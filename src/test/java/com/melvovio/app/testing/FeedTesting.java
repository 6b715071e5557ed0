package com.melvovio.app.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.usermodule.UserModule;

import org.json.JSONException;
import org.json.JSONObject;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small helpers of the feed-area tests: log a seed user in and open a screen, find shown texts
 * and the row views around them, and hand a finished screen's result back to its caller.
 */
public final class FeedTesting {

    private FeedTesting() {
    }

    /**
     * Keeps a seed user (see stubs/server/seed) as the login screen does after the server accepted it.
     */
    public static void login(TestApp app, String login, String password, String userId, String registrantId) {
        try {
            UserModule.storeUser(app.context, login, password, new JSONObject().put("id", userId).put("registrantid", registrantId));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static void loginAnna(TestApp app) {
        login(app, "anna@naseba.example", "summit2024", "u9100", "9100");
    }

    /**
     * Logs Anna in, loads the app, enters its event and opens the screen with the extras and the
     * event's id.
     */
    public static BaseActivity openAsAnna(TestApp app, String screen, Bundle extras) {
        loginAnna(app);
        app.loadApp();
        app.enterEvent();
        extras.putString("eventid", TestApp.EVENT_ID);
        return app.openScreen(screen, extras);
    }

    /**
     * The shown TextView whose text contains the given text, or null.
     */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView text(Activity activity, String text) {
        TextView found = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no text \"" + text + "\" shown", found);
        return found;
    }

    /**
     * The view with the id in the row (nearest ancestor holding one) of the given view.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T inRow(View view, int id) {
        for (View row = view; row != null; row = (View) row.getParent()) {
            View found = row.findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        throw new AssertionError("no view " + id + " around " + view);
    }

    /**
     * Taps the list row (child of a RecyclerView or ListView) that holds the view.
     */
    public static void clickRow(View view) {
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView || view.getParent() instanceof android.widget.AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AbsListView) {
            android.widget.AbsListView list = (android.widget.AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /**
     * Waits (running the main looper) until the text is shown, and gives its view.
     */
    public static TextView waitForText(TestApp app, Activity activity, String text) {
        app.waitFor(() -> findText(activity.getWindow().getDecorView(), text) != null);
        return text(activity, text);
    }

    /**
     * Opens the screen the caller started last, runs the action on it and delivers its result to
     * the caller; gives the finished screen.
     */
    public static Activity resultOf(TestApp app, Activity caller, java.util.function.Consumer<Activity> action) {
        Intent started = shadowOf(caller).peekNextStartedActivity();
        Activity screen = app.follow(caller);
        assertNotNull("nothing was opened", screen);
        action.accept(screen);
        app.idle();
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        app.idle();
        return screen;
    }
}
