package com.melvovio.app.views;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;

public class TelratixViewUtil {

    /**
     * A plain shape (GradientDrawable.RECTANGLE, OVAL...) of width x height px, filled with
     * fillColor, with a stroke when strokeWidth is above 0.
     */
    @NonNull
    public static Drawable getCustomDrawable(int shape, int fillColor, int strokeWidth, int strokeColor, int cornerRadius, int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(fillColor);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        drawable.setCornerRadius(cornerRadius);
        drawable.setSize(width, height);
        return drawable;
    }
}
