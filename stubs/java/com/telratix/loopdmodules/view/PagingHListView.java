// Stand-in for the Telratix modules library's PagingHListView: an HListView that shows a loading footer while more items may come.
package com.telratix.loopdmodules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import it.sephiroth.android.library.widget.HListView;

public class PagingHListView extends HListView {
    private final ProgressBar loadingView;
    private boolean hasMoreItems;

    public PagingHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingView = new ProgressBar(context);
    }

    public boolean getHasMoreItems() {
        return hasMoreItems;
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        if (hasMoreItems && !this.hasMoreItems) {
            addFooterView(loadingView);
        } else if (!hasMoreItems && this.hasMoreItems) {
            removeFooterView(loadingView);
        }
        this.hasMoreItems = hasMoreItems;
    }
}
