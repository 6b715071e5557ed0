/*
 * Draws a tappable exhibitor label on a zoomable floor-plan image and opens that exhibitor's
 * detail screen when it is tapped. The constructor reads the id and name from the record and
 * passes the coordinate keys to Marker. addMarker inflates and places the view once, updateMarker
 * repositions it from the plan's current transform matrix, and onClick navigates and logs the tap.
 */
package com.melvovio.app.modules.map.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

public class ExhibitorMarker extends Marker implements View.OnClickListener {

    /**
     * Both come from the record's "id" and "name" keys; id is later sent both as the intent extra
     * and as the tracked value.
     */
    private String id, name;

    public ExhibitorMarker(BaseFragment fragment, @NonNull TCObject tco, String xKey, String yKey, float scale) {
        super(fragment, tco, xKey, yKey, scale);

        id = tco.get("id");
        name = tco.get("name");
    }

    @Override
    public void addMarker(@NonNull ViewGroup container, Bitmap mapplan, Matrix matrix) {
        view = LayoutInflater.from(fragment.getActivity()).inflate((R.layout.marker_exhibitor), container, false);
        view.setTag(this);

        TextView txtName = (TextView) view.findViewById(R.id.name);
        txtName.setText(name);

        ImageView imgMarker = (ImageView) view.findViewById(R.id.image);
        // The custom marker image is used only when the layout options supply one, and it must be
        // a BitmapDrawable because it is cast; otherwise the layout's default image stays.
        if (LO.getLoDrawable(fragment.getActivity(), "navigationMarker") != null) {
            Bitmap imageMarker = ((BitmapDrawable) LO.getLoDrawable(fragment.getActivity(), "navigationMarker")).getBitmap();
            imgMarker.setImageBitmap(imageMarker);
        }

        // Layout params are set before the view joins the container, so it appears at its final
        // position straight away.
        updateMarker(matrix);
        container.addView(view);
        view.setOnClickListener(this);
    }

    @Override
    public void updateMarker(Matrix matrix) {
        final float scale = getValue(matrix, Matrix.MSCALE_X);
        final float transX = getValue(matrix, Matrix.MTRANS_X);
        final float transY = getValue(matrix, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        final int height = Converter.convertDpToPixel(70, fragment.getActivity());
        final int width = Converter.convertDpToPixel(100, fragment.getActivity());

        // Anchor the bottom centre of the marker on the point
        float x = this.x * scale + transX - width / 2;
        float y = this.y * scale + transY - height;

        // Margins are truncated to whole pixels. Example: with 100dp converting to 200 px, a point
        // at x 200 under scale 1.5 and translation -50 gets left margin 200*1.5 - 50 - 100 = 150.
        layoutParams.setMargins((int) x, (int) y, 0, 0);
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        final Intent intent = new Intent();
        intent.putExtra("id", id);

        Navigation.open(fragment.getActivity(), intent, Navigation.EXHIBITOR_DETAIL, fragment.getString(R.string.detail));
        MixpanelHandler.INSTANCE.trackAction("exhibitorfromfloorplan", "exhibitor", id);
    }
}
