/*
 * Reads one session row by the id argument and builds a detail page from it in the shared
 * attendee_detail layout. It adds cells for the location, the description, each linked speaker,
 * self check-in and favorites. Speakers are found through the speaker_session link table. Each
 * speaker cell opens the speaker detail screen, which links back to its sessions the same way.
 */
package com.melvovio.app.modules.sessions;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.modules.conferencebag.util.FavoritesV2Util;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

/**
 * One session (argument "id"): name, date and time, its location, the description, a cell per
 * speaker of the session, which opens that speaker, and the self check-in and favorites cells.
 */
public class SessionDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        String id = getArguments().getString("id");
        TCObject session = DB.getFirstObject("sessions", "id", id);
        // The ad path combines the sessions table's type id, the word detail and this session's
        // id, so the path is specific to this session.
        AdHelper.showAds(this, AdHelper.buildPath(ModuleUtil.typeid.get(ModuleUtil.TABLE_SESSIONS), "detail", id));

        ((TextView) v.findViewById(R.id.name)).setText(session.get("name", ""));
        // Session dates are stored as dd/MM/yyyy.
        ((TextView) v.findViewById(R.id.sub)).setText(Dateparser.toDate(getActivity(), session.get("date"), "dd/MM/yyyy")
                + " " + session.get("starttime", "") + " - " + session.get("endtime", ""));
        // Without an imageurl the agenda icon is shown instead, so the header never shows an empty
        // picture.
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        if (session.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(session.get("imageurl"), image);
        } else {
            image.setImageResource(R.drawable.icon_agenda);
        }
        if (session.has("location")) {
            // The location cell gets no click listener. Its location icon is tinted with the
            // actionImageOverlayColor setting.
            UI.addCell(v, session.get("location"), null, UI.getColorOverlay(getActivity(), R.drawable.ic_location, LO.getLo("actionImageOverlayColor")));
        }
        if (session.has("description")) {
            // The description is stored as HTML and is rendered with its markup applied rather
            // than as raw tags.
            UI.addCell(v, Html.fromHtml(session.get("description")));
        }
        // The subquery maps this session's id to its speaker ids through speaker_session. The id
        // is bound as a parameter rather than written into the SQL.
        for (final TCObject speaker : DB.getListFromDb("speakers", "id IN (SELECT speakerid FROM speaker_session WHERE sessionid = ?)", new String[]{id})) {
            UI.addCell(v, speaker.get("firstname", "") + " " + speaker.get("name", ""), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // Each loop pass captures its own speaker, so each cell opens the speaker it
                    // shows.
                    intent.putExtra("id", speaker.get("id"));
                    Navigation.open(getActivity(), intent, Navigation.SPEAKER_DETAIL,
                            Localization.getStringByName(getActivity(), "speaker_title_detail", R.string.detail));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_attendee, LO.getLo("actionImageOverlayColor")));
        }
        SelfCheckinUtil.addCell((ViewGroup) v, session.get("eventid"), id, getActivity(), true);
        new FavoritesV2Util(this, session, ModuleUtil.TABLE_SESSIONS).addCell(v);
        return v;
    }
}
