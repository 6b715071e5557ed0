/*
 * Reads one speaker row by the id argument and fills the shared attendee_detail layout with it. It
 * then adds a biography cell and one cell per session found through speaker_session. Each session
 * cell opens the session detail screen, which in turn lists its speakers, so the two screens link
 * both ways.
 */
package com.melvovio.app.modules.speakers;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

/**
 * One speaker (argument "id"): photo or initials, name, function and company, the biography and a
 * cell per session the speaker talks in, which opens that session.
 */
public class SpeakerDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        String id = getArguments().getString("id");
        TCObject speaker = DB.getFirstObject("speakers", "id", id);
        AdHelper.showAds(this, AdHelper.buildPath("40", "detail", id));

        // Built once and used both for the title and for the initials. A missing first name leaves
        // a leading space before the surname.
        String name = speaker.get("firstname", "") + " " + speaker.get("name", "");
        ((TextView) v.findViewById(R.id.name)).setText(name);
        ((TextView) v.findViewById(R.id.sub)).setText(StringUtil.concatenateWithGlue(", ", speaker.get("function"), speaker.get("company")));
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        if (speaker.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(speaker.get("imageurl"), image);
        } else {
            // With no photo, the initials view takes the image's place; the initials come from the
            // full name built above.
            image.setVisibility(View.GONE);
            TextView initial = (TextView) v.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            initial.setText(Converter.getInitial(name));
        }
        if (speaker.has("description")) {
            // The biography is stored as HTML and rendered with its markup applied.
            UI.addCell(v, Html.fromHtml(speaker.get("description")));
        }
        // This is the reverse of the session screen's query: it maps the speaker id to session ids
        // through speaker_session, with the id passed as a bound parameter.
        for (final TCObject session : DB.getListFromDb("sessions", "id IN (SELECT sessionid FROM speaker_session WHERE speakerid = ?)", new String[]{id})) {
            UI.addCell(v, session.get("name"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    // The title is looked up through Localization by the name
                    // session_title_detail, with R.string.detail passed along.
                    Navigation.open(getActivity(), intent, Navigation.SESSION_DETAIL,
                            Localization.getStringByName(getActivity(), "session_title_detail", R.string.detail));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_agenda, LO.getLo("actionImageOverlayColor")));
        }
        return v;
    }
}
