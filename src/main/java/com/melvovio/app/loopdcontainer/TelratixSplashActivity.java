/*
 * Shows a splash image while the container's app data loads, then routes the user to an event.
 * onCreate reads intent extras to decide whether data is already loaded; if not,
 * LoadAllAppDataAsyncTask calls loadNextApp, which picks one app id from the local appcontainer
 * table that is not yet in loadedAppIds, fetches it, and calls itself again from the success
 * callback until no id is left, then calls openNextScreen. A login-required response starts the
 * login screen for a result; onActivityResult keeps the returned login and passhash and restarts
 * loading with them. openNextScreen picks the app when only one exists, checks that the event is
 * accessible, and then opens either the event timeline or the event.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.RequestBuilders.AppGetRequestBuilder;
import com.melvovio.app.utils.RequestBuilders.GetEventRequestBuilder;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class TelratixSplashActivity extends TCActivity
{
	/**
	 * Intent extra key: its presence sets fromEventList, and its boolean value becomes
	 * appDataAlreadyLoaded.
	 */
	@NonNull
	public static String FROM_EVENT_LIST = "from_event_list";
	/**
	 * Intent extra key handled like FROM_EVENT_LIST; it is read second, so when both extras are
	 * present its value decides appDataAlreadyLoaded.
	 */
	@NonNull
	public static String FROM_NAVBAR = "from_navbar";

	/**
	 * Filled from the login result; only when both are non-null does loadNextApp send them in
	 * place of the default user credentials.
	 */
	@Nullable
	private String usernameFromLogin = null, passhashFromLogin = null;
	/**
	 * fromEventList and fromNavbar stop openEvent from showing the timeline; appDataAlreadyLoaded
	 * skips loading and the single-app selection in openNextScreen.
	 */
	boolean appDataAlreadyLoaded = false, fromEventList = false, fromNavbar = false;

	/**
	 * Ids confirmed by appLoaded. loadNextApp skips them, so loading ends once every id the query
	 * returns is in here. The list is never cleared, so a reload after login does not fetch these
	 * apps again.
	 */
	@NonNull
	private ArrayList<String> loadedAppIds = new ArrayList<>();

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Picks the splash again so that the tablet landscape or portrait drawable matches the new
		// orientation.
		setCorrectSplash();
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful login result restarts loading; a cancelled login leaves the splash
		// showing.
		if (requestCode == TelratixLoginActivity.RESULT_GET_LOGIN_AND_PASSHASH && resultCode == RESULT_OK)
		{
			if (data != null)
			{
				if (data.hasExtra("login"))
				{
					usernameFromLogin = data.getStringExtra("login");
				}
				if (data.hasExtra("passhash"))
				{
					passhashFromLogin = data.getStringExtra("passhash");
				}
			}
			new LoadAllAppDataAsyncTask().execute();
		}
	}

	/**
	 * A remote splash URL, when present, takes precedence and is loaded with Glide; otherwise a
	 * bundled drawable is chosen by tablet check and orientation.
	 */
	public void setCorrectSplash()
	{
		Log.v("FRD_SPLASH", "setCorrectSplash");
		ImageView splashimg = findViewById(R.id.splash);
		String splashScreenUrl = LO.getLoUrl("splashscreeniPhone5");
		if (splashScreenUrl == null)
		{
			//If it's a tablet or the run on tablet wasn't turned off in de dashboard
			if (Check.useTabletSplash(getApplicationContext()))
			{
				if (getResources().getConfiguration().orientation == Configuration
						.ORIENTATION_LANDSCAPE)
				{
					splashimg.setImageResource(R.drawable.splash_tablet_landscape);
				}
				else
				{
					splashimg.setImageResource(R.drawable.splash_tablet_portrait);
				}
			}
			// Default account splash
			else
			{
				splashimg.setImageResource(R.drawable.splash);
			}
		}
		else
		{
			Glide.with(getApplicationContext()).load(splashScreenUrl).into(splashimg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			if (intent.hasExtra(FROM_EVENT_LIST))
			{
				fromEventList = true;
				appDataAlreadyLoaded = intent.getBooleanExtra(FROM_EVENT_LIST, false);
			}
			if (intent.hasExtra(FROM_NAVBAR))
			{
				fromNavbar = true;
				appDataAlreadyLoaded = intent.getBooleanExtra(FROM_NAVBAR, false);
			}

			// An eventid extra fixes the event before loading, which narrows loadNextApp's query
			// and stops openNextScreen from replacing the event.
			if (intent.hasExtra("eventid"))
			{
				String eventId = intent.getStringExtra("eventid");
				if (eventId != null)
				{
					Event.getInstance().setId(this, eventId);
				}
			}
		}

		// The layout must exist before setCorrectSplash looks up the splash ImageView.
		setContentView(R.layout.splash);

		setCorrectSplash();
		super.onCreate(savedInstanceState);
		UI.setSplashLoadingBarColors(this);

		if (appDataAlreadyLoaded)
		{
			openNextScreen();
		}
		else
		{
			new LoadAllAppDataAsyncTask().execute();
		}
	}

	/**
	 * Loads one app per call and chains the next call from the request callback, so at most one
	 * request is in flight.
	 */
	@WorkerThread
	private void loadNextApp()
	{
		String eventId = Event.getInstance().getId();

		String query;
		// The self-join returns every app sharing an access code with the event: if event E has
		// access code A, each row with code A gives its tcappid. The event id is escaped before it
		// is put into the SQL.
		if (eventId != null) {
			// If the event is known then only get the appId's of the apps with the same accesscode so the user doesn't get errors with apps that can't be launched
			query =
					String.format(
							"SELECT sameAccessCode.tcappid" +
									" FROM %1$s AS ac" +
									" INNER JOIN %1$s AS sameAccessCode ON ac.accesscode = sameAccessCode.accesscode" +
									" WHERE ac.tceventid = %2$s" +
									" GROUP BY sameAccessCode.tcappid"
							, "appcontainer", DatabaseUtils.sqlEscapeString(eventId));
		}
		else {
			// If the event isn't set yet, then we have to load all apps to find out the event
			query = String.format("SELECT tcappid FROM %s GROUP BY tcappid", "appcontainer");
		}
		List<TCObject> appIds = DB.getQueryFromDb(query);

		String appIdToLoad = null;
		// The loop keeps the last unloaded id, not the first: with ids [a, b, c] and a already
		// loaded, c is fetched, then b.
		for (TCObject appId : appIds)
		{
			if (!loadedAppIds.contains(appId.get("tcappid")))
			{
				Log.v("FRD_Load", "Appid: " + appId.get("tcappid"));
				appIdToLoad = appId.get("tcappid");
			}
		}

		// Null when the query returns no rows or every id is already loaded; loading then ends.
		if (appIdToLoad == null)
		{
			openNextScreen();
		}
		else
		{
			RequestBuilder builder = new AppGetRequestBuilder(this, appIdToLoad).disableErrorDialog()
					.setCallback(new AppGetRequestBuilder.AppGetRequestCallback(this)
					{
						@Override
						public void appLoaded(String appid)
						{
							loadedAppIds.add(appid);
							loadNextApp();
						}

						@Override
						public void loginRequired()
						{
							// A login parameter on the request means credentials were sent and
							// rejected, so the incorrect-credentials toast shows before login
							// opens again.
							if (getParentBuilder().getParameter("login") != null)
							{
								Toast.makeText(TelratixSplashActivity.this, Localization
												.getStringByName(TelratixSplashActivity.this,
														"login_alert_message_incorrect_credentials"),
										Toast.LENGTH_LONG).show();
							}
							Intent intent = new Intent(TelratixSplashActivity.this, TelratixLoginActivity.class);
							startActivityForResult(intent, TelratixLoginActivity.RESULT_GET_LOGIN_AND_PASSHASH);
						}
					});

			// Both values must be set; the login result can supply either one alone.
			if (usernameFromLogin != null & passhashFromLogin != null)
			{
				// Add login/passhash when set
				builder.doNotAddUserCredentials();
				builder.addAllParameter(UserModule.getUserCredentialsByLoginAndHash(this, usernameFromLogin, passhashFromLogin));
			}
			builder.execute();
		}
	}

	private void openNextScreen()
	{
		// With freshly loaded data and exactly one container row, that row's app becomes App.id,
		// and its event is used unless the intent carried an eventid.
		if (!appDataAlreadyLoaded && DB.getSize("appcontainer") == 1)
		{ // If only one app, open it
			TCObject appContainer = DB.getFirstObject("appcontainer");
			App.id = appContainer.get("tcappid");
			if (!getIntent().hasExtra("eventid"))
			{
				Event.getInstance().setId(this, appContainer.get("tceventid"));
			}
		}

		// When the event is blocked, isEventAccessible has already started the login screen, so
		// nothing more happens here.
		if (isEventAccessible(Event.getInstance().getId()))
		{
			TCObject app = DB.getFirstObject("app", "id", App.id);
			App.id = app.get("id");

			// If the event detail isn't the first screen and the event list isn't just loaded then skip showing the event detail
			// and open the event timeline first, otherwise go to the events detail
			if (appDataAlreadyLoaded || app.get("initialbrandscreen", "").equals("eventdetail"))
			{
				String eventId = Event.getInstance().getId();

				new GetEventRequestBuilder(this, eventId).setCallback(new GetEventRequestBuilder.GetEventRequestCallback()
				{
					@Override
					public void openEvent()
					{
						// Check if object from static app can open from event list or detail of event.
						boolean showEventList = false;
						TCObject app = DB.getFirstObject("app", "id", App.id);
						// The timeline is chosen only when the app's first screen is not
						// eventdetail and the user did not arrive from the event list or navbar.
						if (!app.get("initialbrandscreen", "").equals("eventdetail"))
						{
							showEventList = true;
						}

						if(fromEventList || fromNavbar)
						{
							showEventList = false;
						}

						// If the event detail isn't the first screen then skip showing the event detail
						// and open the event timeline first, otherwise go to the events detail
						if (showEventList)
						{
							Intent intent = new Intent(TelratixSplashActivity.this, TelratixEventTimelineActivity.class);
							intent.putExtra(TelratixLoginActivity.FROM_TELRATIX_SPLASH_EVENT, true);
							startActivity(intent);
							finish();
						}
						else
						{
							AppLauncherUtil.openEvent(TelratixSplashActivity.this, getIntent(), Event.getInstance().getId());
						}
					}

					@Override
					public void loginRequired()
					{
						Intent intent = new Intent(TelratixSplashActivity.this, TelratixLoginActivity.class);
						// The incorrect-credentials error is attached only when a login was sent
						// with the failed request.
						if (getParentBuilder().getParameter("login") != null)
						{
							intent.putExtra("error", Localization.getStringByName(TelratixSplashActivity.this,
									"login_alert_message_incorrect_credentials"));
						}
						intent.putExtra(TelratixLoginActivity.FROM_TELRATIX_SPLASH_EVENT, true);
						startActivity(intent);
						finish();
					}
				}).execute();
			} else {
				Intent intent = new Intent(TelratixSplashActivity.this, TelratixEventTimelineActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * An event is blocked when notaccessibleevents holds a row for it with id and status. For
	 * status "pre-event" outside a ".demoapp" package the message is unable-to-launch; in a demo
	 * app the same event is still blocked, but with the permissions message.
	 */
	private boolean isEventAccessible(String eventId)
	{
		boolean isNotAccessibleEvent = false, isPreEvent = false, isPreEventAllowed;

		if (getPackageName() != null && getPackageName().contains(".demoapp"))
		{
			isPreEventAllowed = true;
		}
		else
		{
			isPreEventAllowed = false;
		}

		TCObject eventData = DB.getFirstObject("notaccessibleevents", "id", eventId);
		if (eventData != null && eventData.has("id") && eventData.has("status"))
		{
			isNotAccessibleEvent = true;
			isPreEvent = eventData.get("status").equals("pre-event");
		}

		if (isNotAccessibleEvent)
		{
			String message;
			if (isPreEvent && !isPreEventAllowed)
			{
				message = Localization.getStringByName(getApplicationContext(), "splashscreen_error_unable_to_launch_event");
			}
			else
			{
				message = Localization.getStringByName(getApplicationContext(), "splashscreen_error_user_permissions");
			}
			Intent intent = new Intent(this, TelratixLoginActivity.class);
			intent.putExtra("error", message);
			startActivityForResult(intent, TelratixLoginActivity.RESULT_GET_LOGIN_AND_PASSHASH);
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Runs the first loadNextApp call off the main thread; later calls come from the request
	 * callbacks.
	 */
	private class LoadAllAppDataAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Nullable
		@Override
		protected Void doInBackground(Void... voids)
		{
			loadNextApp();
			return null;
		}
	}
}
