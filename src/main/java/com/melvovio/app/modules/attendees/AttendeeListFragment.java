/*
 * Lists the attendees of one event, taken from the arguments or else the current event, and shows
 * an empty message when there are none. PersonAdapter keeps the full list apart from its own
 * displayed copy, so each search filters from all attendees rather than from the last result. A
 * row tap opens the attendee detail by id.
 */
package com.melvovio.app.modules.attendees;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.SearchBar;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The attendees of the event (module 14) by last name; the search bar filters them on name and
 * company, a tap opens the attendee.
 */
public class AttendeeListFragment extends BaseListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the search bar appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the inherited field v, which onActivityCreated uses for the
        // empty state.
        v = inflater.inflate(R.layout.listview, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the current event's id when the arguments carry no eventid, and sorts by last name
        // and then first name, both case-insensitive; getArguments must not be null here.
        List<TCObject> attendees = DB.getListFromDb("attendees", "eventid", getArguments().getString("eventid", Event.getInstance().getId()),
                "name COLLATE NOCASE, firstname COLLATE NOCASE");
        setListAdapter(new PersonAdapter(getActivity(), attendees));
        // With no rows, the empty container is shown with the localized nothing-found text.
        if (attendees.isEmpty()) {
            v.findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "empty_label_nothing_found", R.string.no_attendees));
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The search bar adds its items before the parent's.
        new SearchBar(this).onCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        // The item comes from the list view, so after a search it is the filtered row at that
        // position, not the row at that index of the full list.
        TCObject attendee = (TCObject) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("id", attendee.get("id"));
        Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL,
                Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
    }

    /**
     * One row per attendee: photo or initials, full name, function and company.
     */
    public static class PersonAdapter extends ArrayAdapter<TCObject> {
        /**
         * The unfiltered list as passed in; the adapter holds its own copy, which clear and addAll
         * replace on each filter.
         */
        private final List<TCObject> all;

        public PersonAdapter(Context context, List<TCObject> attendees) {
            // The copy matters because clear() in publishResults empties the adapter's list, which
            // would otherwise be the same list as all.
            super(context, 0, new ArrayList<>(attendees));
            all = attendees;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled; a new row is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject, parent, false);
            }
            TCObject person = getItem(position);
            ((TextView) convertView.findViewById(R.id.text)).setText(person.get("firstname", "") + " " + person.get("name", ""));
            ((TextView) convertView.findViewById(R.id.sub1)).setText(StringUtil.concatenateWithGlue(", ", person.get("function"), person.get("company")));
            // The second subline is hidden in attendee rows.
            convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView initial = (TextView) convertView.findViewById(R.id.initial);
            // A row shows either the photo or the initials; both visibilities are set on each bind
            // because a recycled row may still be in the other state.
            boolean photo = person.has("imageurl");
            icon.setVisibility(photo ? View.VISIBLE : View.GONE);
            initial.setVisibility(photo ? View.GONE : View.VISIBLE);
            if (photo) {
                ImageUtil.showImage(getContext(), icon, person.get("imageurl"), R.drawable.icon_attendee);
            } else {
                initial.setText(StringUtil.getInitials(person.get("firstname"), person.get("name")));
            }
            return convertView;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    // Matching is a lower-case substring test on first name, last name and company
                    // joined by spaces, and a null or empty query matches everyone. Example: "smi"
                    // matches an attendee named Anna Smith, and "acme" one whose company is Acme.
                    String q = query == null ? "" : query.toString().toLowerCase(Locale.getDefault());
                    List<TCObject> found = new ArrayList<>();
                    for (TCObject person : all) {
                        String text = person.get("firstname", "") + " " + person.get("name", "") + " " + person.get("company", "");
                        if (text.toLowerCase(Locale.getDefault()).contains(q)) {
                            found.add(person);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence query, FilterResults results) {
                    // Replaces the displayed copy with the matches while all stays untouched, so
                    // widening the query brings rows back.
                    clear();
                    addAll((List<TCObject>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
    }
}
