/*
 * Shows a scrollable activity feed for an event, for one session, or for the replies to one post,
 * and keeps it in step with the local database. init reads the event's feed settings and builds
 * the list at once from the rows already stored. onResume then starts network requests, and their
 * listeners rebuild the list through setupList. For the event-wide feed, the rebuild waits until
 * both the posts request and the social-media request have answered, tracked by two shared flags.
 * ActivityAdapter draws two kinds of row, a "write a comment" placeholder and post rows, while row
 * taps and IconClickListener open detail screens, external links, likes, shares or the login
 * screen.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Which feed is shown depends on the ids passed to init: a non-null parentpostid wins over
 * sessionid, and with both null the whole event's top-level feed is shown.
 */
public class ActivityFeedView extends ListView implements AdapterView.OnItemClickListener {

	private ActivityAdapter adapter;
	private FragmentActivity act;
	private String eventid;
	private String sessionid;
	private String parentpostid;
	private View headerview;
	private ProgressDialog dialog;
	/**
	 * These defaults hold only until init overwrites them from the event's activityfeedsettings
	 * row.
	 */
	private boolean likesActive = true;
	private boolean commentsActive = true;
	private boolean socialfeedsActive = true;
	private boolean shareEnabled = false;
	private FeedListener listener;
	/**
	 * Parses each post's timestampcreated as a GMT "yyyy-MM-dd HH:mm:ss" string in
	 * ActivityAdapter.getView.
	 */
	private SimpleDateFormat sdf;
	private String lang;

	/**
	 * The XML-inflation constructors do not call init, so the host must call init before onResume,
	 * or act and eventid are still null.
	 */
	public ActivityFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ActivityFeedView(@NonNull FragmentActivity act, String eventid, String sessionid, String parentpostid) {
		super(act);
		init(act, eventid, sessionid, parentpostid);
	}

	public ActivityFeedView(@NonNull FragmentActivity act, String eventid, String sessionid, String parentpostid, View headerview) {
		super(act);
		init(act, eventid, sessionid, parentpostid, headerview);
	}

	/**
	 * The listener is stored before init runs, so the first setupList inside init already reports
	 * dataLoaded.
	 */
	public ActivityFeedView(@NonNull FragmentActivity act, String eventid, String sessionid, String parentpostid, FeedListener listener) {
		super(act);
		this.listener = listener;
		init(act, eventid, sessionid, parentpostid);
	}

	public void init(@NonNull FragmentActivity act, String eventid, String sessionid, String parentpostid) {
		init(act, eventid, sessionid, parentpostid, null);
	}

	/**
	 * Settings are read before setupList because setupList and getView depend on commentsActive
	 * and socialfeedsActive; the list is built from the database before any request runs.
	 */
	public void init(@NonNull FragmentActivity act, String eventid, String sessionid, String parentpostid, View headerview) {
		this.act = act;
		setDividerHeight(Converter.convertDpToPixel(0, act));
		setOnItemClickListener(this);
		this.eventid = eventid;
		this.sessionid = sessionid;
		this.parentpostid = parentpostid;
		this.headerview = headerview;

		sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		lang = User.getLanguage(act, Event.getInstance().getId());

		TCObject activitysettings = DB.getFirstObject("activityfeedsettings", "eventid", eventid);
		// A missing setting defaults to "0", so a feature stays on unless it is stored with
		// another value; for example disable_likes "1" makes likesActive false and hides like
		// controls.
		likesActive = activitysettings.get("disable_likes", "0").equals("0");
		commentsActive = activitysettings.get("disable_comments", "0").equals("0");
		socialfeedsActive = activitysettings.get("disable_socialfeeds", "0").equals("0");
		shareEnabled = ModuleUtil.hasSocialShareForModule("94", Event.getInstance().getId());
		setupList();
	}

	/**
	 * Both flags are cleared before the requests start, so an event-wide refresh waits for fresh
	 * answers to both. This method also runs after a successful like, to reload counts and liked
	 * state.
	 */
	public void onResume() {
		activityLoaded = false;
		socialLoaded = false;
		ActivityFeedRequest.getPosts(act, getActivityPostsListener, eventid, sessionid, parentpostid);
		if (sessionid == null && parentpostid == null && socialfeedsActive) {
			ActivityFeedRequest.getSocialMedia(act, getSocialPostsListener, eventid);
		}
	}

	/**
	 * Set by the two request listeners and cleared by onResume; trySetupList rebuilds only when
	 * both are true.
	 */
	private boolean socialLoaded;
	private boolean activityLoaded;
	private ActivityFeedRequest.ActivityFeedListener getActivityPostsListener = new ActivityFeedRequest.ActivityFeedListener() {
		@Override
		public void onSucces() {
			// For the top-level feed, the list is rebuilt only after posts succeed and the social
			// request has finished.
			// Otherwise it is rebuilt as soon as posts arrive.
			if (sessionid == null && parentpostid == null && socialfeedsActive) {
				activityLoaded = true;
				trySetupList();
			} else {
				setupList();
			}
		}

		// Nothing is rebuilt on failure. On the event-wide feed activityLoaded stays false, so a
		// later social answer alone never triggers a rebuild.
		@Override
		public void onFail() {
		}
	};
	/**
	 * Failure counts as finished here, so a failed social request still lets the posts appear once
	 * the posts request succeeds.
	 */
	private ActivityFeedRequest.ActivityFeedListener getSocialPostsListener = new ActivityFeedRequest.ActivityFeedListener() {
		@Override
		public void onSucces() {
			socialLoaded = true;
			trySetupList();
		}

		@Override
		public void onFail() {
			socialLoaded = true;
			trySetupList();
		}
	};

	private void trySetupList() {
		if (activityLoaded && socialLoaded) {
			setupList();
		}
	}

	/**
	 * Index 0 holds a plain Object placeholder when comments are enabled, and the adapter draws it
	 * as the comment prompt. Each query also matches the literal string 'null' next to SQL NULL
	 * for empty ids. For example, sessionid "s1" with a null parentpostid selects that session's
	 * top-level posts, newest first. With social feeds off, the event query keeps only rows whose
	 * source is activityfeed.
	 */
	private void setupList() {
		ArrayList<Object> posts = new ArrayList<>();
		if (commentsActive) {
			posts.add(new Object());
		}
		if (parentpostid != null) {
			posts.addAll(DB.getListFromDb("posts", "parentpostid", parentpostid, "DATETIME(timestampcreated) DESC"));
		} else if (sessionid != null) {
			posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE sessionid == '%1$s' AND (parentpostid == 'null' OR parentpostid IS NULL) ORDER BY DATETIME(timestampcreated) DESC", sessionid)));
		} else if (socialfeedsActive) {
			posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE eventid == '%1$s' AND (sessionid == 'null' OR sessionid IS NULL) AND (parentpostid == 'null' OR parentpostid IS NULL) ORDER BY DATETIME(timestampcreated) DESC", eventid)));
		} else {
			posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE eventid == '%1$s' AND (sessionid == 'null' OR sessionid IS NULL) AND (parentpostid == 'null' OR parentpostid IS NULL) AND source== 'activityfeed' ORDER BY DATETIME(timestampcreated) DESC", eventid)));
		}
		// The adapter is created once, with the header added before setAdapter, so later rebuilds
		// neither add the header twice nor replace the adapter.
		if (adapter == null) {
			if (headerview != null) {
				addHeaderView(headerview);
			}
			adapter = new ActivityAdapter(getContext(), posts, shareEnabled);
			setAdapter(adapter);
		} else {
			adapter.setListItems(posts);
			adapter.notifyDataSetChanged();
		}
		// Runs after every rebuild, including the first one from init.
		if (listener != null) listener.dataLoaded();
	}

	@Override
	public void onItemClick(@NonNull AdapterView<?> parent, View view, int position, long id) {
		// Rows are either TCObject posts or the placeholder Object.
		final Object obj = parent.getItemAtPosition(position);
		if (obj instanceof TCObject) {
			TCObject tco = (TCObject) obj;
			// A native post opens the detail screen with its postid passed as parentpostid, so
			// that screen lists the replies to this post.
			if (tco.get("source").equals("activityfeed")) {
				Intent intent = new Intent();
				intent.putExtra("eventid", tco.get("eventid"));
				intent.putExtra("parentpostid", tco.get("postid"));
				intent.putExtra("shareEnabled", shareEnabled);
				Navigation.open(act, intent, Navigation.ACTIVITY_DETAIL, Localization.getStringByName(act, "activityfeed_title_detail", R.string.detail));
			} else if (tco.get("source").equals("twitter")) {
				// When the Twitter app is installed the intent is pinned to it; otherwise any
				// handler of the same status URL, such as a browser, opens it.
				if (isPackageInstalled("com.twitter.android", act)) {
					// Each external-link branch sets this FingerprintLogin flag just before
					// handing control to another app.
					SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(act, true);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setPackage("com.twitter.android");
					i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", tco.get("username"), tco.get("postid"))));
					act.startActivity(i);
				} else {
					SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(act, true);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", tco.get("username"), tco.get("postid"))));
					act.startActivity(i);
				}
			} else if (tco.get("source").equals("facebook")) {
				String url = "https://www.facebook.com/%1$s/posts/%2$s";
				String[] ids = tco.get("postid").split("_");
				if (ids.length > 1) {
					SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(act, true);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(String.format(url, ids[0], ids[1])));
					act.startActivity(i);
				}
			} else if (tco.get("source").equals("instagram")) {
				SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(act, true);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(tco.get("url")));
				act.startActivity(i);
			}
		} else if (obj instanceof Object) {
			if (UserModule.isLoggedIn(act)) {
				Intent intent = new Intent();
				intent.putExtra("eventid", eventid);
				intent.putExtra("sessionid", sessionid);
				intent.putExtra("parentpostid", parentpostid);
				intent.putExtra("adjustResize", true);
				Navigation.open(act, intent, Navigation.ACTIVITY_ADD_POST, "");
			} else {
				doLogin();
			}
		}
	}

	/**
	 * Reports absence only through NameNotFoundException; any successful lookup means installed.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Keeps its own items list and overrides getCount and getItem to read it, so setListItems can
	 * swap the rows without touching the list held by ArrayAdapter.
	 */
	private class ActivityAdapter extends ArrayAdapter<Object> {
		private ArrayList<Object> items = new ArrayList<>();
		private LayoutInflater li;
		private SimpleDateFormat format;

		/**
		 * Tinted once per adapter so getView does not recolour icons for every row; the grey set
		 * marks posts from external sources.
		 */
		@Nullable private Drawable likesDrawable, likedDrawable, commentsDrawable, shareDrawable;
		@Nullable private Drawable greyLikesDrawable, greyLikedDrawable, greyCommentsDrawable;
		@Nullable private Drawable notificationDrawable, twitterDrawable, facebookDrawable, instagramDrawable;

		private FastImageLoader fil;

		private int imageheight;
		private int imagewidth;
		private boolean shareEnabled;

		public ActivityAdapter(@NonNull Context context, @NonNull List<Object> objects, boolean shareEnabled) {
			super(context, 0, objects);
			items.addAll(objects);
			li = LayoutInflater.from(context);
			fil = new FastImageLoader(context);
			format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			likesDrawable = UI.getColorOverlay(context, R.drawable.likes, LO.getLo("actionImageOverlayColor"));
			likedDrawable = UI.getColorOverlay(context, R.drawable.liked, LO.getLo("actionImageOverlayColor"));
			commentsDrawable = UI.getColorOverlay(context, R.drawable.comments, LO.getLo("actionImageOverlayColor"));
			shareDrawable = UI.getColorOverlay(context, R.drawable.icon_share_big, LO.getLo("actionImageOverlayColor"));
			greyLikesDrawable = UI.getColorOverlay(context, R.drawable.likes_grey, Color.parseColor("#E6E6E6"));
			greyLikedDrawable = UI.getColorOverlay(context, R.drawable.liked_grey, Color.parseColor("#E6E6E6"));
			greyCommentsDrawable = UI.getColorOverlay(context, R.drawable.comments_grey, Color.parseColor("#E6E6E6"));
			// Each source icon uses actionImageOverlayColor only when that colour is white, and
			// navbarColor otherwise.
			if( LO.getLo("actionImageOverlayColor") == Color.WHITE){
				notificationDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_message, LO.getLo("actionImageOverlayColor"));
			}else{
				notificationDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_message, LO.getLo("navbarColor"));
			}
			if( LO.getLo("actionImageOverlayColor") == Color.WHITE){
				twitterDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_twitter, LO.getLo("actionImageOverlayColor"));
			}else{
				twitterDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_twitter, LO.getLo("navbarColor"));
			}
			if( LO.getLo("actionImageOverlayColor") == Color.WHITE){
				facebookDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_facebook, LO.getLo("actionImageOverlayColor"));
			}else{
				facebookDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_facebook, LO.getLo("navbarColor"));
			}
			if( LO.getLo("actionImageOverlayColor") == Color.WHITE){
				instagramDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_instagram, LO.getLo("actionImageOverlayColor"));
			}else{
				instagramDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_instagram, LO.getLo("navbarColor"));
			}

			// Picture posts load at a fixed 160 dp height, and a width of 0 is passed to the
			// loader.
			imageheight = Converter.convertDpToPixel(160, act);
			imagewidth = 0;
			this.shareEnabled = shareEnabled;
		}

		public void setListItems(ArrayList<Object> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView share;
			final Object item = getItem(position);
			if (item instanceof TCObject) {
				final TCObject post = (TCObject) item;
				convertView = li.inflate(R.layout.cell_feed, parent, false);
				ImageView imagetype = (ImageView) convertView.findViewById(R.id.imagetype);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				TextView initial = (TextView) convertView.findViewById(R.id.initial);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				TextView time = (TextView) convertView.findViewById(R.id.time);
				TextView text = (TextView) convertView.findViewById(R.id.text);
				TextView likesTxt = (TextView) convertView.findViewById(R.id.likesTxt);
				ImageView likes = (ImageView) convertView.findViewById(R.id.likes);
				TextView commentsTxt = (TextView) convertView.findViewById(R.id.commentsTxt);
				ImageView comments = (ImageView) convertView.findViewById(R.id.comments);
				View shareView = convertView.findViewById(R.id.ll_share);
				share = (ImageView) convertView.findViewById(R.id.share);


				if (!likesActive) {
					likesTxt.setVisibility(GONE);
					likes.setVisibility(GONE);
				}

				if (post.get("source").equals("activityfeed")) {
					imagetype.setImageDrawable(notificationDrawable);
				} else if (post.get("source").equals("twitter")) {
					imagetype.setImageDrawable(twitterDrawable);
				} else if (post.get("source").equals("facebook")) {
					imagetype.setImageDrawable(facebookDrawable);
				} else if (post.get("source").equals("instagram")) {
					imagetype.setImageDrawable(instagramDrawable);
				} else
					imagetype.setImageDrawable(null);


				// Inside a replies feed the left column of each row is hidden.
				if (parentpostid != null) {
					convertView.findViewById(R.id.leftview).setVisibility(GONE);
				}

				if (post.get("type").equals("picture")) {
					fil.DisplayImage(post.get("url"), image, imageheight, imagewidth);
					image.setVisibility(VISIBLE);
				} else {
					image.setVisibility(GONE);
				}

				// Without an avatar URL an initial is shown instead, from first name plus name,
				// else username, else the localized anonymous label; for example "ann" and "lee"
				// pass "ANN LEE" to Converter.getInitial.
				String imageurl = post.get("imageurl", "null");
				if (imageurl.equals("null")) {
					icon.setVisibility(GONE);
					if (!post.get("firstname", "null").equals("null")) {
						initial.setText(Converter.getInitial((post.get("firstname") + " " + post.get("name")).toUpperCase(Locale.getDefault())));
					} else if (!post.get("username", "null").equals("null")) {
						initial.setText(Converter.getInitial(post.get("username").toUpperCase(Locale.getDefault())));
					} else {
						initial.setText(Converter.getInitial(Localization.getStringByName(act, "activityfeed_label_anonymous", R.string.Anonymous).toUpperCase(Locale.getDefault())));
					}
				} else {
					initial.setVisibility(GONE);
					if (post.get("source").equals("facebook")) {
						// Facebook avatar URLs are switched from http to https before loading.
						imageurl = imageurl.replace("http://", "https://");
					}
					fil.DisplayImage(imageurl, icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
				}


				// The label stays empty when timestampcreated is missing or does not parse, since
				// the exception is only printed.
				String timestamp="";
				try {
					Date date = sdf.parse(post.get("timestampcreated"));
					TimeZone tz = TimeZone.getDefault();
					timestamp = Dateparser.getTimeAgo_DEPRECATED(date.getTime(), act);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!post.get("firstname", "null").equals("null")) {
					name.setText(post.get("firstname") + " " + post.get("name"));
				} else if (!post.get("username", "null").equals("null")) {
					name.setText(post.get("username"));
				} else {
					name.setText(Localization.getStringByName(act, "activityfeed_label_anonymous", R.string.Anonymous));
				}

				time.setText(timestamp);
				text.setText(post.get("text"));


				// Native posts get theme-coloured counters and icons, while external posts get
				// grey ones; liked "1" selects the filled like icon.
				if (post.get("source").equals("activityfeed")) {
					likesTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
					likes.setImageDrawable(post.get("liked", "0").equals("1") ? likedDrawable : likesDrawable);
					commentsTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
					comments.setImageDrawable(commentsDrawable);
				} else {
					likesTxt.setTextColor(Color.parseColor("#E6E6E6"));
					likes.setImageDrawable(post.get("liked", "0").equals("1") ? greyLikedDrawable : greyLikesDrawable);
					commentsTxt.setTextColor(Color.parseColor("#E6E6E6"));
					comments.setImageDrawable(greyCommentsDrawable);
				}

				commentsTxt.setText(post.get("numberofcomments", "0"));
				likesTxt.setText(post.get("numberoflikes", "0"));
				// A stored "null" comment count hides the counter, and disabled comments then hide
				// it regardless.
				if (post.get("numberofcomments", "0").equals("null")) {
					commentsTxt.setVisibility(GONE);
					comments.setVisibility(GONE);
				} else {
					commentsTxt.setVisibility(VISIBLE);
					comments.setVisibility(VISIBLE);
				}

				if(!commentsActive) {
					commentsTxt.setVisibility(GONE);
					comments.setVisibility(GONE);
				}

				// Only native posts get a like handler; passing null clears any listener on other
				// rows.
				likesTxt.setOnClickListener(post.get("source").equals("activityfeed") ? new IconClickListener(post) : null);
				likes.setOnClickListener(post.get("source").equals("activityfeed") ? new IconClickListener(post) : null);


				if (shareEnabled) {
					shareView.setVisibility(VISIBLE);
					share.setImageDrawable(shareDrawable);
					share.setOnClickListener(new IconClickListener(post));
				} else {
					shareView.setVisibility(GONE);
				}
				// Replies, meaning rows whose parentpostid is set and not "null", hide the whole action bar.
				if(!post.get("parentpostid", "null").equals("null")){
					convertView.findViewById(R.id.actions).setVisibility(GONE);
				}

			} else if (item instanceof Object) {
				// The placeholder row is given four text lines in a replies feed, and shows the
				// logged-in attendee's avatar when their record has an imageurl.
				convertView = li.inflate(R.layout.cell_feed_mind, parent, false);
				if (parentpostid != null) {
					((TextView) convertView.findViewById(R.id.text)).setLines(4);
				}
				((TextView) convertView.findViewById(R.id.text)).setText(Localization.getStringByName(act, "activityfeed_action_comment", R.string.Comment));
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				if (UserModule.isLoggedIn(getContext())) {
					TCObject attendee = DB.getFirstObject("attendees", "id", UserModule.getAttendeeId(getContext()));
					if (attendee.has("imageurl")) {
						icon.setVisibility(VISIBLE);
						fil.DisplayImage(attendee.get("imageurl"), icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
					}
				}
			}

			// Applied to both row kinds after their content is set.
			UI.setFont((ViewGroup) convertView);
			return convertView;
		}
	}

	/**
	 * Each post row view gets its own instances of this listener for its like and share icons.
	 * Every action first requires a logged-in user.
	 */
	private class IconClickListener implements OnClickListener {
		private TCObject tco;
		public IconClickListener(TCObject tco) {
			this.tco = tco;
		}

		@Override
		public void onClick(@NonNull View v) {
			if (!UserModule.isLoggedIn(act)) {
				doLogin();
			} else {
				// Dispatches on the tapped view's id; any other id is ignored.
				switch (v.getId()) {
					case R.id.likes:
					case R.id.likesTxt:
						like();
						break;
					case R.id.share:
						share();
						break;
				}
			}
		}

		/**
		 * Shows a non-cancelable progress dialog held in the outer dialog field. On success it
		 * tracks the action and calls onResume to re-fetch the feed; on failure it only dismisses
		 * the dialog and shows a toast.
		 */
		private void like() {
			dialog = new ProgressDialog(act);
			dialog.setMessage(Localization.getStringByName(act, "general_alert_message_loading", com.paging.listview.R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
			// The new state is the opposite of the current one: liked "1" sends an unlike, and any
			// other value sends a like.
			final boolean _like = !tco.get("liked", "0").equals("1");
			ActivityFeedRequest.like(act, new ActivityFeedRequest.ActivityFeedListener() {
				@Override
				public void onSucces() {
					if (_like) {
						MixpanelHandler.INSTANCE.trackAction("addlike", "activityfeedsettings", tco.get("id"));
					}else{
						MixpanelHandler.INSTANCE.trackAction("removelike", "activityfeedsettings", tco.get("id"));
					}
					if (dialog != null && dialog.isShowing()) dialog.dismiss();
					onResume();
				}

				@Override
				public void onFail() {
					if (dialog != null && dialog.isShowing()) dialog.dismiss();
					Toast.makeText(act, Localization.getStringByName(act, "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
				}
			}, tco.get("eventid"), tco.get("postid"), _like);
		}

		private void share() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			if (tco.get("type").equals("picture")) {
				String url = tco.get("url");
				File folder = new File(Environment.getExternalStorageDirectory(), "Melvovio");
				// The copy is named after the URL's hash, so sharing the same picture again
				// overwrites the same file.
				String filename = String.valueOf(url.hashCode());
				File newimage = new File(folder, filename);
				File image = new File(new FastImageLoader(act).getPath(url));
				try {
					InputStream in = new FileInputStream(image);
					OutputStream out = new FileOutputStream(newimage);

					// Transfer bytes from in to out
					byte[] buffer = new byte[1024];
					int bytes_read;
					while ((bytes_read = in.read(buffer)) != -1) {
						out.write(buffer, 0, bytes_read);
					}
					in.close();
					out.close();

					intent.setType("image/*");
					Uri fileUri;
					if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT ) {
						fileUri = FileProvider.getUriForFile(getContext(),getContext().getPackageName() + ".fileprovider", newimage);
					} else {
						fileUri = Uri.fromFile(newimage);
					}
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			intent.putExtra(Intent.EXTRA_TEXT, tco.get("text"));
			act.startActivity(intent);
			MixpanelHandler.INSTANCE.trackAction("share", "activityfeedsettings", tco.get("id"));
		}
	}


	/**
	 * Opens the login screen for a result with request code 0, passing the homebutton and restart
	 * extras.
	 */
	private void doLogin() {
		Intent intent = Login.getLoginIntent(act);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		act.startActivityForResult(intent, 0);
	}

	/**
	 * Called on the UI side after each list rebuild, so hosts can react to fresh data.
	 */
	public interface FeedListener {
		void dataLoaded();
	}
}
