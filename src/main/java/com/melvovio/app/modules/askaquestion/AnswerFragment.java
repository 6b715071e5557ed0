/*
 * Shows one stored question with its asker, the speaker it was put to and any answer, and lets a
 * speaker send an answer to an unanswered question. onCreateView reads the question, event and
 * role from the arguments and loads the question from the local DB. initializeViews then binds and
 * styles the views, and prepareViews fills them and decides which answer area shows.
 * onCreateOptionsMenu adds the Send action and makes the field editable only for a speaker on an
 * unanswered question. Sending builds signed POST parameters and runs them through a restarted
 * loader, and onLoadFinished confirms the result before going back.
 */
package com.melvovio.app.modules.askaquestion;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for one question that acts as its own loader callback, so the send request and its
 * result both pass through this class under loader id 100014.
 */
public class AnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {
    //Local variables
    private TCObject mTcQuestionObject;
    /**
     * Question id from the "questionid" argument, used as the key for the local DB lookup.
     */
    private String mQuestionId;
    /**
     * Role from the arguments; only a value equal, ignoring case, to the speaker role shows the
     * Send action and lets the field be edited.
     */
    private String mRegistrantRole;
    /**
     * Stored answer text; prepareViews only checks it for null and reads the text from the
     * question object again.
     */
    private String mAnswer;
    /**
     * Stays false when the question has no "question_isanswered" value; otherwise true for any
     * value other than "0".
     */
    private boolean mIsAnswered;
    /**
     * Kept in a field rather than a local because the speaker image error callback reads it after
     * prepareViews returns.
     */
    private TCObject mSpeaker = null;
    private String mEventId;
    private View mRootView;
    /**
     * Send action created in onCreateOptionsMenu and released in onDestroyView.
     */
    private MenuItem mMenuItemSend;


    // Views
    private TextView mTvAttendeeName;
    private TextView mTvSpeakerName;
    private TextView mTvAttendeeCompanyName;
    private TextView mTvSpeakerCompany;
    private TextView mTvquestion;
    private TextView mTvAnswer;
    private EditText mEtAnswer;
    private TextView tvAnonymous;
    private TextView textViewInitial;
    private TextView textViewInitialSpeaker;
    private TextView mSpeakerNameCenter;
    private RoundedImageView mRoundedImageView;
    private RoundedImageView mRoundedImageViewSpeaker;
    private RelativeLayout mRelAnswerFromSpeaker;
    private RelativeLayout mRelInputFromSpeaker;
    private ImageView imageViewAnonymous;

    /**
     * Menu item id for Send; it is separate from the loader and operation id 100014 used for the
     * request.
     */
    private static final int ANSWER_SEND = 9012;

    // Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2 is sent only by onLoadFinished after a confirmed answer, and it closes
            // this screen through the activity's back handling.
            if (msg.what == 2) {
                getActivity().onBackPressed();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, so the Send action would never
        // appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied
        // against a container.
        mRootView = inflater.inflate(R.layout.fragment_answer, null, false);
        Bundle arguments = getArguments();
        // getArguments() must return a bundle here; the three keys below are read without
        // defaults.
        mQuestionId = arguments.getString("questionid");
        mEventId = arguments.getString("eventid");
        mRegistrantRole = arguments.getString("registrant_role");
        // Every display decision in prepareViews depends on this object, and a null result leaves
        // the inflated views unfilled.
        mTcQuestionObject = DB.getFirstObject("question", "id", mQuestionId);

        if(mTcQuestionObject != null){
            String isAnswered;
            isAnswered=mTcQuestionObject.get("question_isanswered");

            mAnswer=mTcQuestionObject.get("question_answer");
            if(isAnswered != null){
                // Worked example: "0" gives false, while "1" or "yes" gives true.
                mIsAnswered = !isAnswered.equalsIgnoreCase("0");
            }
        }


        // initializeViews must run first, because prepareViews writes to the view fields it
        // assigns.
        initializeViews(mRootView);
        prepareViews();

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {

        // Item added in code with a localized label and the ANSWER_SEND id that
        // onOptionsItemSelected matches.
        mMenuItemSend=menu.add(0, ANSWER_SEND, 0, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SEND));
        mMenuItemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Hidden by default; only the unanswered plus speaker case below makes it visible.
        mMenuItemSend.setVisible(false);
        if(mIsAnswered)
        {
            mMenuItemSend.setVisible(false);
        }
        else {
            // Relies on mIsAnswered, mRegistrantRole and mEtAnswer, all set during onCreateView.
            if (mRegistrantRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER)) {
                mMenuItemSend.setVisible(true);
                // Re-enables the answer field that prepareViews disabled, so a speaker can type
                // only when Send is available too.
                mEtAnswer.setEnabled(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case ANSWER_SEND:
                // Connectivity is checked before the text, so offline users see the no-connection
                // message even with an empty field.
                if (Check.isConnectedToInternet(getActivity())) {
                    // The answer is trimmed, so input of only spaces counts as empty and shows the
                    // "please type" message.
                    String temp = mEtAnswer.getText().toString().trim();
                    if(temp.length() > 0) {
                        sendAnswerRequest(temp);
                    }else{
                        Snackbar.make(mRootView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_PLEASE_TYPE_ANSWER), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(mRootView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                }
                break;
        }

        // Every item, Send included, still goes to the superclass, and its return value is used.
        return super.onOptionsItemSelected(item);
    }

    /**
     * <p>Method to send speaker's answer.</p>
     *
     * @param answer speaker's answer
     */
    private void sendAnswerRequest(@NonNull String answer) {

        // Seconds since the epoch, cast to int; for example 12345678 ms becomes "12345".
        String currentTimeStamp = String.valueOf((int) (System.currentTimeMillis() / 1000L));

        // POST parameters: event id, question id and the answer, followed by the login fields
        // added below.
        List<ParcelableNameValuePair> mPostParams = new ArrayList<ParcelableNameValuePair>();
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", mTcQuestionObject.get("id")));
        // The answer is passed through StringUtil.getUnicodeString before sending, and
        // prepareViews runs stored text through unescapeJava for display.
        mPostParams.add(new ParcelableNameValuePair("answer", StringUtil.getUnicodeString(answer)));


        String secretKey = "SALT_PLACEHOLDER";
        String userName = UserModule.getUserName(getContext());
        String passwordHash = UserModule.getPasswordHash(getContext());

        // Signature is the MD5 of user name, timestamp, password hash and key, concatenated in
        // that order; the same timestamp string is also sent as "currenttimestamp", so both stay
        // consistent.
        String md5Generated = Converter.md5(userName + currentTimeStamp + passwordHash + secretKey);

        mPostParams.add(new ParcelableNameValuePair("login", userName));
        mPostParams.add(new ParcelableNameValuePair("hash", md5Generated));
        mPostParams.add(new ParcelableNameValuePair("currenttimestamp", currentTimeStamp));


        // Wraps the parameter list for the loader; the true flag is passed as it stands.
        QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(mPostParams, true);

        // 100014 is used as both the operation id and the loader id, and onLoadFinished only
        // handles that id.
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100014, addQuestionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        // restartLoader replaces any earlier loader with this id, so each tap on Send builds a new
        // request; forceLoad starts it, and the bundle key must match the one onCreateLoader
        // reads.
        getActivity().getSupportLoaderManager().restartLoader(100014, bundle, this).forceLoad();


    }

    /**
     * <p>Method to prepare all views to show data.</p>
     */
    private void prepareViews() {

        // With no stored question nothing is filled in, and the field keeps the hint set by
        // initializeViews.
        if (mTcQuestionObject != null) {
            //region Questioner
            String registrantId = mTcQuestionObject.get("question_registrantid");
            final TCObject tcObjectRegistrant = DB.getFirstObject("registrant", "id", registrantId);

            // The anonymous flag counts only when it equals "1"; a missing value defaults to "0"
            // and so is not anonymous.
            boolean isAnonymous = mTcQuestionObject.get("question_anonymous", "0") .equalsIgnoreCase("1");
            String askByName = mTcQuestionObject.get("question_askedbyname");
            String askByCompany = mTcQuestionObject.get("question_askedbycompany");

            // Anonymous questions hide the name, company and photo and show the localized
            // anonymous label with the anonymous icon.
            if(isAnonymous)
            {
                mTvAttendeeName.setVisibility(View.GONE);
                mTvAttendeeCompanyName.setVisibility(View.GONE);
                tvAnonymous.setVisibility(View.VISIBLE);
                tvAnonymous.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));
                mRoundedImageView.setVisibility(View.GONE);
                imageViewAnonymous.setVisibility(View.VISIBLE);
                textViewInitial.setVisibility(View.GONE);

            }
            else {

                // A registrant object with no vars is treated as no stored registrant, so the
                // asked-by name and company on the question are used instead.
                if (tcObjectRegistrant.vars.size() == 0) {
                   // With no asked-by name either, the asker is shown as anonymous.
                   if(askByName != null) {
                       mTvAttendeeName.setText(askByName);
                       if(askByCompany != null) {
                           mTvAttendeeCompanyName.setText(askByCompany);
                       }
                       mRoundedImageView.setVisibility(View.GONE);
                       imageViewAnonymous.setVisibility(View.VISIBLE);
                   }
                    else
                   {
                       mTvAttendeeName.setVisibility(View.GONE);
                       mTvAttendeeCompanyName.setVisibility(View.GONE);
                       tvAnonymous.setVisibility(View.VISIBLE);
                       tvAnonymous.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));
                       mRoundedImageView.setVisibility(View.GONE);
                       imageViewAnonymous.setVisibility(View.VISIBLE);
                       textViewInitial.setVisibility(View.GONE);
                   }
                } else {
                    // Photo path: the image loads asynchronously, and if it fails the callback
                    // swaps the photo for initials.
                    if(tcObjectRegistrant.has("imageurl"))
                    {
                        mRoundedImageView.setVisibility(View.VISIBLE);
                        textViewInitial.setVisibility(View.GONE);
                        ImageUtil.ImageCallBack imageCallback = new ImageUtil.ImageCallBack() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                mRoundedImageView.setVisibility(View.GONE);
                                textViewInitial.setVisibility(View.VISIBLE);
                                // Concatenates Converter.getInitial of the first name with
                                // Converter.getInitial of the last name.
                                final String nameString = Converter.getInitial(tcObjectRegistrant.get("firstname")) + Converter.getInitial(tcObjectRegistrant.get("name"));
                                textViewInitial.setText(nameString);
                            }
                        };
                        ImageUtil.showImage(getActivity(),tcObjectRegistrant.get("imageurl"),mRoundedImageView,imageCallback);

                    }
                    else
                    {
                        // With no image URL the initials show straight away, built the same way as
                        // in the error callback.
                        mRoundedImageView.setVisibility(View.GONE);
                        textViewInitial.setVisibility(View.VISIBLE);
                        final String nameString = Converter.getInitial(tcObjectRegistrant.get("firstname")) + Converter.getInitial(tcObjectRegistrant.get("name"));

                        textViewInitial.setText(nameString);
                    }

                    // Built with "" defaults, so it is never null; a registrant with neither name
                    // gives " ", which trims to empty and takes the anonymous branch below.
                    String name = tcObjectRegistrant.get("firstname", "") + " " +
                            tcObjectRegistrant.get("name", "");

                    if (name != null) {
                        if (name.trim().length() > 0) {
                            mTvAttendeeName.setVisibility(View.VISIBLE);
                            mTvAttendeeCompanyName.setVisibility(View.VISIBLE);

                            mTvAttendeeName.setText(name);
                            tvAnonymous.setVisibility(View.GONE);
                            // With a company, both name and company show. Without one, both
                            // collapse and the full name goes in the anonymous text view instead.
                            if (tcObjectRegistrant.has("company")) {
                                mTvAttendeeCompanyName.setText(tcObjectRegistrant.get("company"));
                            }




                            else {
                                mTvAttendeeName.setVisibility(View.GONE);
                                mTvAttendeeCompanyName.setVisibility(View.GONE);
                                tvAnonymous.setVisibility(View.VISIBLE);
                                tvAnonymous.setText(name);
                            }
                        } else {

                            // A blank name shows the anonymous label and icon and hides the photo
                            // set up above.
                            mTvAttendeeName.setVisibility(View.GONE);
                            mTvAttendeeCompanyName.setVisibility(View.GONE);
                            tvAnonymous.setVisibility(View.VISIBLE);
                            tvAnonymous.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));
                            mRoundedImageView.setVisibility(View.GONE);
                            imageViewAnonymous.setVisibility(View.VISIBLE);

                        }


                    }

                }

            }

            //region question
            mTvquestion.setText(StringUtil.unescapeJava(mTcQuestionObject.get("question_description")));
            //endregion

            //region Speaker
            String mSpeakerId = mTcQuestionObject.get("question_speakerid");

            // The speaker section is filled only when the question has a speaker id; otherwise the
            // speaker views keep their layout defaults.
            if (mSpeakerId != null) {
                 mSpeaker = DB.getFirstObject("speakers", "id", mSpeakerId);

                if (mSpeaker.has("imageurl")) {
                    mRoundedImageViewSpeaker.setVisibility(View.VISIBLE);
                    textViewInitialSpeaker.setVisibility(View.GONE);
                    ImageUtil.ImageCallBack imageCallback = new ImageUtil.ImageCallBack() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            mRoundedImageViewSpeaker.setVisibility(View.GONE);
                            textViewInitialSpeaker.setVisibility(View.VISIBLE);
                            // Unlike the asker, the speaker's initial comes from
                            // Converter.getInitial applied once to the joined first name and last
                            // name.
                            final String nameString = StringUtil.concatenate(mSpeaker.get("firstname"), mSpeaker.get("name"));
                            textViewInitialSpeaker.setText(Converter.getInitial(nameString));

                        }
                    };
                    ImageUtil.showImage(getActivity(), mSpeaker.get("imageurl"), mRoundedImageViewSpeaker, imageCallback);

                } else {

                    mRoundedImageViewSpeaker.setVisibility(View.GONE);
                    textViewInitialSpeaker.setVisibility(View.VISIBLE);
                    final String nameString = StringUtil.concatenate(mSpeaker.get("firstname"), mSpeaker.get("name"));

                    textViewInitialSpeaker.setText(Converter.getInitial(nameString));
                }
                // The displayed name comes from StringUtil.concatenate, and the branches below
                // mirror the asker's name and company rules.
                String name = StringUtil.concatenate(mSpeaker.get("firstname"),mSpeaker.get("name"));

                if (name != null) {
                    if (name.trim().length() > 0) {
                        mTvSpeakerName.setVisibility(View.VISIBLE);
                        mTvSpeakerCompany.setVisibility(View.VISIBLE);

                        mTvSpeakerName.setText(name);
                        // A speaker with no company is shown as a single centred name in place of
                        // the name and company pair.
                        if (mSpeaker.has("company")) {
                            mTvSpeakerCompany.setText(mSpeaker.get("company"));
                        } else {
                            mTvSpeakerName.setVisibility(View.GONE);
                            mTvSpeakerCompany.setVisibility(View.GONE);
                            mSpeakerNameCenter.setVisibility(View.VISIBLE);
                            mSpeakerNameCenter.setText(name);
                        }
                    } else {
                        mTvSpeakerName.setVisibility(View.GONE);
                        mTvSpeakerCompany.setVisibility(View.GONE);
                        mSpeakerNameCenter.setVisibility(View.VISIBLE);
                        mSpeakerNameCenter.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));
                        // A blank speaker name shows the anonymous label and sets the anonymous
                        // drawable on the speaker image view.
                        mRoundedImageViewSpeaker.setImageResource(R.drawable.profile_anonymous);

                    }

                }

                //endregion


            }
            // Disabled for everyone here; onCreateOptionsMenu enables it again only for a speaker
            // on an unanswered question.
            mEtAnswer.setEnabled(false);


            // Answered questions show the answer panel, or, when no answer text is stored, a
            // read-only field with the "answered during presentation" hint.
            if (mIsAnswered) {
                //region isAnswered

                mRelAnswerFromSpeaker.setVisibility(View.VISIBLE);
                mRelInputFromSpeaker.setVisibility(View.GONE);
                // Clearing the key listener, not just disabling the field, keeps it from taking
                // any typed input.
                if (mAnswer == null) {
                    mRelAnswerFromSpeaker.setVisibility(View.GONE);
                    mRelInputFromSpeaker.setVisibility(View.VISIBLE);
                    mEtAnswer.setHint(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_QUESTION_ANSWERED_DURING_PRESENTATION));
                    mEtAnswer.setEnabled(false);
                    mEtAnswer.setKeyListener(null);

                } else {
                    // Reads "question_answer" from the question object again, the same key mAnswer
                    // was loaded from.
                    mTvAnswer.setText(StringUtil.unescapeJava(mTcQuestionObject.get("question_answer")));

                }
                //endregion
            } else {
                //region is not Answered
                mRelAnswerFromSpeaker.setVisibility(View.GONE);
                // Unanswered questions show the input area with the waiting hint by default.
                mRelInputFromSpeaker.setVisibility(View.VISIBLE);
                mEtAnswer.setHint(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_WAITING_FOR_AN_ANSWER_FROM_THE_SPEAKER));

                // Speakers get an empty hint and an editable field once the menu is built;
                // everyone else gets a field that cannot be typed into.
                if (mRegistrantRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER)) {
                    mEtAnswer.setHint("");
                } else {
                    mEtAnswer.setEnabled(false);
                    mEtAnswer.setKeyListener(null);
                }
                //endregion
            }


        }

    }

    /**
     * <p>Method to initialize all views of fragment.</p>
     *
     * @param mRootView Parent view to layout.
     */
    private void initializeViews(View mRootView) {

        // Binds every view field by id; the parameter shadows the mRootView field but refers to
        // the same inflated view.
        mRoundedImageView = (RoundedImageView) mRootView.findViewById(R.id.rounded_image_attendee);
        mTvAttendeeName = (TextView) mRootView.findViewById(R.id.tv_name_questioner);
        mTvAttendeeCompanyName = (TextView) mRootView.findViewById(R.id.tv_company_name_questioner);
        mTvquestion = (TextView) mRootView.findViewById(R.id.tv_question_to_speaker);
        mTvAnswer = (TextView) mRootView.findViewById(R.id.tv_answer);
        mEtAnswer = (EditText) mRootView.findViewById(R.id.edit_text_answer);
        tvAnonymous = (TextView) mRootView.findViewById(R.id.tv_questioner_name_anonymous);
        textViewInitial = (TextView) mRootView.findViewById(R.id.tv_profile_initial);
        mRelAnswerFromSpeaker = (RelativeLayout) mRootView.findViewById(R.id.rel_answer_from_speaker);
        mRelInputFromSpeaker = (RelativeLayout) mRootView.findViewById(R.id.rel_question_type_answer);
        mRoundedImageViewSpeaker = (RoundedImageView) mRootView.findViewById(R.id.rounded_image_speaker);
        mTvSpeakerName = (TextView) mRootView.findViewById(R.id.tv_name_speaker);
        mTvSpeakerCompany = (TextView) mRootView.findViewById(R.id.tv_company_name_speaker);
        textViewInitialSpeaker = (TextView) mRootView.findViewById(R.id.tv_profile_initial_speaker);
        mSpeakerNameCenter = (TextView) mRootView.findViewById(R.id.tv_speaker_name_center);
        imageViewAnonymous = (ImageView) mRootView.findViewById(R.id.image_view_anonymous);

        // Applies the shared font to the text views.
        UI.setFont(mTvAttendeeName);
        UI.setFont(mTvquestion);
        UI.setFont(mTvAnswer);
        UI.setFont(mEtAnswer);
        UI.setFont(tvAnonymous);
        UI.setFont(mTvSpeakerName);
        UI.setFont(mSpeakerNameCenter);

        // Applies the configured "textcolor" value to each text view by id within the root view.
        UI.setTextColor(R.id.tv_name_questioner, LO.getLo("textcolor"),mRootView);
        UI.setTextColor(R.id.tv_company_name_questioner, LO.getLo("textcolor"),mRootView);
        UI.setTextColor(R.id.tv_question_to_speaker, LO.getLo("textcolor"),mRootView);
        UI.setTextColor(R.id.tv_answer, LO.getLo("textcolor"),mRootView);
        UI.setTextColor(R.id.edit_text_answer, LO.getLo("textcolor"),mRootView);
        UI.setTextColor(R.id.tv_name_speaker, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_company_name_speaker, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_questioner_name_anonymous, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_speaker_name_center, LO.getLo("textcolor"),mRootView);

        // Default hint; prepareViews may replace it, depending on the answered state and role.
        mEtAnswer.setHint(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_WAITING_FOR_AN_ANSWER_FROM_THE_SPEAKER));

        // Transparent background, so whatever is behind the fragment shows through.
        mRootView.setBackgroundColor(Color.TRANSPARENT);

    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        // Stays null when the loader is created without arguments, and is passed on as is.
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");
        }

        // Every loader id gets the same loader type, which runs the request through a
        // QuestionController.
        return new JSONAsyncLoader<>(getActivity(), new QuestionController(getActivity()), asyncInputOperations);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, @Nullable Object data) {
        switch (loader.getId()) {
            case 100014:
                // mRootView is null after onDestroyView, so a result that arrives after the view
                // is gone is ignored.
                if (data != null && mRootView != null) {
                    TCObject tcObjectSendQuestion = (TCObject) data;
                    // Success needs the returned id to match this question's id and
                    // "question_isanswered" to equal "1". Any other response is ignored, with no
                    // message shown.
                    if (tcObjectSendQuestion != null && tcObjectSendQuestion.get("id") != null) {
                        if (tcObjectSendQuestion.get("id").equalsIgnoreCase(mTcQuestionObject.get("id")) &&
                                tcObjectSendQuestion.get("question_isanswered").equalsIgnoreCase("1")) {
                            Snackbar.make(mRootView,Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ANSWER_SENT), Snackbar.LENGTH_LONG).show();
                            // Going through the handler runs the back press in a later message
                            // rather than inside the loader callback.
                            handler.sendEmptyMessage(2);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Nothing to release, since no data from the loader is kept.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference lets the views be freed while the fragment lives on; the
        // mRootView null also makes onLoadFinished skip late results.
        mRootView = null;
        mTvAttendeeName = null;
        mTvSpeakerName = null;
        mTvAttendeeCompanyName = null;
        mTvSpeakerCompany = null;
        textViewInitial = null;
        mTvquestion = null;
        mTvAnswer = null;
        mEtAnswer = null;
        mRoundedImageView = null;
        mRoundedImageViewSpeaker = null;
        mRelAnswerFromSpeaker = null;
        mRelInputFromSpeaker = null;
        textViewInitialSpeaker = null;
        mSpeakerNameCenter = null;
        tvAnonymous = null;
        mMenuItemSend = null;
        imageViewAnonymous=null;

    }
}
