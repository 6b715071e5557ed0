/*
 * Shows one place from the local "places" table, selected by the "id" argument. The header has the
 * HTML title, the address, and the image or a default icon. Below it come an info cell, an address
 * cell that starts navigation, and the place's meta data cells. Ads use a path built from the
 * places module's type id, "detail" and the place id.
 */
package com.melvovio.app.modules.places;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

/**
 * One place (argument "id"): picture, title, the information, its address (a tap navigates there)
 * and its extra data.
 */
public class PlaceDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        String id = getArguments().getString("id");
        // Declared final because the address click listener reads it later.
        final TCObject place = DB.getFirstObject("places", "id", id);
        // The ad path combines the type id mapped to the places table, the screen name "detail"
        // and the place id.
        AdHelper.showAds(this, AdHelper.buildPath(ModuleUtil.typeid.get(ModuleUtil.TABLE_PLACES), "detail", id));

        ((TextView) v.findViewById(R.id.name)).setText(Html.fromHtml(place.get("title", "")));
        ((TextView) v.findViewById(R.id.sub)).setText(place.get("addr", ""));
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        // Without an imageurl the generic places icon is shown instead of a download.
        if (place.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(place.get("imageurl"), image);
        } else {
            image.setImageResource(R.drawable.icon_places);
        }
        // The info cell is HTML-rendered and is added only when present, so the cell order is
        // info, address, then meta data.
        if (place.has("info")) {
            UI.addCell(v, Html.fromHtml(place.get("info")));
        }
        if (place.has("addr")) {
            // The tap passes the address text to navigation. The navigate icon is tinted with the
            // layout color "actionImageOverlayColor".
            UI.addCell(v, place.get("addr"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Actions.doNavigate(getActivity(), place.get("addr"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));
        }
        UI.AddMetaData(this, "place", id, v);
        return v;
    }
}
