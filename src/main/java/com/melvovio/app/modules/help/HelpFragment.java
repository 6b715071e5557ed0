package com.melvovio.app.modules.help;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

/**
 * Explains a screen (argument "screen") in the event's texts: the lead scanner ("lead"), the
 * check-in scanner ("checkin") or the question list as the registrant's role sees it ("attendee",
 * "speaker", "moderator").
 */
public class HelpFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_leaderboard_info, container, false);
        String screen = getArguments().getString("screen");
        // The scanners open this screen under the title key leadtracking_label_explain_navbar_title.
        String key = "lead".equals(screen) || "checkin".equals(screen) ? "leadtracking_label_explain_" + screen : "askaquestion_label_info_" + screen;
        ((TextView) v.findViewById(R.id.tv_text)).setText(Localization.getStringByName(getActivity(), key, R.string.help_text));
        return v;
    }
}
