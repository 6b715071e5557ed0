package com.melvovio.app.modules.notes;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.UUID;

/**
 * Writes a new note (arguments "type", "typeid", "eventid"): about the item typeid of the table
 * type, or a plain note when no typeid is given. Save stores it, sends the notes to the server and
 * goes back; an empty note is not stored.
 */
public class AddNoteFragment extends BaseFragment {

    private static final int SAVE = 350;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_add_note, container, false);
        Localization.setHint(v, R.id.title, "note_label_title", R.string.note_title);
        Localization.setHint(v, R.id.text, "note_label_note", R.string.note);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(0, SAVE, 0, Localization.getStringByName(getActivity(), "note_action_save", R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == SAVE) {
            save();
            Navigation.finish(this);
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String title = ((EditText) v.findViewById(R.id.title)).getText().toString().trim();
        String text = ((EditText) v.findViewById(R.id.text)).getText().toString().trim();
        if (title.isEmpty() && text.isEmpty()) {
            return;
        }
        Bundle b = getArguments();
        ContentValues cv = new ContentValues();
        // "id+0" sorts the ids as numbers, as the list does; the first note gets "1".
        cv.put("id", DB.getSize("note") == 0 ? "1" : "" + (Integer.valueOf(DB.getFirstObject("note", "id+0 DESC").get("id")) + 1));
        cv.put("eventid", b.getString("eventid"));
        // A plain note (type "note") has no type: the list shows those under the notes module.
        if (b.getString("typeid") != null) {
            cv.put("type", b.getString("type"));
            cv.put("typeid", b.getString("typeid"));
            cv.put("moduletypeid", ModuleUtil.typeid.get(b.getString("type")));
        }
        // The list shows a note by its title, so a note without one is shown by its text.
        cv.put("title", title.isEmpty() ? text : title);
        cv.put("text", text);
        cv.put("guid", UUID.randomUUID().toString());
        DB.insert("note", cv);
        NotesSync.sync(getActivity().getApplicationContext());
    }
}
