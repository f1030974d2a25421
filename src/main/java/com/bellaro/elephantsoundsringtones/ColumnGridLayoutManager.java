/*
 * Recomputes the grid's column count when it is attached to a RecyclerView and, if the view has no
 * width yet, once more after its next layout. When ThemeUtils.usesAdaptiveColumns is true, it
 * picks the count whose columns come closest in width to the reference width split by the initial
 * count. Otherwise it keeps the initial count.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts its span count to the width of the
 * {@link RecyclerView} it is attached to, using
 * {@link GridLayoutManager#setSpanCount(int) setSpanCount()}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; it holds null, rather than being
     * null, when no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * Written only by setSpanCount. It holds the last count applied.
     */
    protected int spanCount;

    /** The count given to the constructor, the starting count of every calculation. */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Tries initialSpanCount and up to eight larger counts, stopping at the first count whose gap
     * grows. Example: initial 2 and reference width 720 give reference columns of 360; at a width
     * of 1080, 2 columns give a gap of 180, 3 give 0 and 4 give 90, so 3 is returned.
     */
    protected final int calculateSpanCount(int initialSpanCount)
    {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
		{
			return initialSpanCount;
		}
        // A zero width means no layout yet, so the count is computed again once layout runs.
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return initialSpanCount;
        }
        int maxColumns = 9;
        Context context = recyclerView.getContext();
        if (ThemeUtils.usesAdaptiveColumns(context))
        {
            int layoutWidth = recyclerView.getWidth();
            int referenceWidth = ThemeUtils.getReferenceWidth(context);
            int referenceColumnWidth = referenceWidth / initialSpanCount;
            int lastAverage = Integer.MAX_VALUE;
            int result = initialSpanCount;
            // Pick the span count whose column width comes closest to the reference column width.
            for (int i = 0; i < maxColumns; i++) {
                int currentSpanCount = initialSpanCount + i;
                int avergeWidthGap = Math.abs(layoutWidth / currentSpanCount - referenceColumnWidth);
                if (avergeWidthGap < lastAverage) {
                    lastAverage = avergeWidthGap;
                    result = currentSpanCount;
                } else if (avergeWidthGap > lastAverage)
                {
                    return result;
                }
            }
            return result;
        }
        else
        {
            return initialSpanCount;
        }
    }

    /**
     * Runs once: it removes itself before applying the new count through the view's current layout
     * manager.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Below Jelly Bean only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // Stored before the calculation, which reads it.
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Cleared on detach, so any later calculation falls back to the initial count.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
