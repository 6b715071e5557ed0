// Stand-in for OverflowPagerIndicator: a row of dots for the pages of a RecyclerView, the current one highlighted.
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws one dot for every item, however many there are; the library's indicator shows at most a
 * fixed number of dots and shrinks the edge dots when the pages overflow that limit.
 */
public class OverflowPagerIndicator extends LinearLayout {
    private static final int DOT_DP = 8;

    private RecyclerView recyclerView;
    private int selected;

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateDots();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateDots();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateDots();
        }
    };

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** One dot per item of the list's adapter, kept up to date with it. */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.getAdapter().registerAdapterDataObserver(observer);
        selected = 0;
        updateDots();
    }

    public void onPageSelected(int position) {
        selected = position;
        updateDots();
    }

    private void updateDots() {
        int count = recyclerView.getAdapter().getItemCount();
        removeAllViews();
        int size = (int) (DOT_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selected ? Color.WHITE : Color.GRAY);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(view, params);
        }
    }
}
