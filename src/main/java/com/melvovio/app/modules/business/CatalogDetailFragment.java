/*
 * Shows one catalog row, looked up by the id argument, in a view inflated from the attendee detail
 * layout. The image falls back to a default drawable, the description is rendered from HTML, and
 * the link cell opens its url in a web view. The favorites cell is added last, after the
 * description and link cells.
 */
package com.melvovio.app.modules.business;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.conferencebag.util.FavoritesV2Util;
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
 * One catalog item (argument "id"): image, name, price, the description, its link (opened in the
 * app, titled with the link's title when it has one) and the favorites cell.
 */
public class CatalogDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        // The arguments must carry the id; it picks the row and also forms part of the ad path.
        String id = getArguments().getString("id");
        final TCObject item = DB.getFirstObject("catalog", "id", id);
        // Ads are requested for the path built from the catalog type id, "detail" and this id.
        AdHelper.showAds(this, AdHelper.buildPath(ModuleUtil.typeid.get(ModuleUtil.TABLE_CATALOG), "detail", id));

        ((TextView) v.findViewById(R.id.name)).setText(item.get("name", ""));
        ((TextView) v.findViewById(R.id.sub)).setText(item.get("price", ""));
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        if (item.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(item.get("imageurl"), image);
        } else {
            image.setImageResource(R.drawable.l_def_exhibitors);
        }
        if (item.has("description")) {
            // The description is treated as HTML markup rather than plain text.
            UI.addCell(v, Html.fromHtml(item.get("description")));
        }
        if (item.has("url")) {
            // The link cell's label is the url title when there is one, else the raw url; a tap on
            // it opens the url either way.
            UI.addCell(v, item.has("urltitle") ? item.get("urltitle") : item.get("url"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item is declared final so this anonymous listener can read it.
                    Actions.openWebview(CatalogDetailFragment.this, item.get("url"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_linked, LO.getLo("actionImageOverlayColor")));
        }
        new FavoritesV2Util(this, item, ModuleUtil.TABLE_CATALOG).addCell(v);
        return v;
    }
}
