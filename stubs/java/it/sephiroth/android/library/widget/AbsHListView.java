// Stand-in for HListView's AbsHListView (it.sephiroth): lays out headers, items and footers in one scrollable row.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every header, item and footer is a child (no recycling), placed left to right and moved by the scroll offset.
 * Dragging sideways scrolls; a tap that did not drag clicks the child under it.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        /**
         * Only the idle and touch-scroll states exist here; the library also has
         * SCROLL_STATE_FLING, which this view never reaches because lifting the finger stops the
         * scroll at once.
         */
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    final List<View> headers = new ArrayList<>();
    final List<View> footers = new ArrayList<>();
    private ListAdapter adapter;
    private OnScrollListener onScrollListener;
    private int offset;
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        offset = 0;
        rebuild();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** Scrolls so that the child at position (headers included) starts x pixels from the left edge. */
    public void setSelectionFromLeft(int position, int x) {
        // Uses the widths of children already measured, so before the first layout it scrolls to x
        // alone; the library stores the position and applies it at the next layout.
        int before = 0;
        for (int i = 0; i < position && i < getChildCount(); i++) {
            before += getChildAt(i).getMeasuredWidth();
        }
        scrollTo(x - before);
    }

    void rebuild() {
        removeAllViewsInLayout();
        for (View header : headers) {
            add(header);
        }
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            add(adapter.getView(i, null, this));
        }
        for (View footer : footers) {
            add(footer);
        }
        requestLayout();
        invalidate();
    }

    private void add(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        addViewInLayout(child, -1, params == null ? generateDefaultLayoutParams() : params, true);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int childWidth = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeight;
            if (lp.height >= 0) {
                childHeight = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height),
                        lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
            child.measure(childWidth, childHeight);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(tallest + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Clamping stops the scroll dead at either end, without the edge glow the library draws on
        // overscroll.
        offset = clamp(offset);
        int x = getPaddingLeft() + offset;
        int first = -1;
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, getPaddingTop(), x + w, getPaddingTop() + child.getMeasuredHeight());
            if (x + w > 0 && x < r - l) {
                first = first < 0 ? i : first;
                visible++;
            }
            x += w;
        }
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, Math.max(first, 0), visible, getChildCount());
        }
    }

    private int contentWidth() {
        int width = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    private int clamp(int value) {
        return Math.max(Math.min(0, getWidth() - contentWidth()), Math.min(0, value));
    }

    private void scrollTo(int newOffset) {
        int clamped = clamp(newOffset);
        if (clamped != offset) {
            offset = clamped;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            startDrag();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the first pointer's X is followed, and pointer down or up events are ignored; the
        // library tracks the active pointer so that another finger can carry on a drag.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    scrollTo(offset + (int) (ev.getX() - lastX));
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap clicks at once when the finger lifts, with no pressed state and no
                    // long click; the library shows the pressed selector and supports long clicks
                    // through OnItemLongClickListener.
                    clickAt((int) ev.getX());
                }
                stopDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return true;
            default:
                return true;
        }
    }

    private void startDrag() {
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
    }

    private void stopDrag() {
        if (dragging && onScrollListener != null) {
            onScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
        }
        dragging = false;
    }

    private void clickAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                int item = i - headers.size();
                long id = adapter != null && item >= 0 && item < adapter.getCount() ? adapter.getItemId(item) : -1;
                performItemClick(child, i, id);
                return;
            }
        }
    }
}
