/*
 * Shows one chat conversation from the local database as a scrolling list and lets the user send
 * text, a camera or gallery picture, or a link to an item of another module. getConversation()
 * loads the conversation row lazily, keyed by the activity's "id" extra, and caches it until code
 * sets the field back to null. onCreateView builds the list and puts an unread separator before
 * the first unread message. onResume registers for new-message broadcasts, marks messages read and
 * sets the title, and onPause undoes the registration. The send icon switches between camera and
 * send depending on typed text and imagePath. Pictures pass through the camera or gallery intents,
 * onActivityResult, a preview and an upload before they are sent.
 */
package com.melvovio.app.modules.pubnub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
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
import android.widget.Toast;

import com.pubnub.api.PubNubException;
import com.pubnub.api.enums.PNPushType;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageConversation extends BaseFragment {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult's switch together with
	 * GET_LINKED_OBJECT, so the three values must stay distinct.
	 */
	private final int CODE_CAMERA = 0;
	private final int CODE_GALLERY = 1;

	/**
	 * Permission request codes, matched in onRequestPermissionsResult to decide which intent to
	 * start once the user grants access.
	 */
	private final int REQUEST_CAMERA = 64;
	private final int REQUEST_GALLERY = 65;

	/**
	 * Item ids for the options menu, compared in onOptionsItemSelected.
	 */
	private final int OPTIONS_MUTE = 1;
	private final int OPTIONS_LEAVE = 2;

	/**
	 * View types for messages whose senderid equals ownRegistrantId. getItemViewType returns them
	 * and onCreateViewHolder maps them to layouts.
	 */
	private final int MSG_SELF_TEXT = 0;
	private final int MSG_SELF_IMAGE = 1;
	private final int MSG_SELF_LINKED = 2;

	/**
	 * View types for one-on-one messages and for messages with no sender or sender "0".
	 */
	private final int MSG_TEXT = 3;
	private final int MSG_IMAGE = 4;
	private final int MSG_LINKED = 5;

	/**
	 * View types for messages from another registrant in a conversation without
	 * one_on_one_registrant_id.
	 */
	private final int MSG_GROUP_TEXT = 6;
	private final int MSG_GROUP_IMAGE = 7;
	private final int MSG_GROUP_LINKED = 8;

	/**
	 * The separator row's type, and the type for an image in an organizer conversation, which is
	 * drawn full width.
	 */
	private final int MSG_UNREAD_SEPARATOR = 10;
	private final int MSG_FULL_SCREEN_IMAGE = 11;

	/**
	 * Stored under "type" in the synthetic separator row. getItemViewType recognises the separator
	 * only by this value.
	 */
	private final String MSG_UNREAD_INDICATER  = "unread_separator";

	/**
	 * The one separator row inserted in onCreateView, also used to pick the first scroll position.
	 * It stays null when every message is already read.
	 */
	private TCObject unreadSeparatorObject = null;

	/**
	 * Theme colours read from LO in onCreateView.
	 */
	int foregroundColor, backgroundColor;

	private final int GET_LINKED_OBJECT = 9;

	private RecyclerView rv;
	private EditText editText;
	private ImageView image;

	/**
	 * Path of the picture attached to the next message. Null means no attachment, and
	 * setupSendButton uses that to choose between the camera icon and the send icon.
	 * fireTakePictureIntent and getPath set it, and messageSentReset clears it.
	 */
	private String imagePath;
	/**
	 * Rows the adapter shows, in timestamp order. The list may contain the separator row, which is
	 * not a database message.
	 */
	private List<TCObject> messages;
	private ConversationAdapter mAdapter;
	/**
	 * Cached conversation row. Setting it to null makes the next getConversation call read the row
	 * again, which is needed after any database update to it.
	 */
	private TCObject conversation;
	private String conversationId;
	private MenuItem mute;
	/**
	 * Compared with each message's senderid to choose the SELF view types. It is filled in
	 * onResume, before the list is shown.
	 */
	private String ownRegistrantId = "";

	private int oldBottom = 0;

	/**
	 * Sender display names for group rows, filled the first time each senderid is bound, so the
	 * registrant table is queried once per sender.
	 */
	private HashMap<String, String> registrantIdToName = new HashMap<>();

	/**
	 * Returns the conversation row. On the first call the id comes from the hosting activity's
	 * "id" intent extra. The row read from the "conversation" table is then cached until the field
	 * is set to null.
	 */
	@Nullable
	private TCObject getConversation(){
        if(conversation == null) {
            if(conversationId == null) {
                conversationId = getActivity().getIntent().getStringExtra("id");
            }
            conversation = DB.getFirstObject("conversation", "id", conversationId);
        }
		return conversation;
	}

	/**
	 * Reloads the list only when the broadcast's "conversationid" equals this fragment's
	 * conversationId, so broadcasts for other conversations are ignored. It is registered in
	 * onResume and unregistered in onPause.
	 */
	private BroadcastReceiver onNewMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("conversationid").equals(conversationId)) {
				newMessageReceived();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		Context c = getContext();
		if (c != null) {
			// The own registrant id is read here, so it is set before the adapter binds rows after
			// a resume.
			PubnubUtil.registerReceiver(c, "TC.PUBNUB.message_received", onNewMessage);
			ownRegistrantId = UserModule.getUserRegistrantId(c);
		}

		// Kept in a static field of PubnubUtil while the screen is in front. onPause sets it back
		// to null.
		PubnubUtil.currentConversationId = conversationId;
		// Recomputes the icon, because the typed text or the attachment may have changed while the
		// fragment was paused.
		setupSendButton();

		// Every resume marks all messages of the conversation as read. The separator built in
		// onCreateView still reflects the state from before this call.
		setMessagesAsRead();

		Activity a = getActivity();
		if (a != null) {
			if (a instanceof TCActivity) {
				// Drops the cached row so the title below uses the current database values.
				conversation = null;
				ActionBar ab = ((TCActivity) a).getSupportActionBar();
				ab.setTitle(StringUtil.getConversationName(getConversation()));
			}
		}
	}


	/**
	 * Sets "read" to "1" for every message of this conversation in a single update. The
	 * conversation id is escaped through sqlLiteral.
	 */
	private void setMessagesAsRead() {
		// set as read
		ContentValues cv = new ContentValues();
		cv.put("read", "1");
		DB.update("conversationmessage", cv, "conversationid = " + sqlLiteral(getConversation().get("id")));
	}

	/**
	 * Quotes and escapes a value for a SQL where clause, for example O'Neil becomes 'O''Neil'.
	 * String.valueOf turns null into the text "null", so a missing id matches the literal 'null'
	 * instead of throwing.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Sets the mute item's title to the opposite of the stored state: "1" shows unmute, and
	 * anything else, including a missing value, shows mute. onCreateOptionsMenu must have run
	 * first so that mute is set.
	 */
	private void refreshOptionsMenu() {
		if (getConversation().get("muted", "0").equals("1")) {
			mute.setTitle(Localization.getStringByName(getContext(), "inbox_label_unmute"));
		} else {
			mute.setTitle(Localization.getStringByName(getContext(), "inbox_label_mute"));
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (getConversation().get("muted", "0").equals("1")) {
			mute = menu.add(0, OPTIONS_MUTE, 0, Localization.getStringByName(getContext(), "inbox_label_unmute"));
		} else {
			mute = menu.add(0, OPTIONS_MUTE, 0, Localization.getStringByName(getContext(), "inbox_label_mute"));
		}
		mute.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if (!getConversation().has("one_on_one_registrant_id")) {
			MenuItem leave = menu.add(0, OPTIONS_LEAVE, 0, Localization.getStringByName(getContext(), "inbox_label_leave"));
			leave.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == OPTIONS_MUTE) {
			TCObject conv = getConversation();
			ContentValues cv = new ContentValues();
			// Flips the stored flag: "1" becomes "0", and "0" or a missing value becomes "1".
			if (conv.get("muted", "0").equals("1")){
				cv.put("muted", "0");
			} else {
				cv.put("muted", "1");
			}
			DB.update("conversation", cv, "id = " + sqlLiteral(conv.get("id")));

			conversation = null; // DB has updated
			// Runs after the cache was cleared, so the new title comes from the freshly read row.
			refreshOptionsMenu();
		} else if (item.getItemId() == OPTIONS_LEAVE) {
			final Context c = getContext();
			if (c != null) {
				// Read before the server call, which deletes the conversation row locally when it
				// succeeds.
				String pubnubChannelId = getConversation().get("pubnubchannelid");
				FragmentActivity fa = getActivity();
				// The PubNub unsubscribe and push removal happen only when the host is a
				// BaseActivity. The server leave request below is sent in either case.
				if (fa != null && fa instanceof BaseActivity) {
					BaseActivity a = (BaseActivity) fa;
					// unsubscribe from pubnub channel
					final List<String> channelIds = new ArrayList<>();
					channelIds.add(pubnubChannelId);
					// The channel is unsubscribed and push removal started before the server call.
					// sync() runs on a background thread, and a PubNubException is only printed;
					// the leave request is still sent.
					TCApplication.getPubNub().unsubscribe().channels(channelIds).execute();
					// The registration id is fetched on the calling thread and captured by the
					// background runnable.
					final String regId = PushUtil.getRegId(c);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								TCApplication.getPubNub().removePushNotificationsFromChannels().channels(channelIds).pushType(PNPushType.GCM).deviceId(regId).sync();
							} catch (PubNubException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}

				// Asks the server to leave the conversation. Only a response that contains "id"
				// deletes the conversation, its participants and its messages locally and then
				// closes the screen. Any other response leaves local data and the screen
				// unchanged.
				new RequestBuilder(c, "conversation/leave")
						.addParameter("id", getConversation().get("id"))
						.setProgessDialog(loading)
						.setCallback(
								new RequestBuilder.RequestCallback() {
									@Override
									protected void receivedJsonObject(JSONObject data) throws JSONException {
										super.receivedJsonObject(data);

										if (data.has("id")) {
											String id = data.getString("id");
											DB.remove("conversation", "id", id);
											DB.remove("conversationparticipant", "conversationid", id);
											DB.remove("conversationmessage", "conversationid", id);

											Navigation.finish(MessageConversation.this);
										}
									}
								}
						)
						.execute();
			}
		}
		// Both menu items still pass through to the superclass, which receives every selection.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Clearing the current id and the receiver here means broadcasts that arrive while the
		// screen is hidden do not touch the list. onResume restores both.
		super.onPause();
		PubnubUtil.currentConversationId = null;

		Activity a = getActivity();
		if (a != null) {
			LocalBroadcastManager.getInstance(a)
					.unregisterReceiver(onNewMessage);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view lives in the inherited field v and is inflated only once. On a later call it is
		// detached from its old parent first, because a view can have only one parent, and
		// retained is set.
		if (v == null) {
			v = inflater.inflate(R.layout.recyclerview, container, false);
		} else {
			if (v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}

		backgroundColor = LO.getLo("navbarColor");
		foregroundColor = LO.getLo("navigationColor");

		rv = (RecyclerView) v.findViewById(R.id.messages);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		rv.setLayoutManager(layoutManager);

		// Loads every message of the conversation with "timestamp +0" as the ordering argument,
		// the same numeric-coercing expression newMessageReceived uses in its ORDER BY.
		List<TCObject> temp = DB.getListFromDb("conversationmessage", "conversationid", getConversation().get("id"), "timestamp +0");
		messages = new ArrayList<>();
		// The first message whose "read" is "0", with a missing value counting as unread, gets the
		// separator inserted before it. The null check allows only one separator. For example,
		// read flags 1,1,0,0 give m1, m2, separator, m3, m4.
		for (TCObject m: temp) {
			if (unreadSeparatorObject == null && m.get("read", "0").equals("0")) {
				unreadSeparatorObject = new TCObject();
				unreadSeparatorObject.vars.put("type", MSG_UNREAD_INDICATER);
				messages.add(unreadSeparatorObject);
			}
			messages.add(m);
		}
		mAdapter = new ConversationAdapter();
		rv.setAdapter(mAdapter);
		// With nothing unread the list jumps to the last row. Otherwise it jumps to the separator
		// so the first unread message is in view.
		if (unreadSeparatorObject == null) {
			rv.scrollToPosition(mAdapter.getItemCount() - 1);
		} else {
			rv.scrollToPosition(messages.indexOf(unreadSeparatorObject));
		}

		editText = (EditText) v.findViewById(R.id.editText);

        // Public conversations get no options menu, so they offer neither mute nor leave.
        if(getConversation().get("public", "0").equals("1")){
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

		return v;
	}

	/**
	 * Replaces messages with a fresh query, so the separator row disappears after the first new
	 * message. GROUP BY timestamp keeps one row per distinct timestamp, so two messages with an
	 * equal timestamp show as one.
	 */
	private void newMessageReceived() {
		messages = DB.getQueryFromDb("SELECT * FROM conversationmessage WHERE conversationid = " + sqlLiteral(getConversation().get("id")) + " GROUP BY timestamp ORDER BY timestamp +0");

		mAdapter.notifyDataSetChanged();

		// Scrolls toward the end of the rebuilt list so the new message comes into view.
		rv.smoothScrollToPosition(mAdapter.getItemCount());
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Localization.setHint(v, R.id.editText, "inbox_placeholder_message", R.string.type_message);

		// listen for keyboard input
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setupSendButton();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Whenever the list's bottom edge moves up, meaning the list got shorter, the last row is
		// scrolled into view after 100 ms, once the new layout has been applied.
		rv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (bottom < oldBottom)
					rv.postDelayed(new Runnable() {
						@Override
						public void run() {
							rv.scrollToPosition(mAdapter.getItemCount() - 1);
						}
					}, 100);
            }
        });

        // add attachment
		View addAttachment = v.findViewById(R.id.iv_add_attachment);
		// The context menu is registered, opened and unregistered around each tap, so only this
		// button opens it. Its items come from onCreateContextMenu.
		addAttachment.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(@NonNull View v) {
				MessageConversation.this.registerForContextMenu(v);
				getActivity().openContextMenu(v);
				MessageConversation.this.unregisterForContextMenu(v);
            }
        });

		// Only non-public group conversations get the "tap for more" subtitle and a toolbar click
		// that opens the conversation detail screen.
		if (getConversation().get("public", "0").equals("0") && !getConversation().has("one_on_one_registrant_id")) {
			FragmentActivity a = getActivity();
			if (a != null) {
				if (a instanceof TCActivity) {
					TCActivity tca = (TCActivity) a;
					ActionBar ab = tca.getSupportActionBar();
					ab.setSubtitle(Localization.getStringByName(a, "inbox_label_tap_for_more"));

					tca.getToolbar().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.putExtra("id", getConversation().get("id"));
							Navigation.open(a, intent, Navigation.MESSAGING_CONVERSATION_DETAIL, StringUtil.getConversationName(getConversation()));
						}
					});
				}
			}
		}

		// allowreply "0" hides the whole input area. A missing value counts as "1", which allows
		// replies.
		if (getConversation().get("allowreply", "1").equals("0")) {
			v.findViewById(R.id.message_controls).setVisibility(View.GONE);
		}

		Context c = getContext();
		if (c != null) {
			((ImageView) v.findViewById(R.id.iv_add_attachment)).setImageDrawable(UI.getColorOverlay(c, R.drawable.icon_attach, LO.getLo("navbarColor")));
		}
	}



	/**
	 * Adds one item for each linked-object module that has a launcher for the current event. The
	 * item id is the launcher id, so onContextItemSelected can look the launcher up again. Modules
	 * with an empty launcher id or no launcher row are left out, and launcher ids must be numeric
	 * text for parseInt.
	 */
	@Override
	public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		String[] availableLinkedObjects = {
				ModuleUtil.TABLE_EXHIBITORS, ModuleUtil.TABLE_SESSIONS,
				ModuleUtil.TABLE_SPEAKERS, ModuleUtil.TABLE_SPONSORS,
				ModuleUtil.TABLE_ATTENDEES, ModuleUtil.TABLE_PLACES
		};

		String eventid = Event.getInstance().getId();
		for (String moduletype : availableLinkedObjects) {
			String launcherid = ModuleUtil.getIdByModuleType(moduletype, eventid);
			if (!launcherid.equals("")) {
				TCObject launcher = DB.getFirstObject("launchers", "id", launcherid);
				if (launcher.has("id")) {
					menu.add(Menu.NONE, Integer.parseInt(launcher.get("id")), Menu.NONE, launcher.get("title"));
				}
			}
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		TCObject launcher = DB.getFirstObject("launchers", "id", "" + item.getItemId());
		if (launcher.has("id")) {
			Intent intent = new Intent();
			intent.putExtra("launcherid", launcher.get("id"));
			FragmentActivity a = getActivity();
			if (a != null) {
				Navigation.openForResult(a, intent, Navigation.GENERIC_LIST, launcher.get("title"), GET_LINKED_OBJECT);
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * sets up the correct icon behavior based on the content of the editText
	 * Depending on the state of the inputfield the right icon is set and the corresponding behavior
     */
	private void setupSendButton() {
		Context c = getContext();
		if (c != null) {
			String input = editText.getText().toString();
			// The camera icon appears only when the text is empty and no image is attached.
			// Whitespace-only text counts as content, so "" with imagePath set still shows the
			// send icon.
			if (input.length() == 0 && imagePath == null) {
				showCameraButton(c);
			} else {
				showSendButton(c);
			}
		}
	}

	/**
	 * After a message has beens sent the following properties are reset
     */
	private void messageSentReset() {
		// Clearing the text fires the watcher, which calls setupSendButton while imagePath is
		// still set and so shows the send icon. The showCameraButton call and the reset of
		// imagePath after it leave the camera icon as the final state.
		editText.setText("");
		showCameraButton(getContext());
		imagePath = null;
		ImageView preview = (ImageView) v.findViewById(R.id.img_preview);
		preview.setImageDrawable(null);
		preview.setVisibility(View.GONE);
		v.findViewById(R.id.iv_add_attachment).setVisibility(View.VISIBLE);
	}

	/**
	 * this sets a send image and makes sure the click on that send icon attempts to send a message to pubnub
	 * if it is a text message it directly attempts to send the message
	 * if the image is an attachment it uploads the picture first and once the url is received back, sends the message to pubnub
     */
	private void showSendButton(@Nullable Context c) {
		if (c != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.iv_send);
			iv.setImageDrawable(UI.getColorOverlay(c, R.drawable.msg_send, LO.getLo("navbarColor")));
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Activity a = getActivity();
					if (a != null && a instanceof TCActivity) {
						// The text is captured at click time, so edits made during the upload are
						// not part of this message.
						final String text = editText.getText().toString();
						// Without an attachment the text is sent at once and the input is reset
						// straight away.
						if (imagePath == null) {
							PubnubUtil.sendMessage((TCActivity) a, conversationId, text);

							messageSentReset();
						} else {
							// The progress dialog is shown before the upload starts. Both the
							// success callback and the error callback dismiss it.
							if (loading != null) {
								loading.show();
							}
							Internet.uploadFile(a.getApplicationContext(), imagePath, new LoadingInterfaces.ImageUploadCallback() {
								@Override
								public void loadingStarted() {
									if (loading != null && !loading.isShowing())
										loading.show();
								}

								@Override
								public void loadingCompleted(String url) {

									if (loading != null && loading.isShowing()) {
										loading.dismiss();
									}

									// Sends the uploaded image URL together with the text captured
									// at click time, then clears the input and the attachment.
									PubnubUtil.sendImage((TCActivity) a, conversationId, url, text);

									messageSentReset();
								}

								@Override
								public void uploadError(String error) {

									if (loading != null && loading.isShowing()) {
										loading.dismiss();
									}

									Context c = MessageConversation.this.getContext();
									if (c != null) {
										Toast.makeText(c, error, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
				}
			});
		}

	}

	/**
	 * This makes sure a camera is shown inside the inputfield and when the camera is clicked, it should open a dialog asking for camera or galery
     */
	private void showCameraButton(@Nullable Context c) {
		if (c != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.iv_send);
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(UI.getColorOverlay(c, R.drawable.photos, LO.getLo("navbarColor")));
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The switch below depends on this order: index 0 starts the camera and index
					// 1 opens the gallery.
					final CharSequence[] items = {
							Localization.getStringByName(MessageConversation.this.getActivity(), "activityfeed_action_take_picture", R.string.takepic),
							Localization.getStringByName(MessageConversation.this.getActivity(), "activityfeed_action_open_gallery", R.string.opengallery)
					};

					new AlertDialog.Builder(MessageConversation.this.getActivity())
							.setItems(items,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int item) {
											switch (item) {
												case 0:
													camera();
													break;
												case 1:
													gallery();
													break;
											}
										}
									}).show();
				}
			});
		}
	}

    private void camera() {
        // When Check reports CAMERA in the manifest, the camera, read-storage and write-storage
        // permissions must all be granted before the camera starts. Otherwise all three are
        // requested with REQUEST_CAMERA and the camera starts from onRequestPermissionsResult.
        // Without the manifest entry the intent fires directly.
        if (Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fireTakePictureIntent();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
            }
        } else {
            fireTakePictureIntent();
        }
    }

    private void gallery() {
        // Uses the same three-permission gate as camera(), with REQUEST_GALLERY, so the gallery is
        // opened only after the same grants.
        if (Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fireGalleryIntent();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_GALLERY);
            }
        } else {
            fireGalleryIntent();
        }
    }
	
	private void fireTakePictureIntent() {
		// If the folder still does not exist after mkdirs, an error toast is shown and the camera
		// is not started, and imagePath stays unchanged.
		File pictureDir = new File(Environment.getExternalStorageDirectory() + "/MelvoVio");
		if (!pictureDir.exists()) {
			pictureDir.mkdirs();
			if (!pictureDir.exists()) {
				Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The file name is day, month, year, hour, minute and second, so two pictures taken within
		// the same second get the same name.
		String ts = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH).format(new Date());

		imagePath = Environment.getExternalStorageDirectory() + "/MelvoVio/" + ts + ".png";
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // The path is also written to preferences, and handleCamera reads it back through getFile.
        // That way the file path does not depend on this field after the external camera app
        // returns.
        setFile(imagePath);
        File fileCameraUri = new File(getFile());
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= 24) {
            fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", fileCameraUri);
        } else {
            fileUri = Uri.fromFile(fileCameraUri);
        }
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// Grants the camera app read and write access to the URI so it can write the picture into
		// the file.
		takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Started from the activity with CODE_CAMERA, so the result arrives in the activity's
		// onActivityResult.
		getActivity().startActivityForResult(takePictureIntent, CODE_CAMERA);
	}
	
	private void fireGalleryIntent() {
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
		// Opens a picker for external images. The result comes back with CODE_GALLERY and is
		// handled in handleGallery.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getActivity().startActivityForResult(i, CODE_GALLERY);
	}
	
	/**
	 * Returns the attachment path. If none is set, it creates a new one under /images from the
	 * current milliseconds and makes that folder. Calling it therefore sets imagePath as a side
	 * effect.
	 */
	@Nullable
	private String getPath() {
		if (imagePath == null) {
			imagePath = Environment.getExternalStorageDirectory() + "/images/activity_feed_" + System.currentTimeMillis() + ".png";
			File file = new File(Environment.getExternalStorageDirectory() + "/images");
			file.mkdirs();
		}
		
		return imagePath;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only grantResults[0], the CAMERA entry, is checked before the intent starts. The storage
		// results are not examined.
		if (requestCode == REQUEST_CAMERA) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				fireTakePictureIntent();
			}
		} else if (requestCode == REQUEST_GALLERY) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				fireGalleryIntent();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
		// Only RESULT_OK is handled, so a cancelled camera, gallery or list leaves everything as
		// it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CODE_CAMERA:
					handleCamera(data);
					break;
				case CODE_GALLERY:
					handleGallery(data);
					break;
				case GET_LINKED_OBJECT:
					handleLinkedObject(data);
					break;
			}
		}
	}

	/**
	 * Sends the chosen item's "path" extra as a linked payload. A result without "path" is
	 * ignored, and the host must be a TCActivity for the cast.
	 */
	private void handleLinkedObject(@NonNull Intent data) {
		Activity a = getActivity();
		if (a != null) {
			if (data.hasExtra("path")) {
				PubnubUtil.sendPayload((TCActivity) a, conversationId, data.getStringExtra("path"));
			}
		}
	}

	/**
	 * Was called after the camera was used
	 * @param data the resulting image
     */
	private void handleCamera(@Nullable Intent data) {
		// Prefers the full-size picture the camera wrote to the stored file. If that cannot be
		// read, it falls back to the "data" extra bitmap.
		Bitmap input = Utils.getBitmap(getActivity(), getFile());

		if (input == null && data != null && data.hasExtra("data")) {
			input = (Bitmap) data.getExtras().get("data");
		}

		// Rotates the bitmap using information from the file and saves it back to the same path.
		// The uploaded file then matches the preview shown by setBitmap.
		input = Utils.rotateBitmap(input, getFile());
		

		Utils.saveBitmap(input, getFile());
		
		setBitmap(input);
	}

	/**
	 * Asks the content resolver for the URI's DATA column. It returns "" when the cursor is null
	 * or has no rows, and the column value itself may be null.
	 */
	private String getFilePath(@NonNull Uri uri) {
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);

		String picturePath = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return picturePath;
	}

	/**
	 * Was called after the gallerypicker was used
	 * @param data the chosen image
     */
	private void handleGallery(Intent data) {
		Uri selectedImage = data.getData();
		String picturePath = getFilePath(selectedImage);
		Uri authorityUri = null;
		// When the picked URI gives no file path, the image is decoded and re-inserted into
		// MediaStore to get a URI whose DATA column has one. If that also fails, the temporary
		// entry is deleted and an error toast ends the method.
		if (StringUtil.isNullOREmpty(picturePath)) {
			authorityUri = getImageUrlWithAuthority(getContext().getApplicationContext(), selectedImage);
			picturePath = authorityUri == null ? "" : getFilePath(authorityUri);
			if (StringUtil.isNullOREmpty(picturePath)) {
				if (authorityUri != null)
					getActivity().getContentResolver().delete(authorityUri, null, null);
				Toast.makeText(getActivity(),
						Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(new File(picturePath));
			out = new FileOutputStream(new File(getPath()));

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			in.close();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(),
					Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
			return;
		} finally {
			// Closing again here covers the exception path. The temporary MediaStore entry is
			// removed on success and on failure alike.
			Utils.closeQuietly(in);
			Utils.closeQuietly(out);
			// The MediaStore copy was only needed for its path.
			if (authorityUri != null)
				getActivity().getContentResolver().delete(authorityUri, null, null);
		}

		// The preview is decoded from the copy, which is the file that will be uploaded.
		setBitmap(Utils.getBitmap(getActivity(), getPath()));
	}

	/**
	 * Handles only URIs that have an authority. It decodes the stream into a Bitmap and, if that
	 * works, inserts it into MediaStore. It returns null for a URI without an authority,
	 * undecodable data or a missing file.
	 */
	public static Uri getImageUrlWithAuthority(@NonNull Context context, Uri uri) {
		InputStream is = null;
		if (uri.getAuthority() != null) {
			try {
				is = context.getContentResolver().openInputStream(uri);
				Bitmap bmp = BitmapFactory.decodeStream(is);
                return bmp == null ? null : writeToTempImageAndGetPathUri(context, bmp);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap under the title "Title" and returns the new entry's URI as
        // a string, which is parsed for the caller.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/**
	 * Sets chosen bitmap in the imageview and sets the correct icons
	 * @param bmp the given yser image
     */
	private void setBitmap(Bitmap bmp) {
		// Shows the chosen picture and hides the attach button, so only one attachment can be
		// pending, then switches to the send icon.
		ImageView preview = (ImageView) v.findViewById(R.id.img_preview);
		preview.setImageBitmap(bmp);
		preview.setVisibility(View.VISIBLE);

		v.findViewById(R.id.iv_add_attachment).setVisibility(View.GONE);

		showSendButton(getContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Deletes the attachment file when the fragment is destroyed. If no attachment is set,
		// getPath makes a fresh name that does not exist yet, so nothing is deleted.
		File file = new File(getPath());
		if (file.exists())
			file.delete();
	}

	/**
	 * Stores the camera target path under "filename" in the "realtimemessaging" preferences.
	 * commit writes it synchronously, before the camera intent starts.
	 */
	public void setFile(String file){
		SharedPreferences pref = getActivity().getSharedPreferences("realtimemessaging", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("filename", file);
		edit.commit();
	}

	/**
	 * Returns the last stored camera path, or imagePath if none was ever stored.
	 * fireTakePictureIntent overwrites the value before every capture.
	 */
	@Nullable
	public String getFile(){
		SharedPreferences pref = getActivity().getSharedPreferences("realtimemessaging", android.content.Context.MODE_PRIVATE);
		return pref.getString("filename", imagePath);
	}

	/**
	 * Reads the fragment's messages field on every call. Replacing that list and calling
	 * notifyDataSetChanged is therefore enough to show new data.
	 */
	public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ChatMessageViewHolder> {


		@Override
		public int getItemViewType(int position) {
			TCObject message = messages.get(position);


			if (message.get("type", "").equals(MSG_UNREAD_INDICATER)) {
				return MSG_UNREAD_SEPARATOR;
			}

			String senderid = message.get("senderid");
			if (senderid != null && senderid.equals(ownRegistrantId)) {
				// this is me
				return message.has("imageurl") ? MSG_SELF_IMAGE : message.has("messagepayload") ? MSG_SELF_LINKED : MSG_SELF_TEXT;
			} else {
				if (!message.get("senderid", "0").equals("0") && !getConversation().has("one_on_one_registrant_id")) {
					// this is a group message
					return message.has("imageurl") ? MSG_GROUP_IMAGE : message.has("messagepayload") ? MSG_GROUP_LINKED : MSG_GROUP_TEXT;
				} else {
					// this is a one on one message or a message without sender
                    if (message.has("imageurl")) {
                        // This is an image message
                        return (conversation != null && conversation.get("fromorganizer", "0").equals("1")) ? MSG_FULL_SCREEN_IMAGE : MSG_IMAGE;
                    } else {
                        // linked or plain text message
                        return message.has("messagepayload") ? MSG_LINKED : MSG_TEXT;
                    }
				}
			}
		}

		@Override
		@NonNull
		public ConversationAdapter.ChatMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			ConversationAdapter.ChatMessageViewHolder holder;
			int layout;
			if (viewType == MSG_SELF_TEXT) {
				layout = R.layout.cell_chat_message_self;
				holder = new MessageUnreadSeparatorViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_SELF_IMAGE) {
				layout = R.layout.cell_chat_message_image_self;
				holder = new PictureOutViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_SELF_LINKED) {
				layout = R.layout.cell_chat_message_linked_self;
				holder = new MessageLinkedViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_TEXT) {
				layout = R.layout.cell_chat_message;
				holder = new MessageInViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_IMAGE) {
				layout = R.layout.cell_chat_message_image;
				holder = new PictureInViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_FULL_SCREEN_IMAGE) {
                layout = R.layout.cell_chat_message_full_image;
                holder = new FullPictureViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            } else if (viewType == MSG_LINKED) {
				layout = R.layout.cell_chat_message_linked;
				holder = new MessageLinkedViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_GROUP_TEXT) {
				layout = R.layout.cell_chat_message_group;
				holder = new PictureInViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_GROUP_IMAGE) {
				layout = R.layout.cell_chat_message_image_group;
				holder = new PictureInViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_GROUP_LINKED) {
				layout = R.layout.cell_chat_message_linked_group;
				holder = new MessageLinkedViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else if (viewType == MSG_UNREAD_SEPARATOR) {
				layout = R.layout.cell_chat_unread_separator;
				holder = new MessageUnreadSeparatorViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			} else {
				layout = R.layout.cell_chat_message;
				holder = new MessageInViewHolder((ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(@NonNull ChatMessageViewHolder holder, int position) {
			final TCObject tco = messages.get(position);

			// The separator row gets the localized "unread" label, and its text and both stripes
			// are tinted with navbarColor.
			if (holder.getItemViewType() == MSG_UNREAD_SEPARATOR) {
				holder.chatMessageView.setText(Localization.getStringByName(getContext(), "messaging_label_unread"));
				TextView tv = (TextView) holder.chatMessageView.findViewById(android.support.v4.R.id.text);
				tv.setTextColor(LO.getLo("navbarColor"));
				holder.chatMessageView.findViewById(R.id.left_stripe).setBackgroundColor(LO.getLo("navbarColor"));
				holder.chatMessageView.findViewById(R.id.right_stripe).setBackgroundColor(LO.getLo("navbarColor"));
			} else {
				// Every message row gets its body, timestamp and image URL. Full-screen mode is
				// passed only for the organizer image type.
				holder.chatMessageView.setText(tco.get("messagebody"));
				holder.chatMessageView.setTime(tco.get("timestamp"));

				boolean fullScreenImage = false;
				if (holder.getItemViewType() == MSG_FULL_SCREEN_IMAGE) {
				    fullScreenImage = true;
                }

				holder.chatMessageView.setImage(tco.get("imageurl"), fullScreenImage);

				View shouldGetBgColor = holder.chatMessageView.findViewById(R.id.should_get_bg);

				// Own rows get a background tinted with navbarColor. SRC_IN keeps the drawable's
				// shape and replaces its colour.
				if (holder.getItemViewType() == MSG_SELF_TEXT ||
						holder.getItemViewType() == MSG_SELF_IMAGE ||
						holder.getItemViewType() == MSG_SELF_LINKED) {
					// this is my own message, give it the navbar colour
					if (shouldGetBgColor != null) {
						if (holder.getItemViewType() == MSG_SELF_TEXT || holder.getItemViewType() == MSG_SELF_LINKED) {
							Drawable mDrawable = getContext().getResources().getDrawable(R.drawable.msg_text_self_bg);
							mDrawable.setColorFilter(LO.getLo("navbarColor"), PorterDuff.Mode.SRC_IN);
							shouldGetBgColor.setBackgroundDrawable(mDrawable);
						} else if (holder.getItemViewType() == MSG_SELF_IMAGE) {
							// make message view with image have a tc colored shadow
							Drawable mDrawable = getContext().getResources().getDrawable(R.drawable.msg_background_with_image);
							mDrawable.setColorFilter(LO.getLo("navbarColor"), PorterDuff.Mode.SRC_IN);
							shouldGetBgColor.setBackgroundDrawable(mDrawable);
						}
					}

					if (holder.getItemViewType() == MSG_SELF_LINKED) {
						holder.chatMessageView.setLinked(getActivity(), tco.get("messagebody"), tco.get("messagepayload"), true);
					} else {
						// Own text and image rows colour the message text and the timestamp with
						// navigationColor. Linked rows are drawn by setLinked instead.
						TextView tv = (TextView) holder.chatMessageView.findViewById(android.support.v4.R.id.text);
						tv.setTextColor(LO.getLo("navigationColor"));

						TextView timestamp = (TextView) holder.chatMessageView.findViewById(R.id.timestamp);
						timestamp.setTextColor(LO.getLo("navigationColor"));
					}
				} else {
					if (holder.getItemViewType() == MSG_LINKED || holder.getItemViewType() == MSG_GROUP_LINKED) {
						holder.chatMessageView.setLinked(getActivity(), tco.get("messagebody"), tco.get("messagepayload"), false);
					}

					if (holder.getItemViewType() == MSG_GROUP_TEXT ||
							holder.getItemViewType() == MSG_GROUP_IMAGE ||
							holder.getItemViewType() == MSG_GROUP_LINKED){
						// if it is a group message show the sender name
						String senderid = tco.get("senderid");
						// Builds the name as firstname, a space, then name, so a registrant with
						// no first name gets a leading space. The result is cached for every later
						// row from the same sender.
						if (!registrantIdToName.containsKey(senderid)) {
							TCObject sender = DB.getFirstObject("registrant", "id", senderid);
							registrantIdToName.put(senderid, sender.get("firstname", "") + " " + sender.get("name"));
						}
						holder.chatMessageView.setSender(registrantIdToName.get(senderid));
					}

					// In public conversations an incoming row's first child is stretched to full
					// width, with the right margin set equal to the left one. The cast requires
					// that child's layout params to be RelativeLayout params.
					if (conversation.get("public", "0").equals("1")){
						int childCount = holder.chatMessageView.getChildCount();
						if(childCount > 0){
							View child = holder.chatMessageView.getChildAt(0);
							if(child != null){
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)child.getLayoutParams();
								layoutParams.rightMargin = layoutParams.leftMargin;
								layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
								child.setLayoutParams(layoutParams);
							}
						}
					}
				}
			}

			// Only image rows open the Gallery with their single URL. RecyclerView reuses a holder
			// only for the same view type, so this listener stays on image rows.
			if (holder.getItemViewType() == MSG_IMAGE ||
					holder.getItemViewType() == MSG_FULL_SCREEN_IMAGE ||
					holder.getItemViewType() == MSG_GROUP_IMAGE ||
					holder.getItemViewType() == MSG_SELF_IMAGE) {
				holder.chatMessageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), Gallery.class);
						intent.putExtra("urls", tco.get("imageurl", ""));
						intent.putExtra("showClose", true);
						startActivity(intent);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			// The count includes the separator row when one is present.
			return messages.size();
		}

		/**
		 * Holds the row's root view as a ChatMessageView. onCreateViewHolder casts each inflated
		 * layout root to that type, so every row layout's root must be a ChatMessageView.
		 */
		public class ChatMessageViewHolder extends RecyclerView.ViewHolder {
			public ChatMessageView chatMessageView;
			public ChatMessageViewHolder(@NonNull ChatMessageView itemView) {
				super(itemView);
				this.chatMessageView = itemView;
			}
		}

		public class MessageInViewHolder extends ChatMessageViewHolder {
			public MessageInViewHolder(@NonNull ChatMessageView chatMessageView) {
				super(chatMessageView);
			}
		}

		public class MessageOutViewHolder extends ChatMessageViewHolder {
			public MessageOutViewHolder(@NonNull ChatMessageView chatMessageView) {
				super(chatMessageView);
			}
		}

		public class PictureInViewHolder extends ChatMessageViewHolder {

			public PictureInViewHolder(@NonNull ChatMessageView itemView) {
				super(itemView);
			}
		}

        public class FullPictureViewHolder extends ChatMessageViewHolder {

            public FullPictureViewHolder(@NonNull ChatMessageView itemView) {
                super(itemView);
            }
        }

		public class PictureOutViewHolder extends ChatMessageViewHolder {
			public PictureOutViewHolder(@NonNull ChatMessageView itemView) {
				super(itemView);
			}
		}

		public class MessageLinkedViewHolder extends ChatMessageViewHolder {
			public MessageLinkedViewHolder(@NonNull ChatMessageView itemView) {
				super(itemView);
			}
		}

		public class MessageUnreadSeparatorViewHolder extends ChatMessageViewHolder {
			public MessageUnreadSeparatorViewHolder(@NonNull ChatMessageView itemView) {
				super(itemView);
			}
		}

	}
}
