package com.melvovio.app.modules.map.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

/**
 * A marker on a floor plan at a point of the plan (x, y in plan pixels: the stored position times
 * scale). Its view sits in a RelativeLayout over the plan and follows the plan's zoom and pan
 * matrix. The plain marker is a pin anchored with its bottom centre on the point.
 */
public class Marker {

    protected View view;
    protected BaseFragment fragment;
    protected float x;
    protected float y;

    public Marker(BaseFragment fragment, TCObject tco, String xKey, String yKey, float scale) {
        this(fragment, Float.parseFloat(tco.get(xKey, "0")), Float.parseFloat(tco.get(yKey, "0")), scale);
    }

    public Marker(BaseFragment fragment, float x, float y, float scale) {
        this.fragment = fragment;
        this.x = x * scale;
        this.y = y * scale;
    }

    public void addMarker(ViewGroup container, Bitmap mapplan, Matrix matrix) {
        ImageView pin = new ImageView(fragment.getActivity());
        Drawable custom = LO.getLoDrawable(fragment.getActivity(), "navigationMarker");
        if (custom != null) {
            pin.setImageDrawable(custom);
        } else {
            pin.setImageResource(R.drawable.marker_premium);
        }
        view = pin;
        view.setTag(this);
        updateMarker(matrix);
        container.addView(view);
    }

    public void updateMarker(Matrix matrix) {
        float scale = getValue(matrix, Matrix.MSCALE_X);
        int size = Converter.convertDpToPixel(35, fragment.getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.setMargins((int) (x * scale + getValue(matrix, Matrix.MTRANS_X) - size / 2),
                (int) (y * scale + getValue(matrix, Matrix.MTRANS_Y) - size), 0, 0);
        view.setLayoutParams(params);
    }

    protected float getValue(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }

    /**
     * Acts as a tap on the marker.
     */
    public void onClick() {
        if (view != null) {
            view.performClick();
        }
    }
}
