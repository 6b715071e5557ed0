/*
 * Shows the text of one note from the local note table as a single cell, with the name header
 * hidden, and requests ads for the note's detail path.
 */
package com.melvovio.app.modules.notes;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * One note (argument "id"): its text. The list opens it under the note's title.
 */
public class NoteDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.generaldetail, container, false);
        // The id from the arguments serves both as the ad path and as the note lookup.
        String id = getArguments().getString("id");
        AdHelper.showAds(this, AdHelper.buildPath("35", "detail", id));

        UI.hide(R.id.name, v);
        // The text falls back to "", so a note without text still gets an empty cell.
        UI.addCell(v, DB.getFirstObject("note", "id", id).get("text", ""));
        return v;
    }
}
