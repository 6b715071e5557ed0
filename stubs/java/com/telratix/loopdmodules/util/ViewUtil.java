// Stand-in for the Telratix modules library's ViewUtil: snapshots of views.
package com.telratix.loopdmodules.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewUtil {

    /** What the view shows, drawn into a bitmap scaled by factor (0.5 gives half the width and height). */
    public static Bitmap getBitmapFromViewWithCompression(View view, float factor) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (view.getWidth() * factor)),
                Math.max(1, (int) (view.getHeight() * factor)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(factor, factor);
        view.draw(canvas);
        return bitmap;
    }
}
