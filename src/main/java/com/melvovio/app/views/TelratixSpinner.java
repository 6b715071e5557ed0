package com.melvovio.app.views;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

/**
 * The event switcher in the toolbar: a spinner with an icon beside it. Both show and hide together,
 * and tapping the icon opens the spinner's list as well.
 */
public class TelratixSpinner {

    private final Spinner spinner;
    private final ImageView icon;

    public TelratixSpinner(@NonNull final Spinner spinner, @NonNull ImageView icon) {
        this.spinner = spinner;
        this.icon = icon;
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
    }

    public void setVisibility(int visibility) {
        spinner.setVisibility(visibility);
        icon.setVisibility(visibility);
    }

    @NonNull
    public Spinner getSpinner() {
        return spinner;
    }
}
