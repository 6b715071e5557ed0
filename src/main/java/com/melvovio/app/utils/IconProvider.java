/*
 * Draws the map's cluster marker for a count: a filled circle in the "navbarColor" appearance
 * colour with the count in white at its centre. The clustering library calls getIconData with the
 * number of markers and gets back MarkerOptions carrying the bitmap. The stored context is used
 * only to turn dp sizes into pixels.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.mg6.android.maps.extensions.ClusteringSettings;

/**
 * The marker of a cluster of places on the map: a circle in the navbar colour with the number of
 * places in it.
 */
public class IconProvider implements ClusteringSettings.IconDataProvider {

    private final Context context;

    public IconProvider(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public MarkerOptions getIconData(int markersCount) {
        // The size grows with the digit count so the number keeps fitting: 7 markers give 32 dp,
        // 42 give 40 dp, and 150 or more give 48 dp.
        int size = Converter.convertDpToPixel(markersCount < 10 ? 32 : markersCount < 100 ? 40 : 48, context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(LO.getLo("navbarColor"));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(size / 2.5f);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the digits sit vertically centred rather than above the middle.
        canvas.drawText(String.valueOf(markersCount), size / 2f, size / 2f - (text.descent() + text.ascent()) / 2, text);

        // Anchoring at (0.5, 0.5) puts the circle's centre, not its bottom edge, on the cluster
        // position.
        return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f);
    }
}
