package com.lorrolia.djmakebundemremixviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // The stored field is passed in as the base, so computeSpanCount starts from the last
        // count set through setSpanCount; the fitted count leaves it as it is.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Returns the given count unchanged until the view is attached and has a width. With adaptive
     * columns it searches upward for the count whose column width is closest to screen width /
     * spanCount.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return spanCount;
        }

        /*
         * The RecyclerView has not been laid out yet. Add a listener for the
         * layout observer to update the span count after that.
         */
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.useAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();
            // For example, with a screen 1080 wide and a spanCount of 3, the reference is 360. A
            // view 1600 wide then tries 3→533, 4→400, 5→320 and 6→266; the difference rises at 6,
            // so 4 is returned.
            int refWidth = DisplayUtils.getScreenWidth(context) / spanCount;

            int bestSpanCount = spanCount;
            int bestDifference = Integer.MAX_VALUE;

            int previousDifference = Integer.MAX_VALUE;

            // Up to nine counts are tried, from spanCount to spanCount + 8.
            for (int i = 0; i < 9; i++) {
                int testSpanCount = spanCount + i;
                int testWidth = width / testSpanCount;

                int difference = Math.abs(testWidth - refWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestSpanCount = testSpanCount;
                }

                // If the difference starts increasing, we are iterating away from the optimum number of columns
                if (difference > previousDifference) {
                    return bestSpanCount;
                }
                previousDifference = difference;
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16 on, and the listener is removed
            // first so it runs just once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // setSpanCount is called on whatever grid manager the view holds at this point, which
            // may not be this instance; this one keeps its base count.
            if (layoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
            } else {
                layoutManager.setSpanCount(computeSpanCount(spanCount));
            }
        }
    }
}
