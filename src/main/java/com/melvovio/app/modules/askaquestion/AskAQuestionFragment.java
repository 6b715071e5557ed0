/*
 * Entry of the ask-a-question module. onCreateView lists the event's sessions that allow Q&A,
 * ordered by start date, start time and name, and adds one trailing speakers row when any speaker
 * allows Q&A. onItemClick maps a row back to its session by position. The user's first registrant
 * role and the event's displayquestions setting then choose between asking a question and the
 * question list.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry of the ask-a-question module: the sessions open for questions, and the speakers list when
 * speakers take questions. Attendees go to the question list only when questions are displayed,
 * otherwise straight to asking one.
 */
public class AskAQuestionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Taken from the eventid argument, defaulting to the current event.
     */
    private String eventId;
    /**
     * Row i of the list is session i; the speakers row, when present, sits at index
     * sessions.size().
     */
    private final List<TCObject> sessions = new ArrayList<>();
    private boolean speakersTakeQuestions;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_a_question, container, false);
        eventId = getArguments().getString("eventid", Event.getInstance().getId());
        // Cleared first, since onCreateView can run again on the same fragment and would otherwise
        // list the sessions twice.
        sessions.clear();
        sessions.addAll(DB.getListFromDb("sessions", "allowQandA = '1' AND eventid", eventId, "startdate, starttime, name"));
        // True when at least one speaker of this event has allowQandA set to "1".
        speakersTakeQuestions = DB.getSize("speakers", "allowQandA = '1' AND eventid", eventId) > 0;

        List<String> rows = new ArrayList<>();
        for (TCObject session : sessions) {
            rows.add(session.get("name", ""));
        }
        if (speakersTakeQuestions) {
            rows.add(getString(R.string.feed_question_speakers));
        }
        ListView list = (ListView) view.findViewById(R.id.lv_sessions);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
        TextView empty = (TextView) view.findViewById(R.id.tv_message);
        empty.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_CONTENT_NOT_UNAVAILABLE));
        // The empty message appears only when there are no sessions and no speakers row.
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        // Only the speakers row can have this position, since it is the last row and is added only
        // when speakers take questions.
        if (position == sessions.size()) {
            intent.putExtra("coming_from_askAQuestion", true);
            Navigation.open(getActivity(), intent, Navigation.SPEAKER_LIST, getString(R.string.feed_question_speakers));
            return;
        }
        TCObject session = sessions.get(position);
        intent.putExtra("sessionid", session.get("id"));
        intent.putExtra("sessionname", session.get("name"));
        // The user's roles from the registrant row, defaulting to the attendee role when reg_roles
        // is missing.
        String role = DB.getFirstObject("registrant", "id", UserModule.getUserRegistrantId(getActivity())).get("reg_roles", Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE);
        // Only the first comma-separated role counts, ignoring case: "attendee,speaker" is an
        // attendee, while "speaker,attendee" is not.
        boolean attendee = role.split(",")[0].equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE);
        // Questions are displayed only when displayquestions is exactly "1".
        boolean display = "1".equals(DB.getFirstObject("questionsettings", "eventid", eventId).get("displayquestions"));
        // Example: an attendee with displayquestions "0" goes straight to asking; the same
        // attendee with "1", or any non-attendee, gets the question list.
        Navigation.open(getActivity(), intent, attendee && !display ? Navigation.ADD_A_QUESTION : Navigation.QUESTION_LIST, session.get("name"));
    }
}
