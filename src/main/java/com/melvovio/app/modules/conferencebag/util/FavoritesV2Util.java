/*
 * Adds a cell to an item's detail view that toggles whether the item is in the conference bag, and
 * keeps the cell text in step with the stored state. A click first requires a saved email address.
 * Without one it opens an EmailDialog with this object as listener, and the dialog's onFinish then
 * continues the same add-or-remove step. Each toggle writes through FavoriteV2DBHelper, starts a
 * favorites sync and refreshes the cell.
 */
package com.melvovio.app.modules.conferencebag.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.Cell;
import com.melvovio.naseba7855.R;

public class FavoritesV2Util implements View.OnClickListener, EmailDialog.EmailDialogListener {

    private TCObject item;
    private String table;
    @Nullable
    private String moduleName;
    private Fragment fragment;
    private Context context;
    @Nullable
    private Cell cell;

    public FavoritesV2Util(Fragment fragment, @NonNull TCObject item, String table) {
        this.fragment = fragment;
        this.item = item;
        this.table = table;
        // This is an Activity, which EmailDialog needs when it sizes itself, so the fragment must
        // be attached when this object is built.
        this.context = fragment.getActivity();
        if (moduleName == null) {
            // Module title used to fill the **replace** placeholder in every message below.
            moduleName = ModuleUtil.getTitleByModuleType(ModuleUtil.LAUNCHER_FAVORITESV2, item.get("eventid"));
        }
    }

    public void addCell(@NonNull View parent) {
        // The cell is shown only when the event has a launcher with moduletypeid 74; otherwise
        // cell stays null and updateCell does nothing.
        if (hasModule()) {
            String text = getText();
            cell = UI.addCell(parent, text, this, UI.getColorOverlay(fragment.getActivity(), R.drawable.icon_favorites, LO.getLo("actionImageOverlayColor")));
        }
    }

    public void updateCell() {
        if (cell != null) {
            String text = getText();
            cell.setText(text);
        }
    }

    private String getText() {
        String text;
        if (FavoriteV2DBHelper.isItemFavorite(table, item)) {
            // The label reflects the current database state, offering removal for a favorite and
            // adding otherwise.
            text = context.getString(R.string.removepersprog).replace("**replace**", moduleName);
        } else {
            text = context.getString(R.string.addtopersprog).replace("**replace**", moduleName);
        }
        return text;
    }

    private boolean hasModule() {
        return DatabaseUtils.queryNumEntries(DB.getDatabase(), "launchers", "eventid == ? AND moduletypeid == ?",
                new String[]{String.valueOf(item.get("eventid")), "74"}) > 0;
    }

    private void handleAdd() {
        if (FavoriteV2DBHelper.isItemFavorite(table, item)) {
            FavoriteV2DBHelper.remove(table, item);
        } else {
            FavoriteV2DBHelper.add(table, item);
            // The confirmation is shown only on add, not on removal.
            showDialog();
        }
        // The sync starts after the local write, so the changed row is already marked unsynced.
        Internet.syncFavorites(fragment.getActivity().getApplicationContext());
        updateCell();
    }

    private void showDialog() {
        new AlertDialog.Builder(context)
                .setMessage(fragment.getString(R.string.addedtoconferencebag).replace("**replace**", moduleName))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(fragment.getString(R.string.showprog).replace("**replace**", moduleName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent();
                        intent.putExtra("eventid", item.get("eventid"));
                        Navigation.open(fragment.getActivity(), intent, Navigation.FAVORITES_V2, moduleName);
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        String email = EmailDialog.getEmail(context);
        // The empty check matters because getEmail returns "" when no address is stored.
        if (email == null || email.equals("")) {
            //Show dialog where user needs to enter email.
            //After that handle add
            new EmailDialog(context, FavoritesV2Util.this, "general_alert_label_need_email_confbag,").show();
        } else {
            handleAdd();
        }
    }

    @Override
    public void onFinish() {
        handleAdd();
    }
}
