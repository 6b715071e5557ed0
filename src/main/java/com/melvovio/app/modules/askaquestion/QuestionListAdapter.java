/*
 * Binds each question to a row whose controls depend on the role: like and dislike buttons with
 * counts, action buttons rebuilt on each bind, and a delete icon shown only in delete mode. Taps
 * do not change the list themselves; they go through AdapterCallbackInf, and the screen hands back
 * a new list through resetList. The loadingMore flag ties the two together: it is set when the
 * adapter asks for the next page and cleared only when resetList reports that a page arrived, so
 * only one page request is pending at a time.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.List;

/**
 * Question rows with the actions of the user's role: likes and dislikes for attendees, answered
 * marks for speakers, moderation for moderators, delete in edit mode. Reaching the last row of a
 * full page asks the screen for the next page; a row tap opens the answer screen.
 */
public class QuestionListAdapter extends RecyclerView.Adapter<QuestionListAdapter.ViewHolder> implements AdapterMethodsInf {

    private List<TCObject> questions;
    private final FragmentActivity activity;
    private final AdapterCallbackInf callback;
    private final String role;
    /**
     * Feature flags read once from the question settings in the constructor; later changes to the
     * settings are not seen.
     */
    private final boolean allowLike, allowDislike, twoStepModeration;
    /**
     * Page size, and also the divisor that decides whether the list ends on a full page.
     */
    private final int limit;
    private boolean deleteOn;
    /**
     * True from asking for the next page until resetList is told that a page arrived.
     */
    private boolean loadingMore;

    public QuestionListAdapter(List<TCObject> questions, FragmentActivity activity, AdapterCallbackInf callback, String role,
                               @Nullable TCObject questionSettings, int limit) {
        this.questions = questions;
        this.activity = activity;
        this.callback = callback;
        this.role = role;
        this.limit = limit;
        // Missing settings behave like an empty object, so likes and dislikes default to allowed
        // and two-step moderation is off.
        TCObject settings = questionSettings == null ? new TCObject() : questionSettings;
        // Only an explicit "0" turns a vote kind off; any other value or a missing key leaves it
        // on.
        allowLike = !"0".equals(settings.get("allowlike", "1"));
        allowDislike = !"0".equals(settings.get("allowdislike", "1"));
        // The moderation setting is compared case-insensitively against the two-step level.
        twoStepModeration = Constants.AskAQuestionLabel.MODERATION_LEVEL_TWO_STEP.equalsIgnoreCase(settings.get("moderation", ""));
    }

    public void isDelete(boolean on) {
        deleteOn = on;
        // Every row is rebound so the delete icon's visibility follows the new mode.
        notifyDataSetChanged();
    }

    @Override
    public void resetList(List<TCObject> questions, boolean pageArrived) {
        this.questions = questions;
        // Callers pass false for a list change that is not a new page, which keeps a pending page
        // request blocking further ones.
        if (pageArrived) {
            loadingMore = false;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_question, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TCObject question = questions.get(position);
        holder.asker.setText(askerName(question));
        holder.text.setText(Converter.unicodeToString(question.get("question_description", "")));
        boolean answered = "1".equals(question.get("question_isanswered"));
        // The answer text shows only when the question is marked answered with "1" and has an
        // answer field.
        holder.answer.setVisibility(answered && question.has("question_answer") ? View.VISIBLE : View.GONE);
        holder.answer.setText(Converter.unicodeToString(question.get("question_answer", "")));
        // Answered questions show the localized answered label instead of their raw status.
        holder.status.setText(answered ? activity.getString(R.string.feed_question_answered) : question.get("question_questionstatus", ""));

        showVote(holder.like, holder.likeCount, question, "like", allowLike,
                () -> callback.addLikeQuestionRequest(question), () -> callback.removeLikeQuestionRequest(question));
        showVote(holder.dislike, holder.dislikeCount, question, "dislike", allowDislike,
                () -> callback.addDisLikeQuestionRequest(question), () -> callback.removeDisLikeQuestionRequest(question));

        // Action buttons are rebuilt on every bind because a recycled row still holds the buttons
        // of the question it showed before.
        holder.actions.removeAllViews();
        String status = question.get("question_questionstatus", "");
        // Moderators: pending questions get approve and deny, approved ones get send to speaker
        // only under two-step moderation, and sent ones get pull back. Example: an approved
        // question under one-step moderation shows only the screen button below.
        if ("moderator".equalsIgnoreCase(role)) {
            if ("pending".equals(status)) {
                addAction(holder, R.string.feed_question_approve, () -> callback.approveQuestionRequest(question));
                addAction(holder, R.string.feed_question_deny, () -> callback.denyQuestionRequest(question));
            } else if ("approved".equals(status) && twoStepModeration) {
                addAction(holder, R.string.feed_question_send_to_speaker, () -> callback.sendToSpeakerQuestionRequest(question));
            } else if ("senttospeaker".equals(status)) {
                addAction(holder, R.string.feed_question_pull_back, () -> callback.pullBackFromSpeakerRequest(question));
            }
            // Apart from the choice above, approved or sent questions get one screen toggle,
            // picked by whether question_showonexternalscreen is "1".
            if ("approved".equals(status) || "senttospeaker".equals(status)) {
                if ("1".equals(question.get("question_showonexternalscreen"))) {
                    addAction(holder, R.string.feed_question_remove_from_screen, () -> callback.removeFromScreenQuestionRequest(question));
                } else {
                    addAction(holder, R.string.feed_question_send_to_screen, () -> callback.sendToScreenQuestionRequest(question));
                }
            }
        } else if (Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER.equalsIgnoreCase(role)) {
            // Speakers get a single toggle between marking answered and unanswered; roles other
            // than moderator and speaker get no action buttons.
            if (answered) {
                addAction(holder, R.string.feed_question_mark_unanswered, () -> callback.markedUnAnsweredRequest(question));
            } else {
                addAction(holder, R.string.feed_question_mark_answered, () -> callback.markedAnsweredRequest(question));
            }
        }
        holder.delete.setVisibility(deleteOn ? View.VISIBLE : View.GONE);
        // The listener is set even while the icon is hidden, so showing the icon later needs only
        // a rebind.
        holder.delete.setOnClickListener(v -> callback.deleteQuestionRequest(question));

        // A row tap passes the question id, the event id and this adapter's role to the answer
        // screen.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("questionid", question.get("id"));
            intent.putExtra("eventid", question.get("eventid"));
            intent.putExtra("registrant_role", role);
            Navigation.open(activity, intent, Navigation.ANSWER_QUESTION, Localization.getStringByName(activity, Constants.AskAQuestionLabel.LABEL_SPEAKER));
        });

        // Binding the last row asks for the next page only when no request is pending and the
        // count is a multiple of the page size. Example: with limit 20 and 40 rows, binding row 39
        // requests offset 40 with limit 20; with 35 rows, 35 % 20 is 15, so the last page was
        // short and nothing is requested.
        if (position == questions.size() - 1 && !loadingMore && questions.size() % limit == 0) {
            loadingMore = true;
            callback.callQuestionRequest(questions.size(), limit);
        }
    }

    /**
     * Anonymous questions show the localized anonymous label; otherwise the stored asker name is
     * used, and failing that the registrant row looked up by question_registrantid.
     */
    private String askerName(TCObject question) {
        if ("1".equals(question.get("question_anonymous"))) {
            return Localization.getStringByName(activity, Constants.AskAQuestionLabel.LABEL_Anonymous);
        }
        if (!StringUtil.isNullOREmpty(question.get("question_askedbyname"))) {
            return question.get("question_askedbyname");
        }
        TCObject registrant = DB.getFirstObject("registrant", "id", question.get("question_registrantid"));
        return StringUtil.concatenate(registrant.get("firstname"), registrant.get("name"));
    }

    /**
     * A like or dislike button with its count; a tap takes the user's vote back when it is this
     * one, else gives it.
     */
    private static void showVote(ImageView button, TextView count, TCObject question, String vote, boolean allowed, Runnable add, Runnable remove) {
        // The count shows "0" when the question has no count field for this vote.
        count.setText(question.get(vote + "_count", "0"));
        count.setVisibility(allowed ? View.VISIBLE : View.GONE);
        button.setVisibility(allowed ? View.VISIBLE : View.GONE);
        // The user's current vote is held in like_dislike; the button that matches it is fully
        // opaque and the other is dimmed.
        button.setAlpha(vote.equals(question.get("like_dislike")) ? 1.0f : 0.3f);
        // like_dislike is read at tap time, not bind time, so the choice between add and remove
        // follows the question's state at the moment of the tap.
        button.setOnClickListener(v -> (vote.equals(question.get("like_dislike")) ? remove : add).run());
    }

    private void addAction(ViewHolder holder, int label, Runnable action) {
        // Inflated with the actions layout as parent so it gets fitting layout params, but not
        // attached, since addView attaches it below.
        TextView button = (TextView) LayoutInflater.from(activity).inflate(R.layout.cell_question_action, holder.actions, false);
        button.setText(label);
        button.setTextColor(LO.getLo("textcolorButtons"));
        button.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        button.setOnClickListener(v -> action.run());
        holder.actions.addView(button);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Holds the row's views, found once when the row is created, so binds do not search the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView asker, text, answer, status, likeCount, dislikeCount;
        private final ImageView like, dislike, delete;
        private final LinearLayout actions;

        ViewHolder(@NonNull View view) {
            super(view);
            asker = (TextView) view.findViewById(R.id.tv_name);
            text = (TextView) view.findViewById(R.id.tv_question);
            answer = (TextView) view.findViewById(R.id.tv_answer);
            status = (TextView) view.findViewById(R.id.tv_status);
            like = (ImageView) view.findViewById(R.id.iv_like);
            likeCount = (TextView) view.findViewById(R.id.tv_like);
            dislike = (ImageView) view.findViewById(R.id.iv_dislike);
            dislikeCount = (TextView) view.findViewById(R.id.tv_dislike);
            delete = (ImageView) view.findViewById(R.id.iv_delete);
            actions = (LinearLayout) view.findViewById(R.id.ll_actions);
        }
    }
}
