/*
 * Connects a SearchView in the options menu either to a TextChangedListener or to the filter of a
 * list fragment's adapter. Each constructor sets exactly one of the three targets.
 * onCreateOptionsMenu inflates the menu and attaches queryListener, so getSearch returns null
 * until it has run.
 */
package com.melvovio.app.views;

import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.attendees.AttendeeListFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCCheckboxAdapter;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.UI;
import com.melvovio.naseba7855.R;

public class SearchBar {
    private ListFragment fragment;
    private BaseListFragment baseListFragment;
    private TextChangedListener listener;
    private SearchView searchview;
    @NonNull
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            if (null != listener) {
                listener.onQueryTextSubmit(query);
            }
            // Returning false leaves the submit to SearchView's default handling, even after the
            // listener has been told.
            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onQueryTextChange(@NonNull final String newText) {
            if (listener != null) {
                // count is the full length of the query, not the number of changed characters. For
                // example, "abc" gives 3.
                listener.textChanged(newText, newText.length());
            } else {
                // Reads the adapter at each keystroke rather than caching it, so an adapter set on
                // the fragment later is still filtered.
                ListAdapter adapter = null;
                if (null != fragment) {
                    adapter = fragment.getListAdapter();
                }
                if (null != baseListFragment) {
                    adapter = baseListFragment.getListAdapter();
                }
                // Only the three known adapter types are filtered. Any other adapter, or a null
                // one, is left as it is.
                if (null != adapter) {
                    if (adapter instanceof TCListObject.TCListObjectAdapter) {
                        ((TCListObject.TCListObjectAdapter) adapter).getFilter().filter(newText);
                    }
                    if (adapter instanceof TCCheckboxAdapter) {
                        ((TCCheckboxAdapter) adapter).getFilter().filter(newText);
                    }
                    if (adapter instanceof AttendeeListFragment.PersonAdapter) {
                        ((AttendeeListFragment.PersonAdapter) adapter).getFilter().filter(newText);
                    }
                }
            }
            // Returning true tells SearchView the change has been handled.
            return true;
        }
    };

    public SearchBar(final ListFragment fragment) {
        this.fragment = fragment;
    }

    public SearchBar(final BaseListFragment baseListFragment) {
        this.baseListFragment = baseListFragment;
    }

    public SearchBar(final TextChangedListener listener) {
        this.listener = listener;
    }

    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        // Tints the search icon with the colour value fetched under "navigationColor".
        searchItem.setIcon(UI.getColorOverlay(searchItem.getIcon(), LO.getLo("navigationColor")));
        // Shows the item on the bar at all times and lets it expand into the search field and
        // collapse again.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The menu item must declare a support SearchView as its action view, or this cast fails.
        searchview = (SearchView) searchItem.getActionView();
        searchview.setOnQueryTextListener(queryListener);
    }

    public SearchView getSearch() {
        return searchview;
    }

    /**
     * Lets a caller handle typing and submits itself. When this is set, no adapter is filtered.
     */
    public interface TextChangedListener {
        void textChanged(final CharSequence s, final int count);

        void onQueryTextSubmit(final String query);
    }
}
