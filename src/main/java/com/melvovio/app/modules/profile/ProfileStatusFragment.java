/*
 * Lets the registrant set a status message for the current event, either typed or picked from
 * three preset labels, and sends it to the server. setup() binds the text field, shows the profile
 * picture or initials and wires the presets. A text watcher invalidates the options menu on every
 * change, so onCreateOptionsMenu shows Save only while the field is non-empty. Choosing Save posts
 * the text in an AsyncTask, stores the returned record locally and closes the fragment on success,
 * or shows a toast with the error.
 */
package com.melvovio.app.modules.profile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileStatusFragment extends BaseFragment {

	/**
	 * Menu item id that onOptionsItemSelected checks for.
	 */
	private int SAVE = 1;
	/**
	 * Assigned in setup(), which runs from onViewCreated; onCreateOptionsMenu and the save step
	 * read it, so setup() must have run first.
	 */
	EditText status;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/** fragment retention */

		if(Check.inflateView(v)) {
			// A fresh layout is inflated only when Check.inflateView(v) returns true; otherwise
			// the earlier view is kept and detached from any old parent, since a view can have
			// only one.
			v = inflater.inflate(R.layout.fragment_status, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Needed for onCreateOptionsMenu to be called, which is where Save is added.
		setHasOptionsMenu(true);

		setup();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Save appears only for non-empty text, so this item never sends an empty mood.
		if(!status.getText().toString().equals("")) {
			menu.add(0, SAVE, 0, Localization.getStringByName(getContext(), "status_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == SAVE) {
			// The text is read when Save is tapped and passed in as moods[0].
			new AsyncTask<String, Void, String>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					if(loading!=null){
						loading.show();
					}
				}

				@Override
				protected String doInBackground(String... moods) {
					Context context = getContext();
					String error = null;

					if(context != null) {
						TCObject registrant = UserModule.getRegistrant(context);

						/** send the mood to the server */
						ArrayList<NameValuePair> params = new ArrayList<>();
						params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
						params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
						params.add(new BasicNameValuePair("mood", moods[0]));
						String response = Internet.request("mood/update", params, context);

						// An empty response means no connection; a status other than "200" gives
						// the server's error string, and a parse failure a generic message.
						if(response.equals("")) {
							error = Localization.getStringByName(context, "general_alert_message_please_check_your_connection");
						} else {
							try {
								JSONObject responseJson = new JSONObject(response);

								if(responseJson.getString("status").equals("200")) {
									/** store the data */
									Parser.parseAndStore("mood", responseJson.getJSONObject("data"));
									MixpanelHandler.INSTANCE.trackAction("updatestatus", "registrant", registrant.get("id"), moods[0]);
								} else { error = responseJson.getString("error"); }
							} catch(Exception e) {
								e.printStackTrace();
								error = "Something went wrong";
							}
						}
					} else {
						// A detached fragment counts as a failure here, so the screen is not
						// closed.
						error = "Something went wrong";
					}

					return error;
				}

				@Override
				protected void onPostExecute(String error) {
					super.onPostExecute(error);

					if(loading!=null && loading.isShowing()){
						loading.dismiss();
					}

					if(error == null) {
						// Success closes this screen through Navigation.
						Navigation.finish(ProfileStatusFragment.this);
					} else if(getContext() != null) {
						Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute(status.getText().toString());
		}

		return super.onOptionsItemSelected(item);
	}

	private void setup() {
		// Bound before the context check, so status is set even when setup() returns early.
		status = (EditText) v.findViewById(R.id.editText);

		Context context = getContext();

		if(context == null) return;

		/** profile pic / initials */
		TCObject registrant = UserModule.getRegistrant(context);

		final RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
		TextView initial = (TextView) v.findViewById(R.id.initial);

		// Uses the stored image when the registrant has one; otherwise it shows initials built
		// from the first name and name.
		if(registrant.has("imageurl")) {
			image.setVisibility(View.VISIBLE);
			image.setBorderWidth(4);
			image.setColor(Color.WHITE);

			initial.setVisibility(View.GONE);

			new FastImageLoader(getActivity()).DisplayImage(registrant.get("imageurl"), image);
		} else {
			image.setVisibility(View.GONE);

			initial.setVisibility(View.VISIBLE);
			initial.setText(StringUtil.getInitials(registrant.get("firstname"), registrant.get("name")));
		}

		Localization.setHint(v, R.id.editText, "status_placeholder_whatsonyourmind", R.string.type_message);
		Localization.setText(v, R.id.textView, "status_label_select_predefined_status", R.string.type_message);
		Localization.setText(v, R.id.preset_1, "status_label_predefined_looking_to_network", R.string.type_message);
		Localization.setText(v, R.id.preset_2, "status_label_predefined_having_great_time", R.string.type_message);
		Localization.setText(v, R.id.preset_3, "status_label_predefined_busy", R.string.type_message);

		final TextView p1 = (TextView) v.findViewById(R.id.preset_1);
		// The layout must give each preset a GradientDrawable background, or this cast throws.
		GradientDrawable bgShape = (GradientDrawable)p1.getBackground();
		bgShape.setColor(LO.getLo("navbarColor"));
		p1.setTextColor(LO.getLo("navigationColor"));
		p1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the preset into the field and moves the cursor to its end; setting the
				// text also fires the watcher, which brings up Save.
				status.setText(p1.getText());
				status.setSelection(status.length());
			}
		});

		final TextView p2 = (TextView) v.findViewById(R.id.preset_2);
		p2.setTextColor(LO.getLo("navigationColor"));
		GradientDrawable bgShape2 = (GradientDrawable)p2.getBackground();
		bgShape2.setColor(LO.getLo("navbarColor"));
		p2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status.setText(p2.getText());
				status.setSelection(status.length());
			}
		});

		final TextView p3 = (TextView) v.findViewById(R.id.preset_3);
		p3.setTextColor(LO.getLo("navigationColor"));
		GradientDrawable bgShape3 = (GradientDrawable)p3.getBackground();
		bgShape3.setColor(LO.getLo("navbarColor"));
		p3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status.setText(p3.getText());
				status.setSelection(status.length());
			}
		});

		status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-running onCreateOptionsMenu on each change makes Save appear or vanish as the
				// field becomes non-empty or empty.
				if(getActivity() != null) getActivity().invalidateOptionsMenu();
			}

			public void afterTextChanged(Editable s) {}
		});
	}
}
