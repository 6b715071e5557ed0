/*
 * Shows a marker on the floor plan that links to another map, labelled with that map's title from
 * the "map" table. Unlike a record-based marker, it is built from raw coordinates plus the ids it
 * forwards. addMarker inflates, positions and attaches the view, updateMarker re-anchors it after
 * each transform change, and a tap reopens the map screen with those ids.
 */
package com.melvovio.app.modules.map.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

public class NextPageMarker extends Marker implements View.OnClickListener {

    /**
     * Forwarded unchanged as intent extras; mapid also selects the title row in both addMarker and
     * onClick.
     */
    private String mapid, eventid, startId, endId;

    public NextPageMarker(BaseFragment fragment, float x, float y, float scale, String mapid, String eventid, String startId, String endId) {
        super(fragment, x, y, scale);

        this.mapid = mapid;
        this.eventid = eventid;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        i.putExtra("eventid", eventid);
        i.putExtra("mapid", mapid);
        i.putExtra("startId", startId);
        i.putExtra("endId", endId);

        // The map screen gets the target map's title, looked up again on each tap rather than
        // reused from addMarker.
        Navigation.open(fragment.getActivity(), i, Navigation.MAP, DB.getFirstObject("map", "id", mapid).get("title"));
    }

    @Override
    public void addMarker(@NonNull ViewGroup container, Bitmap mapplan, Matrix matrix) {
        view = LayoutInflater.from(fragment.getActivity()).inflate((R.layout.marker_nextfloorplan), container, false);
        view.setTag(this);

        final TCObject map = DB.getFirstObject("map", "id", mapid);

        final TextView txtName = (TextView) view.findViewById(R.id.name);
        txtName.setText(map.get("title"));

        updateMarker(matrix);
        container.addView(view);
        view.setOnClickListener(this);
    }

    @Override
    public void updateMarker(Matrix matrix) {
        final float scale = getValue(matrix, Matrix.MSCALE_X);
        final float transX = getValue(matrix, Matrix.MTRANS_X);
        final float transY = getValue(matrix, Matrix.MTRANS_Y);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The box is 40dp tall, so the point sits on its bottom edge; with 40dp as 80 px, a point
        // at y 300 under scale 1 and translation 0 gets top margin 220.
        final int height = Converter.convertDpToPixel(40, fragment.getActivity());
        final int width = Converter.convertDpToPixel(100, fragment.getActivity());

        // Anchor the bottom centre of the marker on the point
        float x = this.x * scale + transX - width / 2;
        float y = this.y * scale + transY - height;

        layoutParams.setMargins((int) x, (int) y, 0, 0);
        view.setLayoutParams(layoutParams);
    }
}
