/*
 * Handles barcode results for a check-in or check-out scanner shown inside a parent fragment.
 * handleResult passes each scanned code to a CheckinUtil created in onActivityCreated, and
 * CheckinUtil reports back through scanDoneCallback. On success the callback looks up the
 * registrant and their categories in the local database, shows a coloured message in the parent's
 * popup container and, for the detail-page scan type, opens the registrant detail screen. Errors
 * are shown in the parent's error view or, for an invalid registrant with that scan type, on the
 * detail screen. The mode and parent come from newInstance, and the scan type from setCheckInType.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.List;

public class CheckinScannerFragment extends BaseFragment{
	/**
	 * Set only through newInstance and later passed to CheckinUtil and to the detail screen's
	 * intent.
	 */
	private String parenttype,parentid;
	/**
	 * Chooses between checkin and checkout in handleResult and picks the message text and colour
	 * in scanDone.
	 */
	private boolean ischeckin;
	
	/**
	 * The parent fragment's popup container, found in onActivityCreated; result messages are
	 * stacked here.
	 */
	private ViewGroup container;
	private CheckinUtil checkinutil;
	/**
	 * Only "scanwithdetailpages" and "fastscan" change behaviour; null or any other value takes
	 * the default path.
	 */
	private String checkInType;

	//Color with Alpha so we can see the scanner
	private int succesMsgColor = Color.parseColor("#997ED321");
	private int errorMsgColor = Color.parseColor("#99EC1C19");
	private int alreadyCheckInMsgColor = Color.parseColor("#99F5A623");
	private int errorMsgColorForFastScan = Color.parseColor("#997ED321");
	/**
	 * Menu item id shared by onCreateOptionsMenu and onOptionsItemSelected to recognise the help
	 * item.
	 */
	private int INFO = 65;

	@NonNull
	public static CheckinScannerFragment newInstance(String parenttype, String parentid, boolean ischeckin){
		CheckinScannerFragment fr = new CheckinScannerFragment();

		fr.parenttype = parenttype;
		fr.parentid = parentid;
		fr.ischeckin = ischeckin;

		return fr;
	}
	/**
	 * The fragment has no view of its own; its output goes into views owned by the parent
	 * fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(Menu.NONE, INFO, Menu.NONE, "info");
		item.setIcon(R.drawable.icon_question_nav);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Opens the help screen for the check-in topic, then still lets the superclass handle the
		// item.
		if(item.getItemId() == INFO) {
			Intent intent=new Intent();
			intent.putExtra("screen", "checkin");
			Navigation.open(getActivity(),intent,Navigation.HELP_SCREEN,Localization.getStringByName(getActivity(),"leadtracking_label_explain_navbar_title"));
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built here, so handleResult must not be called before this method has run.
		checkinutil = new CheckinUtil(getActivity(),parenttype,parentid);

		// Requires a parent fragment whose view contains popupcontainer, otherwise this line
		// throws.
		this.container = (ViewGroup) getParentFragment().getView().findViewById(R.id.popupcontainer);

		checkinutil.getCheckinCount();
		Toast.makeText(getActivity(), Localization.getStringByName(getActivity(),"scanner_label_tap_to_focus"), Toast.LENGTH_SHORT).show();

		setHasOptionsMenu(true);
	}



	/**
	 * Routes the code by mode; CheckinUtil answers through scanDoneCallback.
	 */
	public void handleResult(String barcode){
		if (ischeckin)
			checkinutil.checkin(barcode,scanDoneCallback);
		else
			checkinutil.checkout(barcode, scanDoneCallback);
	}

	public void handleResult(@NonNull Result rawResult) {
		handleResult(rawResult.getText());
	}

	@NonNull
	private CheckinUtil.ScanDoneCallback scanDoneCallback = new CheckinUtil.ScanDoneCallback() {

		@Override
		public void scanDone(String barcode, boolean alreadyCheckedIn) {

			//first find the registrant who checkedin/out
			//The registrant object can be used to show in detail page

			/* The stored scancode may or may not carry a 'usr'/'USR' prefix,
			   so strip it from the scanned code and search all variants. */

			String clean_barcode=barcode;
			// For example "usr123" gives clean "123", usr_barcode "usr123" and USR_barcode
			// "USR123", so the lookup finds the registrant whichever form was stored.
			if(barcode.indexOf("usr")==0) {
				clean_barcode = clean_barcode.replace("usr","");
			}
			if(barcode.indexOf("USR")==0) {
				clean_barcode = clean_barcode.replace("USR","");
			}
			String usr_barcode = "usr"+ clean_barcode;
			String USR_barcode = "USR"+ clean_barcode;

			// Quotes are doubled so a scanned code can't break out of the SQL literals
			String where = "scancode == '" + barcode.replace("'", "''") +"' OR scancode == '" + clean_barcode.replace("'", "''") +"' OR scancode == '" + usr_barcode.replace("'", "''") +"' OR scancode";

			// The USR-prefixed variant is passed to the lookup as a separate argument rather than
			// being built into the string. If no registrant has a matching scancode,
			// tmp_registrant is searched next.
			TCObject registrant = DB.getFirstObject("registrant", where ,USR_barcode);
			if(!registrant.has("id")) registrant = DB.getFirstObject("tmp_registrant", where, USR_barcode);

			// Shows the registrant's name, or the scanned code when no name is found.
			barcode = registrant.has("name") || registrant.has("firstname")  ? StringUtil.concatenate(registrant.get("firstname"), registrant.get("name")) : barcode;

			String msg = barcode + " " + (ischeckin ? (alreadyCheckedIn ? Localization.getStringByName(getActivity(), "checkin_label_alreadychecked_in") : Localization.getStringByName(getActivity(), "checkin_label_checked_in")) : Localization.getStringByName(getActivity(), "checkin_label_checked_out"));

			String categories = "";
			// Joins category names with commas, for example "VIP" and "Staff" give "VIP, Staff" on
			// a second line of the message.
			List<TCObject> cats = DB.getListFromDb("registrantcategory", "registrantid", registrant.get("id"));
			for(int i = 0; i < cats.size(); i++){
				if(!categories.equals("")) categories += ", ";
				categories += cats.get(i).get("name");
			}

			if(!categories.equals("")) msg += "\n" + categories;


			msg = msg.toUpperCase();

			// Carries the registrant id, parent and outcome; it is only opened when the scan type
			// shows detail pages.
			Intent intend=new Intent();
			intend.putExtra("id",registrant.get("id"));
			intend.putExtra("parenttype",parenttype);
			intend.putExtra("parentid",parentid);

			// An already checked-in registrant gets its own colour and result code, so it can be
			// told apart from a new check-in.
			if (ischeckin){
				if(alreadyCheckedIn) {
					showMessage(msg, alreadyCheckInMsgColor);
					intend.putExtra("result","RESULT_ALREADY_CHECK_IN");
				}else{
					showMessage(msg, succesMsgColor);
					intend.putExtra("result","RESULT_CHECK_IN_SUCCESS");
				}
			}else {
			  //From fast scan it should be green  else red
				int checkoutMsgColor = errorMsgColor;
				if("fastscan".equals(checkInType)) {
					checkoutMsgColor=errorMsgColorForFastScan;
				}
				showMessage(msg, checkoutMsgColor);
				intend.putExtra("result","RESULT_CHECK_OUT_SUCCESS");
			}

			if("scanwithdetailpages".equals(checkInType)) {
				Navigation.open(getActivity(), intend, Navigation.CHECKIN_REGISTRANT_DETAIL,Localization.getStringByName(getActivity(),"checkin_title_detail"));
			}
			else{
				App.Dev.log("CheckIn Scan","Skipping checkIn Type as its not with detail");
			}

		}

		@Override
		public void scanError(String checkinId, String scanCode, String error) {
			// Nothing is shown if the fragment is no longer attached to a parent.
			Fragment parent = getParentFragment();
			if(parent != null){
				// With detail pages, an invalid code opens the detail screen with the scanned code
				// as id; all other errors use the inline error view.
				if(("scanwithdetailpages".equals(checkInType))&& ("Invalid registrant".equals(error))){
					Intent intend=new Intent();
					intend.putExtra("id",scanCode);
					intend.putExtra("result","RESULT_INVALID_REGISTRANT");
					intend.putExtra("error", error);
					Navigation.open(getActivity(), intend, Navigation.CHECKIN_REGISTRANT_DETAIL,Localization.getStringByName(getActivity(),"checkin_title_detail"));
				}
				else{
					String msg = "";
					if("Invalid registrant".equals(error) ){
						msg = Localization.getStringByName(getContext(), "checkin_label_invalid_code");
					}else{
						msg = Localization.getStringByName(getContext(), "checkin_label_access_denied");
					}
					View parentView = parent.getView();
					if(parentView != null) {
						View v = parentView.findViewById(R.id.view_error);
						if(v != null) {

							((TextView) v.findViewById(R.id.error_msg)).setText(error);
							((ImageView) v.findViewById(R.id.error_icon)).setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_acces_denied, errorMsgColor));
							v.setVisibility(View.VISIBLE);
							((TextView) v.findViewById(R.id.error_msg)).setText(msg);

							// Hides the close button, so the error view stays visible here.
							v.findViewById(R.id.bt_close_error).setVisibility(View.GONE);
						}
					}
				}
			}

		}

		@Override
		public void internetRequired() {
			// Shown when CheckinUtil needs a connection; falls back to R.string.somethingwrong if
			// the localised text is missing.
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection",R.string.somethingwrong));
			alert.setPositiveButton(getString(android.R.string.ok), null);
			alert.show();
		}

		private void showMessage(String text, int color){
			// Inflated against the container for layout params but not attached until the null
			// check below passes.
			final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, container, false);
			tv.setText(text);
			tv.setBackgroundColor(color);

			if(container != null) {
				container.addView(tv);
				// Removes the message again after a delay
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(4000);
						} catch (InterruptedException ignored) {}
						// Views may only be changed on the UI thread.

						Activity a = getActivity();
						if(a != null && container != null && tv != null)
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									container.removeView(tv);
								}
							});
					}
				};

				thread.start();
				// Keep a Stack which is Four items high.
				if (container.getChildCount() > 4)
					container.removeViewAt(0);
			}
		}
	};


	/**
	 * Must be called before scans arrive to affect the checkout colour and whether the detail
	 * screen opens.
	 */
	public void setCheckInType(String checkInType){
		this.checkInType = checkInType;
	}
}
