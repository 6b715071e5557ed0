/*
 * Extends the list adapter so rows can carry checkboxes. Checkable rows get their own view type
 * and a CheckboxCell, while headers and other rows are drawn by the parent adapter. The checked
 * ids live in one set shared by all cells: each toggle updates it and hands the listener a fresh
 * copy.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.melvovio.app.views.CheckboxCell;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A TCListObject list whose rows can be checked. With leavesOnly, only rows without children
 * (extra "childcount:0") get a checkbox; the others stay plain rows that open when tapped. Each
 * change reports the ids of all checked rows.
 */
public class TCCheckboxAdapter extends TCListObject.TCListObjectAdapter {

    public interface onCheckboxClickListener {
        void onCheckboxClicked(List<String> ids);
    }

    /**
     * No duplicates; keeps the ids in the order they were added, so the listener sees them in that
     * order.
     */
    private final Set<String> checked = new LinkedHashSet<>();
    private final onCheckboxClickListener listener;
    private final boolean leavesOnly;

    public TCCheckboxAdapter(@NonNull Context context, @NonNull List<Object> objects, onCheckboxClickListener listener, boolean leavesOnly) {
        super(context, objects);
        this.listener = listener;
        this.leavesOnly = leavesOnly;
    }

    /**
     * The ids to show checked.
     */
    public void setIds(List<String> ids) {
        checked.clear();
        checked.addAll(ids);
        notifyDataSetChanged();
    }

    private boolean checkable(Object item) {
        // Headers are strings and never checkable; with leavesOnly the row's extra must hold the
        // childcount entry.
        return item instanceof TCListObject && (!leavesOnly || ((TCListObject) item).extra.contains("childcount:0"));
    }

    @Override
    public int getViewTypeCount() {
        // The parent's header type 0 and row type 1, plus 2 for checkbox cells, so a recycled view
        // only comes from a cell of the same kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return checkable(getItem(position)) ? 2 : super.getItemViewType(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Object item = getItem(position);
        if (!checkable(item)) {
            return super.getView(position, convertView, parent);
        }
        final String id = ((TCListObject) item).getId();
        // Built fresh on each call so it captures this row's id.
        CompoundButton.OnCheckedChangeListener onChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    checked.add(id);
                } else {
                    checked.remove(id);
                }
                // A copy, so the listener cannot change the adapter's set.
                listener.onCheckboxClicked(new ArrayList<>(checked));
            }
        };
        if (convertView instanceof CheckboxCell) {
            CheckboxCell cell = (CheckboxCell) convertView;
            // The old listener comes off first: otherwise setChecked on a recycled cell would fire
            // the previous row's listener and toggle the wrong id.
            cell.setOnCheckChangeListener(null);
            cell.setText(((TCListObject) item).getText());
            cell.setChecked(checked.contains(id));
            cell.setOnCheckChangeListener(onChange);
            return cell;
        }
        return new CheckboxCell(getContext(), ((TCListObject) item).getText(), onChange, checked.contains(id));
    }
}
