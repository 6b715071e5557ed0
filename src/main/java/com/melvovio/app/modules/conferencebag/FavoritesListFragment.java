/*
 * Shows one list of saved items and lets the user open or remove them; newInstance injects the
 * adapter, item kind and bag kind, which every later callback reads. A tap opens the detail screen
 * matching the item kind. A long press asks for confirmation, then removes the item.
 * Conference-bag entries are flagged deleted and unsynced in the "personal" table and a sync is
 * started. Personal-program entries are deleted from "persprog" and reported to
 * PersonalProgramSync. The empty-state text and image appear whenever the adapter has no rows.
 */
package com.melvovio.app.modules.conferencebag;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

/**
 * Also its own long-click listener, so a long press triggers removal while a short press opens the
 * item.
 */
public class FavoritesListFragment extends ListFragment implements AdapterView.OnItemLongClickListener{
	private Type type;
	private BagType bagtype;
	private View v;
	private TCListObject.TCListObjectAdapter adapter;

	public enum BagType{
		Confbag, Personal
	}

	public enum Type{
		Session, Exhibitor, Attendee, Catalog, Other
	}

	/**
	 * The adapter and both enums are set as plain fields, not fragment arguments, so they exist
	 * only on an instance built by this factory.
	 */
	@NonNull
	public static FavoritesListFragment newInstance(TCListObject.TCListObjectAdapter adapter, Type type, BagType bagtype) {
		FavoritesListFragment fr = new FavoritesListFragment();
		fr.adapter = adapter;
		fr.type = type;
		fr.bagtype = bagtype;
		return fr;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The view is cached in v; when it is reused it must be detached from its previous parent
		// first, because a view can only have one parent.
		if(Check.inflateView(v))
			v = inflater.inflate(R.layout.listview, container,false);
		else
			if (v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);

		// A null adapter counts as empty here, so the empty container and its localized hint still
		// appear.
		if(adapter == null || adapter.getCount() == 0){
			getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "favorites_alert_message_add_content", R.string.confbagdescription));
		}
	}
		
	@Override
	public void onPause() {
		// Dropping the empty-state drawable here, and setting it again in onResume, means it is
		// only held while the fragment is resumed.
		super.onPause();
		((ImageView)v.findViewById(R.id.emptyimg)).setImageDrawable(null);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Unlike onActivityCreated, a null adapter skips this block, so the image is only set when
		// an adapter exists and has no rows.
		if(adapter != null && adapter.getCount() == 0){
			ImageView image = (ImageView)v.findViewById(R.id.emptyimg);
			// Conference bag and personal program use different empty-state images, each forced to
			// 200 dp square.
			image.setImageResource(bagtype == BagType.Confbag ? R.drawable.empty_conf_bag : R.drawable.empty_pers_prog);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
			params.height = Converter.convertDpToPixel(200, getActivity());
			params.width = Converter.convertDpToPixel(200, getActivity());
			image.setLayoutParams(params);
		}
	}

	@Override
	public void onListItemClick(@NonNull ListView l, View v, int position, long lid) {

		Object obj = l.getItemAtPosition(position);
		if(obj instanceof TCListObject){
			String id = ((TCListObject)obj).getId();
			Intent intent = new Intent();

			
			switch (type){
			case Session:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.SESSION_DETAIL,
						Localization.getStringByName(getActivity(), "session_title_detail", R.string.detail));
				break;
				
			case Exhibitor:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_DETAIL,
						Localization.getStringByName(getActivity(), "exhibitor_title_detail", R.string.detail));			
				break;
				
			case Attendee:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL,
						Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));			
				break;
				
			case Catalog:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.CATALOG_DETAIL,
						Localization.getStringByName(getActivity(), "catalog_title_detail", R.string.detail));			
				break;
				
			// Other items have no detail screen; their URL is read from the "extra" column of the
			// "personal" row whose id is the item id, and the item text becomes the web view
			// title.
			case Other:
				intent.putExtra("url", DB.getFirstObject("personal", "id", id).get("extra"));
				Navigation.open(getActivity(), intent, Navigation.WEBVIEW, ((TCListObject) obj).getText());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(@NonNull AdapterView<?> parent, View view, int position, long id) {

		final Object obj = parent.getItemAtPosition(position);

		if(obj instanceof TCListObject){

			// Only personal-program sessions are checked for removal limits; returning false
			// leaves the long press unconsumed, so no dialog is shown.
			if(bagtype==BagType.Personal && type==Type.Session) {
				TCObject persprog = DB.getFirstObject("persprog", "sessionid", ((TCListObject) obj).getId());
				String eventid = Event.getInstance().getId();
				TCObject personalsettings = DB.getFirstObject("personalsettings", "eventid", eventid);
				// mandatory sessions and read-only agendas can't be removed
				if (persprog.get("mandatory", "0").equals("1") || personalsettings.get("myagendareadonly", "0").equals("1")) {
					return false;
				}
			}

			new AlertDialog.Builder(getActivity()).setMessage(Localization.getStringByName(getActivity(), "favorites_alert_message_are_you_sure_delete", R.string.are_you_sure_to_delete_selected_items))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(bagtype == BagType.Confbag){

						ContentValues cv = new ContentValues();
						cv.put("deleted", "1");
						cv.put("synced", "0");

						// Other entries are matched by their own row id; every other kind is
						// matched by tableid plus the table name, e.g. an Exhibitor with id 42
						// gives tableid == '42' AND table_value == 'exhibitors'.
						if (type == Type.Other) {
							DB.update("personal", cv, "type == 'confbag' AND id ==" + DatabaseUtils.sqlEscapeString(((TCListObject) obj).getId()));
						} else {
							DB.update("personal", cv, "type == 'confbag' AND tableid =="
									+ DatabaseUtils.sqlEscapeString(((TCListObject) obj).getId()) + " AND table_value == " + DatabaseUtils.sqlEscapeString(getTableName(type)));
						}
						Internet.synchConferencebag(getActivity(), null);
					}else{
						// The persprog column is the lower-cased kind plus "id", e.g. Session
						// gives "sessionid"; Exhibitor becomes "exhibitorsid", while the sync call
						// still gets "exhibitor".
						String typeStr = type.toString().toLowerCase();
						if(typeStr.equals("exhibitor")) typeStr = "exhibitors";
						DB.remove("persprog", typeStr+"id", ((TCListObject) obj).getId());

						PersonalProgramSync.remove(getActivity(), Event.getInstance().getId(), type.toString().toLowerCase(), ((TCListObject) obj).getId());
					}

					// The row leaves the list right after the database change, without reloading
					// the adapter.
					adapter.remove(obj);
					adapter.notifyDataSetChanged();

					if(bagtype == BagType.Confbag){
						MixpanelHandler.INSTANCE.trackAction("removeconfbag", "confbag", ((TCListObject) obj).getId());
					} else if(bagtype == BagType.Personal){
						MixpanelHandler.INSTANCE.trackAction("removepersprog", "persprog", ((TCListObject) obj).getId());
					}
				}
			}).setNegativeButton(android.R.string.no, null).show();

		}

		// Returns true even when the item is not a TCListObject, so the long press is always
		// consumed on this path.
		return true;
	}

	/**
	 * Maps an item kind to the table_value stored in conference-bag rows; each of the five
	 * constants has its own case.
	 */
	private String getTableName(Type type) {
		switch (type) {
		case Session:
			return "sessions";
		case Exhibitor:
			return "exhibitors";
		case Attendee:
			return "attendees";
		case Catalog:
			return "catalog";
		case Other:
			return "other";
		default:
			return type.toString();
		}
	}
}
