package com.melvovio.app.testing;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.Splash;
import com.melvovio.app.SplashPicker;
import com.melvovio.naseba7855.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher icon does: SplashPicker, then every service and activity the app
 * starts (the splash's UpdateService and its broadcast included), up to the first screen that is
 * not a splash.
 */
public final class AppStart {

    private AppStart() {
    }

    public static Activity start(TestApp app) {
        return start(app, new Intent(app.context, SplashPicker.class));
    }

    /**
     * As start, with the intent the system hands SplashPicker (a link from outside the app).
     */
    public static Activity start(TestApp app, Intent intent) {
        ActivityController<? extends Activity> current = app.build(intent);
        while (current.get() instanceof SplashPicker || current.get() instanceof Splash) {
            final Activity splash = current.get();
            app.waitFor(() -> {
                runServices(app);
                return shadowOf(app.context).peekNextStartedActivity() != null
                        || splash.findViewById(R.id.unable) != null && splash.findViewById(R.id.unable).isShown();
            });
            Intent next = shadowOf(app.context).getNextStartedActivity();
            if (next == null) {
                return splash;
            }
            ActivityController<? extends Activity> previous = current;
            current = app.build(next);
            // A finished splash goes away, as the system destroys it (and its receivers).
            if (previous.get().isFinishing()) {
                previous.pause().stop().destroy();
            }
        }
        return current.get();
    }

    /**
     * Starts the activity the app started last; null when it started none.
     */
    public static Activity follow(TestApp app) {
        Intent next = shadowOf(app.context).getNextStartedActivity();
        return next == null ? null : app.build(next).get();
    }

    private static void runServices(TestApp app) {
        Intent service;
        while ((service = shadowOf(app.context).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * What the screen shows: activity, fragment in the content box, title and the texts on screen.
     */
    public static String describe(Activity screen) {
        StringBuilder out = new StringBuilder("Activity: ").append(screen.getClass().getName());
        if (screen instanceof FragmentActivity) {
            Fragment fragment = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
            if (fragment != null) {
                out.append("\nFragment: ").append(fragment.getClass().getName());
            }
        }
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        out.append("\nTitle: ").append(title);
        Set<String> texts = new LinkedHashSet<>();
        collect(screen.getWindow().getDecorView(), texts);
        out.append("\nTexts:");
        for (String text : texts) {
            out.append("\n  ").append(text);
        }
        return out.toString();
    }

    private static void collect(View view, Set<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
