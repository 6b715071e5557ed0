/*
 * Shows the logged-in user's own registrant: name, function and company, photo or initial, and
 * cells for status, interests, profile editing and self check-in. Everything is built in onResume
 * rather than onCreateView, so returning from an editor redraws current data. A user who is not
 * logged in is handed to the login, and this screen finishes.
 */
package com.melvovio.app.modules.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * My profile (module 90): the user's registrant with their status and interests, each opening its
 * editor, the profile editor and the self check-in to the event. A user who is not logged in is
 * sent to the login first.
 */
public class ProfileFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; the content is filled in onResume.
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login gets this screen's launcherid and title. return stops before the registrant is
        // read.
        if (!UserModule.isLoggedIn(getActivity())) {
            UserModule.login(getActivity(), this, getArguments().getString("launcherid"), getArguments().getString(KEY_TITLE));
            Navigation.finish(this);
            return;
        }
        TCObject registrant = UserModule.getRegistrant(getActivity());
        // A missing first name or name becomes "". The same string feeds the initial when there is
        // no photo.
        String name = registrant.get("firstname", "") + " " + registrant.get("name", "");
        ((TextView) v.findViewById(R.id.name)).setText(name);
        ((TextView) v.findViewById(R.id.sub)).setText(StringUtil.concatenateWithGlue(", ", registrant.get("function"), registrant.get("company")));
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        TextView initial = (TextView) v.findViewById(R.id.initial);
        // The photo and the initial are toggled so exactly one of them is visible.
        image.setVisibility(registrant.has("imageurl") ? View.VISIBLE : View.GONE);
        initial.setVisibility(registrant.has("imageurl") ? View.GONE : View.VISIBLE);
        if (registrant.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(registrant.get("imageurl"), image);
        } else {
            initial.setText(Converter.getInitial(name));
        }

        ((ViewGroup) v.findViewById(R.id.container)).removeAllViews();
        // The status is the name of the first non-deleted mood row of the registrant. Without one,
        // it is the localized placeholder.
        String status = DB.getFirstObject("mood", "isdeleted = '0' AND registrantid", registrant.get("id")).get("name",
                Localization.getStringByName(getActivity(), "status_placeholder_whatsonyourmind"));
        cell(status, Navigation.PROFILE_MOOD, R.drawable.icon_chat);
        List<String> interests = new ArrayList<>();
        // Interests are filtered by the current event and the registrant and joined with ", ", for
        // example "Design, Music". With none, the placeholder is shown.
        for (TCObject interest : DB.getListFromDb("interests", "isdeleted = '0' AND eventid = ? AND registrantid = ?",
                new String[]{Event.getInstance().getId(), registrant.get("id")})) {
            interests.add(interest.get("name"));
        }
        cell(interests.isEmpty() ? Localization.getStringByName(getActivity(), "interests_placeholder_add") : TextUtils.join(", ", interests),
                Navigation.PROFILE_INTERESTS, R.drawable.icon_favorites);
        cell(Localization.getStringByName(getActivity(), "profile_action_edit", R.string.edit_profile), Navigation.PROFILE_EDIT, R.drawable.icon_contact);
        // The launcher's menu has no self check-in when the event has this module, so it is here.
        SelfCheckinUtil.addCell((ViewGroup) v, Event.getInstance().getId(), null, getActivity(), true);
    }

    /**
     * Each cell opens its screen with an empty Intent under this fragment's title. The icon is
     * tinted with "actionImageOverlayColor".
     */
    private void cell(final String text, final String screen, int icon) {
        UI.addCell(v, text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigation.open(getActivity(), new Intent(), screen, getArguments().getString(KEY_TITLE));
            }
        }, UI.getColorOverlay(getActivity(), icon, LO.getLo("actionImageOverlayColor")));
    }
}
