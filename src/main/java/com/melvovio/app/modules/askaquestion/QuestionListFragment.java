/*
 * Shows the questions asked for one session or speaker of an event, and lets the user like,
 * dislike, moderate, answer, screen and delete them. On view creation it reads the arguments,
 * works out the registrant's role and the event's moderation level, shows role-dependent panels,
 * binds an adapter to a shared list and loads the first page. Each adapter callback becomes a
 * parameter list with login, hash and timestamp, wrapped in AsyncInputOperations and run on a
 * loader with its own id. onLoadFinished uses that id to pick an updater, which patches the
 * matching row in mTcObjectQuestionList and redraws. Offline, rows come from a local SQL query on
 * a separate loader.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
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
 * Acts as the adapter's AdapterCallbackInf, so question actions come back here as requests. It is
 * also the callback for every loader it starts, so all network and local results return to
 * onLoadFinished.
 */
public class QuestionListFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterCallbackInf {

    /**
     * The "type your question" row; a click opens the add-question screen through onClick.
     */
    private
    @Nullable
    RelativeLayout mRlTypeQuestion;
    private
    @Nullable
    RecyclerView mRecyclerViewQuestions;
    private
    @Nullable
    QuestionListAdapter mAdapter;
    private
    @Nullable
    RoundedImageView mRoundedImageUser;
    private
    @Nullable
    TextView mTvTypeQuestion;
    private
    @Nullable
    ProgressBar mProgressBar;
    private
    @Nullable
    TextView mTextViewAll;
    private
    @Nullable
    TextView mTextViewModerator;
    private
    @Nullable
    TextView mTextViewSpeakerTop;
    private
    @Nullable
    RelativeLayout mRelativeLayoutTypeYourQuestion;
    private
    @Nullable
    RelativeLayout mRelativeLayoutSpeakerTop;
    private
    @Nullable
    TextView mTextViewNoQuestionAvailable;
    private
    @Nullable
    RelativeLayout mRelativeLayoutModerateOption;
    private
    @Nullable
    ImageView imageViewAnonymous;
    /**
     * Always the same object as mAdapter, replaced together with it, and used only to push list
     * changes with resetList.
     */
    private
    @Nullable
    AdapterMethodsInf mAdapterMethodsInf;
    /**
     * Stay null until onCreateOptionsMenu runs and again after onDestroyView, which is why
     * updaters null-check them before toggling visibility. itemEdit also stays null for roles that
     * get no edit action.
     */
    private
    @Nullable
    MenuItem itemFiler, itemEdit, itemInfo;
    /**
     * Copied from the fragment arguments; either mSessionId or mSpeakerId scopes the list, and
     * mEventId goes into every server request.
     */
    private
    @Nullable
    String mEventId, mSessionId, mSpeakerId, mSessionName, mSpeakerName;
    /**
     * After onCreateView it holds only the first entry of the comma-separated reg_roles, or the
     * attendee constant when there is no registrant row or no session speaker link.
     */
    private
    @Nullable
    String mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
    /**
     * Sent to the server as "viewtype" and, offline, chooses the popular or recent SQL ordering;
     * changed only from the filter context menu.
     */
    private
    @NonNull
    String mViewType = Constants.AskAQuestionLabel.VIEW_TYPE_RECENT;
    private
    @Nullable
    View mView;
    /**
     * Stays empty when the settings row is missing or lacks "moderation", so equalsIgnoreCase
     * checks on it are false rather than null errors.
     */
    private
    @Nullable
    String mModerationLevel = "";
    /**
     * True while the edit (delete) mode is active. Back press, a reload, opening the add screen or
     * a finished delete turn it off again, and each resets the edit title with deleteMenuText.
     */
    private boolean isDeleteOn;
    private boolean mIsUserLoggedIn;
    /**
     * The All/Moderated toggle. Sent as "moderated" 1 or 0 online, and offline it narrows the SQL
     * to approved, sent-to-speaker, denied or answered questions.
     */
    private boolean mModeratedSelected;
    /**
     * May be null when no settings row exists for the event; requestQuestion then only stops the
     * refresh spinner and loads nothing.
     */
    private TCObject tcObjectQuestionSetting;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The one list instance handed to each adapter. Updaters mutate it in place and then call
     * resetList, so it must never be reassigned.
     */
    private @NonNull ArrayList<TCObject> mTcObjectQuestionList = new ArrayList<>();
    /**
     * Page size used as the server "limit" and the SQL LIMIT; also passed to the adapter, which
     * asks for more pages through callQuestionRequest.
     */
    private int mLimit = 10; //Setting how many question to be fetched
    /**
     * Menu item ids for the options menu; they are matched in onOptionsItemSelected and kept apart
     * from the context menu ids 0 and 1.
     */
    private final int FILTER = 2361;
    private final int INFO = 2362;
    private final int EDIT = 2363;
    /**
     * Turned false when the settings row lacks "displayquestions". It lets onCreateOptionsMenu
     * hide the items when the empty state was decided before the menu existed.
     */
    private boolean isQuestionSettingAvailable = true;

    /**
     * Asks the server to like the question on loader 10004; the result goes to
     * UpdateListWithLikeDisLike with status "like".
     */
    @Override
    public void addLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        // addLoginParams appends login, hash, currenttimestamp and registrant to the same list and
        // returns it.
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        // The operation id equals the loader id, so onLoadFinished can tell which action a result
        // belongs to.
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10004, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        // restartLoader is used when a loader with this id already exists, so the new bundle
        // replaces the old one; initLoader would reuse the existing loader and ignore the new
        // arguments. forceLoad is then called on the returned loader to start the request right
        // away.
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10004);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10004, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10004, bundle, this).forceLoad();
        }
    }

    /**
     * Withdraws a like on loader 10005; onLoadFinished passes status null, which clears the row's
     * like_dislike marker.
     */
    @Override
    public void removeLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10005, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10005);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10005, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10005, bundle, this).forceLoad();
        }
    }

    /**
     * Dislikes the question on loader 10006; the reply updates the counts and sets like_dislike to
     * "dislike".
     */
    @Override
    public void addDisLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10006, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10006);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10006, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10006, bundle, this).forceLoad();
        }
    }

    /**
     * Withdraws a dislike on loader 10007; like 10005, the reply clears like_dislike to null.
     */
    @Override
    public void removeDisLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10007, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10007);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10007, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10007, bundle, this).forceLoad();
        }
    }

    /**
     * Paging hook for the adapter, using the current view type and no progress bar. For example,
     * with mLimit 10 the second page is offset 10, limit 10, and updateQuestionList appends it
     * because the echoed offset is not "0".
     */
    @Override
    public void callQuestionRequest(int offset, int limit) {
        requestQuestion(offset, limit, mViewType, false);
    }

    /**
     * Marks the question answered on loader 10008; updateListWithMarkAsAnsweredOrUnAnswered copies
     * question_isanswered from the reply.
     */
    @Override
    public void markedAnsweredRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10008, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10008);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10008, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10008, bundle, this).forceLoad();
        }
    }

    /**
     * Approves the question on loader 10009; the reply's question_questionstatus is copied into
     * the row by updateListWithQuestionStatus.
     */
    @Override
    public void approveQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10009, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10009);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10009, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10009, bundle, this).forceLoad();
        }
    }

    /**
     * Denies the question on loader 10010, with the same status-copy handling as approve.
     */
    @Override
    public void denyQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10010, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10010);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10010, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10010, bundle, this).forceLoad();
        }
    }

    /**
     * Forwards the question to the speaker on loader 10011; the new status arrives through
     * updateListWithQuestionStatus.
     */
    @Override
    public void sendToSpeakerQuestionRequest(Object o) {
        TCObject tcObjectQuestion = (TCObject) o;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10011, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10011);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10011, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10011, bundle, this).forceLoad();
        }
    }

    /**
     * Puts the question on the external screen on loader 10012; the reply's
     * question_showonexternalscreen flag is copied into the row.
     */
    @Override
    public void sendToScreenQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10012, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10012);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10012, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10012, bundle, this).forceLoad();
        }
    }

    /**
     * Takes the question off the external screen on loader 10016, with the same handler as sending
     * it to the screen.
     */
    @Override
    public void removeFromScreenQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10016, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10016);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10016, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10016, bundle, this).forceLoad();
        }
    }

    /**
     * Deletes the question on loader 10013; UpdateListDelete then leaves edit mode and shows the
     * deleted message.
     */
    @Override
    public void deleteQuestionRequest(Object o) {
        TCObject tcObjectQuestion = (TCObject) o;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10013, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10013);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10013, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10013, bundle, this).forceLoad();
        }
    }

    /**
     * Marks the question unanswered on loader 100017, which shares the answered-flag handler with
     * 10008.
     */
    @Override
    public void markedUnAnsweredRequest(Object object) {

        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100017, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(100017);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100017, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100017, bundle, this).forceLoad();
        }
    }

    /**
     * Withdraws the question from the speaker on loader 100018; the returned status is applied
     * like approve and deny.
     */
    @Override
    public void pullBackFromSpeakerRequest(Object o) {
        TCObject tcObjectQuestion = (TCObject) o;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100018, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(100018);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100018, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100018, bundle, this).forceLoad();
        }
    }

    /**
     * Lower-case constant names matched case-insensitively by toRole; they pick which top panels
     * prepareViews shows.
     */
    public enum Role {
        attendee, moderator, speaker
    }

    /**
     * Maps a role string to Role, falling back to attendee for unknown values and for null,
     * because equalsIgnoreCase(null) is false. For example "Moderator" gives moderator, while
     * "organizer" gives attendee.
     */
    private Role toRole(String role) {
        for (Role r : Role.values()) {
            if (r.name().equalsIgnoreCase(role)) {
                return r;
            }
        }
        return Role.attendee;
    }

    /**
     * Turns on options-menu callbacks before the base class runs, so onCreateOptionsMenu is called
     * for this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Arguments, role and moderation level are settled first, because initializeViews,
     * prepareViews and the menu all read them. The view is built after that, which also starts the
     * first load.
     */
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_question_list, null, false);
        mIsUserLoggedIn = UserModule.isLoggedIn(getActivity());
        // getArguments must be non-null here; absent keys leave the matching id or name null.
        Bundle arguments = getArguments();
        mSpeakerId = arguments.getString("speakerid");
        mEventId = arguments.getString("eventid");
        mSessionId = arguments.getString("sessionid");
        mSessionName = arguments.getString("sessionname");
        mSpeakerName = arguments.getString("speakername");

        // Holds the moderation and display settings for this event, or null when there is none.
        tcObjectQuestionSetting = DB.getFirstObject("questionsettings", "eventid", mEventId);
        TCObject tcObjectRegistrant = DB.getFirstObject("registrant", "id", UserModule.getRegistrant(getActivity()).get("id"));

        if (tcObjectQuestionSetting != null && tcObjectQuestionSetting.has("moderation")) {
            mModerationLevel = tcObjectQuestionSetting.get("moderation");
        }
        // reg_roles may hold several comma-separated roles; only the first is kept. For example
        // "speaker,moderator" becomes "speaker".
        mRoleRegistrant = tcObjectRegistrant != null ? tcObjectRegistrant.get("reg_roles") : null;
        if (null == mRoleRegistrant) {
            mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
        } else {
            String[] roles = mRoleRegistrant.split(",");
            if (null != roles) {
                mRoleRegistrant = roles[0];
            }
        }
        // A speaker counts as a speaker only for a session they are linked to. The join looks for
        // a speakers row whose registrantid matches this user and that speaker_session ties to
        // mSessionId; with no row the role drops to attendee.
        if (!StringUtil.isNullOREmpty(mSessionId)) {
            if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER)) {
                String registrantId = UserModule.getUserRegistrantId(getActivity());
                // When there is no registrant id the literal NULL is used, and "= NULL" matches no
                // row in SQL, so the role falls back to attendee.
                String registrantValue = registrantId != null ? DatabaseUtils.sqlEscapeString(registrantId) : "NULL";
                String query = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(mSessionId) + " AND speakers.registrantid= " + registrantValue;
                List<TCObject> tcObject = DB.getQueryFromDb(query);
                if (tcObject == null || tcObject.isEmpty()) {
                    mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
                }
            }
        }
        // A speaker under one-step moderation starts with the Moderated filter on.
        if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER) && mModerationLevel.equalsIgnoreCase("onestep")) {
            mModeratedSelected = true;
        }
        initializeViews(mView);
        prepareViews(mView);
        return mView;
    }

    /**
     * While edit mode is on, back only leaves edit mode and tells the adapter, consuming the
     * event; otherwise the base class handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (isDeleteOn) {
            isDeleteOn = false;
            deleteMenuText();
            mAdapter.isDelete(isDeleteOn);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Filter is always shown and Info only if there is room. Edit is added only for a moderator
     * when moderation is not "none", or for a speaker when it is "none".
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        itemFiler = menu.add(0, FILTER, 0, Localization.getStringByName(getActivity(), "session_action_filter", R.string.filter));
        itemFiler.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemFiler.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sessionfilter, LO.getLo("navigationColor")));

        itemInfo = menu.add(0, INFO, 1, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.TITLE_LABEL_INFO));
        itemInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itemInfo.setIcon(UI.getColorOverlay(getActivity(), R.drawable.navbar_icon_info, LO.getLo("navigationColor")));

        if (mRoleRegistrant.equalsIgnoreCase("moderator") && !mModerationLevel.equalsIgnoreCase("none")) {
            itemEdit = menu.add(0, EDIT, 2, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ACTION_EDIT));
            itemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER) && mModerationLevel.equalsIgnoreCase("none")) {
            itemEdit = menu.add(0, EDIT, 2, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ACTION_EDIT));
            itemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // Covers the case where requestQuestion found no displayquestions setting before these
        // items existed.
        if (!isQuestionSettingAvailable && itemFiler != null && itemInfo != null) {
            itemFiler.setVisible(false);
            itemInfo.setVisible(false);
            if (itemEdit != null) {
                itemEdit.setVisible(false);
            }
        }
    }

    /**
     * Offers the Popular (id 0) and Recent (id 1) choices only when the menu is opened for the
     * fragment's root view, which is what the Filter action does.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.equals(mView)) {
            menu.add(0, 0, 0, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_POPULAR));
            menu.add(0, 1, 0, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_RECENT));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case FILTER:
                // The root view is registered only for this call and unregistered straight after,
                // so a long press on it never opens the filter menu.
                registerForContextMenu(mView);
                getActivity().openContextMenu(mView);
                unregisterForContextMenu(mView);
                break;
            case INFO:
                Intent intent = new Intent();
                // The current role goes to the help screen as the "screen" extra.
                intent.putExtra("screen", mRoleRegistrant);
                Navigation.open(getActivity(), intent, Navigation.HELP_SCREEN, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.TITLE_LABEL_INFO));
                break;
            case EDIT:
                // Flips edit mode, updates the menu title and passes the new flag to the adapter.
                isDeleteOn = !isDeleteOn;
                deleteMenuText();
                mAdapter.isDelete(isDeleteOn);
                break;
        }
        // The base class is still consulted, so the return value comes from super even for handled
        // items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Edit action title: the editing-done label while edit mode is on, the edit label otherwise.
     */
    private void deleteMenuText() {
        if (isDeleteOn) {
            itemEdit.setTitle(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_EDITING_DONE));
        } else {
            itemEdit.setTitle(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ACTION_EDIT));
        }
    }

    /**
     * Changes the sort mode and reloads from the first page through setDataToViews; ids 0 and 1
     * match onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                mViewType = Constants.AskAQuestionLabel.VIEW_TYPE_POPULAR;
                setDataToViews();
                break;
            case 1:
                mViewType = Constants.AskAQuestionLabel.VIEW_TYPE_RECENT;
                setDataToViews();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reloads from the first page whatever the request or result code, for example after returning
     * from the add-question screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setDataToViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets the grey background and shows getTitle() in the action bar as HTML. Below Android N the
     * one-argument Html.fromHtml is used, and from N on the flagged form with
     * FROM_HTML_MODE_LEGACY.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString()));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString(), Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Looks up the views, sets localized labels and fonts, and wires clicks to onClick. It relies
     * on mModerationLevel already being set for the speaker heading.
     */
    private void initializeViews(View view) {
        mRlTypeQuestion = (RelativeLayout) view.findViewById(R.id.rel_type_question);
        mRecyclerViewQuestions = (RecyclerView) view.findViewById(R.id.recycle_view_questions);
        mRoundedImageUser = (RoundedImageView) view.findViewById(R.id.rounded_image_attendee);
        mTvTypeQuestion = (TextView) view.findViewById(R.id.tv_type_your_question);
        mTextViewAll = (TextView) view.findViewById(R.id.tv_all_label);
        mTextViewModerator = (TextView) view.findViewById(R.id.tv_moderated_label);
        mRelativeLayoutTypeYourQuestion = (RelativeLayout) view.findViewById(R.id.relative_layout_type_question);
        mRelativeLayoutSpeakerTop = (RelativeLayout) view.findViewById(R.id.relative_layout_speaker_top);
        mRelativeLayoutModerateOption = (RelativeLayout) view.findViewById(R.id.relative_layout_bar_moderate);
        mTextViewNoQuestionAvailable = (TextView) view.findViewById(R.id.tv_question_not_available);
        imageViewAnonymous = (ImageView) view.findViewById(R.id.image_view_anonymous);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The empty-state text starts hidden; requestQuestion and the updaters show it when
        // nothing can be listed.
        mTextViewNoQuestionAvailable.setVisibility(View.GONE);

        mTextViewNoQuestionAvailable.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_CONTENT_NOT_UNAVAILABLE));
        mTextViewSpeakerTop = (TextView) view.findViewById(R.id.text_view_speaker_list_top);

        // None and one-step moderation both get the moderator-off heading and two-step gets the
        // moderator-on heading. Any other non-empty value leaves the layout's text unchanged.
        if (mModerationLevel != null && mModerationLevel.length() > 0) {
            if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_NONE_STEP)) {
                mTextViewSpeakerTop.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SPEAKER_LIST_HEADING_MODERATOR_OFF));
            } else if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_ONE_STEP)) {
                mTextViewSpeakerTop.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SPEAKER_LIST_HEADING_MODERATOR_OFF));
            } else if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_TWO_STEP)) {
                mTextViewSpeakerTop.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SPEAKER_LIST_HEADING_MODERATOR_ON));

            }
        }
        mTvTypeQuestion.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_YOUR_QUESTION));
        UI.setFont(mTvTypeQuestion);
        UI.setFont(mTextViewAll);
        UI.setFont(mTextViewModerator);
        UI.setTextColor(R.id.tv_type_your_question, LO.getLo("textcolor"), view);
        mTextViewAll.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ALL));
        mTextViewModerator.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_MODERATED));
        // All three clickable views share onClick, which switches on the view id.
        mTextViewAll.setOnClickListener(this);
        mTextViewModerator.setOnClickListener(this);
        mRlTypeQuestion.setOnClickListener(this);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
    }

    /**
     * Sets up the list, the avatar and the role panels, creates the first adapter and the
     * swipe-to-refresh handler, then starts the first load through setDataToViews.
     */
    private void prepareViews(@NonNull View view) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerViewQuestions.setLayoutManager(linearLayoutManager);

        if (mIsUserLoggedIn) {
            // Shows the user's picture when an image url exists; with no url, or when loading
            // fails, it shows the initials of firstname and name instead.
            final TCObject mRegistrant = UserModule.getRegistrant(getActivity());
            if (mRegistrant.has("imageurl")) {
                ImageUtil.ImageCallBack imageCallback = new ImageUtil.ImageCallBack() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        mRoundedImageUser.setVisibility(View.GONE);
                        TextView initial = (TextView) view.findViewById(R.id.tv_profile_initial);
                        initial.setVisibility(View.VISIBLE);
                        initial.setText(Converter.getInitial(mRegistrant.get("firstname")) + Converter.getInitial(mRegistrant.get("name")));
                    }
                };
                ImageUtil.showImage(getActivity(), mRegistrant.get("imageurl"), mRoundedImageUser, imageCallback);
            } else {
                mRoundedImageUser.setVisibility(View.GONE);
                TextView initial = (TextView) view.findViewById(R.id.tv_profile_initial);
                initial.setVisibility(View.VISIBLE);
                initial.setText(Converter.getInitial(mRegistrant.get("firstname")) + Converter.getInitial(mRegistrant.get("name")));
            }
            // Attendees see only the ask row, moderators see the moderation bar and the ask row,
            // and speakers see only the speaker heading.
            switch (toRole(mRoleRegistrant)) {

                case attendee:
                    mRelativeLayoutSpeakerTop.setVisibility(View.GONE);
                    mRelativeLayoutModerateOption.setVisibility(View.GONE);
                    mRelativeLayoutTypeYourQuestion.setVisibility(View.VISIBLE);
                    break;
                case moderator:
                    mRelativeLayoutSpeakerTop.setVisibility(View.GONE);
                    mRelativeLayoutModerateOption.setVisibility(View.VISIBLE);
                    mRelativeLayoutTypeYourQuestion.setVisibility(View.VISIBLE);
                    break;
                case speaker:
                    mRelativeLayoutModerateOption.setVisibility(View.GONE);
                    mRelativeLayoutTypeYourQuestion.setVisibility(View.GONE);
                    mRelativeLayoutSpeakerTop.setVisibility(View.VISIBLE);
                    break;
            }
            // The adapter shares mTcObjectQuestionList and calls back into this fragment for every
            // question action.
            mAdapter = new QuestionListAdapter(mTcObjectQuestionList, getActivity(), this, mRoleRegistrant, tcObjectQuestionSetting, mLimit);
            mAdapterMethodsInf = mAdapter;
            mRecyclerViewQuestions.setAdapter(mAdapter);

        } else {
            // Logged-out users get the anonymous icon and are always treated as attendees,
            // whatever role was found earlier.
            mRoundedImageUser.setVisibility(View.GONE);
            imageViewAnonymous.setVisibility(View.VISIBLE);
            mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
            mAdapter = new QuestionListAdapter(mTcObjectQuestionList, getActivity(), this, mRoleRegistrant, tcObjectQuestionSetting, mLimit);
            mAdapterMethodsInf = mAdapter;
            mRecyclerViewQuestions.setAdapter(mAdapter);
        }

        // Online, a pull reloads the first page without the progress bar; offline it stops the
        // spinner at once and shows the no-connection message.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (Check.isConnectedToInternet(getActivity())) {
                            requestQuestion(0, mLimit, mViewType, false);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Snackbar mSnackbar = Snackbar.make(mView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        }
                    }
                }
        );
        // Must come after the adapter is set, because setDataToViews resets the list through
        // mAdapterMethodsInf.
        setDataToViews();
    }

    /**
     * Online, settings decide whether to call the server. A null setting loads nothing. A setting
     * without displayquestions shows the empty state and hides the menu. Attendees need
     * displayquestions "1", and other roles always load. Offline, a local SQL query runs instead.
     */
    private void requestQuestion(int offset, int limit, @NonNull String viewType, boolean showProgress) {
        if (Check.isConnectedToInternet(getActivity())) {
            if (tcObjectQuestionSetting != null) {
                if (tcObjectQuestionSetting.has("displayquestions")) {
                    if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE)) {
                        if (tcObjectQuestionSetting.get("displayquestions").equalsIgnoreCase("1")) {
                            makeQuestionRequest(offset, limit, viewType, showProgress);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
                            mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
                            if (itemFiler != null && itemInfo != null) {
                                itemFiler.setVisible(false);
                                itemInfo.setVisible(false);
                                if (itemEdit != null) {
                                    itemEdit.setVisible(false);
                                }
                            }
                        }
                    } else {
                        makeQuestionRequest(offset, limit, viewType, showProgress);
                    }
                } else {
                    mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
                    mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
                    if (itemFiler != null && itemInfo != null) {
                        itemFiler.setVisible(false);
                        itemInfo.setVisible(false);
                        if (itemEdit != null) {
                            itemEdit.setVisible(false);
                        }
                    }
                    isQuestionSettingAvailable = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {
                // With no settings row nothing is requested; only the refresh spinner is stopped.
                mSwipeRefreshLayout.setRefreshing(false);
            }

        } else {
            // sqlEscapeString returns the id quoted, with inner single quotes doubled, so it is
            // placed into the SQL as a literal. When both ids are set, the speaker query wins
            // because it is assigned last. With neither set, the query stays empty.
            String query = "";
            String sessionId = mSessionId != null ? DatabaseUtils.sqlEscapeString(mSessionId) : null;
            String speakerId = mSpeakerId != null ? DatabaseUtils.sqlEscapeString(mSpeakerId) : null;
            // Popular order puts unanswered first (question_answer ascending), then popularity
            // (likes minus dislikes), then the newest. For example 5 likes and 2 dislikes score 3
            // and come before a score of 1. LIMIT 10 OFFSET 20 returns rows 21 to 30.
            if (viewType.equalsIgnoreCase("popular")) {

                if (mSessionId != null) {
                    if (mModeratedSelected) {
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + sessionId + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                    } else {
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + sessionId + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                    }
                }
                if (mSpeakerId != null) {
                    if (mModeratedSelected) {
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + speakerId + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                    } else {
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + speakerId + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                    }
                }

            } else {
                // Recent order is by creation time, newest first, with the same moderated
                // narrowing and paging as the popular query.
                if (mSessionId != null) {
                    if (mModeratedSelected) {
                        query = "Select * from question WHERE  question_sessionid = " + sessionId + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )   ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    } else {
                        query = "Select * from question WHERE  question_sessionid = " + sessionId + "  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    }
                }
                if (mSpeakerId != null) {
                    if (mModeratedSelected) {
                        query = "Select * from question WHERE  question_speakerid= " + speakerId + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    } else {
                        query = "Select * from question WHERE  question_speakerid= " + speakerId + " ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    }

                }
            }
            // The local query runs on its own loader 100015, and its result goes to
            // UpdateQuestionListFromDB.
            QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100015, addQuestionRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
            Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(100015);
            if (loader != null) {
                getActivity().getSupportLoaderManager().restartLoader(100015, bundle, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(100015, bundle, this).forceLoad();
            }
        }
    }

    /**
     * Builds the server page request on loader 10003. The progress bar appears only for the first
     * page and only when asked, so paging and pull-to-refresh show none.
     */
    private void makeQuestionRequest(int offset, int limit, String viewType, boolean showProgress) {
        if (offset == 0 && showProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        // Only the ids that are set are sent, so the server gets sessionid, speakerid or both.
        if (mSessionId != null) {
            mPostParams.add(new ParcelableNameValuePair("sessionid", mSessionId));
        }
        if (mSpeakerId != null) {
            mPostParams.add(new ParcelableNameValuePair("speakerid", mSpeakerId));
        }
        mPostParams.add(new ParcelableNameValuePair("offset", offset + ""));
        mPostParams.add(new ParcelableNameValuePair("limit", limit + ""));
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("viewtype", viewType));
        mPostParams.add(new ParcelableNameValuePair("moderated", mModeratedSelected ? "1" : "0"));
        // Seconds since the epoch; the same value is passed to getHash and sent as
        // currenttimestamp, so the hash and the timestamp belong together.
        long currentTime = (int) (System.currentTimeMillis() / 1000);
        String login = UserModule.getUserName(getContext());
        String hash = UserModule.getHash(getContext(), currentTime);
        String sCurrentTime = String.valueOf(currentTime);

        mPostParams.add(new ParcelableNameValuePair("login", login));
        mPostParams.add(new ParcelableNameValuePair("hash", hash));
        mPostParams.add(new ParcelableNameValuePair("currenttimestamp", sCurrentTime));
        TCObject registrant = UserModule.getRegistrant(getActivity());
        mPostParams.add(new ParcelableNameValuePair("registrant", registrant.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10003, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10003);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10003, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10003, bundle, this).forceLoad();
        }
    }

    /**
     * Handles the ask row and the All/Moderated tabs. The tabs reload only when the selection
     * actually changes, so tapping the active tab does nothing.
     */
    @Override
    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.rel_type_question:

                Intent intent = new Intent();
                intent.putExtra("sessionid", mSessionId);
                intent.putExtra("eventid", mEventId);
                intent.putExtra("speakerid", mSpeakerId);
                String title;
                // The add screen is titled with the session name when a session id and name are
                // both present, otherwise with the speaker name.
                if (mSessionId != null && !StringUtil.isNullOREmpty(mSessionName)) {
                    title = mSessionName;
                } else {
                    title = mSpeakerName;
                }
                Navigation.open(getActivity(), intent, Navigation.ADD_A_QUESTION, title);
                // Opening the add screen ends edit mode and resets the menu title.
                if (isDeleteOn) {
                    isDeleteOn = false;
                    deleteMenuText();
                }
                break;
            case R.id.tv_all_label:
                if (mModeratedSelected) {
                    mModeratedSelected = false;
                    setDataToViews();
                }
                break;
            case R.id.tv_moderated_label:
                if (!mModeratedSelected) {
                    mModeratedSelected = true;
                    setDataToViews();
                }
                break;
        }
    }

    /**
     * Restyles the moderator tabs, leaves edit mode, empties the shared list, puts in a new
     * adapter and requests the first page with the progress bar. Sort changes, tab changes,
     * activity results and the first load all come through here.
     */
    private void setDataToViews() {
        if (mRoleRegistrant.equalsIgnoreCase("moderator")) {
            Drawable backgroundLeft = mTextViewAll.getBackground();
            Drawable backgroundRight = mTextViewModerator.getBackground();
            int color = LO.getLo("topTabBackgroundcolorHigh");
            // The casts assume the tab backgrounds are shape drawables; they are tinted in place
            // with a 2-pixel outline in the highlight colour.
            GradientDrawable drawableLeft = (GradientDrawable) backgroundLeft;
            GradientDrawable drawableRight = (GradientDrawable) backgroundRight;
            drawableLeft.setStroke(2, color);
            drawableRight.setStroke(2, color);
            // The selected tab is filled with the highlight colour and shows button text colour;
            // the other is white with text in the highlight colour.
            if (mModeratedSelected) {
                drawableRight.setColor(color);
                mTextViewModerator.setTextColor(LO.getLo("textcolorButtons"));
                mTextViewAll.setTextColor(color);
                drawableLeft.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            } else {
                drawableLeft.setColor(color);
                mTextViewAll.setTextColor(LO.getLo("textcolorButtons"));
                mTextViewModerator.setTextColor(color);
                drawableRight.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }
        }
        if (isDeleteOn) {
            isDeleteOn = false;
            deleteMenuText();
        }
        // The old adapter is told about the cleared list before it is detached, and the new one
        // starts empty over the same list.
        mTcObjectQuestionList.clear();
        mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
        mRecyclerViewQuestions.setAdapter(null);
        mAdapter = new QuestionListAdapter(mTcObjectQuestionList, getActivity(), this, mRoleRegistrant, tcObjectQuestionSetting, mLimit);
        mAdapterMethodsInf = mAdapter;
        mRecyclerViewQuestions.setAdapter(mAdapter);
        requestQuestion(0, mLimit, mViewType, true);
    }

    /**
     * Unpacks the AsyncInputOperations stored under "addQuestionRequestObject"; when there are no
     * args a null operation is passed on. Each loader pairs it with a new QuestionController.
     */
    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");
        }
        return new JSONAsyncLoader<>(getActivity(), new QuestionController(getActivity()), asyncInputOperations);
    }

    /**
     * Results are ignored once the view is gone (mView is null after onDestroyView). A null result
     * shows a generic error, and a String result is shown as the message itself. Anything else
     * goes to the updater for that loader id.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, @Nullable Object data) {
        if (mView == null) {
            return;
        }
        if (data == null) {
            Snackbar mSnackbar = Snackbar.make(mView, Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Snackbar.LENGTH_SHORT);
            mSnackbar.show();
        } else if (data instanceof String) {
            Snackbar mSnackbar = Snackbar.make(mView, data.toString(), Snackbar.LENGTH_SHORT);
            mSnackbar.show();
        } else {
            switch (loader.getId()) {
                case 10003:
                    updateQuestionList(data);
                    break;
                case 100015:
                    UpdateQuestionListFromDB(data);
                    break;
                case 10004:
                    UpdateListWithLikeDisLike(data, "like");
                    break;
                case 10005:
                    UpdateListWithLikeDisLike(data, null);
                    break;
                case 10006:
                    UpdateListWithLikeDisLike(data, "dislike");
                    break;
                case 10007:
                    UpdateListWithLikeDisLike(data, null);
                    break;
                case 10008:
                    updateListWithMarkAsAnsweredOrUnAnswered(data);
                    break;
                case 100017:
                    updateListWithMarkAsAnsweredOrUnAnswered(data);
                    break;
                case 10009:
                    updateListWithQuestionStatus(data);
                    break;
                case 10010:
                    updateListWithQuestionStatus(data);
                    break;
                case 10011:
                    updateListWithQuestionStatus(data);
                    break;
                case 100018:
                    updateListWithQuestionStatus(data);
                    break;
                case 10012:
                    UpdateListWithSendOrRemoveQuestionFromScreen(data);
                    break;
                case 10016:
                    UpdateListWithSendOrRemoveQuestionFromScreen(data);
                    break;
                case 10013:
                    UpdateListDelete(data);
                    break;

            }
        }
    }

    /**
     * Finds the first row whose id matches the reply's id, ignoring case, and copies its
     * question_isanswered. Redraws only when the list is not empty.
     */
    private void updateListWithMarkAsAnsweredOrUnAnswered(@Nullable Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String isAnswered = tcObject.get("question_isanswered");
                        tcObjectQuestion.vars.put("question_isanswered", isAnswered);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * Same match-and-copy as the answered handler, but for the external-screen flag set or cleared
     * by loaders 10012 and 10016.
     */
    private void UpdateListWithSendOrRemoveQuestionFromScreen(@Nullable Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String questionExternalScreen = tcObject.get("question_showonexternalscreen");
                        tcObjectQuestion.vars.put("question_showonexternalscreen", questionExternalScreen);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * When the list is not empty, ends edit mode and shows the question-deleted message.
     */
    private void UpdateListDelete(@Nullable Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        break;
                    }
                }
                isDeleteOn = false;
                deleteMenuText();
                Snackbar mSnackbar = Snackbar.make(mView, Localization.getStringByName(getActivity(), Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_QUESTION_DELETED)), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Appends local rows that the list does not already contain (by TCObject equality), redraws
     * when any came back, and always notes that the connection is missing. An empty result leaves
     * the empty state, with pull-to-refresh disabled and the menu items hidden.
     */
    private void UpdateQuestionListFromDB(@Nullable Object data) {
        mProgressBar.setVisibility(View.GONE);
        if (data != null) {
            List<TCObject> mTcObjectList = (List<TCObject>) data;
            if (mTcObjectList != null) {
                for (TCObject tcObject : mTcObjectList) {
                    if (!mTcObjectQuestionList.contains(tcObject)) {
                        mTcObjectQuestionList.add(tcObject);
                    }
                }
                if (mTcObjectList.size() > 0) {
                    mAdapterMethodsInf.resetList(mTcObjectQuestionList, true);
                }
                Snackbar mSnackbar = Snackbar.make(mView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
        if (mTcObjectQuestionList.size() == 0) {
            mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
            mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(false);
            if (itemFiler != null && itemInfo != null) {
                itemFiler.setVisible(false);
                itemInfo.setVisible(false);
                if (itemEdit != null) {
                    itemEdit.setVisible(false);
                }
            }
        }
    }

    /**
     * The reply carries the request's own post params, so the offset sent is read back to tell a
     * first page from a later one. Offset "0" with rows replaces the list, and later pages are
     * appended without duplicates. For example a refresh returning 10 rows swaps in those 10,
     * while an empty first page leaves the old rows in place.
     */
    private void updateQuestionList(@Nullable Object data) {
        mProgressBar.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        if (data != null) {
            QuestionRequestObject questionRequestObject = (QuestionRequestObject) data;
            if (questionRequestObject != null && questionRequestObject.getmResponse() != null) {
                mRecyclerViewQuestions.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setEnabled(true);
                mTextViewNoQuestionAvailable.setVisibility(View.INVISIBLE);
                List<ParcelableNameValuePair> listQuestionParams = questionRequestObject.getmPostParams();
                String offset = "";
                for (ParcelableNameValuePair parcelableNameValuePair : listQuestionParams) {
                    if (parcelableNameValuePair.getName().equalsIgnoreCase("offset")) {
                        offset = parcelableNameValuePair.getValue();
                        break;
                    }
                }
                // Restores the menu items that an earlier empty state hid.
                if (itemFiler != null && itemInfo != null) {
                    itemFiler.setVisible(true);
                    itemInfo.setVisible(true);
                    if (itemEdit != null) {
                        itemEdit.setVisible(true);
                    }
                }
                List<TCObject> mTcObjectList = (List<TCObject>) questionRequestObject.getmResponse();
                if (mTcObjectList != null) {
                    if (offset.equalsIgnoreCase("0") && mTcObjectList.size() > 0) {
                        mTcObjectQuestionList.clear();
                        if (mAdapterMethodsInf != null)
                            mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
                    }
                    for (TCObject tcObject : mTcObjectList) {
                        if (!mTcObjectQuestionList.contains(tcObject)) {
                            mTcObjectQuestionList.add(tcObject);
                        }
                    }
                    if (mTcObjectList.size() > 0) {
                        mAdapterMethodsInf.resetList(mTcObjectQuestionList, true);
                    }
                }
            }
        }
        // Runs even when the reply was null or had no response, so an empty list always ends in
        // the empty state.
        if (mTcObjectQuestionList.size() == 0) {
            mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
            mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(false);
            if (itemFiler != null && itemInfo != null) {
                itemFiler.setVisible(false);
                itemInfo.setVisible(false);
                if (itemEdit != null) {
                    itemEdit.setVisible(false);
                }
            }
        }
    }

    /**
     * Copies the new question_questionstatus into the matching row. It serves approve, deny, send
     * to speaker and pull back (loaders 10009, 10010, 10011 and 100018).
     */
    private void updateListWithQuestionStatus(@Nullable Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String questionStatus = tcObject.get("question_questionstatus");
                        tcObjectQuestion.vars.put("question_questionstatus", questionStatus);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * Stores the caller's status ("like", "dislike" or null for a withdrawal) as like_dislike,
     * along with the server's counts. For example a like whose reply has like_count "4" shows 4
     * and marks the row liked.
     */
    private void UpdateListWithLikeDisLike(@Nullable Object data, String status) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String likeCount = tcObject.get("like_count");
                        String dislikeCount = tcObject.get("dislike_count");
                        tcObjectQuestion.vars.put("like_dislike", status);
                        tcObjectQuestion.vars.put("like_count", likeCount);
                        tcObjectQuestion.vars.put("dislike_count", dislikeCount);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * Nothing is kept from loader data, so there is nothing to release when a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Adds login, hash, currenttimestamp and registrant to the given list and returns that same
     * list. The hash is the md5 of login, timestamp, password hash and salt joined in that order,
     * with the timestamp in whole seconds.
     */
    @NonNull
    private List<ParcelableNameValuePair> addLoginParams(List<ParcelableNameValuePair> mPostParams) {
        String currentTime = String.valueOf((int) (System.currentTimeMillis() / 1000));
        String salt = "YOUR_HASH_SALT";
        String login = UserModule.getUserName(getContext());
        String passhash = UserModule.getPasswordHash(getContext());
        String hash = Converter.md5(login + currentTime + passhash + salt);

        mPostParams.add(new ParcelableNameValuePair("login", login));
        mPostParams.add(new ParcelableNameValuePair("hash", hash));
        mPostParams.add(new ParcelableNameValuePair("currenttimestamp", currentTime));
        TCObject registrant = UserModule.getRegistrant(getActivity());
        mPostParams.add(new ParcelableNameValuePair("registrant", registrant.get("id")));

        return mPostParams;
    }

    /**
     * Drops every view and menu reference so that loader callbacks arriving later stop at the
     * mView check. The ids, role and question list stay on the fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageViewAnonymous = null;
        mAdapter = null;
        mAdapterMethodsInf = null;
        mProgressBar = null;
        mRecyclerViewQuestions = null;
        mRelativeLayoutModerateOption = null;
        mRelativeLayoutSpeakerTop = null;
        mRelativeLayoutTypeYourQuestion = null;
        mRlTypeQuestion = null;
        mRoundedImageUser = null;
        mSwipeRefreshLayout = null;
        mTextViewAll = null;
        mTextViewModerator = null;
        mTextViewNoQuestionAvailable = null;
        mTextViewSpeakerTop = null;
        mTvTypeQuestion = null;
        itemEdit = null;
        itemFiler = null;
        itemInfo = null;
        mView = null;
    }
}
