/*
 * Shows list rows that each carry their own cell layout, through an ArrayAdapter. getView reuses a
 * recycled view only when its tag holds the row's layout id; otherwise it inflates that layout and
 * tags the view with the id. It then writes each params entry into the TextView with that id, in
 * the appearance's text colour, and loads img into R.id.icon.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.naseba7855.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list row that brings its own cell layout: params maps the layout's TextView ids to their
 * texts, img is shown in the view R.id.icon.
 */
public class TCListObject2 {

    public String id;
    public String img;
    public Map<Integer, String> params = new HashMap<>();
    public Date time;
    /**
     * A layout resource id, which getView inflates and stores as the view's tag.
     */
    public int celLayout;

    public static class TCListObjectAdapter2 extends ArrayAdapter<TCListObject2> {

        private final FastImageLoader loader;

        public TCListObjectAdapter2(@NonNull Context context, @NonNull List<TCListObject2> objects) {
            // Resource 0 is passed because getView always inflates each row's own layout and never
            // the adapter's.
            super(context, 0, objects);
            loader = new FastImageLoader(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TCListObject2 item = getItem(position);
            View v = convertView;
            // A view inflated for another layout, or one whose tag is not this Integer, is
            // inflated anew, so rows with different layouts can share the recycled views.
            if (v == null || !Integer.valueOf(item.celLayout).equals(v.getTag())) {
                v = LayoutInflater.from(getContext()).inflate(item.celLayout, parent, false);
                v.setTag(item.celLayout);
            }
            for (Map.Entry<Integer, String> param : item.params.entrySet()) {
                View view = v.findViewById(param.getKey());
                // Ids that are missing from the layout or are not TextViews are skipped.
                if (view instanceof TextView) {
                    ((TextView) view).setText(param.getValue());
                    ((TextView) view).setTextColor(LO.getLo("textcolor"));
                }
            }
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            if (icon != null) {
                // Cleared first so a recycled icon does not keep the previous row's image while
                // the new one loads.
                icon.setImageDrawable(null);
                loader.DisplayImage(item.img, icon);
            }
            return v;
        }
    }
}
