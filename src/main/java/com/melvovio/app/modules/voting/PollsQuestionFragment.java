/*
 * Builds a voting form for one poll from the local database and sends the chosen answers.
 * onCreateView reads the poll's questions in sort order and, for each question, adds a heading and
 * a RadioGroup of its options, with each option's id on its button's tag. Each group is stored in
 * questions under its question id. onClick collects one option id per group, stops while any group
 * has no choice or the device is offline, and passes the map to PollsController.vote. On error the
 * callback enables the button again; on success it shows the results or a confirmation and
 * finishes the activity.
 */
package com.melvovio.app.modules.voting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The questions of one poll (votingpollid), one choice each. Voting needs an answer to every
 * question; afterwards the results open when the poll shows them, else its confirmation text.
 */
public class PollsQuestionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView from the arguments; onClick sends it with the answers and, after a
     * successful vote, reads the poll row again by it.
     */
    private String pollId;
    /**
     * Maps each question id to the group holding its options. It is filled only in onCreateView,
     * and onClick walks it to build the answer map, so its keys are exactly the question ids sent.
     */
    private final Map<String, RadioGroup> questions = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_question, container, false);
        pollId = getArguments().getString("votingpollid");
        LinearLayout list = (LinearLayout) view.findViewById(R.id.ll_questions);
        // The "+ 0" makes the sort order compare as a number rather than as text, so sort order 10
        // comes after 9 instead of after 1.
        for (TCObject question : DB.getListFromDb("votingpollquestions", "votingpollid", pollId, "sortorder + 0")) {
            TextView name = (TextView) inflater.inflate(R.layout.cell_poll_question, list, false);
            name.setText(question.get("name"));
            name.setTextColor(LO.getLo("textcolor"));
            list.addView(name);
            RadioGroup options = new RadioGroup(getActivity());
            for (TCObject option : DB.getListFromDb("votingpollquestionoptions", "votingpollquestionid", question.get("id"), "sortorder + 0")) {
                RadioButton button = new RadioButton(getActivity());
                // Gives the button a unique id so that getCheckedRadioButtonId in onClick can find
                // it again inside its group.
                button.setId(View.generateViewId());
                button.setText(option.get("name"));
                // The option id is carried on the tag, and onClick reads it back as the answer for
                // this question.
                button.setTag(option.get("id"));
                options.addView(button);
            }
            list.addView(options);
            questions.put(question.get("id"), options);
        }
        Button vote = (Button) view.findViewById(R.id.bt_vote);
        vote.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        vote.setTextColor(LO.getLo("textcolorButtons"));
        vote.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Map<String, String> answers = new HashMap<>();
        for (Map.Entry<String, RadioGroup> question : questions.entrySet()) {
            // With nothing checked, getCheckedRadioButtonId is -1 and findViewById(-1) returns
            // null, which is how an unanswered question is detected.
            View chosen = question.getValue().findViewById(question.getValue().getCheckedRadioButtonId());
            if (chosen == null) {
                // A single unanswered question stops the whole vote, and the answers gathered so
                // far are dropped.
                Toast.makeText(getActivity(), R.string.feed_poll_answer_all, Toast.LENGTH_SHORT).show();
                return;
            }
            answers.put(question.getKey(), (String) chosen.getTag());
        }
        if (!Check.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), Constants.VotingLabel.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled so that a second tap cannot send the vote twice while the request runs. Only
        // the error path enables it again, because success finishes the activity.
        v.setEnabled(false);
        new PollsController(this).vote(pollId, answers, new RequestBuilder.RequestCallback() {
            @Override
            public void error(String message) {
                // The fragment may already be detached when the reply arrives; then there is no
                // activity for the toast, and nothing is done.
                if (getActivity() != null) {
                    v.setEnabled(true);
                    // A null or empty server message falls back to the localized general error
                    // text.
                    Toast.makeText(getActivity(), StringUtil.isNullOREmpty(message) ? Localization.getStringByName(getActivity(),
                            Constants.VotingLabel.LABEL_GENERAL_ALERT_SOMETHING_WENT_WRONG) : message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void receivedJsonObject(JSONObject data) {
                if (getActivity() == null) {
                    return;
                }
                TCObject poll = DB.getFirstObject("votingpolls", "id", pollId);
                // Only a showresultsinapp value of "1" opens the results screen. Any other value
                // shows the poll's confirmationtext, or the stock voted text when that is missing.
                if ("1".equals(poll.get("showresultsinapp"))) {
                    Intent intent = new Intent();
                    intent.putExtra("votingpollid", pollId);
                    Navigation.open(getActivity(), intent, Navigation.VOTING_POLL_ANSWER, poll.get("name"));
                } else {
                    Toast.makeText(getActivity(), poll.get("confirmationtext", getString(R.string.feed_poll_voted)), Toast.LENGTH_SHORT).show();
                }
                // Runs on both branches, so the question screen always closes after a successful
                // vote.
                getActivity().finish();
            }
        });
    }
}
