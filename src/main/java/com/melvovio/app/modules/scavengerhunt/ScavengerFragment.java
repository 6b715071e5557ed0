/*
 * Shows a scavenger hunt for one launcher, either as a list of child groups or as the catalog
 * items of a group that carry a scan-code metavalue, each marked with a trophy or a check. Tapping
 * a group opens a nested copy of this screen with isNested set, and tapping an item opens its
 * catalog detail. The floating button starts a scan, and onActivityResult checks the returned code
 * against the group's scan codes. A new match is appended to a per-group comma-joined "scans"
 * preference, animated in the list, synced, and then tested for completion. setupList must build
 * the adapter before shouldShowCongratsScreen, addItem or setActive use it.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScavengerFragment extends BaseListFragment {

	/**
	 * Request code that onActivityResult uses to recognise a returning scan.
	 */
	private final int SCAN = 650;
	/**
	 * Menu item id of the info button, handled in onOptionsItemSelected.
	 */
	private final int INFO = 16;

	@Nullable
	private String launcherid;
	@Nullable
	private String groupid;
	private ScavangerAdapter adapter;
	/**
	 * Set only when child groups exist, and decides whether a tap opens a nested hunt or a catalog
	 * detail.
	 */
	private boolean hasGroups;
	private TCObject launcher;

	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView(getLogEntity(), getLogEntityId());
	}

	private String getLogEntity() {
		boolean isNested = getArguments().getBoolean("isNested", false);
		return (isNested) ? "group" : "launcher";
	}

	@Nullable
	private String getLogEntityId() {
		boolean isNested = getArguments().getBoolean("isNested", false);
		// Nested screens return the group id, others the launcher id.
		if (isNested) {
			return groupid;
		} else {
			return getArguments().getString("launcherid", null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When Check.inflateView(v) is false, the existing view is reused and marked retained. It
		// is detached from its old parent first, because a view can have only one parent.
		if(Check.inflateView(v))
			v = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);
		else{
			retained = true;
			if (v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		launcherid = getArguments().getString("launcherid");

		launcher = DB.getFirstObject("launchers", "id", launcherid);

		super.onCreateOptionsMenu(menu, inflater);
		// The info item appears only when the launcher has splash images to show.
		if (launcher.has("splashscreenurl")) {
			MenuItem item = menu.add(Menu.NONE, INFO, Menu.NONE, Localization.getStringByName(getActivity(), "scavengerhunt_action_info", R.string.info));
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_question_nav, LO.getLo("navigationColor")));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case INFO:
				// The launcher is read again by the launcherid set in onCreateOptionsMenu before
				// the slideshow opens.
				launcher = DB.getFirstObject("launchers", "id", launcherid);
				// Image slideshow
				Intent intent = new Intent(getActivity(), Gallery.class);
				intent.putExtra("urls", launcher.get("splashscreenurl"));
				intent.putExtra("showClose", true);
				startActivity(intent);
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		groupid = getArguments().getString("groupid");
		launcherid = getArguments().getString("launcherid");
		launcher = DB.getFirstObject("launchers", "id", launcherid);

		TextView description = ((TextView)getView().findViewById(R.id.description));
		if (launcher.has("description"))
			description.setText(launcher.get("description"));
		else
			description.setVisibility(View.GONE);

		// The splash slideshow is offered on the first visit before the list is built.
		firstRun();

		ImageView add = (ImageView) getView().findViewById(R.id.add_button);
		add.setVisibility(View.VISIBLE);

		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		drawable.getPaint().setColor(LO.getLo("navbarColor"));

		// Only when the navbar colour is opaque white is the QR icon replaced by one tinted with
		// the navigation colour. This keeps it visible on the white oval.
		if (LO.getLo("navbarColor") == 0xffffffff) {
			add.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_qr, LO.getLo("navigationColor")));
		}

		add.setBackgroundDrawable(drawable);
		add.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Navigation.openForResult(getActivity(), new Intent(), Navigation.SCAN_MANUAL , "", SCAN);
			}
		});

		setupList();

		// This must follow setupList, because it compares against adapter.getCount().
		shouldShowCongratsScreen();
	}

	private void firstRun() {

		// This preference file is named by the class alone, so the first-run flag is shared by
		// every group, unlike the per-group file from getSharedPreferences.
		SharedPreferences pref = getActivity().getSharedPreferences(ScavengerFragment.class.toString(), Context.MODE_PRIVATE);

		if (pref.getBoolean("first", true) && launcher.has("splashscreenurl")) {
			// Image slideshow
			Intent intent = new Intent(getActivity(), Gallery.class);
			intent.putExtra("urls", launcher.get("splashscreenurl"));
			intent.putExtra("showClose", true);
			startActivity(intent);
			pref.edit().putBoolean("first", false).commit();
		}
	}

	private void shouldShowCongratsScreen() {
		SharedPreferences pref = getSharedPreferences();
		String scans = pref.getString("scans","");
		boolean isScavengerHuntCompleted = pref.getBoolean("isScavengerHuntCompleted", false);
		// Stored scans look like ",A,B" because addItem prepends a comma. Splitting gives
		// ["","A","B"], and remove("") drops that leading empty entry. The copy into an ArrayList
		// is what makes remove possible.
		ArrayList<String> scanneditems = new ArrayList<String>(Arrays.asList(scans.split(",")));
		scanneditems.remove("");

		TCObject scavenger = DB.getFirstObject("scavengerhunt", "launcherid", launcherid);

		// The hunt counts as complete when the stored scans equal the number of list rows, e.g.
		// three items and ",A,B,C".
		if (scanneditems.size() == adapter.getCount()) {
			// All items are collected
			if (scavenger.has("congratulationsurl")) {
				Intent intent = new Intent();
				String url = scavenger.get("congratulationsurl");
				// Picks the query separator: a URL without "?" gets "?appid=...", and one that
				// already has a query gets "&appid=...".
				url += url.contains("?") ? "&" : "?";
				url += "appid=" + App.id + "&deviceid=" + User.getDeviceId(getActivity());

				// Open congrats url
				intent.putExtra("url", url);
				Navigation.open(getActivity(), intent, Navigation.WEBVIEW, "");

			} else if(scavenger.has("congratulationstext")) {
				// Show message
				new AlertDialog.Builder(getActivity()).setMessage(scavenger.get("congratulationstext")).setPositiveButton(android.R.string.ok, null).show();
			}

			// The flag limits the completion event to one per group, while the congratulations are
			// shown every time this runs with all items collected.
			if (!isScavengerHuntCompleted) {
				pref.edit().putBoolean("isScavengerHuntCompleted", true).commit();
				MixpanelHandler.INSTANCE.trackAction("scavengerhuntcomplete",
						getLogEntity(), getLogEntityId(), groupid);
			}
		}
	}

	public void setupList(){
		// Lists the child groups of groupid, sorted by numeric order_value descending and then by
		// name.
		List<TCObject> groups = DB.getListFromDb("groups", "parentid", groupid, "order_value +0 DESC, name COLLATE NOCASE");
		if(groups.size()>0){
			hasGroups = true;
			setupGroups(groups);
		} else {
			// scancode should be a metavalue
			List<TCObject> catalogs = DB.getQueryFromDb(String.format(
				"SELECT catalog.*, metavalues.value FROM catalog " +
				"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
				"INNER JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id " +
				"WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == '%1$s' AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode') " +
				"ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE"
				, groupid));

			// Each catalog row also carries its scan code in the "value" column, taken from the
			// joined metavalue named "Scancode" or "scancode".
			setupCatalogs(catalogs);
		}
	}

	private void setupGroups(List<TCObject> groups){
		List<Object> listitems = new ArrayList<Object>();

		for(TCObject group : groups){
			// Group rows have no sub1, so the adapter always shows the trophy for them.
			listitems.add(new TCListObject(group.get("id"), group.get("name"), null, null, group.get("imageurl","")));
			if(group.has("imageurl")){
			}
		}

		adapter = new ScavangerAdapter(getActivity(), listitems);
		setListAdapter(adapter);
	}

	private void setupCatalogs(List<TCObject> catalogs){
		List<Object> listitems = new ArrayList<Object>();

		for(TCObject catalog : catalogs){
			// sub1 holds the item's scan code, which the adapter uses to mark it checked and to
			// find its position.
			listitems.add(new TCListObject(catalog.get("id"), catalog.get("name",""), catalog.get("value",""),	null, null));
		}

		adapter = new ScavangerAdapter(getActivity(), listitems);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
		// Nested hunts pass isNested, so their analytics report the group id instead of the
		// launcher id.
		if(hasGroups){
			Intent intent = new Intent();
			intent.putExtra("groupid", tlo.getId());
			intent.putExtra("isNested", true);
			Navigation.open(getActivity(), intent, Navigation.SCAVANGER_HUNT, tlo.getText());
		}
		else{
			Intent intent = new Intent();
			intent.putExtra("id", tlo.getId());
			Navigation.open(getActivity(), intent, Navigation.CATALOG_DETAIL, Localization.getStringByName(getActivity(), "catalog_title_detail", R.string.detail));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		if(requestCode == SCAN){
			// A null result, such as a cancelled scan, is ignored. Otherwise the code is checked
			// for validity before novelty, so each case gets its own toast.
			if(data!=null){
				String scancode = data.getStringExtra("SCAN_RESULT");
				MixpanelHandler.INSTANCE.trackAction("scannedscavengerhunt", getLogEntity(), getLogEntityId(), scancode);
				if(isItem(scancode)){
					if(isNewItem(scancode)){
						setActive(scancode);
						addItem(scancode);
						shouldShowCongratsScreen();
					}
					else{
						Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "scavengerhunt_label_already_scanned", R.string.you_have_allready_scanned), Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "scavengerhunt_label_no_results_for_this_code", R.string.No_results_for_this_code), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private boolean hasItem(String scancode){
		// Commas are removed because they separate the entries in the stored string.
		scancode = scancode.replace(",", "");
		SharedPreferences pref = getSharedPreferences();
		ArrayList<String> scanneditems = new ArrayList<String>(Arrays.asList(pref.getString("scans","").split(",")));
		scanneditems.remove("");
		return scanneditems.contains(scancode);
	}

	private boolean isNewItem(String scancode){
		// A code is new only if it is not yet stored and exactly matches one of the group's scan
		// codes. This is the same query as in isItem.
		if(!hasItem(scancode)){
			List<TCObject> metavalues = DB.getQueryFromDb(String.format(
				"SELECT metavalues.value FROM metavalues " +
				"INNER JOIN catalog ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id " +
				"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
				"WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == '%1$s' AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')"
				, groupid ));

			for(TCObject object : metavalues){
				if(object.get("value").equals(scancode)){
					return true;
				}
			}
		}
		return false;
	}

	private boolean isItem(String scancode){
		// The comparison with equals is exact and case-sensitive.
		List<TCObject> metavalues = DB.getQueryFromDb(String.format(
			"SELECT metavalues.value FROM metavalues " +
			"INNER JOIN catalog ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id " +
			"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
			"WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == '%1$s' AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')"
			, groupid ));

		for(TCObject object : metavalues){
			if(object.get("value").equals(scancode)){
				return true;
			}
		}
		return false;
	}

	private void addItem(String scancode){
		SharedPreferences pref = getSharedPreferences();
		// Appends ",code", e.g. "" becomes ",A" and then ",A,B". commit writes synchronously, so
		// the following shouldShowCongratsScreen already sees the new scan.
		pref.edit()
			.putString("scans", pref.getString("scans","") + "," + scancode.replace(",",""))
			.commit();

		int position = adapter.getPositionForScancode(scancode);
		TCListObject tlo = (TCListObject) adapter.getItem(position);
		// The scanned item's catalog id is synced under the launcher's event id.
		ScavengerhuntSync.add(getActivity(), launcher.get("eventid"), tlo.getId());
	}

	public void setActive(String scancode){
		int position = adapter.getPositionForScancode(scancode);
		if(position!=-1){
			// Only visible rows have a view. Off-screen rows show the check when getView next
			// binds them, through hasItem.
			final View view = adapter.getViewByPosition(position);
			if(null != view){
				// Posting runs the animation from the view's message queue instead of inside
				// onActivityResult.
				view.post(new Runnable() {
					@Override
					public void run() {
						TextView initial = (TextView) view.findViewById(R.id.initial);
						ImageView icon = (ImageView) view.findViewById(R.id.icon);

						// Fades the initial out while the checked icon fades in from alpha 0 to 1,
						// each over 2000 ms.
						initial.animate().alpha(0f).setDuration(2000);
						icon.setAlpha(0f);
						icon.setVisibility(View.VISIBLE);
						icon.animate().alpha(1f).setDuration(2000);
						icon.setImageResource(R.drawable.scavenger_checked);
					}
				});
			}
		}
	}

	private SharedPreferences getSharedPreferences() {
		// Appending the group id gives each group its own scans and completion flag.
		return getActivity().getSharedPreferences(ScavengerFragment.class.toString()+groupid, Context.MODE_PRIVATE);
	}

	private class ScavangerAdapter extends ArrayAdapter<Object> {

		public ScavangerAdapter(@NonNull Context context, @NonNull List<Object> objects) {
			// Resource 0 is passed because getView inflates its own layout.
			super(context, 0, objects);
		}

		@Override @NonNull
		public View getView(int position, @Nullable View convertView, ViewGroup parent) {
			TCListObject tlo = (TCListObject) getItem(position);
			if (null == convertView) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_square, parent, false);
			}

			TextView text = (TextView) convertView.findViewById(R.id.text);
			TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
			TextView sub2 = (TextView) convertView.findViewById(R.id.sub2);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			text.setText(tlo.getText());
			sub1.setVisibility(View.GONE);
			sub2.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);

			// A row is checked when its scan code is among the stored scans.
			if (tlo.getSub1() != null && hasItem(tlo.getSub1())) {
				icon.setImageResource(R.drawable.scavenger_checked);
			} else {
				icon.setImageResource(R.drawable.scavenger_throphy);
			}


			return convertView;
		}

		/**
		 * Returns the first row whose sub1 equals the code, or -1 when no row matches.
		 */
		public int getPositionForScancode(String scancode){
			for(int i = 0, len = getCount(); i < len; i++){
				TCListObject tlo = (TCListObject) getItem(i);
				if(tlo.getSub1().equals(scancode)) return i;
			}
			return -1;
		}

		@Nullable
		public View getViewByPosition(int position) {
			// Maps a list position to a child of the ListView. For example, with first visible
			// position 10 and 5 children, positions 10 to 14 are on screen, and position 12 is
			// child 2.
			final int firstListItemPosition = getListView().getFirstVisiblePosition();
			final int lastListItemPosition = firstListItemPosition + getListView().getChildCount() - 1;

			if (position < firstListItemPosition || position > lastListItemPosition ) {
				return null;
			} else {
				final int childIndex = position - firstListItemPosition;
				return getListView().getChildAt(childIndex);
			}
		}
	}
}
