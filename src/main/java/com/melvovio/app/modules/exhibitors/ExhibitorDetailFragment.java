/*
 * Builds the whole screen in onCreateView from one exhibitors row, read by the id argument,
 * reusing the attendee detail layout. Fixed views get the name, booth and logo. Each optional
 * field adds its own cell through UI.addCell, so a field the row lacks adds no cell. The same row
 * goes to FavoritesV2Util for the favorites cell, and ads are requested for the exhibitor module's
 * detail path of this id.
 */
package com.melvovio.app.modules.exhibitors;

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
 * One exhibitor (argument "id"): logo, name, booth, the description, its website (opened in the
 * app), phone number (a tap calls) and e-mail address (a tap writes), and the favorites cell.
 */
public class ExhibitorDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        String id = getArguments().getString("id");
        final TCObject exhibitor = DB.getFirstObject("exhibitors", "id", id);
        AdHelper.showAds(this, AdHelper.buildPath(ModuleUtil.typeid.get(ModuleUtil.TABLE_EXHIBITORS), "detail", id));

        ((TextView) v.findViewById(R.id.name)).setText(exhibitor.get("name", ""));
        // Without a booth the sub line is left as the layout gives it. With one, the booth is
        // passed as the format argument of the location string.
        if (exhibitor.has("booth")) {
            ((TextView) v.findViewById(R.id.sub)).setText(getString(R.string.location, exhibitor.get("booth")));
        }
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        // Without an image URL the exhibitor icon is set instead of loading anything.
        if (exhibitor.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(exhibitor.get("imageurl"), image);
        } else {
            image.setImageResource(R.drawable.icon_exhibitors);
        }
        if (exhibitor.has("description")) {
            // The description is parsed as HTML and shown as styled text.
            UI.addCell(v, Html.fromHtml(exhibitor.get("description")));
        }
        // The web, phone and e-mail cells each get an icon tinted with LO's
        // actionImageOverlayColor. Their listeners read the field from the row again at tap time,
        // which is why the row is final.
        if (exhibitor.has("web")) {
            UI.addCell(v, exhibitor.get("web"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Actions.openWebview(ExhibitorDetailFragment.this, exhibitor.get("web"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_linked, LO.getLo("actionImageOverlayColor")));
        }
        if (exhibitor.has("tel")) {
            UI.addCell(v, exhibitor.get("tel"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Actions.doCall(getActivity(), exhibitor.get("tel"), ExhibitorDetailFragment.this);
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
        }
        if (exhibitor.has("email")) {
            UI.addCell(v, exhibitor.get("email"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Actions.doMail(getActivity(), exhibitor.get("email"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
        }
        // Added last, after the contact cells.
        new FavoritesV2Util(this, exhibitor, ModuleUtil.TABLE_EXHIBITORS).addCell(v);
        return v;
    }
}
