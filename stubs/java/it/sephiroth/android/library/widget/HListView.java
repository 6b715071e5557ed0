// Stand-in for HListView (it.sephiroth): a horizontally scrolling list with header and footer views.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HListView extends AbsHListView {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Headers come before the adapter's items and count in the positions, as in a ListView. */
    public void addHeaderView(View view) {
        headers.add(view);
        rebuild();
    }

    public void addFooterView(View view) {
        footers.add(view);
        rebuild();
    }

    public boolean removeFooterView(View view) {
        boolean removed = footers.remove(view);
        rebuild();
        return removed;
    }
}
