package com.tormeren.camila_cabello_piano_music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Picks a span count whose column width stays close to the reference width divided by the
 * requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the layout manager does not keep a detached view alive.
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculates the span count whose column width is closest to the reference
     * width divided by the given span count, trying up to 9 span counts starting
     * at the given one.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width is 0 before the first layout. The listener recomputes once a width exists.
        if (recyclerView.getWidth() == 0) {
            // This view hasn't been laid out yet, we can't get the width just yet, so we'll wait.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView)
            );
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (!ScreenUtils.isAdaptiveColumnsEnabled(context)) {
            return spanCount;
        }
        // spanCount must be positive. Example: reference 1080, count 2 gives preferred 540. At
        // width 1920, counts 2, 3, 4 and 5 give diffs 420, 100, 60 and 156, so the result is 4.
        final int preferredWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
        int bestSpanCount = spanCount;
        int closestDiff = Integer.MAX_VALUE;
        int lastDiff = closestDiff;
        // Only counts from spanCount to spanCount + 8 are tried, so the result is never below
        // spanCount.
        for (int i = 0; i < 9; ++i) {
            int spanCountI = spanCount + i;
            int diff = Math.abs(recyclerView.getWidth() / spanCountI - preferredWidth);
            // Diffs fall and then rise as the count grows. The first rise ends the search early.
            if (diff < closestDiff) {
                closestDiff = diff;
                bestSpanCount = spanCountI;
            } else if (diff > lastDiff) {
                // The difference is growing again, so the best one was already found.
                return bestSpanCount;
            }
            lastDiff = diff;
        }
        return bestSpanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside is the new requested count that later recalculations start
        // from; the adapted counts go to super.setSpanCount and leave it alone.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only removal method before API 16. Removing
            // first makes this listener run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
