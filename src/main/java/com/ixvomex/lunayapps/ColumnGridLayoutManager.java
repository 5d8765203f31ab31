/*
 * A GridLayoutManager that, on large screens, can raise the column count so that each column's
 * width comes close to the display width divided by the requested count. The requested count is
 * kept in spanCount, and the computed one is applied through super.setSpanCount when the manager
 * is attached to a RecyclerView. If the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout.
 */
package com.ixvomex.lunayapps;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Example: display width 1200 and spanCount 2 give itemWidth 600. For a view 1800 wide, 2
     * columns give 900 (difference 300), 3 give 600 (difference 0) and 4 give 450 (difference
     * 150), so the loop breaks and returns 3. At most nine counts are tried, ties keep the smaller
     * count, and screens that are not large keep spanCount.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null)
            return spanCount;

        // Not laid out yet: compute again after the next layout pass
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        int newSpanCount = spanCount;

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context))
        {
            int width = recyclerView.getWidth();
            // Pick the column count whose item width comes closest to the display width split into spanCount columns
            int itemWidth = DisplayUtils.getDisplayWidth(context) / spanCount;

            int difference = Integer.MAX_VALUE;

            for (int i = 0; i < 9; i++)
            {
                int gridWidth = spanCount+i;
                int itemWidthinColumns = width / gridWidth;
                int newDifference = Math.abs(itemWidthinColumns - itemWidth);
                if (newDifference < difference)
                {
                    difference = newDifference;
                    newSpanCount = spanCount+i;
                }
                else
                    if (newDifference > difference)
                        break;
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        // Held weakly so the manager does not keep a detached view alive.
        recyclerRef = new WeakReference<>(view);
        // Applied through super so the stored requested count is not overwritten by the computed
        // one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow (RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared on detach, so computeSpanCount falls back to the requested count.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Records the requested count. The count computed for a large screen is set through
        // super.setSpanCount, so later recomputations start from the requested count rather than
        // a raised one.
        this.spanCount = spanCount;
    }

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
            // The listener removes itself before recomputing so it fires only once; the older
            // method name is the only one available below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The computation always starts from the requested count and calls the outer class's
            // super.setSpanCount, which keeps spanCount unchanged.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
