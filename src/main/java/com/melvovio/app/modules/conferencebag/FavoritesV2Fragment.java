/*
 * Lists the favorites saved for the event id given in the fragment arguments and rebuilds the list
 * from FavoriteV2DBHelper on every resume. The options menu adds search, a dialog for changing the
 * e-mail address, and an action that mails the current list. A round add button starts a scan, and
 * onActivityResult stores the scanned text as an unsynced "other" row in favoritesv2. Taps route
 * on the item id, either "other" or a "table:id" pair, to a web view or a detail screen.
 */
package com.melvovio.app.modules.conferencebag;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.modules.conferencebag.util.FavoriteV2DBHelper;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.IntentIntegrator;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;

public class FavoritesV2Fragment extends BaseListFragment {

	@Nullable
	private String eventid;
	private TCListObject.TCListObjectAdapter adapter;

	/**
	 * Menu item ids for the two added actions; they only need to differ from each other and from
	 * other item ids in the same menu.
	 */
	private final int CHANGE = 234;
	private final int RECEIVE = 649;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		SearchBar searchBar = new SearchBar(this);
		searchBar.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.add(0, CHANGE, 0, getString(R.string.change_email));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_at,  LO.getLo("navigationColor")));
        
        item = menu.add(0, RECEIVE, 0, getString(R.string.receive)+" "+getTitle());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("navigationColor")));	        

	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
		
		case CHANGE:
			new EmailDialog(getActivity(), null, "general_alert_label_need_email_confbag").show();
			break;
			
		case RECEIVE:
			sendMail();
			break;
		
		default:
			break;
		}
		
		// Both handled items still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// retained is set when onCreateView reuses the cached view, so the add button is styled
		// and wired only for a newly inflated view.
		if(!retained){

			View add = getView().findViewById(R.id.add_button);
			add.setVisibility(View.VISIBLE);
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.getPaint().setColor(LO.getLo("navbarColor"));

			add.setBackgroundDrawable(drawable);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentIntegrator.initiateScan(FavoritesV2Fragment.this, getActivity());
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// result of the scan started from the add button
		if(requestCode==1612&&data!=null){
			String website = data.getStringExtra("SCAN_RESULT");

			ContentValues cv = new ContentValues();
			cv.put("tableid", website);
			cv.put("eventid", eventid);
			// Scanned entries are stored as "other" with the scanned text as tableid and flagged
			// not deleted and not synced.
			cv.put("table_value", "other");
			cv.put("isDeleted", "0");
			cv.put("isSynced", "0");

			DB.insert("favoritesv2", cv);
			
		}

	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// eventid is read again on every view creation, so it follows the current arguments even
		// when the view is reused.
		eventid = getArguments().getString("eventid");

		if(v== null)
			v = inflater.inflate(R.layout.listview, container, false);
		else{
			retained = true;
			if(v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
		}
        return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));

		// A fresh adapter is built on every resume, so rows added by a scan or changed elsewhere
		// appear after returning.
		adapter = new TCListObject.TCListObjectAdapter(getActivity(), FavoriteV2DBHelper.getListItems(getActivity(), eventid), 1);
		setListAdapter(adapter);
		
		View emptycontainer = v.findViewById(R.id.emptycontainer);
		// The empty container is toggled both ways, since the same view can be shown again after
		// the list has changed.
		if(adapter.getCount() == 0){
			emptycontainer.setVisibility(View.VISIBLE);
			((ImageView) getView().findViewById(R.id.emptyimg)).setImageResource(R.drawable.no_favorites);
			((TextView) getView().findViewById(R.id.empty)).setText(R.string.no_favorites);
		}else{
			emptycontainer.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onListItemClick(@NonNull ListView l, View v, int position, long idd) {

		Object o = l.getItemAtPosition(position);
		if(o instanceof TCListObject){
			
			TCListObject tlo = (TCListObject)o;
			
			// An id of "other" marks a scanned entry whose text is the URL to open.
			if(tlo.getId().equals("other")){
				Intent intent = new Intent();
				intent.putExtra("url", tlo.getText());
				Navigation.open(getActivity(), intent, Navigation.WEBVIEW, null);
			}else{
				// Other ids are "table:id" pairs, e.g. "X:17" gives type "X" and id "17"; a type
				// matching none of the four tables does nothing.
				String type = tlo.getId().split(":")[0];
				String id   = tlo.getId().split(":")[1];
				
				if(type.equals(ModuleUtil.TABLE_EXHIBITORS)){
					Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_DETAIL, getString(R.string.detail));
			
				} else if(type.equals(ModuleUtil.TABLE_SESSIONS)){
			
					Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent, Navigation.SESSION_DETAIL, getString(R.string.detail));
			
				} else if(type.equals(ModuleUtil.TABLE_CATALOG)){
			
					Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent, Navigation.CATALOG_DETAIL, getString(R.string.detail));
			
				} else if(type.equals(ModuleUtil.TABLE_ATTENDEES)){
					Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL, getString(R.string.detail));
				}
			}
		}
	}

	/**
	 * Builds an HTML body with one paragraph per list item, the item text bold at 120% size,
	 * followed by sub1 on its own line when non-empty.
	 */
	private void sendMail() {

		String html = "";
		ArrayList<Object> items = FavoriteV2DBHelper.getListItems(getActivity(), eventid);
		for(Object item: items){
			if(item instanceof TCListObject){
				TCListObject tlo = (TCListObject)item;
				html+="<p>";
				html+="<span style=\"font-size:120%;\"><b>"+tlo.getText()+"</b></span><br/>";
				if(!tlo.getSub1().equals("")){
					html+=tlo.getSub1()+"<br/>";
				}
				html+="</p>";
			}
		}

		// The URI list stays empty, so the mail is sent with no attachments; Html.fromHtml turns
		// the markup into styled text for the body.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Actions.doMail(this, "", Html.fromHtml(html), uris);
	}
}
