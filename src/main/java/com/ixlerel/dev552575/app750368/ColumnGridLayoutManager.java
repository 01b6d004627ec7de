package com.ixlerel.dev552575.app750368;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This is a grid whose span count is recomputed from the RecyclerView width once the view is
 * attached and laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The view is held weakly so that the layout manager does not keep it alive. The reference is
     * empty while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The column count asked for at construction; every recalculation starts from it.
     */
    protected final int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    protected final int calculateSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // cannot calculate the span count without a recycler view
            return spanCount;
        }
        // A width of 0 means no layout pass has happened yet. The listener recalculates once a
        // layout completes.
        if (recyclerView.getWidth() == 0) {
            // view is not laid out yet
            // wait for layout to be able to retrieve the width
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return spanCount; // placeholder value
        }

        final Context context = recyclerView.getContext();

        if (ThemeUtils.isMultiColumn(context)) { // multi-column layout
            final int viewWidth = recyclerView.getWidth();
            // Example: a target width of 1200 with spanCount 3 gives 400. In a 1000-wide view, n=3
            // gives cells of 333 (diff 67) and n=4 gives 250 (diff 150). The diff grows, so 3 is
            // returned.
            final int targetColumnWidth = ThemeUtils.getTargetLayoutWidth(context) / spanCount;

            int proposedSpan = spanCount;
            int bestWidthDiff = Integer.MAX_VALUE;
            int prevWidthDiff = Integer.MAX_VALUE;

            // try up to 9 span counts starting at the requested one and keep the one
            // whose cell width is closest to the target column width
            for (int offset = 0; offset < 9; offset++) {
                final int n = spanCount + offset;
                final int cellWidth = viewWidth / n;
                final int widthDiff = Math.abs(cellWidth - targetColumnWidth);

                if (widthDiff < bestWidthDiff) {
                    proposedSpan = n;
                    bestWidthDiff = widthDiff;
                } else if (widthDiff > prevWidthDiff) { // diff increased
                    return proposedSpan;
                }
                prevWidthDiff = widthDiff;
            }

            return proposedSpan;
        }

        // single column layout
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The span count is recalculated on every attach, using the newly attached view's width.
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener holds the view strongly until the first layout fires and it removes
            // itself.
            final View view = recyclerView;

            // removeOnGlobalLayoutListener exists only from API 16. Earlier versions need the
            // deprecated method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This assumes the view's layout manager is a GridLayoutManager.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();

            // If the view was detached in the meantime, calculateSpanCount returns the requested
            // count, and the next attach recalculates.
            layoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
