/*
 * Lets the signed-in registrant write either a comment on an existing post or a new activity-feed
 * post, depending on the screen type passed in the fragment arguments. onCreate reads the
 * arguments, and onCreateView and onViewCreated build the screen; on the post screen they also
 * wire the @-mention tokenizer, the picture and location pickers and the share toggle, while a
 * background task loads the registrant's own details into the header. Mention queries run on a
 * worker thread and feed SuggestionAdapter, and tapping a suggestion records the registrant id in
 * mentionRegistrants and mentionRegistrantsData. The Post menu action submits through
 * ActivityFeedController on a worker thread behind a progress dialog, and a non-empty String
 * response sets the activity result and finishes. picturePath names the one local image file that
 * capture, gallery copy, preview, upload and onDestroy cleanup all share.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioEditText;
import com.melvovio.naseba7855.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddPostFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key for the screen type. onCreate reads it with a default of -1, onViewCreated
     * treats any value other than TYPE_ADD_POST_SCREEN as the comment screen, and
     * processActionPost sends only TYPE_ADD_COMMENT_SCREEN to addNewComment.
     */
    public static final String KEY_SCREEN_TYPE = "KEY_SCREEN_TYPE";
    public static final int TYPE_ADD_COMMENT_SCREEN = 1;
    public static final int TYPE_ADD_POST_SCREEN = 2;
    /**
     * These request codes keep the two permission prompts apart from the two activity results,
     * since onRequestPermissionsResult and onActivityResult both switch on them.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 77;
    private static final int REQUEST_CODE_OPEN_CAMERA = 78;
    private static final int REQUEST_CODE_PERMISSION_GALLERY = 79;
    private static final int REQUEST_CODE_OPEN_GALLERY = 80;
    /**
     * Item id of the single options-menu entry, which onOptionsItemSelected matches to start
     * processActionPost.
     */
    private final int MENU_POST = 0;
    private RoundedImageView profilePic;
    private TextView initial, registrantName;
    private MelvovioEditText postText;
    private ImageView postImage;
    private RecyclerView suggestionRecyclerView;
    /**
     * -1 means unset; onCreate finishes the host activity when the arguments do not supply a type.
     */
    private int screenType = -1;
    /**
     * Filled from the "KEY_EXTRA_DATA" argument. On the comment screen it is the parent post id
     * and must be non-empty; on the post screen it is passed to addPost as the topic id.
     */
    @Nullable
    private String data;
    private ImageView shareImageView;
    private View postImageView;
    @Nullable
    private List<TCObject> suggestionList = new ArrayList<>();
    @Nullable
    private LoadRegistrantDetailsTask registrantDetailsTask;
    /**
     * Ids of registrants already mentioned. updateMention creates the set lazily,
     * SuggestionAdapter.setData uses it to hide those registrants, and addNewPost joins it into a
     * comma-separated string.
     */
    private Set<String> mentionRegistrants;
    private HashMap<String, String> mentionRegistrantsData;
    /**
     * Read from the "shareEnabled" argument; decides whether onViewCreated builds the
     * share-to-social row.
     */
    private boolean shareEnabled = false;
    @Nullable
    private ProgressDialog dialog;
    private TextView locationTextView;
    private String location;
    private SuggestionAdapter suggestionAdapter;
    /**
     * Incremented for every mention query. A worker result is applied only while its captured id
     * still equals this value, so an older, slower query cannot overwrite a newer one.
     */
    private int suggestionRequestId;
    private int textColor;
    @Nullable
    private Drawable checkDrawable;
    /**
     * Absolute path of the post's image file; null or empty means no picture. getPath creates it
     * lazily and then reuses it, so camera and gallery both write to the same file until it is
     * cleared.
     */
    private String picturePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps picturePath, the mention state, the dialog and the running
        // registrant task across a configuration change, while the view itself is rebuilt.
        setRetainInstance(true);
        if (getArguments() != null) {
            screenType = getArguments().getInt(KEY_SCREEN_TYPE, -1);
            data = getArguments().getString("KEY_EXTRA_DATA");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }
        if (-1 == screenType) {
            Log.i("TC : Activity Feed", "Screen type not set");
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_add_post, container, false);
        profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        initial = (TextView) view.findViewById(R.id.tv_initial);
        registrantName = (TextView) view.findViewById(R.id.tv_name);
        postText = (MelvovioEditText) view.findViewById(R.id.et_post_text);
        postImage = (ImageView) view.findViewById(R.id.iv_post_image);
        suggestionRecyclerView = (RecyclerView) view.findViewById(R.id.rv_suggestion);
        locationTextView = (TextView) view.findViewById(R.id.tv_location);
        postImageView = view.findViewById(R.id.rl_post_image);
        UI.setFont((ViewGroup) view);
        textColor = LO.getLo("textcolor");
        initial.setTextColor(textColor);
        registrantName.setTextColor(textColor);
        postText.setTextColor(textColor);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (TYPE_ADD_POST_SCREEN == screenType) {
            view.findViewById(R.id.view_add_picture_location).setVisibility(View.VISIBLE);
            int navBarColor = LO.getLo("navbarColor");
            view.findViewById(R.id.view_add_picture_location).setBackgroundColor(navBarColor);
            view.findViewById(R.id.iv_picture).setOnClickListener(this);
            view.findViewById(R.id.iv_location).setOnClickListener(this);
            ((ImageView) view.findViewById(R.id.iv_picture)).setImageDrawable(UI.getColorOverlay(getActivity(),
                    R.drawable.ic_camera, LO.getLo("navigationColor")));
            ((ImageView) view.findViewById(R.id.iv_location)).setImageDrawable(UI.getColorOverlay(getActivity(),
                    R.drawable.ic_location, LO.getLo("navigationColor")));
            postText.setHint(Localization.getStringByName(getActivity(), "activityfeed_label_on_your_mind"));
            getActivity().setTitle(Localization.getStringByName(getActivity(), "activityfeed_action_post"));
            checkDrawable = UI.getColorOverlay(getContext(), R.drawable.ic_check, navBarColor);
            // addNewPost later reads the selected state of shareImageView to decide whether to
            // open the share screen after a successful post.
            if (shareEnabled) {
                view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.VISIBLE);
                TextView shareOnSocialMedia = (TextView) view.findViewById(R.id.tv_share_post_on_social_media);
                shareOnSocialMedia.setTextColor(textColor);
                shareOnSocialMedia.setText(Localization.getStringByName(getActivity(), "activityfeed_label_share_post_social_media"));
                shareImageView = (ImageView) view.findViewById(R.id.iv_share_post_on_social_media);
                shareImageView.setSelected(false);
                shareImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        // Flips the selection and swaps the unchecked drawable for the tinted
                        // check, or back.
                        if (v.isSelected()) {
                            v.setSelected(false);
                            shareImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_uncheck));
                        } else {
                            v.setSelected(true);
                            shareImageView.setImageDrawable(checkDrawable);
                        }
                    }
                });
            } else {
                view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.GONE);
            }
            // Only "@" starts a mention token. A threshold of Integer.MAX_VALUE means a plain word
            // can never grow long enough to start a query by itself, so queries come only from the
            // explicit character.
            WordTokenizerConfig config = new WordTokenizerConfig.Builder().setExplicitChars("@").setThreshold(Integer.MAX_VALUE).build();
            postText.setTokenizer(new WordTokenizer(config));
            MentionSpanConfig.Builder mentionSpanConfig = new MentionSpanConfig.Builder();
            mentionSpanConfig.setMentionTextColor(Color.BLUE);
            postText.setMentionSpanConfig(mentionSpanConfig.build());
            // Only deletion is handled: removing a mention span releases its registrant id, so
            // that registrant can be suggested and mentioned again.
            postText.addMentionWatcher(new MentionsEditText.MentionWatcher() {
                @Override
                public void onMentionAdded(@NonNull Mentionable mention, @NonNull String text, int start, int end) {
                }

                @Override
                public void onMentionDeleted(@NonNull Mentionable mention, @NonNull String text, int start, int end) {
                    processMentionRemove(mention.getSuggestiblePrimaryText());
                }

                @Override
                public void onMentionPartiallyDeleted(@NonNull Mentionable mention, @NonNull String text, int start, int end) {

                }
            });
            // Each token query starts an asynchronous lookup, and the results reach the user
            // through updateAdapter and the fragment's own RecyclerView. The returned list only
            // names a single bucket label.
            postText.setQueryTokenReceiver(new QueryTokenReceiver() {
                @Override
                @NonNull
                public List<String> onQueryReceived(@NonNull QueryToken queryToken) {
                    updateRegistrantAdapter(queryToken.getKeywords());
                    return Arrays.asList("Registrant");
                }
            });
        } else {
            postText.setHint(Localization.getStringByName(getActivity(), "activityfeed_label_your_comment"));
            getActivity().setTitle(Localization.getStringByName(getActivity(), "activityfeed_action_comment"));
        }
        postText.setTextColor(textColor);
        // Cancelling here means that only the newest task delivers its result to setData.
        if (registrantDetailsTask != null) {
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        registrantDetailsTask = new LoadRegistrantDetailsTask(this);
        registrantDetailsTask.execute();
    }

    private void processMentionRemove(String mention) {
        if (null != mentionRegistrantsData && !StringUtil.isNullOREmpty(mention)) {
            String id = mentionRegistrantsData.get(mention);
            if (!StringUtil.isNullOREmpty(id)) {
                mentionRegistrants.remove(id);
            }
        }
    }

    private void updateRegistrantAdapter(String input) {
        Log.i("TC : AF", "Getting suggestion for : " + input);
        // The counter also advances for empty input, so a query that was started before the text
        // was cleared is discarded as well.
        final int requestId = ++suggestionRequestId;
        if (StringUtil.isNullOREmpty(input)) {
            suggestionRecyclerView.setVisibility(View.GONE);
            if (null != suggestionAdapter) {
                suggestionAdapter.clear();
                suggestionAdapter.notifyDataSetChanged();
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<TCObject> registrantDetails = new ActivityFeedController().getRegistrantForMention(getContext().getApplicationContext(), input,
                            mentionRegistrants);
                    // Adapter and view changes must run on the main thread, so the result is
                    // handed over through a Handler on the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (requestId == suggestionRequestId) {
                                updateAdapter(registrantDetails);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Creates the adapter and its layout manager on first use. Previous suggestions are always
     * cleared first because setData appends. The list is shown only when at least one item is left
     * after setData has filtered out registrants already mentioned.
     */
    private void updateAdapter(@Nullable List<TCObject> registrantDetails) {
        if (null == suggestionAdapter) {
            suggestionAdapter = new SuggestionAdapter(this, textColor);
            suggestionRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            suggestionRecyclerView.setAdapter(suggestionAdapter);
        }
        // SuggestionAdapter.setData appends to its list, so without this clear the results of
        // successive queries would pile up.
        suggestionAdapter.clear();
        if (null == registrantDetails) {
            suggestionList.clear();
        } else {
            suggestionList = registrantDetails;
            suggestionAdapter.setData(registrantDetails);
        }
        // The count is read after setData's filtering, so a result made up only of registrants
        // already mentioned hides the list.
        if (0 < suggestionAdapter.getItemCount()) {
            suggestionRecyclerView.setVisibility(View.VISIBLE);
        } else {
            suggestionRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reached from the adapter's row click. It hides the list, then inserts a mention for a
     * registrant id that is not yet mentioned. An id already in the set is ignored without any
     * message, and a missing id shows the generic error toast.
     */
    private void updateMention(TCObject registrant) {
        suggestionRecyclerView.setVisibility(View.GONE);
        final String id = registrant.vars.get("id");
        if (StringUtil.isNullOREmpty(id)) {
            Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else {
            if (null == mentionRegistrants) {
                mentionRegistrants = new HashSet<>();
            }
            if (!mentionRegistrants.contains(id)) {
                mentionRegistrants.add(id);
                if (null == mentionRegistrantsData) {
                    mentionRegistrantsData = new HashMap<>();
                }
                // Builds "first last", skipping empty parts, then replaces each space with an
                // underscore so the mention stays a single token. For example, firstname "Ann" and
                // name "Van Lee" give "@Ann_Van_Lee".
                StringBuilder completeName = new StringBuilder();
                if (!StringUtil.isNullOREmpty(registrant.vars.get("firstname"))) {
                    completeName.append(registrant.vars.get("firstname"));
                }
                if (!StringUtil.isNullOREmpty(registrant.vars.get("name"))) {
                    if (!StringUtil.isNullOREmpty(completeName.toString())) {
                        completeName.append(" ");
                    }
                    completeName.append(registrant.vars.get("name"));
                }
                final String mentionUser = "@" + completeName.toString().replaceAll(" ", "_");
                // Keyed by display text: if two registrants produce the same mention text, the
                // later id replaces the earlier one in this map.
                mentionRegistrantsData.put(mentionUser, id);
                // The Mentionable shows the same text in every display mode. Its FULL_DELETE style
                // makes a deletion remove the whole span rather than part of it.
                postText.insertMention(new Mentionable() {
                    @Override
                    @NonNull
                    public String getTextForDisplayMode(MentionDisplayMode mode) {
                        return mentionUser;
                    }

                    @Override
                    @NonNull
                    public MentionDeleteStyle getDeleteStyle() {
                        return MentionDeleteStyle.FULL_DELETE;
                    }

                    @Override
                    public int getSuggestibleId() {
                        // The hash of the id string serves as the numeric suggestible id.
                        return id.hashCode();
                    }

                    @Override
                    @NonNull
                    public String getSuggestiblePrimaryText() {
                        return mentionUser;
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
                // Focus goes back to the text field so typing can continue after the inserted
                // mention.
                postText.requestFocus();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem post = menu.add(0, MENU_POST, 0, Localization.getStringByName(getActivity(), "activityfeed_action_post"));
        post.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POST:
                processActionPost();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks in order: connectivity, then hides the keyboard, then rejects the submission when
     * both the text and the picture are empty. A picture alone is enough to reach addNewPost, but
     * addNewComment also requires text.
     */
    private void processActionPost() {
        if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
            if (StringUtil.isNullOREmpty(postText.getText().toString()) && StringUtil.isNullOREmpty(picturePath)) {
                Toast.makeText(getContext(), (Localization.getStringByName(getActivity(), "general_alert_message_something_wrong")), Toast.LENGTH_SHORT).show();
            } else if (TYPE_ADD_COMMENT_SCREEN == screenType) {
                addNewComment();
            } else {
                addNewPost();
            }
        }
    }

    /**
     * Needs both the parent post id in data and non-empty text. Success means a non-empty String
     * response, which is returned to the caller as KEY_EXTRA_DATA with type KEY_COMMENT_SUCCESS
     * before the activity finishes. Any other response shows the error toast. Exceptions thrown
     * inside the callback are caught and ignored, so the screen then stays open without a message.
     */
    private void addNewComment() {
        if (StringUtil.isNullOREmpty(data) || StringUtil.isNullOREmpty(postText.getText().toString())) {
            Toast.makeText(getContext(), (Localization.getStringByName(getActivity(), "general_alert_message_something_wrong")), Toast.LENGTH_SHORT).show();
        } else {
            showDialog();
            addComment(getContext().getApplicationContext(), postText.getText().toString(), data, new ActivityFeedController.IResponseCallBack() {
                @Override
                public void onResponse(Object input, Object response) {
                    try {
                        dismissDialog();
                        String result = null;
                        if (response instanceof String) {
                            result = (String) response;
                        }
                        if (StringUtil.isNullOREmpty(result)) {
                            Toast.makeText(getActivity(), (Localization.getStringByName(getActivity(), "general_alert_message_something_wrong")), Toast.LENGTH_SHORT).show();
                        } else {
                            if (null != getActivity()) {
                                // This local Intent hides the field of the same name; the field
                                // still holds the parent post id.
                                Intent data = new Intent();
                                data.putExtra("type", "KEY_COMMENT_SUCCESS");
                                data.putExtra("KEY_EXTRA_DATA", result);
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                            }
                        }
                    } catch (Exception e) {
                        // Nothing to do here
                    }
                }
            });
        }
    }

    /**
     * Runs the controller call on a new thread so the submission does not block the main thread.
     * The caller passes the application context, so the worker does not hold on to the activity.
     */
    private void addComment(final Context context, final String comment, final String parentPostId, final ActivityFeedController.IResponseCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedController().addComment(context, comment, parentPostId, callBack);
            }
        }).start();
    }

    /**
     * Shows the dialog, joins the mentioned ids with commas (for example {"7","12"} gives "7,12",
     * in HashSet iteration order), and submits the text, location, picture path and mentions. On
     * success, if the event's feed settings have moderation "1", an alert explains this and closes
     * the screen. Otherwise it sets a KEY_POST_SUCCESS result, finishes, and, when the share
     * toggle is selected, opens the share screen.
     */
    private void addNewPost() {
        showDialog();
        StringBuilder mention = new StringBuilder();
        if (null != mentionRegistrants && !mentionRegistrants.isEmpty()) {
            for (String id : mentionRegistrants) {
                if (mention.toString().isEmpty()) {
                    mention.append(id);
                } else {
                    mention.append(",").append(id);
                }
            }
        }
        // data goes in as the topic id. location and picturePath stay null or empty when nothing
        // was chosen.
        addPost(getContext().getApplicationContext(), data, postText.getText().toString(), location, picturePath, mention.toString(),
                new ActivityFeedController.IResponseCallBack() {
                    @Override
                    public void onResponse(Object input, Object response) {
                        try {
                            dismissDialog();
                            String result = null;
                            if (response instanceof String) {
                                result = (String) response;
                            }
                            if (StringUtil.isNullOREmpty(result)) {
                                Toast.makeText(getActivity(), (Localization.getStringByName(getActivity(), "general_alert_message_something_wrong")),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if (null != getActivity()) {
                                    // The moderation setting comes from the local database row for
                                    // the current event; a missing row, or any value other than
                                    // "1", counts as unmoderated.
                                    TCObject firstObject = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
                                    if (null != firstObject && firstObject.get("moderation", "0").equals("1")) {
                                        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
                                        alertBox.setTitle(Localization.getStringByName(getContext(), "actvityfeed_alert_title_moderation"));
                                        alertBox.setMessage(Localization.getStringByName(getContext(), "actvityfeed_alert_message_moderation"));
                                        alertBox.setPositiveButton(Localization.getStringByName(getContext(), "general_alert_button_ok"),
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (null != getActivity()) {
                                                            getActivity().finish();
                                                        }
                                                    }
                                                });

                                        // Cancelling the alert, for example with Back, also
                                        // finishes, so both ways of leaving the alert close the
                                        // screen.
                                        alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                if (null != getActivity()) {
                                                    getActivity().finish();
                                                }
                                            }
                                        });
                                        alertBox.show();

                                    } else {
                                        Toast.makeText(getActivity(), (Localization.getStringByName(getContext(), "activityfeed_label_post_success_msg_text")),
                                                Toast.LENGTH_SHORT).show();
                                        Intent data = new Intent();
                                        data.putExtra("type", "KEY_POST_SUCCESS");
                                        data.putExtra("KEY_EXTRA_DATA", result);
                                        getActivity().setResult(Activity.RESULT_OK, data);
                                        // finish only schedules the activity to close, so
                                        // getActivity still returns it for the share navigation
                                        // that follows.
                                        getActivity().finish();
                                        // The share screen receives the post text, the image URL
                                        // read from the local ActivityFeed row of the new post
                                        // (empty when no row is found), the local image path and
                                        // the new post id.
                                        if (shareImageView.isSelected()) {
                                            TCObject tcObject = DB.getFirstObject("ActivityFeed", "eventid == " + Event.getInstance().getId() +
                                                    " AND id", result);
                                            String imageUrl = "";
                                            if (null != tcObject) {
                                                imageUrl = tcObject.get("PostImage");
                                            }
                                            Intent intent = new Intent();
                                            intent.putExtra("KEY_TEXT", postText.getText().toString());
                                            intent.putExtra("KEY_IMAGE_URL", imageUrl);
                                            intent.putExtra("KEY_IMAGE_PATH", picturePath);
                                            // Clearing the path after handing it to the share
                                            // screen keeps onDestroy from deleting a file that the
                                            // share screen still refers to.
                                            picturePath = "";
                                            intent.putExtra("id", result);
                                            Navigation.open(getActivity(), intent, Navigation.SCREEN_SHARE,
                                                    Localization.getStringByName(getContext(),
                                                            "activityfeed_title_share_post"), Navigation.OpenType.Activity, true);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Nothing to do here
                        }
                    }
                });
    }

    /**
     * Reuses a single ProgressDialog and returns early when it is already showing, so repeated
     * submissions do not stack dialogs. It cannot be cancelled, so it stays up until a callback or
     * onDestroy dismisses it. Because dismissDialog drops the reference, the next call builds a
     * new dialog.
     */
    private void showDialog() {
        if (null == dialog) {
            dialog = new ProgressDialog(getActivity());
        } else if (dialog.isShowing()) {
            return;
        }
        dialog.setMessage(Localization.getStringByName(getActivity(), "photosharer_alert_message_uploading"));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.iv_location:
                processLocationAction();
                break;
            case R.id.iv_picture:
                processPictureAction();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the add-location screen as an activity. onActivityResult accepts a result of type
     * KEY_LOCATION_SUCCESS that carries the chosen location text.
     */
    private void processLocationAction() {
        Navigation.open(getActivity(), new Intent(), Navigation.ADD_LOCATION,
                Localization.getStringByName(getActivity(), "attendee_title_detail"),
                Navigation.OpenType.Activity, true);
    }

    /**
     * Sets the registrant details
     *
     * @param data - The registrant details as TCObject
     */
    private void setData(@Nullable TCObject data) {
        // A null record only logs and leaves the header empty. Without an image URL the header
        // shows upper-cased initials instead, for example "ann" and "lee" give "AL".
        if (null == data) {
            Log.i("TC: ActivityFeedFragment", "Registrant details not found");
        } else {
            String firstName = data.get("firstname");
            String lastName = data.get("name");
            String url = data.get("imageurl", "");
            if (StringUtil.isNullOREmpty(url)) {
                profilePic.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                StringBuilder initials = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    initials.append(Character.toUpperCase(firstName.charAt(0)));
                }
                if (!StringUtil.isNullOREmpty(lastName)) {
                    initials.append(Character.toUpperCase(lastName.charAt(0)));
                }
                initial.setText(initials);
            } else {
                profilePic.setVisibility(View.VISIBLE);
                initial.setVisibility(View.GONE);
                ImageUtil.showImage(getContext(), profilePic, url, R.drawable.icon_exhibitors);
            }
            // The full name is the first name plus a space, then the last name; with only a first
            // name, the trailing space remains.
            StringBuilder name = new StringBuilder();
            if (!StringUtil.isNullOREmpty(firstName)) {
                name.append(firstName).append(" ");
            }
            if (!StringUtil.isNullOREmpty(lastName)) {
                name.append(lastName);
            }
            registrantName.setText(name);
        }
    }

    /**
     * Index 0 of the chooser opens the camera and index 1 the gallery, in the same order as the
     * items array.
     */
    private void processPictureAction() {
        CharSequence[] items = {Localization.getStringByName(getActivity(), "activityfeed_action_take_picture"),
                Localization.getStringByName(getActivity(), "activityfeed_action_open_gallery")};
        new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openGallery();
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    /**
     * On API 23 and higher, the camera opens only when all three permissions are granted.
     * Otherwise all three are requested together, and onRequestPermissionsResult resumes the
     * capture. Below API 23 the capture starts directly.
     */
    private void openCamera() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) &&
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                processCapturePicture();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION_CAMERA);
            }
        } else {
            processCapturePicture();
        }
    }

    /**
     * Reserves the file path and recreates an empty file there for the camera app to write into.
     * On API 24 and higher the file is exposed through the app's FileProvider, since plain file
     * URIs cannot be shared with other apps there; older versions use a file URI. The grant flags
     * let the camera app read and write that URI.
     */
    private void processCapturePicture() {
        // This local variable hides the field, but getPath has already stored the same value in
        // the field, which setImage reads later.
        final String picturePath = getPath();
        if (StringUtil.isNullOREmpty(picturePath)) {
            Log.i("TC : ActivityFeed", "Error while creating picture file");
            String msg = Localization.getStringByName(getActivity(), "general_alert_message_something_wrong");
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(picturePath);
            try {
                if (file.exists()) {
                    file.delete();
                }
                // An IOException here logs the error and returns without launching the camera and
                // without any message to the user.
                file.createNewFile();
            } catch (IOException e) {
                Log.e("TC : ActivityFeed", "Error while creating input picture file : " + e.getMessage());
                return;
            }
            final Uri pictureUri;
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                pictureUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            } else {
                pictureUri = Uri.fromFile(file);
            }
            // Sets the skip-next-logout flag in the fingerprint-login preferences before the app
            // hands control to the external camera.
            SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, REQUEST_CODE_OPEN_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_OPEN_CAMERA:
                    processCaptureResult(data);
                    break;
                case REQUEST_CODE_OPEN_GALLERY:
                    processOpenGalleryResult(data);
                    break;
                default:
                    break;
            }
            if (null != data) {
                final String value = data.getStringExtra("type");
                if ("KEY_LOCATION_SUCCESS".equals(value)) {
                    final String location = data.getStringExtra("KEY_EXTRA_DATA");
                    if (!StringUtil.isNullOREmpty(location)) {
                        this.location = location;
                        locationTextView.setVisibility(View.VISIBLE);
                        locationTextView.setText(location);
                    }
                }
            }
        }
    }

    /**
     * The camera wrote into the file at picturePath, so the preview is built from that path and
     * the returned intent is not read.
     */
    private void processCaptureResult(Intent data) {
        setImage();
    }

    /**
     * Shows a preview only when the view exists and the file is present. The remove button deletes
     * the file and clears picturePath, so the post goes out without an image and a later pick gets
     * a new path. The preview is loaded with 1000 by 1000 bounds.
     */
    private void setImage() {
        if (null != getView() && !StringUtil.isNullOREmpty(picturePath)) {
            File file = new File(picturePath);
            if (file.exists()) {
                postImageView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.iv_remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = new File(picturePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        picturePath = "";
                        postImageView.setVisibility(View.GONE);
                    }
                });
                postImage.setVisibility(View.VISIBLE);
                ImageUtil.showImageUsingPath(getContext(), postImage, picturePath, 1000, 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_CAMERA:
                if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    processCapturePicture();
                }
                break;
            case REQUEST_CODE_PERMISSION_GALLERY:
                if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    processOpenGallery();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the existing path when one is set. Otherwise it makes sure "<external
     * storage>/images" exists and builds "activity_feed_<current millis>.png" there. It returns ""
     * when the folder cannot be created, which both callers treat as an error.
     */
    private String getPath() {
        if (StringUtil.isNullOREmpty(picturePath)) {
            File file = new File(Environment.getExternalStorageDirectory() + "/images");
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return "";
                }
            }
            picturePath = Environment.getExternalStorageDirectory() + "/images/" + "activity_feed_" + System.currentTimeMillis() + ".png";
        }
        return picturePath;
    }

    /**
     * Uses the same three-permission check as openCamera, but with the gallery request code, so a
     * grant resumes processOpenGallery.
     */
    private void openGallery() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) &&
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                processOpenGallery();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION_GALLERY);
            }
        } else {
            processOpenGallery();
        }
    }

    /**
     * Sets the skip-next-logout flag, then asks a picker for a single image from the MediaStore
     * internal content URI. The result returns with REQUEST_CODE_OPEN_GALLERY.
     */
    private void processOpenGallery() {
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_OPEN_GALLERY);
    }

    /**
     * Copies the chosen image into the fragment's own file at picturePath, so upload and deletion
     * work as for a camera picture. It first resolves a real file path from the DATA column. When
     * that is empty, the image is decoded and re-inserted into MediaStore through
     * getImageUrlWithAuthority, and the new entry's path is used instead. Any such temporary entry
     * is deleted whether the copy succeeds or fails.
     */
    private void processOpenGalleryResult(@NonNull Intent data) {
        final String picturePath = getPath();
        if (StringUtil.isNullOREmpty(picturePath)) {
            String msg = Localization.getStringByName(getActivity(), "general_alert_message_something_wrong");
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            Uri selectedImage = data.getData();
            String filePath = getFilePath(selectedImage);
            Uri tempImageUri = null;
            if (StringUtil.isNullOREmpty(filePath)) {
                tempImageUri = getImageUrlWithAuthority(getContext().getApplicationContext(), selectedImage);
                filePath = getFilePath(tempImageUri);
                if (StringUtil.isNullOREmpty(filePath)) {
                    if (null != tempImageUri) {
                        getActivity().getContentResolver().delete(tempImageUri, null, null);
                    }
                    Toast.makeText(getActivity(), (Localization.getStringByName(getActivity(), "general_alert_message_something_wrong")), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                // Copies in 1 KiB chunks. On failure the partial file is deleted, the path is
                // cleared and an error is shown instead of a preview.
                in = new FileInputStream(new File(filePath));
                out = new FileOutputStream(new File(picturePath));
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                Log.e("TC: AF", "Error while processing gallery image selection : " + e.getMessage());
                Utils.closeQuietly(in);
                Utils.closeQuietly(out);
                new File(picturePath).delete();
                this.picturePath = "";
                postImageView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), (Localization.getStringByName(getActivity(), "general_alert_message_something_wrong")), Toast.LENGTH_SHORT).show();
                return;
            } finally {
                // Removes the temporary MediaStore entry on both success and failure of the copy.
                if (null != tempImageUri) {
                    getActivity().getContentResolver().delete(tempImageUri, null, null);
                }
            }
            setImage();
        }
    }

    /**
     * Queries the DATA column of the URI and returns the first row's value. It returns "" for a
     * null URI, a null cursor or no rows; otherwise it returns whatever the column holds, which
     * may be null.
     */
    private String getFilePath(@Nullable Uri uri) {
        String filePath = "";
        if (null != uri) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Works only for URIs with an authority: the stream is decoded into a Bitmap and stored
     * through writeToTempImageAndGetPathUri. It returns null when there is no authority, the
     * stream cannot be opened or decoding fails. The stream is closed in the finally block in
     * every case.
     */
    public static Uri getImageUrlWithAuthority(@NonNull Context context, Uri uri) {
        InputStream is = null;
        if (null != uri.getAuthority()) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                if (null == bmp) {
                    return null;
                }
                return writeToTempImageAndGetPathUri(context, bmp);
            } catch (FileNotFoundException e) {
                Log.e("TC: AF", "Error while getting image URI : " + e.getMessage());
            } finally {
                try {
                    if (null != is) {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.e("TC: AF", "Error while getting image URI : " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * MediaStore.Images.Media.insertImage stores the bitmap in the shared image collection under
     * the title "Title" and returns its content URI as a string, which is then parsed into a Uri.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Same worker-thread pattern as addComment, with the topic id, text, location, file path and
     * the comma-joined mention ids passed through unchanged.
     */
    private void addPost(final Context context, final String topicId, final String postText, final String location,
                         final String filePath, final String mention, final ActivityFeedController.IResponseCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedController().addPost(context, topicId, postText, location, filePath, mention, callBack);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!StringUtil.isNullOREmpty(picturePath)) {
            try {
                File file = new File(picturePath);
                file.delete();
            } catch (Exception e) {
                Log.i("TC : ActivityFeed", "Error while deleting file : " + e.getMessage());
            }
        }
        if (null != registrantDetailsTask) {
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        dismissDialog();
    }

    /**
     * Drops the reference after dismissing, so showDialog builds a new dialog bound to the current
     * activity. A dialog that exists but is not showing is kept.
     */
    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Holds the three views of one suggestion row. The text colour is set once here because it is
     * the same for every row.
     */
    private static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView profilePic;
        private TextView initialTextView, nameTextView;

        public SuggestionViewHolder(@NonNull View view, int textColor) {
            super(view);
            profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
            initialTextView = (TextView) view.findViewById(R.id.tv_initial);
            nameTextView = (TextView) view.findViewById(R.id.tv_name);
            nameTextView.setTextColor(textColor);
        }
    }

    /**
     * Holds the fragment through a weak reference, and binding, clicks and setData do nothing once
     * that reference is gone. Each row's itemView carries its TCObject as a tag, and onClick
     * passes it to updateMention.
     */
    private static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> implements View.OnClickListener {
        private WeakReference<AddPostFragment> fragmentWeakReference;
        private List<TCObject> suggestions;
        private int textColor;

        public SuggestionAdapter(AddPostFragment fragment, int textColor) {
            this.textColor = textColor;
            fragmentWeakReference = new WeakReference<>(fragment);
            suggestions = new ArrayList<>();
        }

        /**
         * Appends registrants, skipping those whose id is already in the fragment's
         * mentionRegistrants, then refreshes the list. The caller must clear the adapter first;
         * nothing is added when the fragment is gone.
         */
        public void setData(@NonNull List<TCObject> suggestionList) {
            if (null != fragmentWeakReference.get()) {
                for (TCObject registrant : suggestionList) {
                    if (null != fragmentWeakReference.get().mentionRegistrants && fragmentWeakReference.get().mentionRegistrants.
                            contains(registrant.vars.get("id"))) {
                        continue;
                    }
                    suggestions.add(registrant);
                }
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_suggestion_item, parent, false);
            return new SuggestionViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
            if (null != fragmentWeakReference.get()) {
                TCObject registrant = suggestions.get(position);
                String firstName = registrant.vars.get("firstname");
                String lastName = registrant.vars.get("name");
                String url = registrant.vars.get("imageurl");
                if (StringUtil.isNullOREmpty(url)) {
                    holder.profilePic.setVisibility(View.GONE);
                    holder.initialTextView.setVisibility(View.VISIBLE);
                    StringBuilder initials = new StringBuilder();
                    if (!StringUtil.isNullOREmpty(firstName)) {
                        initials.append(Character.toUpperCase(firstName.charAt(0)));
                    }
                    if (!StringUtil.isNullOREmpty(lastName)) {
                        initials.append(Character.toUpperCase(lastName.charAt(0)));
                    }
                    holder.initialTextView.setText(initials);
                } else {
                    holder.profilePic.setVisibility(View.VISIBLE);
                    holder.initialTextView.setVisibility(View.GONE);
                    ImageUtil.showImage(fragmentWeakReference.get().getContext(), holder.profilePic,
                            url, R.drawable.icon_exhibitors);
                }

                StringBuilder completeName = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    completeName.append(firstName);
                }
                if (!StringUtil.isNullOREmpty(lastName)) {
                    if (!StringUtil.isNullOREmpty(completeName.toString())) {
                        completeName.append(" ");
                    }
                    completeName.append(lastName);
                }
                holder.nameTextView.setText(completeName.toString());
                holder.itemView.setTag(registrant);
                holder.itemView.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        @Override
        public void onClick(@NonNull View v) {
            if (null != fragmentWeakReference.get()) {
                TCObject suggestion = (TCObject) v.getTag();
                fragmentWeakReference.get().updateMention(suggestion);
            }
        }

        /**
         * Empties the list and refreshes the view; updateRegistrantAdapter and updateAdapter call
         * it before showing new results or hiding the list.
         */
        public void clear() {
            suggestions.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Loads the current registrant's record off the main thread and hands it to setData on
     * completion. onViewCreated cancels and replaces it each time it runs, and onDestroy cancels
     * it. It reaches the fragment through the weak reference it is given.
     */
    private class LoadRegistrantDetailsTask extends AsyncTask<Void, Void, TCObject> {
        private WeakReference<AddPostFragment> fragmentReference;

        public LoadRegistrantDetailsTask(AddPostFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        @Nullable
        protected TCObject doInBackground(Void... params) {
            // Returns null without querying when the fragment or its context is gone; setData then
            // only logs.
            if (null == fragmentReference.get() || null == fragmentReference.get().getContext()) {
                return null;
            }
            return new ActivityFeedController().getRegistrantDetails(fragmentReference.get().getContext().getApplicationContext());
        }

        @Override
        protected void onPostExecute(TCObject data) {
            super.onPostExecute(data);
            // The fragment can be gone by the time the load finishes, in which case the result is
            // dropped.
            if (null != fragmentReference.get()) {
                fragmentReference.get().setData(data);
            }
        }
    }
}
