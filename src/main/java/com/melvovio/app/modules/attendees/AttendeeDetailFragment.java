/*
 * Extends the read-only attendee detail with a favorites cell below its view and two menu entries,
 * a note and share, each with its drawable tinted in the navigation color. The menu items get the
 * fixed ids below, and this class does not handle their selection.
 */
package com.melvovio.app.modules.attendees;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.conferencebag.util.FavoritesV2Util;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

/**
 * The attendee detail with its actions in the menu: a note about the attendee and sharing the
 * attendee (handled by the read-only detail); below the details, the favorites cell.
 */
public class AttendeeDetailFragment extends AttendeeReadOnlyDetailFragment {

    /**
     * Menu item ids for the note and share entries; code handling a menu selection has to compare
     * against these values.
     */
    private static final int NOTES = 5333, SHARE = 5346;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view, and the inherited tco must hold the attendee by now, since
        // the favorites cell is added to that view for that object.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        new FavoritesV2Util(this, tco, ModuleUtil.TABLE_ATTENDEES).addCell(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The parent's entries are added first, and these two are added after them.
        super.onCreateOptionsMenu(menu, inflater);
        // SHOW_AS_ACTION_IF_ROOM lets the system move the item to the overflow menu when the
        // action bar has no room.
        menu.add(Menu.NONE, NOTES, Menu.NONE, Localization.getStringByName(getActivity(), "notes_action_add_note", R.string.note))
                .setIcon(UI.getColorOverlay(getActivity(), R.drawable.no_notes, LO.getLo("navigationColor")))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, SHARE, Menu.NONE, Localization.getStringByName(getActivity(), "general_action_share", R.string.share))
                .setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_share, LO.getLo("navigationColor")))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
}
