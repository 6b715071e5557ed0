/*
 * Builds a detail screen for one registrant record read from the local database by id. It shows a
 * photo or two-letter initials, the name, the function and company, and tappable cells for email,
 * phone and address, plus a country cell and metadata rows. The id comes from the fragment
 * arguments, or from the saved state written by onSaveInstanceState when the arguments lack it.
 * onResume and onActivityResult read tco and launcherid, so onCreateView must have filled them
 * first. When a child screen returns result 415 with no data, the fragment hands a link to this
 * detail back to its own caller and closes.
 */
package com.melvovio.app.modules.registrants;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class RegistrantDetailFragment extends BaseFragment
{
	TCObject tco;
	@Nullable
	private String id;
	@Nullable
	private String launcherid;

	private final int NOTES = 5333;
	private final int SHARE = 5346;

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the id lets a recreated fragment whose arguments lack it reload the same record
		// in onCreateView.
		outState.putString("id", id);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.attendee_detail, container, false);
		id = getArguments().getString("id");
		if(id!=null) tco = DB.getFirstObject("registrant","id", id);
		// Saved state is only a fallback; an id from the arguments always wins.
		if(savedInstanceState!=null && id==null){
			id = savedInstanceState.getString("id");
			tco = DB.getFirstObject("registrant","id", id);
		}
		
		AdHelper.showAds(this, AdHelper.buildPath("91", "detail", id));

		RoundedImageView iv = (RoundedImageView)v.findViewById(com.daimajia.easing.R.id.image);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView sub = (TextView) v.findViewById(R.id.sub);

		// The module id of type "91" for this registrant's event is kept so onActivityResult can
		// build a link back to this screen.
		launcherid = ModuleUtil.getIdByModuleType("91", tco.get("eventid"));

		if(tco.has("imageurl")){
			new FastImageLoader(getActivity()).DisplayImage(tco.get("imageurl"), iv);	
		} else {
			iv.setVisibility(View.GONE);

			TextView initial = (TextView) v.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			// Splitting on runs of spaces takes the first letters of the first two words, e.g.
			// "anna" + "de vries" gives ["anna","de","vries"] and the initials "AD". When both
			// parts are empty, split yields [""] and the initials stay empty.
			String[] split = (tco.get("firstname") + " " + tco.get("name")).trim().split(" +");
			initial.setText(((split[0].isEmpty() ? "" : split[0].substring(0,1)) + (split.length>1 ? split[1].substring(0,1) : "")).toUpperCase());
		}
		name.setText(tco.get("firstname") + " " + tco.get("name"));

		String subTxt = tco.get("function","");
		// The separator depends on whether a function exists: "Engineer" with company "Acme" gives
		// "Engineer, Acme", and no function gives " Acme".
		if(tco.has("company")) subTxt += (subTxt.length() > 0 ? ", " : " ") + tco.get("company");
		sub.setText(subTxt);

		Cell c;

		if(tco.has("description")){
			c = UI.addCell(v, Html.fromHtml(tco.get("description")));
			c.setBackgroundDrawable(UI.getBackground());
			c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// The email cell is added without a has() check, unlike the phone, country and address
		// cells.
		c = UI.addCell(v, tco.get("email"), new View.OnClickListener() {
			@Override public void onClick(View v) { Actions.doMail(getActivity(), tco.get("email")); }
		}, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
		c.setBackgroundDrawable(UI.getBackground());

		if(tco.has("phonenr")){
			c = UI.addCell(v, tco.get("phonenr"), new View.OnClickListener() {
				@Override public void onClick(View v) { Actions.doCall(getActivity(), tco.get("phonenr"), RegistrantDetailFragment.this); }
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if(tco.has("country")){
			// The country cell gets no click listener and keeps its default background.
			UI.addCell(v, tco.get("country"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_flag, LO.getLo("actionImageOverlayColor")));
		}

		if(tco.has("address")){
			c = UI.addCell(v, tco.get("address"), new View.OnClickListener() {
				@Override public void onClick(View v) { Actions.doNavigate(getActivity(), tco.get("address")); }
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// Appends the metadata rows stored for this registrant, matched on registrantid.
		UI.AddMetaData2017(this, "registrantmetavalue", "registrantid", id, v, false);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(tco.has("loggingpath")) {
			TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// Result 415 with null data is turned into a new result for the caller, e.g. linktomodule
		// "/launcherId:12/detailId:34", before the activity finishes. super still receives the
		// rebuilt intent.
		if (resultCode == 415) {
			if (data == null) {
				data = new Intent();
				data.putExtra("eventid", tco.get("eventid"));
				data.putExtra("linktomodule", "/launcherId:" + launcherid + "/detailId:" + id);
				getActivity().setResult(415, data);
				getActivity().finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
