package com.melvovio.app.modules.map;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.map.util.ExhibitorMarker;
import com.melvovio.app.modules.map.util.NextPageMarker;
import com.melvovio.app.modules.map.util.SessionMarker;
import com.melvovio.app.modules.map.util.SubfloorplanMarker;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One floor plan (argument "mapid", else the top map of "eventid"), fitted to the screen's width,
 * with markers for the exhibitors placed on it (only those of the groups in "groupid" when given),
 * for the sessions held on it, and for its sub-maps with the number of those exhibitors on each.
 * "startId" and "endId" are handed on to the sub-maps.
 */
public class MapFragment extends BaseFragment {

    @Nullable
    private ArrayList<String> groupids;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final String eventid = arguments.getString("eventid");
        groupids = arguments.getStringArrayList("groupid");
        final TCObject map = arguments.containsKey("mapid") ? DB.getFirstObject("map", "id", arguments.getString("mapid"))
                : DB.getFirstObject("map", "eventid = ? AND parentId = ?", new String[]{eventid, "0"});

        final RelativeLayout plan = new RelativeLayout(getActivity());
        final ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.MATRIX);
        plan.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v = plan;

        new FastImageLoader(getActivity()).getBitmap(map.get("imageurl"), new FastImageLoader.LoadBitmapListener() {
            @Override
            public void bitmapLoaded(@Nullable Bitmap bitmap) {
                if (bitmap == null || !isAdded()) {
                    return;
                }
                image.setImageBitmap(bitmap);
                Matrix matrix = new Matrix();
                float fit = getResources().getDisplayMetrics().widthPixels / (float) bitmap.getWidth();
                matrix.setScale(fit, fit);
                image.setImageMatrix(matrix);

                // Positions are stored in the map's own width and height; the scale takes them to
                // the image's pixels.
                float scale = bitmap.getWidth() / Float.parseFloat(map.get("width", String.valueOf(bitmap.getWidth())));
                for (TCObject exhibitor : getExhibitors(map.get("id"))) {
                    new ExhibitorMarker(MapFragment.this, exhibitor, "x1", "y1", scale).addMarker(plan, bitmap, matrix);
                }
                for (TCObject session : DB.getListFromDb("sessions", "mapid", map.get("id"))) {
                    new SessionMarker(MapFragment.this, session, "xpos", "ypos", scale).addMarker(plan, bitmap, matrix);
                }
                for (TCObject sub : DB.getListFromDb("map", "parentId", map.get("id"))) {
                    float x = Float.parseFloat(sub.get("x", "0"));
                    float y = Float.parseFloat(sub.get("y", "0"));
                    new NextPageMarker(MapFragment.this, x, y, scale, sub.get("id"), eventid, arguments.getString("startId"), arguments.getString("endId")).addMarker(plan, bitmap, matrix);
                    new SubfloorplanMarker(MapFragment.this, x, y, scale, getExhibitors(sub.get("id")).size()).addMarker(plan, bitmap, matrix);
                }
            }
        }, getActivity());
        return v;
    }

    /**
     * The exhibitors placed on the map (both coordinates set, as GroupListFragment counts them),
     * only those of the given groups when there are any.
     */
    private List<TCObject> getExhibitors(String mapid) {
        StringBuilder selection = new StringBuilder("mapid = ? AND x1 != 0 AND y1 != 0");
        List<String> args = new ArrayList<>();
        args.add(mapid);
        if (groupids != null) {
            selection.append(" AND id IN (SELECT itemid FROM groupitems WHERE itemtable = 'exhibitor' AND groupid IN (");
            for (int i = 0; i < groupids.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
            }
            selection.append("))");
            args.addAll(groupids);
        }
        return DB.getListFromDb("exhibitors", selection.toString(), args.toArray(new String[0]));
    }
}
