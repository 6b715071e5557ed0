/*
 * Shows a launcher as a list of modules on the left, and opens the chosen module into the content
 * area. onCreate builds the list from launchers that have a fragment, then opens the first entry.
 * Before each open, the whole fragment back stack is cleared. The options menu holds a settings
 * entry under the conditions checked in onCreateOptionsMenu.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherListLeft extends BaseLauncher implements AdapterView.OnItemClickListener {

	private ListView listview;
	/**
	 * Menu id for the settings item, added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int SETTINGS = 415;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.launcher_list_left);

		listview = (ListView) findViewById(android.R.id.list);
		listview.setOnItemClickListener(this);
		listview.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
		setupList();
		// Opens the first launcher straight away; if the list is empty, the position check in
		// onItemClick does nothing.
		onItemClick(null, null, 0, -1);
	}


	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		// The settings entry is added when there is more than one language or any launcher with
		// moduletypeid 49, and only if the app has no my-profile launcher module.
		if((DB.getSize("languages") > 1
				|| DB.getSize("launchers", "moduletypeid", "49") > 0)
				&& !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE)){

			menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "settings_title_page", R.string.settings))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == SETTINGS) {
			Navigation.open(this, new Intent(), Navigation.SETTINGS,
                    Localization.getStringByName(this, "settings_title_page", R.string.settings));
		}

		return super.onOptionsItemSelected(item);
	}

	public void setupList() {
		// Same numeric order_value sort as the drawer launcher; entries with no fragment are
		// removed in a second pass so the list is never changed while it is being iterated.
		List<TCObject> list = DB.getListFromDb("launchers", type, typeid,
                "order_value +0 DESC, id");

		List<TCObject> toRemove = new ArrayList<>();

		for (TCObject item : list) {
			if (!LauncherUtil.hasFragment(item)) {
				toRemove.add(item);
			}
		}

		for (TCObject remove : toRemove) {
			list.remove(remove);
		}

		listview.setAdapter(new ListAdapter(this, list));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards against positions past the end, such as the automatic position 0 when there are
		// no launchers.
		if (listview.getCount() > position) {
			// Pops every back stack entry, so the fragments of the module opened before do not
			// pile up under the new one.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			LauncherUtil.open(LauncherListLeft.this,
					((TCObject)listview.getItemAtPosition(position)).get("id"),
					Navigation.OpenType.ContextBox, true);
		}
	}

	/**
	 * Reuses convertView, so each bind must set every part of the cell: the subtitles, the icon
	 * and the title.
	 */
	private class ListAdapter extends ArrayAdapter<TCObject> {

		private LayoutInflater li;
		private FastImageLoader fil;

		public ListAdapter(@NonNull Context contxt, @NonNull List<TCObject> list) {
			super(contxt, 0, list);
			li = LayoutInflater.from(contxt);
			fil = new FastImageLoader(contxt);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, ViewGroup parent) {
			TCObject current = getItem(position);

			if(convertView == null) {
				convertView = li.inflate(R.layout.cell_tcobject_square, parent, false);
			}

			convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
			convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
			
			ImageView icon = (ImageView)convertView.findViewById(android.support.v4.R.id.icon);
			TextView text = (TextView)convertView.findViewById(android.support.v4.R.id.text);

			String url = current.get("icon");
			
			// On a freshly inflated cell that has not been laid out, both sizes are 0.
			int maxheight = icon.getHeight();
			int maxwidth = icon.getWidth();
			fil.DisplayImage(url , icon, maxheight, maxwidth);
			
			text.setText(current.get("title"));
			text.setTextColor(LO.getLo("launcherTextColor"));

			return convertView;
		}
	}

}
