/*
 * Lists the registrant's interests for the current event as tags in a flexbox. It lets the user
 * add new interests by typing, or remove existing ones in an edit mode. setup() is the single
 * rebuild step: it reads non-deleted rows from the local interests table, redraws all tags and
 * invalidates the options menu so onCreateOptionsMenu can offer Edit or Done. Adding and removing
 * each run as an AsyncTask that calls the server, updates the local table on success and then
 * calls setup() again. The inEditMode flag is shared by the menu, the tag click handlers and the
 * visibility of the text field.
 */
package com.melvovio.app.modules.profile;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Tag;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileInterestsFragment extends BaseFragment {

	/**
	 * Menu item ids; onOptionsItemSelected matches the chosen item against these to switch the
	 * mode.
	 */
	private int EDIT = 1, DONE = 2;
	/**
	 * inEditMode decides whether tags are removable and whether the input is hidden;
	 * noInternetToastShown throttles error toasts from the add tasks.
	 */
	boolean inEditMode, noInternetToastShown;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/** fragment retention */

		if(Check.inflateView(v)) {
			// A fresh layout is inflated only when Check.inflateView(v) returns true; otherwise
			// the earlier view is kept.
			v = inflater.inflate(R.layout.fragment_interests, container, false);
		} else {
			retained = true;
			// A reused view may still be attached to its old container, and adding a view that
			// already has a parent throws, so it is detached first.
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the interest input
		// field stays reachable while typing.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without this, onCreateOptionsMenu is never called for the fragment, so no Edit/Done item
		// would appear.
		setHasOptionsMenu(true);

		setup();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Context context = getContext();
		if(context == null) return;

		TCObject registrant = UserModule.getRegistrant(context);
		// Uses the same filter as setup(): with no stored interests there is nothing to edit, so
		// neither item is added.
		int size = DB.getSize("interests", "isdeleted = '0' AND eventid = '"+ Event.getInstance().getId() +"' AND registrantid", registrant.get("id"));

		if(size != 0) {
			// Shows Done while editing and Edit otherwise; setup() invalidates the menu after
			// every rebuild, so the item swaps when the mode changes.
			if(inEditMode) {
				MenuItem item = menu.add(0, DONE, 0, Localization.getStringByName(getContext(), "interests_action_done"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else {
				MenuItem item = menu.add(0, EDIT, 0, Localization.getStringByName(getContext(), "interests_action_edit"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {

		// Any other item leaves the mode unchanged but still triggers a rebuild before the default
		// handling.
		if(item.getItemId() == EDIT) {
			inEditMode = true;
		} else if(item.getItemId() == DONE) {
			inEditMode = false;
		}

		setup();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the whole screen from the local table. It runs on view creation, on each menu
	 * toggle and after every successful add or remove, so the tags follow the stored rows. It does
	 * nothing once the fragment has no context.
	 */
	private void setup() {
		final Context context = getContext();

		if(context == null) return;

		TCObject registrant = UserModule.getRegistrant(context);
		List<TCObject> interests = DB.getListFromDb("interests", "isdeleted = '0' AND eventid = '"+ Event.getInstance().getId() +"' AND registrantid", registrant.get("id"));

		// Forces onCreateOptionsMenu to run again so the Edit/Done item matches the current mode
		// and row count.
		if(getActivity() != null) getActivity().invalidateOptionsMenu();

		if(interests.size() == 0) {
			// Leaves edit mode once the list is empty, for example after the last interest is
			// removed, so the input field comes back.
			inEditMode = false;
			Localization.setText(v, R.id.empty_center_msg, "interests_placeholder_center", R.string.type_message);
		} else {
			UI.hide(R.id.empty_center_msg, v);
		}

		Localization.setHint(v, R.id.et_interests, "interests_placeholder_add", R.string.type_message);

		/** Build the interests flexbox */
		final FlexboxLayout flex = (FlexboxLayout) v.findViewById(R.id.flexbox);
		// Clears the previous tags so a rebuild never duplicates them.
		flex.removeAllViews();

		flex.setFlexDirection(FlexboxLayout.FLEX_DIRECTION_ROW);

		// With no stored interests, three grey example tags are shown; they get no click handler.
		if(interests.size() == 0) {
			/** dummy interests */
			Tag t1 = new Tag(context, Localization.getStringByName(context, "interests_placeholder_interest_1"), Color.parseColor("#bbbbbb"), Color.WHITE, Tag.Type.ROUND);
			t1.setPadding(30,30,30,30);
			flex.addView(t1);

			Tag t2 = new Tag(context, Localization.getStringByName(context, "interests_placeholder_interest_2"), Color.parseColor("#bbbbbb"), Color.WHITE, Tag.Type.ROUND);
			t2.setPadding(30,30,30,30);
			flex.addView(t2);

			Tag t3 = new Tag(context, Localization.getStringByName(context, "interests_placeholder_interest_3"), Color.parseColor("#bbbbbb"), Color.WHITE, Tag.Type.ROUND);
			t3.setPadding(30,30,30,30);
			flex.addView(t3);
		}

		/** add the tags */
		for(final TCObject interest : interests) {
			String name = interest.get("name", "");
			// The trailing X marks a tag as removable; only tags built in edit mode get the click
			// handler below.
			if(inEditMode) name += "      X";

			final Tag tag = new Tag(context, name, LO.getLo("navigationColor"), LO.getLo("navbarColor"), Tag.Type.ROUND);
			tag.setPadding(30,30,30,30);
			if(inEditMode) {
				tag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal runs off the main thread; deleted[0] is the interest passed to
						// execute().
						new AsyncTask<TCObject, Void, String>() {
							@Override
							protected String doInBackground(TCObject... deleted) {
								Context context = getContext();
								String error = null;

								if(context != null) {
									TCObject registrant = UserModule.getRegistrant(context);

									/** remove the interest on the server */
									ArrayList<NameValuePair> params = new ArrayList<>();
									params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
									params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
									params.add(new BasicNameValuePair("interestid", deleted[0].get("id", "")));
									String response = Internet.request("interest/delete", params, context);

									// An empty response is treated as no connection; a status
									// other than "200" yields the server's error text, and
									// unparsable JSON a generic message.
									if(response.equals("")) {
										error = Localization.getStringByName(context, "general_alert_message_please_check_your_connection");
									} else {
										try {
											JSONObject responseJson = new JSONObject(response);

											if(responseJson.getString("status").equals("200")) {
												MixpanelHandler.INSTANCE.trackAction("removeinterest", "registrant", registrant.get("id"), deleted[0].get("name", ""));
											} else { error = responseJson.getString("error"); }
										} catch(Exception e) {
											e.printStackTrace();
											error = "Something went wrong";
										}
									}
								}

								// Stays null on success, and also when the fragment has lost its
								// context; in that case the post step proceeds as if the delete
								// succeeded.
								return error;
							}

							@Override
							protected void onPostExecute(String error) {
								super.onPostExecute(error);

								if(loading != null && loading.isShowing()) {
									loading.dismiss();
								}

								// The row is only flagged isdeleted = '1' locally, which the query
								// in setup() filters out, so the tag disappears on the rebuild.
								if(error == null) {
									/** remove the tag */
									ContentValues cv = new ContentValues();
									cv.put("isdeleted", "1");

									DB.update("interests", cv, "id = '"+ interest.get("id") +"'");
									setup();
								} else {
									Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
								}
							}
						}.execute(interest);
					}
				});
			}

			flex.addView(tag);
		}

		/** set the margins for each tag */
		for(int i = 0; i < flex.getChildCount(); i++) {
			View child = flex.getChildAt(i);
			FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams)  child.getLayoutParams();
			lp.setMargins(10, 10, 10, 10);
			child.setLayoutParams(lp);
		}

		final EditText etInterests = (EditText) v.findViewById(R.id.et_interests);

		// Adding is only offered outside edit mode; while editing, the field is hidden.
		if(inEditMode) {
			etInterests.setVisibility(View.GONE);
		} else {
			etInterests.setVisibility(View.VISIBLE);
			etInterests.setImeOptions(EditorInfo.IME_ACTION_DONE);
			etInterests.setSingleLine();
			etInterests.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
					String input = v.getText().toString();

					// Acts only on the Done action with non-empty text; other actions return false
					// so the system handles them.
					if((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE && !input.equals("")) {

						// Each comma-separated entry becomes a separate server request; for
						// "music, ,travel" the blank middle piece trims to empty and is skipped,
						// sending "music" and "travel".
						String[] interests = input.split(",");

						for(int i = 0; i < interests.length; i++) {

							final String interest = interests[i].trim();
							if(interest.equals("")) continue;

							int jobs = interests.length;

							new AsyncTask<String, Void, String>() {
								@Override
								protected void onPreExecute() {
									super.onPreExecute();

									// Each task shows the shared loading dialog only if it is not
									// already showing, and the first task to finish dismisses it.
									if(loading != null && !loading.isShowing()) { loading.show(); }
								}

								@Override
								protected String doInBackground(String... interests) {
									Context context = getContext();
									String error = null;

									if(context != null) {
										TCObject registrant = UserModule.getRegistrant(context);

										/** add the interest to the server */
										ArrayList<NameValuePair> params = new ArrayList<>();
										params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
										params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
										params.add(new BasicNameValuePair("interest", interests[0]));
										String response = Internet.request("interest/add", params, context);

										if(response.equals("")) {
											error = Localization.getStringByName(context, "general_alert_message_please_check_your_connection");
										} else {
											try {
												JSONObject responseJson = new JSONObject(response);

												if(responseJson.getString("status").equals("200")) {
													/** store the data */
													Parser.parseAndStore("interests", responseJson.getJSONObject("data"));
													MixpanelHandler.INSTANCE.trackAction("addinterest", "registrant", registrant.get("id"), interests[0]);
												} else { error = responseJson.getString("error"); }
											} catch(Exception e) {
												e.printStackTrace();
												error = "Something went wrong";
											}
										}
									}

									return error;
								}

								@Override
								protected void onPostExecute(String error) {
									super.onPostExecute(error);

									if(loading != null && loading.isShowing()) {
										loading.dismiss();
									}

									if(error == null) {
										// On success the field is cleared and the list rebuilt;
										// with several entries this happens once per successful
										// request.
										v.setText("");
										setup();
									} else if(!noInternetToastShown) {
										noInternetToastShown = true;
										Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();

										/** set a timer to delay the next toast */
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												noInternetToastShown = false;
											}
										}, 5000);
									}
								}
							}.execute(interest);
						}
					} else {
						return false;
					}

					return true;
				}
			});
		}
	}
}
