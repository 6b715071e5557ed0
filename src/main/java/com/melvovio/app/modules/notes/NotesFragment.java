/*
 * Shows the user's notes as a list, and lets the user open, add, swipe away and email them. When
 * the activity is created, NotesSync.get fetches notes and then calls showList on the UI thread.
 * onResume also calls showList, so the list reloads each time the fragment returns. LoadListTask
 * builds the rows from the database off the UI thread and installs a new adapter. The rows mix
 * plain header strings with TCListObject notes. Deletions go through removeListNote, which updates
 * the sync layer, the database, the stored image and the adapter together.
 */
package com.melvovio.app.modules.notes;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.ImageDB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.SwipeDismissListViewTouchListener;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotesFragment extends BaseListFragment {

	private final int NEW_NOTE = 325;
	private final int SEND_MAIL = 347;
	private final int CHANGE = 234;
	private View v;
	/**
	 * Holds the list shown by the adapter: String section titles mixed with TCListObject notes. It
	 * stays null until the first LoadListTask finishes.
	 */
	private List<Object> listNotes;
	private TCListObject.TCListObjectAdapter adapter;
	private SwipeDismissListViewTouchListener touchListener;
	private @Nullable String type;
	private @Nullable String typeid;
	private @Nullable String eventid;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		MenuItem item = menu.add(0, SEND_MAIL, 0, Localization.getStringByName(getActivity(), "note_action_mail", R.string.mail));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("navigationColor")));
		if(getArguments().getString("type") == null){
			SearchBar searchBar = new SearchBar(this);
			searchBar.onCreateOptionsMenu(menu, inflater);
		}
		menu.add(0, CHANGE, 0, Localization.getStringByName(getActivity(), "note_action_change_email", R.string.change_email)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The arguments are read here rather than in onCreate, so the add button and the loader see
	 * type, typeid and eventid only from this point on.
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		NotesSync.get(getActivity(), UserModule.getUserId(getActivity()), new NotesSync.GetNotesListener() {
			@Override public void onComplete() {
				// The sync callback may arrive after the fragment has left its activity; without
				// this check runOnUiThread would be called on null.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override public void run() {
							showList();
						}
					});
				}
			}
		});
		Bundle b= getArguments();
		type = b.getString("type");
		typeid = b.getString("typeid");
		eventid = b.getString("eventid");
		ImageView add = (ImageView) getView().findViewById(R.id.add_button);
		add.setVisibility(View.VISIBLE);
		ShapeDrawable bg = new ShapeDrawable(new OvalShape());
		bg.getPaint().setColor(LO.getLo("navbarColor"));
		// When navbarColor is -1, the icon is swapped for the no_notes drawable tinted with
		// navigationColor.
		if(LO.getLo("navbarColor") == -1) add.setImageDrawable(UI.getColorOverlay(getActivity(),R.drawable.no_notes,LO.getLo("navigationColor")));
		add.setBackgroundDrawable(bg);
		add.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// With both type and typeid, the new note is tied to that item; otherwise it is
				// created as a plain "note" for the event.
				if(type != null && typeid != null){
					Intent i = new Intent();
					i.putExtra("type", type);
					i.putExtra("typeid", typeid);
					i.putExtra("eventid", eventid);
					Navigation.open(getActivity(),i, Navigation.NOTES_ADD,"");
				}else {
					Intent i = new Intent();
					i.putExtra("type", "note");
					i.putExtra("eventid", eventid);
					Navigation.open(getActivity(),i, Navigation.NOTES_ADD,"");
				}
			}
		});

		AdHelper.showAds(this, AdHelper.buildPath("35", "list", null));
	}

	@Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is cached across view recreation. A reused view must first leave its
		// old parent, because a view with a parent cannot be added to another container.
		if (v == null)
		{
			v = inflater.inflate(R.layout.listview_notes, container, false);
		}else if (v.getParent() != null){
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	/**
	 * An AsyncTask can run only once, so each reload builds a new task.
	 */
	private void showList(){
		LoadListTask task = new LoadListTask();
		task.execute();
	}

	@Override public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
		Object undoObj = l.getItemAtPosition(position);
		// Header strings in the list are ignored; only TCListObject rows react to a click.
		if(undoObj.getClass() == TCListObject.class){
			TCListObject tlo = (TCListObject) undoObj;
			boolean contains = false;
			TCListObject noteListItem = new TCListObject();
			// Looks for the clicked note in listToDelete by comparing getId(). If found, the click
			// takes it back out of the pending list instead of opening the detail screen.
			for(Object o : listToDelete){
				if(((TCListObject)o).getId() == tlo.getId()){
					contains = true;
					noteListItem = (TCListObject) o;
				}
			}
			if(contains){
				listToDelete.remove(noteListItem);
				touchListener.setFirst();
			}else{
				Intent i = new Intent();
				i.putExtra("id", tlo.getId());

				Navigation.open(getActivity(),i, Navigation.NOTES_DETAIL, tlo.getText());
			}
		}
	}

	/**
	 * Notes still pending in listToDelete are deleted for good before the fragment pauses.
	 */
	@Override public void onPause() {
		for(Iterator<Object> i = listToDelete.iterator(); i.hasNext();){
			Object o = i.next();
			removeListNote((TCListObject) o,i);
		}
		super.onPause();
	}
	@Override public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher",getArguments().getString("launcherid",null));
		showList();
		final ListView listView = getListView();

		// The swipe listener is rebuilt on every resume so that it is bound to the current
		// ListView.
		touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
			@Override public boolean canDismiss(int position) {
				Object o = getListView().getItemAtPosition(position);
				// Only note rows can be swiped; section headers return false and stay in place.
				if(o.getClass() == TCListObject.class){
					touchListener.setFirst();
					return true;
				}else {
					return false;
				}
			}

			@Override public void onDismiss(@NonNull ListView listView, @NonNull int[] reverseSortedPositions) {
				// The positions come sorted from highest to lowest, so removing one row does not
				// shift the positions still to be handled.
				for (int position : reverseSortedPositions) {
					Object o = listView.getItemAtPosition(position);
					if(o.getClass() == TCListObject.class){
						TCListObject tlo = (TCListObject) o;
						removeListNote(tlo);
					}
				}
			}
		});
		listView.setOnTouchListener(touchListener);
		listView.setOnScrollListener(touchListener.makeScrollListener());
	}

	private void removeListNote(final TCListObject tlo) {
		// The note row is read with DB.getFirstObject before DB.remove deletes it, so
		// NotesSync.remove still gets the full object.
		NotesSync.remove(getActivity(), DB.getFirstObject("note", "id", tlo.getId()));
		DB.remove("note", "id", tlo.getId());
		deleteImage(tlo.getId());
		for(Iterator<Object> i = listToDelete.iterator(); i.hasNext();){
			Object o = i.next();
			if(((TCListObject)o).getId() == tlo.getId()) i.remove();
		}
		// Both the fragment's list and the adapter drop the note; notifyDataSetChanged then
		// redraws the view.
		listNotes.remove(tlo);
		adapter.remove(tlo);
		adapter.notifyDataSetChanged();
		MixpanelHandler.INSTANCE.trackAction("deletenotes","note",getArguments().getString("launcherid",null));
	}
	/**
	 * Variant used while onPause iterates listToDelete: the caller's iterator removes the current
	 * entry. The fragment's list and adapter are not touched here.
	 */
	private void removeListNote(final TCListObject tlo, Iterator<Object> iterator) {
		NotesSync.remove(getActivity(), DB.getFirstObject("note", "id", tlo.getId()));
		DB.remove("note", "id", tlo.getId());
		deleteImage(tlo.getId());
		iterator.remove();
		for(Iterator<Object> i = listToDelete.iterator(); i.hasNext();){
			Object o = i.next();
			if(((TCListObject)o).getId() == tlo.getId()) listToDelete.remove(o);
		}
		MixpanelHandler.INSTANCE.trackAction("deletenotes","note",getArguments().getString("launcherid",null));
	}
	private void deleteImage(String ulId){
		// A note without an image makes getImage(...).get(0) throw. The exception is printed and
		// swallowed, so deleting the note still goes ahead.
		try {
			File img = (File) ImageDB.getImage(getActivity(), "note", ulId).get(0);
			img.delete();
			ImageDB.removeImage(getActivity(), "note", ulId);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void sendMail() {
		String email = EmailDialog.getEmail(getActivity());
		// With no stored address, the email dialog opens first. When it closes, onFinish calls
		// sendMail again, so an address that is still empty brings the dialog back.
		if (email.equals("")) {
			EmailDialog.EmailDialogListener listener = new EmailDialog.EmailDialogListener() {
				@Override public void onFinish() {
					if(EmailDialog.getEmail(getActivity()) != null){
						sendMail();
					}
				}
			};
			new EmailDialog(getActivity(), listener, "").show();
		} else {
			NotesSync.sendNotes(getActivity());
			MixpanelHandler.INSTANCE.trackAction("sendnotes","note",getArguments().getString("launcherid",null),email);
			new AlertDialog.Builder(getActivity()).setMessage(Localization.getStringByName(getActivity(), "note_alert_message_notes_sent",R.string.Your_notes_were_successfully_sent)).setPositiveButton(android.R.string.ok, null).show();
		}
	}



	private class LoadListTask extends AsyncTask<Void, Void, Void>{

		// Built on the worker thread and handed to the fragment only in onPostExecute.
		private List<Object> listNotes;

		@Override protected void onPreExecute() {
			super.onPreExecute();
		}

		@Nullable
		@Override protected Void doInBackground(Void... params) {
			// A null type, or a type of "eventid", lists every note of the event grouped under
			// section titles. Any other type lists only the notes attached to that type and
			// typeid.
			if(type == null || type.equals("eventid")){
				listNotes = new ArrayList<>();

				List<TCObject> notes;
				List<TCObject> items;
				// "id+0" makes SQLite sort ids as numbers, so "10" comes before "9" in DESC order.
				// Sorting by type first keeps each type's notes right after their header.
				notes = DB.getListFromDb("note", "(type != 'catalog' OR type IS NULL) AND eventid", eventid,"type, id+0 DESC");
				for(TCObject note : notes){
					String s = "";
					if(note.has("type")){
						// The contains check adds each module title only once, however many notes
						// share the type.
						if(!listNotes.contains(ModuleUtil.getTitleByModuleType(note.get("type"), eventid))){
							listNotes.add(ModuleUtil.getTitleByModuleType(note.get("type"), eventid));
						}
						TCObject tco = DB.getFirstObject(note.get("type"), "id", note.get("typeid"));
						// The label prefers the linked item's name, then its title, then an empty
						// string.
						s = tco.get("name",tco.get("title",""));

					}else {
						if(!listNotes.contains(ModuleUtil.getTitleByModuleType("notes",eventid))){
							listNotes.add(ModuleUtil.getTitleByModuleType("notes",eventid));
						}
						// The task can outlive the fragment's attachment; without an activity the
						// label stays "".
						if(getActivity() != null) s = Localization.getStringByName(getActivity(),"note_label_note",R.string.note);

					}

					listNotes.add(new TCListObject(note.get("id"), note.get("title"), s, null, null).setSearch(s));
				}

				List<TCObject> launchers = DB.getListFromDb("launchers","moduletypeid","15");
				for(TCObject launcher : launchers){
					String groupid = launcher.get("groupid");
					items = getCatalogNotes(groupid, new ArrayList<TCObject>());
					// A launcher's title is added as a header only when its group tree has at
					// least one catalog note.
					if(items.size() > 0 && !listNotes.contains(launcher.get("title"))){
						listNotes.add(launcher.get("title"));
					}
					for(TCObject o : items){
						TCObject tco = DB.getFirstObject("catalog", "id", o.get("typeid"));
						String s = tco.get("name",tco.get("title",""));
						listNotes.add(new TCListObject(o.get("id"), o.get("title"), s, null, null).setSearch(s));
					}
				}
			}else{
				listNotes = new ArrayList<>();
				List<TCObject> notes = DB.getListFromDb("note", "typeid =" + sqlLiteral(typeid) + " AND type =" + sqlLiteral(type) +" AND eventid",eventid, "id+0 DESC");
				for(TCObject note : notes){
					listNotes.add(new TCListObject(note.get("id"), note.get("title"), null, null, null));
				}
			}

			return null;
		}

		// Collects the catalog notes of this group and, recursively, of all its subgroups.
		private List<TCObject> getCatalogNotes(String groupid,
				@NonNull List<TCObject> items) {
			items = getCatalogNotesByGroupId(groupid, items);
			List<TCObject> groups = DB.getQueryFromDb(String.format("SELECT id FROM groups WHERE parentid == %1$s", sqlLiteral(groupid)));
			for(TCObject o : groups){
				items = getCatalogNotes(o.get("id"), items);
			}
			return items;
		}

		@NonNull
		private List<TCObject> getCatalogNotesByGroupId(String groupid,
				@NonNull List<TCObject> items) {
			List<TCObject> tobjs = DB.getQueryFromDb(String.format("SELECT note.* FROM note INNER JOIN groupitems ON groupitems.itemid == catalog.id INNER JOIN catalog ON note.typeid == catalog.id WHERE groupitems.itemtable == 'catalog' AND note.type == 'catalog' AND groupitems.groupid == %1$s", sqlLiteral(groupid)));
			for(TCObject o : tobjs){
				// A note reached through several groups is skipped when items already contains it.
				if(!items.contains(o)){
					items.add(o);
				}
			}
			return items;
		}

		@Override protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The list is installed only while the fragment is still attached, because getListView
			// and getActivity need it.
			if(isAdded()){
				if(listToDelete.size() != 0){
					// Notes still waiting in listToDelete are filtered out, so a reload does not
					// bring them back.
					listNotes.removeAll(listToDelete);
				}
				NotesFragment.this.listNotes = listNotes;
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				adapter = new TCListObject.TCListObjectAdapter(getActivity(), listNotes, 0);
				setListAdapter(adapter);
				// An empty result shows the no_notes view with the localized "no items" text;
				// otherwise that view is hidden.
				if(listNotes.size() == 0){
					Localization.setText(getView(), R.id.noitems, "note_label_no_items", R.string.no_items);
					v.findViewById(R.id.no_notes).setVisibility(View.VISIBLE);
				}else{
					v.findViewById(R.id.no_notes).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Pending deletions. onPause deletes them, reloads leave them out, and clicking one takes it
	 * back off this list.
	 */
	private List<Object> listToDelete = new ArrayList<>();

	/**
	 * String.valueOf turns null into the text "null", so a missing value becomes the literal
	 * 'null'. sqlEscapeString wraps the value in single quotes and doubles any inner quote, for
	 * example O'Brien becomes 'O''Brien'.
	 */
	private static String sqlLiteral(@Nullable String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case SEND_MAIL:
				sendMail();
				break;
			case NEW_NOTE:
				if(type != null && typeid != null){
					Intent i = new Intent();
					i.putExtra("type", type);
					i.putExtra("typeid", typeid);
					i.putExtra("eventid", typeid);
					Navigation.open(getActivity(),i, Navigation.NOTES_ADD,"");
				}else {
					Intent i = new Intent();
					i.putExtra("type", "note");
					i.putExtra("eventid", typeid);
					Navigation.open(getActivity(),i, Navigation.NOTES_ADD,"");
				}
				break;
			case CHANGE:
				// Opens the shared email editor, keyed by the localized prompt that explains why
				// notes need an address.
				User.editUserEmail(this,"general_alert_label_need_email_notes");
				break;
			default:
				break;
		}
		// Every item, handled or not, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}


}
