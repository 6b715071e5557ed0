package com.melvovio.app.utils;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.Cell;
import com.melvovio.naseba7855.R;

/**
 * The items that the server links to an item (table linkedobject), shown as cells on its detail screen.
 */
public class LinkedObjects {

    /**
     * Adds a cell per linked item to root; a tap opens the item's detail screen. An item without an
     * id (a detail opened without a local row) has none.
     */
    public static void add(@NonNull final Fragment fragment, @NonNull View root, String table, String id) {
        if (id == null) {
            return;
        }
        for (TCObject link : DB.getListFromDb("linkedobject", "originaltable = ? AND originitemid = ?", new String[]{table, id})) {
            final String clazz = ModuleUtil.detailScreen.get(link.get("destinationtable"));
            if (clazz == null) {
                continue;
            }
            TCObject item = DB.getFirstObject(link.get("destinationtable"), "id", link.get("destinationitemid"));
            if (!item.has("id")) {
                continue;
            }
            final String title = item.has("firstname") ? item.get("firstname") + " " + item.get("name", "")
                    : item.get("name", item.get("title", ""));
            final Intent intent = new Intent();
            intent.putExtra("id", item.get("id"));
            intent.putExtra("eventid", item.get("eventid"));
            Cell cell = UI.addCell(root, title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigation.open(fragment.getActivity(), intent, clazz, title);
                }
            }, UI.getColorOverlay(fragment.getActivity(), R.drawable.icon_linked, LO.getLo("actionImageOverlayColor")));
            cell.setBackgroundDrawable(UI.getBackground());
        }
    }
}
