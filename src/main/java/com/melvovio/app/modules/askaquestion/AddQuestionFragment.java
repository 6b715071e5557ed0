/*
 * Builds and sends an audience question for an event, a session or a speaker, and loads the
 * speakers the question can be addressed to. onCreateView reads the ids from the fragment
 * arguments and the anonymous-question setting from the local database. It then calls
 * initializeViews to fill the attendee header and prepareViews to choose which name and company
 * inputs appear; prepareViews either fixes the speaker or starts loader 10002 to query eligible
 * speakers. The send menu item checks the inputs and calls sendQuestionRequest, which builds
 * signed post parameters and runs loader 10001. onLoadFinished handles both loaders: it reports
 * the send result and closes the screen on success, or it fills the speaker picker. The speaker
 * list, the selected speaker and the anonymous flag are shared by the click handlers, the dialog
 * adapter and the request builder.
 */
package com.melvovio.app.modules.askaquestion;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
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
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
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

import org.json.JSONException;
import org.json.JSONObject;

import static com.melvovio.app.utils.Constants.AskAQuestionLabel.*;

public class AddQuestionFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {
    /**
     * Menu item id of the send action, matched in onOptionsItemSelected. It lives in a different
     * id space from the loader ids 10001 (send) and 10002 (speaker query).
     */
    private static final int QUESTION_SEND = 9000;

    private String mSpeakerId;
    private String mEventId, mSessionId;
    private TCObject mSpeaker = null;
    /**
     * mIsAnonymous follows the checkbox and is read when the request is built. mIsAnonymousSetting
     * comes from the questionsettings row. The name-and-company requirement is set only by
     * prepareViews, for a guest when anonymity is off. The logged flag allows at most one
     * analytics event per press of send.
     */
    private boolean mIsUserLoggedIn, mIsAnonymous, mIsAnonymousSetting = false, mIsAskByNameAndAskByCompanyRequired, mixpanelAddQuestionLogged;
    /**
     * Filled by loader 10002. When it holds more than one speaker, a synthetic "to all" entry is
     * put at index 0. The dialog adapter and its click handler both index into this same list, so
     * their positions match.
     */
    private List<TCObject> mTcObjectSpeakerList = new ArrayList<>();
    /**
     * Recipient of the question. When it is null, or is the "to all" entry, the request carries no
     * speakerid.
     */
    private TCObject mSelectSpeaker;

    private EditText mEditTextQuestion, mEtAttendeeName, mEtAttendeeCompany;
    private ImageView mIbAnonymousCheckbox, mIvArrow;
    private RelativeLayout mRelAttendeeDetail, mRelativeLayoutSpeaker, mRelativeLayoutAnonymous, mRelDataInputAttendee;
    private TextView mTextViewCompanyLabel, mTextViewNameLabel, mTvSpeakerName, tvNameCenter;
    private Dialog mDialogSpeaker;
    private View mRootView;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2 is posted after a successful send. Handling it here runs the back
            // navigation on a later pass of the main looper rather than inside the loader
            // callback.
            if (msg.what == 2) {
                removeFragment();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the send action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_question, null, false);

        // The arguments bundle must be present, or the next line throws. speakerid and sessionid
        // may be null: a null speakerid triggers the speaker query in prepareViews, and a null
        // sessionid makes the query and request event-scoped.
        Bundle bundle = getArguments();
        mSpeakerId = bundle.getString("speakerid");
        mEventId = bundle.getString("eventid");
        mSessionId = bundle.getString("sessionid");
        mIsUserLoggedIn = UserModule.isLoggedIn(getActivity());

        // Anonymous posting is allowed unless allowanonymous is exactly "0", compared
        // case-insensitively. For example "1" gives true and "0" gives false. If the row or the
        // key is missing, the setting keeps its default of false.
        TCObject tcObjectQuestionSetting = DB.getFirstObject("questionsettings");
        if (tcObjectQuestionSetting != null && tcObjectQuestionSetting.has("allowanonymous")) {
            mIsAnonymousSetting = !tcObjectQuestionSetting.get("allowanonymous").equalsIgnoreCase("0");
        }
        // The order matters. initializeViews binds the view fields, and prepareViews then changes
        // their visibility. Both read mIsUserLoggedIn and mIsAnonymousSetting, which are set
        // above.
        initializeViews(mRootView);
        prepareViews();

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Html.fromHtml(String) is deprecated from API 24, so the overload is chosen by SDK level.
        // Both branches render any markup in the title.
        if (Build.VERSION.SDK_INT < 24)
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString()));
        else
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString(), Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, QUESTION_SEND, Menu.NONE, Localization.getStringByName(getActivity(), LABEL_SEND))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case QUESTION_SEND:
                // Reset on every press so that a new send attempt can log its analytics event
                // again.
                mixpanelAddQuestionLogged = false;
                if (Check.isConnectedToInternet(getActivity())) {
                    String strUserQuestion = mEditTextQuestion.getText().toString().trim();

                    // Guest with anonymity disabled: name and company are both mandatory. If both
                    // are empty, one combined message is shown; otherwise the missing field is
                    // named. Each failure returns before anything is sent.
                    if (mIsAskByNameAndAskByCompanyRequired) {
                        if (mEtAttendeeName.getText().toString().trim().length() == 0 && mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_TYPE_NAME_AND_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (mEtAttendeeName.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_TYPE_FILL_NAME), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_TYPE_FILL_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                    }
                    // Guest with anonymity allowed but not ticked, so the input fields are
                    // visible. The same checks run, but when both fields are empty the message
                    // suggests posting anonymously instead. Ticking the checkbox skips this block.
                    if (!mIsAnonymous && mIsAnonymousSetting && mRelDataInputAttendee.getVisibility() == View.VISIBLE) {
                        if (mEtAttendeeName.getText().toString().trim().length() == 0 && mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_MARK_POST_ANONYMOUS), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (mEtAttendeeName.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_TYPE_FILL_NAME), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_TYPE_FILL_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                    }
                    // A question that trims to empty is never sent; the user is prompted instead.
                    if (strUserQuestion.length() > 0) {
                        sendQuestionRequest(strUserQuestion);
                    } else {
                        Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_PLEASE_TYPE_QUESTION), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(mRootView, Localization.getStringByName(getActivity(), NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                }
                // There is no early return on success; control falls through to super like the
                // other paths.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendQuestionRequest(@NonNull String description) {
        long millisTime = System.currentTimeMillis();
        // Milliseconds are turned into whole seconds and cast to int. For example, 12345678 ms
        // becomes "12345". The same string is used in the signature hash and in the
        // currenttimestamp parameter, so both always agree.
        String currentTime = String.valueOf((int) (millisTime / 1000L));

        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        // A session id scopes the question to that session and logs the analytics event keyed by
        // session.
        if (mSessionId != null) {
            mPostParams.add(new ParcelableNameValuePair("sessionid", mSessionId));
            if (!mixpanelAddQuestionLogged) {
                MixpanelHandler.INSTANCE.trackAction("addquestion", "session", mSessionId);
                mixpanelAddQuestionLogged = true;
            }
        }
        // The "to all" entry is recognised by comparing its concatenated name with the localized
        // label. Choosing it therefore sends the question without a speakerid.
        if (mSelectSpeaker != null && !StringUtil.concatenate(mSelectSpeaker.get("firstname"), mSelectSpeaker.get("name")).equalsIgnoreCase(Localization.getStringByName(getActivity(), LABEL_TO_ALL))) {
            mPostParams.add(new ParcelableNameValuePair("speakerid", mSelectSpeaker.get("id")));
            // The speaker-keyed event is logged only when there is no session, so one send
            // produces one event.
            if (mSessionId == null && !mixpanelAddQuestionLogged) {
                MixpanelHandler.INSTANCE.trackAction("addquestion", "speaker", mSelectSpeaker.get("id"));
                mixpanelAddQuestionLogged = true;
            }
        }
        mPostParams.add(new ParcelableNameValuePair("description", StringUtil.getUnicodeString(description)));
        // The server receives "1" or "0", taken from the checkbox state at the moment of sending.
        String isAnonymous = mIsAnonymous ? "1" : "0";
        mPostParams.add(new ParcelableNameValuePair("anonymous", isAnonymous));
        SharedPreferences pref = UserModule.getAppUserModulePreferences(getContext());
        // Both branches sign the request and send the registrant id, and both expect getRegistrant
        // to return an object. They differ only in askbyname and askbycompany. A guest who is not
        // anonymous sends the typed fields. A logged-in user who is not anonymous sends neither.
        // An anonymous sender sends the registrant's stored name and company alongside
        // anonymous=1.
        if (!mIsAnonymous) {
            addLoginParams(currentTime, mPostParams, pref);
            TCObject registrant = UserModule.getRegistrant(getActivity());
            mPostParams.add(new ParcelableNameValuePair("registrant", registrant.get("id")));
            if (!mIsUserLoggedIn) {
                mPostParams.add(new ParcelableNameValuePair("askbyname", mEtAttendeeName.getText().toString().trim()));
                mPostParams.add(new ParcelableNameValuePair("askbycompany", mEtAttendeeCompany.getText().toString().trim()));
            }
        } else {
            addLoginParams(currentTime, mPostParams, pref);
            TCObject registrant = UserModule.getRegistrant(getActivity());
            mPostParams.add(new ParcelableNameValuePair("registrant", registrant.get("id")));
            mPostParams.add(new ParcelableNameValuePair("askbyname", registrant.get("name")));
            mPostParams.add(new ParcelableNameValuePair("askbycompany", registrant.get("company")));
        }
        // The parameters are wrapped with operation id 10001 and stored in a Bundle, which
        // onCreateLoader reads back under the same key.
        QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10001, addQuestionRequestObject);
        Bundle b = new Bundle();
        b.putParcelable("addQuestionRequestObject", asyncInputOperations);

        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10001);
        // After a previous send, loader 10001 already exists. restartLoader replaces it and uses
        // the new bundle, whereas initLoader would reuse the existing loader with the old
        // arguments. forceLoad starts the work at once in either case.
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10001, b, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10001, b, this).forceLoad();
        }
    }

    /**
     * Appends the login, the signature hash and the timestamp it was computed with. The caller
     * must pass the same currentTime it uses elsewhere in the request.
     */
    private void addLoginParams(String currentTime, List<ParcelableNameValuePair> mPostParams, SharedPreferences pref) {
        String salt = "SALT_PLACEHOLDER";
        String login = UserModule.getUserName(getContext());
        String passhash = UserModule.getPasswordHash(getContext());
        // Request signature: md5 of login, timestamp, password hash and salt
        String hash = Converter.md5(login + currentTime + passhash + salt);
        mPostParams.add(new ParcelableNameValuePair("login", login));
        mPostParams.add(new ParcelableNameValuePair("hash", hash));
        mPostParams.add(new ParcelableNameValuePair("currenttimestamp", currentTime));
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        // If args is null, the loader receives a null operation.
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");
        }
        // Both loader ids are created here with the same loader and controller types; only the
        // bundle they receive differs.
        return new JSONAsyncLoader<>(getActivity(), new QuestionController(getActivity()), asyncInputOperations);
    }

    private void removeFragment() {
        // Closes the screen the same way a user back press would.
        getActivity().onBackPressed();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, @Nullable Object object) {

        // The result type depends on the loader id: a JSONObject for a send and a TCObject list
        // for the speaker query.
        switch (loader.getId()) {

            case 10001:
                // mRootView is cleared in onDestroyView, so a result that arrives after the view
                // is gone is dropped.
                if (object != null && mRootView != null) {

                    String strReaponseStatus = "", strReponseError = "";
                    JSONObject jsonObject = (JSONObject) object;
                    // If status is missing, both strings stay empty and the send counts as a
                    // failure. If only error is missing, status keeps its value. For example,
                    // {"status":"200"} leaves error as "" and passes the success check below.
                    try {
                        strReaponseStatus = jsonObject.getString("status");
                        strReponseError = jsonObject.getString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }
                    // Success needs status "200" and an empty error. Any other case shows the
                    // server's error text, which may be empty.
                    if (strReaponseStatus.equalsIgnoreCase("200") && strReponseError.equalsIgnoreCase("")) {
                        Snackbar.make(mRootView, Localization.getStringByName(getActivity(), LABEL_QUESTION_SENT), Snackbar.LENGTH_LONG).show();
                        handler.sendEmptyMessage(2);
                    } else {
                        Snackbar.make(mRootView, strReponseError, Snackbar.LENGTH_LONG).show();
                    }
                }

                break;
            case 10002:
                if (object != null && mRootView != null) {
                    List<TCObject> tcObjectSpeakerList = (ArrayList<TCObject>) object;
                    mTcObjectSpeakerList = tcObjectSpeakerList;

                    // With no speakers the picker row is hidden. With exactly one, the arrow is
                    // hidden because there is nothing to choose.
                    if (mTcObjectSpeakerList.size() == 0) {
                        mRelativeLayoutSpeaker.setVisibility(View.GONE);
                    } else if (mTcObjectSpeakerList.size() == 1) {
                        mIvArrow.setVisibility(View.GONE);

                    }
                    // The first speaker is preselected. With several speakers, the "to all" entry
                    // is inserted in front and becomes the default. For example, [A, B] becomes
                    // [All, A, B] with All selected and its label shown.
                    if (mTcObjectSpeakerList.size() > 0) {
                        mSelectSpeaker = mTcObjectSpeakerList.get(0);
                        String fullName = StringUtil.concatenate(mSelectSpeaker.get("firstname"), mSelectSpeaker.get("name"));
                        mTvSpeakerName.setText(fullName);
                        if (mTcObjectSpeakerList.size() > 1) {

                            TCObject allSpeaker = new TCObject();
                            String allSpeakerString = Localization.getStringByName(getActivity(), LABEL_TO_ALL);
                            // Only name is set on this entry; firstname and id stay unset. That is
                            // why sendQuestionRequest matches it by label and not by id.
                            allSpeaker.vars.put("name", allSpeakerString);
                            mTcObjectSpeakerList.add(0, allSpeaker);
                            mSelectSpeaker = mTcObjectSpeakerList.get(0);
                            mTvSpeakerName.setText(allSpeakerString);

                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }


    /**
     * Binds the view fields, applies the shared font, text colour and localized labels, and wires
     * the checkbox and the arrow. For a logged-in user it also fills the header with an avatar or
     * initials plus the name and company.
     */
    private void initializeViews(final View view) {
        TextView mTextViewSpeakerLabel, mTextViewPostAnonymouslyLabel, mTextViewProfileInitial;
        final RoundedImageView mRoundedImageView = (RoundedImageView) view.findViewById(R.id.rounded_image_attendee);
        TextView mTvAttendeeName = (TextView) view.findViewById(R.id.tv_name_attendee);
        TextView mTvAttendeeCompanyName = (TextView) view.findViewById(R.id.tv_company_name_attendee);
        mEtAttendeeName = (EditText) view.findViewById(R.id.et_name_attendee);
        mEtAttendeeCompany = (EditText) view.findViewById(R.id.et_company_attendee);
        mIbAnonymousCheckbox = (ImageView) view.findViewById(R.id.image_button_checked_anonymous);
        mIvArrow = (ImageView) view.findViewById(R.id.iv_arrow_down);
        mTvSpeakerName = (TextView) view.findViewById(R.id.tv_speaker_name);
        mRelDataInputAttendee = (RelativeLayout) view.findViewById(R.id.rel_attendee_data_input);
        mRelAttendeeDetail = (RelativeLayout) view.findViewById(R.id.rel_attendee_detail);
        mTextViewProfileInitial = (TextView) view.findViewById(R.id.tv_profile_initial);
        FastImageLoader fastImageLoader = new FastImageLoader(getActivity());
        mRelativeLayoutAnonymous = (RelativeLayout) view.findViewById(R.id.rel_attendee_anonynmous);
        mTextViewNameLabel = (TextView) view.findViewById(R.id.tv_label_name);
        mTextViewCompanyLabel = (TextView) view.findViewById(R.id.tv_label_company);
        mTextViewSpeakerLabel = (TextView) view.findViewById(R.id.tv_speaker);
        mTextViewPostAnonymouslyLabel = (TextView) view.findViewById(R.id.tv_post_question_anonymously);
        mEditTextQuestion = (EditText) view.findViewById(R.id.tv_question);
        mRelativeLayoutSpeaker = (RelativeLayout) view.findViewById(R.id.rel_show_speakers);
        tvNameCenter = (TextView) view.findViewById(R.id.tv_questioner_name_center);

        UI.setFont(mTvAttendeeName);
        UI.setFont(mTvAttendeeCompanyName);
        UI.setFont(mEtAttendeeName);
        UI.setFont(mEtAttendeeCompany);
        UI.setFont(mTvSpeakerName);
        UI.setFont(mTextViewNameLabel);
        UI.setFont(mTextViewCompanyLabel);
        UI.setFont(mTextViewSpeakerLabel);
        UI.setFont(mTextViewPostAnonymouslyLabel);
        UI.setFont(mEditTextQuestion);
        UI.setFont(tvNameCenter);


        UI.setTextColor(R.id.tv_name_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_company_name_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.et_name_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.et_company_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_speaker_name, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_label_name, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_label_company, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_post_question_anonymously, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_question, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_questioner_name_center, LO.getLo("textcolor"), view);

        mTextViewNameLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_NAME));
        mTextViewCompanyLabel.setText(Localization.getStringByName(getActivity(), LABEL_COMPANY));
        mTextViewSpeakerLabel.setText(Localization.getStringByName(getActivity(), LABEL_SPEAKER));
        mTextViewPostAnonymouslyLabel.setText(Localization.getStringByName(getActivity(), LABEL_POST_YOUR_QUESTION_ANONYMOUSLY));
        mEditTextQuestion.setHint(Localization.getStringByName(getActivity(), LABEL_TYPE_YOUR_QUESTION));

        view.setBackgroundColor(Color.TRANSPARENT);
        mIbAnonymousCheckbox.setOnClickListener(this);
        mIvArrow.setOnClickListener(this);


        // The registrant header is filled only for a logged-in user; guests get the input fields
        // that prepareViews shows.
        if (mIsUserLoggedIn) {
            final TCObject mRegistrant = UserModule.getRegistrant(getActivity());
            if (mRegistrant.has("imageurl")) {
                // If the avatar fails to load, the image is swapped for a text badge of initials,
                // the same fallback used when no imageurl exists.
                ImageUtil.ImageCallBack imageCallback = new ImageUtil.ImageCallBack() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        mRoundedImageView.setVisibility(View.GONE);
                        TextView tv = (TextView) view.findViewById(R.id.tv_profile_initial);
                        tv.setVisibility(View.VISIBLE);

                        tv.setText(Converter.getInitial(mRegistrant.get("firstname"))
                                + Converter.getInitial(mRegistrant.get("name")));
                    }
                };
                ImageUtil.showImage(getActivity(), mRegistrant.get("imageurl"), mRoundedImageView, imageCallback);
            } else {
                mRoundedImageView.setVisibility(View.GONE);
                TextView tv = (TextView) view.findViewById(R.id.tv_profile_initial);
                tv.setVisibility(View.VISIBLE);

                tv.setText(Converter.getInitial(mRegistrant.get("firstname")) + Converter.getInitial(mRegistrant.get("name")));
            }

            mTvAttendeeName.setText(mRegistrant.get("firstname", "") + " " + mRegistrant.get("name", ""));
            // Missing parts default to "", so a registrant with no names gives " ", which trims to
            // empty and skips the visibility changes below.
            String name = mRegistrant.get("firstname", "") + " " + mRegistrant.get("name", "");
            if (name != null && !(name.trim().length() < 1)) {
                mTvAttendeeName.setVisibility(View.VISIBLE);
                mTvAttendeeCompanyName.setVisibility(View.VISIBLE);
                mTvAttendeeName.setText(name);
                tvNameCenter.setVisibility(View.GONE);


                // Without a company, the name and company lines are hidden and the name is shown
                // alone in the centred view.
                if (mRegistrant.has("company")) {
                    mTvAttendeeCompanyName.setText(mRegistrant.get("company"));
                } else {
                    mTvAttendeeName.setVisibility(View.GONE);
                    mTvAttendeeCompanyName.setVisibility(View.GONE);

                    tvNameCenter.setVisibility(View.VISIBLE);
                    tvNameCenter.setText(name);
                }

            }


        }
    }

    /**
     * Sets the form layout from two flags. With anonymity off, a guest gets mandatory inputs and a
     * logged-in user gets the detail header. With anonymity on, a guest gets optional inputs, and
     * the checkbox row is shown for both kinds of user. The speaker is then either fixed from the
     * arguments or queried.
     */
    private void prepareViews() {
        if (!mIsAnonymousSetting) {
            mRelativeLayoutAnonymous.setVisibility(View.GONE);
            if (!mIsUserLoggedIn) {
                mIsAskByNameAndAskByCompanyRequired = true;
                mRelAttendeeDetail.setVisibility(View.GONE);
                mRelDataInputAttendee.setVisibility(View.VISIBLE);
                mTextViewNameLabel.setText(Localization.getStringByName(getActivity(), LABEL_NAME));
                mTextViewCompanyLabel.setText(Localization.getStringByName(getActivity(), LABEL_COMPANY));
            } else {
                mRelAttendeeDetail.setVisibility(View.VISIBLE);
                mRelDataInputAttendee.setVisibility(View.GONE);
            }
        } else {

            if (!mIsUserLoggedIn) {
                mRelAttendeeDetail.setVisibility(View.GONE);
                mRelDataInputAttendee.setVisibility(View.VISIBLE);
                mTextViewNameLabel.setText(Localization.getStringByName(getActivity(), LABEL_NAME_OPTIONAL));
                mTextViewCompanyLabel.setText(Localization.getStringByName(getActivity(), LABEL_COMPANY_OPTIONAL));
            }
            mRelativeLayoutAnonymous.setVisibility(View.VISIBLE);
        }

        // A speaker passed in the arguments is loaded from the database and preselected. The arrow
        // is hidden so the choice cannot change. The lookup is expected to find a row.
        if (mSpeakerId != null) {
            mSpeaker = DB.getFirstObject("speakers", "id", mSpeakerId);
            mSelectSpeaker = mSpeaker;
            mTvSpeakerName.setText(StringUtil.concatenate(mSpeaker.get("firstname"), mSpeaker.get("name")));
            mIvArrow.setVisibility(View.GONE);
        } else {
            String mSpeakerQuery;
            // A session query lists only that session's speakers that allow Q&A, through the
            // speaker_session join, ordered by name. Otherwise all Q&A speakers of the event are
            // listed. sqlEscapeString quotes each id as a SQL string literal.
            if (mSessionId != null) {
                mSpeakerQuery = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(mSessionId) +
                        " ORDER BY speakers.name";
            } else {
                mSpeakerQuery = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + DatabaseUtils.sqlEscapeString(String.valueOf(mEventId));
            }
            QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(mSpeakerQuery);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10002, addQuestionRequestObject);
            Bundle b = new Bundle();
            b.putParcelable("addQuestionRequestObject", asyncInputOperations);
            // restartLoader always runs the new query, even if a loader with id 10002 already
            // exists.
            getActivity().getSupportLoaderManager().restartLoader(10002, b, this).forceLoad();
        }
    }

    /**
     * Builds a cancelable dialog over the shared speaker list. A row tap in the adapter updates
     * the selection and dismisses the dialog kept in mDialogSpeaker.
     */
    private void showSpeakersListDialog() {
        mDialogSpeaker = new Dialog(getActivity());
        mDialogSpeaker.setTitle(Localization.getStringByName(getActivity(), LABEL_SELECT_SPEAKER));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        mDialogSpeaker.setContentView(v);
        mDialogSpeaker.setCancelable(true);

        RecyclerView mRecyclerViewSpeaker = (RecyclerView) mDialogSpeaker.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerViewSpeaker.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerViewSpeaker.getContext(), linearLayoutManager.getOrientation());
        GradientDrawable gd = new GradientDrawable();
        // The drawable's 2 by 2 size sets the divider's thickness; its colour comes from the
        // cellSeparator layout value.
        gd.setSize(2, 2);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(LO.getLo("cellSeparator"));
        dividerItemDecoration.setDrawable(gd);
        mRecyclerViewSpeaker.addItemDecoration(dividerItemDecoration);

        SpeakerAdapter speakerAdapter = new SpeakerAdapter(mTcObjectSpeakerList);
        mRecyclerViewSpeaker.setAdapter(speakerAdapter);
        mDialogSpeaker.show();
    }

    /**
     * Returns true if the stored app type is "private", if the event's permissions are private, if
     * the launcher with moduletypeid 102 is private, or if anonymous questions are disabled. It
     * returns false only when none of these holds. The event and launcher rows are expected to
     * exist.
     */
    private boolean hideAnonymous() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("TAPTARGET", Context.MODE_PRIVATE);
        if (sharedPreferences.getString("APPTYPE", "public").equalsIgnoreCase("private")) {
            return true;
        } else {
            TCObject tcObject = DB.getFirstObject("events", "id", mEventId);
            String permission = tcObject.get("permissions");
            if (permission != null && permission.equalsIgnoreCase("private")) {
                return true;
            } else {
                String permission1 = DB.getFirstObject("launchers", "moduletypeid", "102").get("permissions");
                if (permission1 != null && permission1.equalsIgnoreCase("private")) {
                    return true;
                } else {
                    if (!mIsAnonymousSetting) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

        }
    }

    @Override
    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:
                // Toggles the flag and swaps the checkbox image to match. The flag is read only
                // when validating and building the request.
                if (!mIsAnonymous) {
                    mIsAnonymous = true;
                    mIbAnonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                } else {
                    mIsAnonymous = false;
                    mIbAnonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                }
                break;

            case R.id.iv_arrow_down:
                // The picker opens only when there is a real choice. A list of one is already
                // preselected, and its arrow is hidden.
                if (mTcObjectSpeakerList.size() > 1) {

                    showSpeakersListDialog();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Clears view references once the view is destroyed. onLoadFinished relies on mRootView
        // being null here to ignore late results.
        super.onDestroyView();

        mEditTextQuestion = null;
        mEtAttendeeCompany = null;
        mEtAttendeeName = null;
        mIbAnonymousCheckbox = null;
        mIvArrow = null;
        mRelAttendeeDetail = null;
        mRelativeLayoutSpeaker = null;
        mRelativeLayoutAnonymous = null;
        mRelDataInputAttendee = null;
        mTextViewCompanyLabel = null;
        mTextViewNameLabel = null;
        mTvSpeakerName = null;
        tvNameCenter = null;
        mDialogSpeaker = null;
        mRootView = null;
    }

    /**
     * Holds the same list object as mTcObjectSpeakerList, so adapter positions match the indices
     * the click handler reads from the fragment field.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.ViewHolder> {

        private List<TCObject> mSpeakerList;

        SpeakerAdapter(List<TCObject> speakerList) {
            mSpeakerList = speakerList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TCObject speaker = mSpeakerList.get(position);
            String fullName = StringUtil.concatenate(speaker.get("firstname"), speaker.get("name"));
            // Names may contain HTML, which is rendered to plain text and then passed through
            // unicodeToString before display.
            holder.textSpeakerName.setText(Converter.unicodeToString(Html.fromHtml(fullName).toString()));
        }

        @Override
        public int getItemCount() {
            return mSpeakerList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private TextView textSpeakerName;

            ViewHolder(@NonNull View v) {
                super(v);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the row's current position. The chosen entry
                        // becomes the recipient, its label is updated and the dialog closes.
                        mSelectSpeaker = mTcObjectSpeakerList.get(getAdapterPosition());
                        mTvSpeakerName.setText(StringUtil.concatenate(mSelectSpeaker.get("firstname"), mSelectSpeaker.get("name")));
                        mDialogSpeaker.dismiss();
                    }
                });

                textSpeakerName = (TextView) v.findViewById(R.id.text_view_speaker_name);
                UI.setFont(textSpeakerName);
                UI.setTextColor(R.id.text_view_speaker_name, LO.getLo("textcolor"), v);
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
