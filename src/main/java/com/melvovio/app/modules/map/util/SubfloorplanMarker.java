/*
 * Draws a small count badge centred on a floor-plan point, and sets no tap handler of its own.
 * addMarker inflates the badge with the count, positions it through updateMarker and attaches it
 * when a container is given.
 */
package com.melvovio.app.modules.map.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.naseba7855.R;

public class SubfloorplanMarker extends Marker {

    private int count;
    private float scaleFactor;

    public SubfloorplanMarker(BaseFragment fragment, float x, float y, float scale, int count) {
        super(fragment, x, y, scale);
        this.scaleFactor = scale;
        this.count = count;
    }

    @Override
    public void addMarker(@Nullable ViewGroup container, Bitmap mapplan, Matrix matrix) {
        view = LayoutInflater.from(fragment.getActivity()).inflate((R.layout.marker_subfloorplan), container, false);
        view.setTag(this);

        final TextView txtCount = (TextView) view.findViewById(R.id.name);
        // Appending "" passes a String, because TextView.setText(int) would treat the number as a
        // resource id.
        txtCount.setText(count + "");

        updateMarker(matrix);

        // With a null container the view is built and positioned but not attached; failures in
        // addView are printed, not thrown.
        if (container != null) {
            try {
                container.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateMarker(Matrix matrix) {
        float scale = getValue(matrix, Matrix.MSCALE_X);
        float transX = getValue(matrix, Matrix.MTRANS_X);
        float transY = getValue(matrix, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        final int size = Converter.convertDpToPixel(35, fragment.getActivity());

        // Centre the marker on the point
        float x = this.x * scale + transX - size / 2;
        float y = this.y * scale + transY - size / 2;

        // Example: with 35dp as 70 px, a point (100, 40) under scale 2 and translation (10, 20)
        // gets margins 175 and 65.
        layoutParams.setMargins((int) x, (int) y, 0, 0);
        view.setLayoutParams(layoutParams);
    }
}
