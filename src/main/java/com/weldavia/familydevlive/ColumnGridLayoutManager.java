/*
 * Grid layout manager that, on wide layouts, raises the column count above a minimum until each
 * column is about as wide as the screen width divided by that minimum. The minimum is the last
 * value given to setSpanCount; the computed count is applied on attach, or after the first layout
 * if the view has no width yet. The view is held only weakly and the reference is cleared on
 * detach.
 */
package com.weldavia.familydevlive;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    protected final class SpanColumnListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanColumnListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean the removal method has the older name; removing first makes the
            // listener fire only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes through super so the stored minimum stays as it was.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the column count (from minSpanCount up to 8 more) whose column width
    // comes closest to the reference width divided by minSpanCount.
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        // Width 0 means the view has not been laid out yet; the minimum is used for now and the
        // listener recomputes once a width exists.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanColumnListener(recyclerView));
            return minSpanCount;
        }
        int answer;
        Context context = recyclerView.getContext();
        if (DisplayUtils.isWideLayout(context)) {
            int width = recyclerView.getWidth();
            // minSpanCount must be positive, since it divides the screen width here and the view
            // width below.
            int targetWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
            int i = 0;
            answer = minSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Tries at most nine counts and stops once the gap starts growing. Example: screen
            // 1200 and minimum 3 give target 400; a view 2000 wide gives diffs 266, 100, 0 for 3,
            // 4, 5 columns, then 67 for 6, which exceeds the previous 0, so 5 is returned.
            while (i < 9) {
                int numColumns = i + minSpanCount;
                int columnWidth = width / numColumns;
                int diff = Math.abs(columnWidth - targetWidth);
                if (diff < bestDiff) {
                    answer = numColumns;
                    bestDiff = diff;
                } else if (diff > prevDiff) {
                    return answer;
                }
                i++;
                prevDiff = diff;
            }
        } else {
            answer = minSpanCount;
        }
        return answer;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the manager does not keep a detached view alive.
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With no view, computeSpanCount falls back to the minimum.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Later recomputations use this given count as their minimum; they apply theirs through
        // super, so a computed count never becomes the minimum.
        this.spanCount = spanCount;
    }
}
